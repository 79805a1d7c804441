/*
 * Resolves localizable identifiers to text, with one cached instance per subdirectory key and a
 * "common" instance behind the static nls helpers. Strings come from base properties loaded
 * through FileHelper and from named overlay dictionaries, and postProcess normalizes each loaded
 * set by stripping string-file quoting and turning %@ into %s. A lookup searches overlays from the
 * newest back to the oldest, then the base properties. It resolves ${identifier} placeholders
 * recursively and falls back to the identifier itself.
 */
package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

public class LocalizedString {
	
    private static final String LOCALIZABLE_COMMON = "common";
    
	/**
	 * ApplicationConfig key for the directory of the localizable string files.
	 */
	public static final String kApplicationConfigLocalizableStringDirectory = "ILPBase.LocalizableString.directory";
	
	
	private static ILogger logger = ILPLogManager.getLogger(LocalizedString.class);
	
	
	static Map<String,LocalizedString> instanceMap = new HashMap<String,LocalizedString>();
	
	/**
	 * Insertion order is kept so basicLookup can walk back from the newest overlay. Putting an
	 * existing identifier again replaces its dictionary but keeps its place in that order.
	 */
	private OrderedMap additionalDictionaries = new ListOrderedMap();
	private Properties properties;

	
	
	public LocalizedString(){
		// properties is always null at this point, so each instance starts with an empty
		// Properties.
		if(properties == null){
			properties = new Properties();
		}
	}
	
	
	public static LocalizedString getInstance(){
		return getInstance(LOCALIZABLE_COMMON);
	}
	
	public static LocalizedString getInstance(String subDirectory_){
		
		// The key only selects the cached instance; strings still have to be loaded into it.
		LocalizedString result = instanceMap.get(subDirectory_);
		if(result == null){
			result = new LocalizedString();
			instanceMap.put(subDirectory_, result);
		}
		return result;
	}
	
	

	/**
	 * Wraps the localizedString and adds the given placeholders
	 * @param localizableIdentifier
	 * @param placeholders
	 */
	public static String nls(String localizableIdentifier, Object ... placeholders){
		return getInstance().lookup(localizableIdentifier, placeholders);
	}
	

	
	/**
	 * Wraps the localizedString
	 * @param localizableIdentifier
	 */
	public static String nls(String localizableIdentifier){
		return getInstance().lookup(localizableIdentifier);
	}
	
	
	/**
	 * Additional dictionaries can be used to overlay existing.
	 *  The last one takes precedence for lookups.
	 * @param dictionary
	 * @param identifier
	 */
	public void loadStringsFromDictionary(Properties dictionary, String identifier){
		this.additionalDictionaries.put(identifier, dictionary);
		// postProcess rewrites the given dictionary in place after it is stored, so the stored
		// object holds the normalized keys and values.
		this.postProcess(dictionary);
	}
	
	public void removeStringsForIdentifier(String identifier){
		this.additionalDictionaries.remove(identifier);
	}
	
	public void loadStringsFromAssets(String relativeSourcePathWithoutExtension, boolean extendExisting){
		this.loadStringsFromClassloader(relativeSourcePathWithoutExtension, extendExisting, null, null);	
	}
	
	
	/**
	 * 
	 * @param relativeSourcePathWithoutExtension is a relative path to a localizable content file without extension 
	 * @param extendExisting true, if strings from an existing dictionary should be reused.
	 * @param classLoader
	 * @param bundleIdentifier
	 */
	public void loadStringsFromClassloader(String relativeSourcePathWithoutExtension, boolean extendExisting, ClassLoader classLoader, String bundleIdentifier){
		// Resetting replaces only the base properties; the overlay dictionaries are kept.
		if(!extendExisting){
			//reset the existing properties
			properties = new Properties();
		}
		try {
			//get all localized files
			String fileContent = FileHelper.localizedContentsOfBundleResource_classLoader_bundleName(relativeSourcePathWithoutExtension, classLoader, bundleIdentifier);
			if(fileContent != null){
				properties.load(new StringReader(fileContent));
			}

		} catch (Exception e) {
			// Load failures are only logged, and postProcess still runs over the base properties
			// afterwards.
			logger.error("Could not load LocalizableString from " + relativeSourcePathWithoutExtension,e);
		}
		this.postProcess(properties);
	}
	
	
	public String lookup(String localizableIdentifier, Object ... placeholders){
		if(placeholders != null && placeholders.length > 0){
			String format = this.lookup(localizableIdentifier);
			// Formatting uses Locale.ENGLISH, so "%.1f" with 2.5 gives "2.5". A text without % is
			// returned unformatted, and a format that does not fit the arguments throws
			// IllegalFormatException.
			if(format.contains("%")){
				//do not use system language (e.g. ch-de for formatting of "," versus "."
				format = String.format(Locale.ENGLISH, format, placeholders);
			}
			return format;
		}
		else{
			return this.lookup(localizableIdentifier);
		}		
	}
	
	public String lookup(String localizableIdentifier){
		
		if(localizableIdentifier == null){
			return "";
		}
		
		String result = basicLookup(localizableIdentifier);
		if(!result.equals(localizableIdentifier)){
			return result;
		}
				
		return localizableIdentifier;
	}
	
	
	protected String basicLookup(String key) {
		if(key == null) return null;
		if(this.additionalDictionaries.size() > 0){
			//use last added dictionary
			Object refKey = this.additionalDictionaries.lastKey();
			// The first overlay that has the key wins, so with overlays A then B that both define
			// it, B's value is used.
			do{
				Properties dictionary = (Properties) this.additionalDictionaries.get(refKey);
				
				Object existing = dictionary.getProperty(key);
				if(existing != null){
					return this.replacePlaceholders((String) existing);
				}
				refKey = this.additionalDictionaries.previousKey(refKey);
			}while(refKey != null);
		}
		// replacePlaceholders passes null through, so a key missing from the base properties
		// returns the key itself.
		String existing = this.replacePlaceholders(this.properties.getProperty(key));
		return existing != null ? existing : key;
	}

	
	public void postProcess(Properties newProperties){
		Enumeration<?> keys = newProperties.propertyNames();
		while (keys.hasMoreElements()) {
			String name = ((String) keys.nextElement()).trim();
			if (StringUtils.isEmpty(name))
				continue;
			try {
				String classKey;
                // For example, the line "title" = "Hello %@"; is loaded with the quoted key and
                // the value "Hello %@";. It is stored back as title mapped to Hello %s.
                if (name.startsWith("\""))
                    classKey = name.substring(1);
                else
                    classKey = name;
                if (classKey.endsWith("\""))
                    classKey = classKey.substring(0, classKey.length() - 1);

                String value = newProperties.getProperty(name);
                if (name == null)
                    continue;
                
                name = name.trim();

                value = value.trim();
				
				if(value.startsWith("\""))
					value = value.substring(1);
				// A value followed by a closing quote, a semicolon and a // comment is cut with
				// StringHelper.extractStringFrom_until at the quote-semicolon marker.
				if (value.matches(".*\";\\s*//.*"))
					value = StringHelper.extractStringFrom_until(value, "\";");					
				else if (value.endsWith("\";"))
					value = value.substring(0, value.length() -2);
				// convert %@ placeholders to Java format specifiers
				value = value.replace("%@", "%s");
				// The entry is stored again under the unquoted key; an exception for one key is
				// logged and the loop moves on.
				newProperties.remove(name);
				newProperties.put(classKey, value);
			} catch (Exception e) {
				logger.error("Could not postprocess localizableString with key: " + name ,e);
			}
		}
	}
	
	/**
	 * Replace placeholders in the form of ${identifier} by the localizable string
	 * 
	 * @param source_
	 */
	private String replacePlaceholders(String source_){
		if(source_ == null){
			return null;
		}
		// Each ${identifier} is looked up through lookup, so nested placeholders resolve too, and
		// an unknown one becomes its bare identifier. For example, "Version ${app}" with app = ILP
		// gives "Version ILP", and without app it gives "Version app".
		Pattern p = Pattern.compile("\\$\\{([^\\}]+?)\\}");
		Matcher m = p.matcher(source_);
		String result = source_;
		while (m.find()) {
			String identifier = m.group(1);			    
			String replacement = this.lookup(identifier);
			result = result.replace("${" + identifier + "}", replacement);
			
		}
		if(result == null){
			result = source_;
		}
		return result;
	}
	

	
	
	
}
