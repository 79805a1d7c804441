package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.fo.UIImage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class providing access to configuration settings of the application. Use as base class to access application configuration.
 *
 */
public class AbstractConfig {

    /**
     * Static, so subclasses share this logger and their lookups are logged under AbstractConfig.
     */
    private static ILogger logger = ILPLogManager.getLogger(AbstractConfig.class);

    /**
     * List containing all known configurations (from various plist et al resource files)
     **/
    private CompositeConfiguration configuration = new CompositeConfiguration();

    /**
     * return all known configurations (from various plist et al resource files)
     *
     * @return the configuration
     */
    public CompositeConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * set list containing all known configurations (from various plist et al resource files)
     *
     * @param configuration configuration to set
     */
    public void setConfiguration(CompositeConfiguration configuration) {
        // Replaces the whole composite; later lookups read only the new one and nothing is merged.
        this.configuration = configuration;
    }

    /**
     * get the List Object from the configuration (Associates with a NSArray from the plist file)
     *
     * @param key the key of the Object to find
     * @param defaultValue The default value if key not found.
     * @return List<Object> found List of Objects
     */
    public List<Object> getList(String key, List<Object> defaultValue) {
        return configuration.getList(key, defaultValue);
    }

    /**
     * get the List Object from the configuration (Associates with a NSArray from the plist file)
     *
     * @param key the key of the Object to find
     * @return List<Object> found List of Objects
     */
    public List<Object> getList(String key) {
        return configuration.getList(key);
    }

    /**
     * get the List from the configuration converted to Integers; items that cannot be converted are skipped
     *
     * @param key the key of the Object to find
     * @return List<Integer> found List of Integers
     */
    public List<Integer> getIntegerList(String key) {
        List<Object> list = getList(key);
        List<Integer> integers = new ArrayList<>();
        // A missing key gives an empty list, so the result is never null.
        for (Object s : list) {
            try {
                // Each item is converted through its string form, so 12 and "12" both give 12.
                // "1.5", " 12", "abc" or a null item (read as "null") are logged and dropped, so
                // the result can be shorter than the configured list.
                integers.add(Integer.valueOf("" + s));
            } catch (Exception ex) {
                logger.error("Could not convert item: " + s + " into Integer, key: " + key);
            }
        }
        return integers;
    }

    
    /**
     * get the String array (Associates with a NSArray from the plist file)
     *
     * @param key key of the Object to find
     * @return String[] found String array
     */
    public String[] getStringArray(String key) {
        return configuration.getStringArray(key);
    }

    /**
     * get the String array (Associates with a NSArray from the plist file)
     *
     * @param key key of the Object to find
     * @return String[] found String array
     */
    public String[] stringsForKey(String key) {
        return getStringArray(key);
    }

    
    /**
     * Returns the key equal to the prefix and keys that continue it after a dot: "db" matches "db"
     * and "db.user" but not "dbx".
     */
    public Iterator<String> getMatchingKeysWithPrefix(String prefix) {
    	return configuration.getKeys(prefix);
    }
    
    /**
     * get the boolean (Associates with a BOOL from the plist file)
     *
     * @param key key of the Object to find
     * @return boolean found boolean, default false
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * get the boolean (Associates with a BOOL from the plist file)
     *
     * @param key key of the Object to find
     * @return boolean found boolean, default false
     */
    public boolean booleanForKey(String key) {
        return getBoolean(key);
    }

    /**
     * get the boolean (Associates with a BOOL from the plist file)
     *
     * @param key key of the Object to find
     * @param defaultValue default value if boolean could not be converted or is undefined
     * @return boolean found boolean
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        // Reads through getString, so the value is trimmed and a blank value counts as absent and
        // gives the default. parseBoolean accepts only "true" in any case; "yes", "1" or "on" give
        // false, not the default.
        String value = getString(key);

        if (value != null) {
            try {
                if (value.length() > 0) {
                    return Boolean.parseBoolean(value);
                }
            } catch (Exception e) {
                logger.warn("Could not get boolean for key: " + key, e);
            }
        }

        return defaultValue;
    }

    /**
     * get the boolean (Associates with a BOOL from the plist file)
     *
     * @param key key of the Object to find
     * @param defaultValue default value if boolean could not be converted or is undefined, may be null
     * @return boolean found boolean
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        // Same rules as the primitive overload; a null default lets callers tell an unset key from
        // false.
        String value = getString(key);

        if (value != null) {
            try {
                if (value.length() > 0) {
                    return Boolean.valueOf(value);
                }
            } catch (Exception e) {
                logger.warn("Could not get boolean for key: " + key, e);
            }
        }

        return defaultValue;
    }

    /**
     * get the byte (Associates with a byte from the plist file)
     *
     * @param key key of the Object to find
     * @return byte found byte
     */
    public byte getByte(String key) {
        // Unlike getString and getBoolean, the numeric getters pass straight to the composite, so
        // values are not trimmed and a blank value is not treated as absent.
        return configuration.getByte(key);
    }

    /**
     * get the byte (Associates with a byte from the plist file)
     *
     * @param key key of the Object to find
     * @param defaultValue default value
     * @return byte found byte
     */
    public byte getByte(String key, byte defaultValue) {
        return configuration.getByte(key, defaultValue);
    }

    /**
     * get the byte (Associates with a byte from the plist file)
     *
     * @param key key of the Object to find
     * @param defaultValue default value
     * @return byte found byte
     */
    public Byte getByte(String key, Byte defaultValue) {
        return configuration.getByte(key, defaultValue);
    }

    /**
     * get the double (Associates with a double from the plist file)
     *
     * @param key key of the Object to find
     * @return double found double
     */
    public double getDouble(String key) {
        return configuration.getDouble(key);
    }

    /**
     * get the double (Associates with a double from the plist file)
     *
     * @param key key of the Object to find
     * @return double found double
     */
    public double doubleForKey(String key) {
        return getDouble(key);
    }


    /**
     * get the double (Associates with a double from the plist file)
     *
     * @param key key of the Object to find
     * @param defaultValue default value if Object is not present
     * @return double found double
     */
    public double getDouble(String key, double defaultValue) {
        return configuration.getDouble(key, defaultValue);
    }

    /**
     * get the Double (Associates with a double from the plist file)
     *
     * @param key key of the Object to find
     * @param defaultValue default value if Object is not present
     * @return Double found Double
     */
    public Double getDouble(String key, Double defaultValue) {
        return configuration.getDouble(key, defaultValue);
    }

    public float getFloat(String key) {
        return configuration.getFloat(key);
    }

    public float floatForKey(String key) {
        return getFloat(key);
    }


    public float getFloat(String key, float defaultValue) {
        return configuration.getFloat(key, defaultValue);
    }

    public Float getFloat(String key, Float defaultValue) {
        return configuration.getFloat(key, defaultValue);
    }

    public int getInt(String key) {
        return configuration.getInt(key);
    }

    public int intForKey(String key) {
        return getInt(key);
    }
    
    public int getInt(String key, int defaultValue) {
        return configuration.getInt(key, defaultValue);
    }

    /**
     * The default may be null, so callers can detect a missing key.
     */
    public Integer getInteger(String key, Integer defaultValue) {
        return configuration.getInteger(key, defaultValue);
    }

    public long getLong(String key) {
        return configuration.getLong(key);
    }

    public long longForKey(String key) {
        return getLong(key);
    }

    public long getLong(String key, long defaultValue) {
        return configuration.getLong(key, defaultValue);
    }

    public Long getLong(String key, Long defaultValue) {
        return configuration.getLong(key, defaultValue);
    }

    public BigDecimal getBigDecimal(String key) {
        return configuration.getBigDecimal(key);
    }

    public BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
        return configuration.getBigDecimal(key, defaultValue);
    }

    public BigInteger getBigInteger(String key) {
        return configuration.getBigInteger(key);
    }

    public BigInteger getBigInteger(String key, BigInteger defaultValue) {
        return configuration.getBigInteger(key, defaultValue);
    }

    /**
     * get the String (Associates with a String from the plist file)
     *
     * @param key key of the Object to find
     * @return String found String
     */
    public String getString(String key) {
        // Returns null both for a missing key and for a value of only whitespace.
        return getString(key, null);
    }

    /**
     * get the String (Associates with a String from the plist file). If string cannot be found a warning is written to log
     *
     * @param key key of the Object to find
     * @return String found String
     */
    public String stringForKey(String key) {
    	// Also warns for a whitespace-only value, since getString maps it to null.
    	String value = getString(key);
    	if (value == null) {
    		logger.warn("Undefined property: " + key);
    	}
        return value;
    }


    public boolean hasProperty(String key) {
        // False for a key that exists but holds only whitespace.
        return StringUtils.isNotEmpty(getString(key));
    }

    /**
     * get the String (Associates with a String from the plist file). If string cannot be found the default value is returned.
     *
     * @param key key of the Object to find
     * @param defaultValue defaultValue
     * @return String found String
     */
    public String stringForKey_defaultValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /**
     * get the String (Associates with a String from the plist file). If string cannot be found the default value is returned.
     *
     * @param key key of the Object to find
     * @param defaultValue defaultValue
     * @return String found String
     */
    public String getString(String key, String defaultValue) {
        // For a list value this is the first element only; stringRawForKey returns all of them.
        String value = configuration.getString(key);
        // "  x " gives "x"; "   " gives defaultValue.
        if (value != null && value.trim().length() > 0) {
            return value.trim();
        }
        else {
            return defaultValue;
        }
    }

    /**
     * get a image for key (Associates with a String from the plist file)
     *
     * @param key key of the Object to find
     * @return UIImage found image or null
     */
    public UIImage getUIImageForKey(String key) {
        UIImage image;
        // The key is also the default, so an unconfigured key is used directly as the image name;
        // value is null only when key is null.
        String value = getString(key, key);
        if (value != null) {
            image = UIImage.bundleImageNamed(value);
        }
        else {
            image = null;
        }

        if (image == null) {
            // Release clusters get the plain placeholder, every other cluster type the debug one.
            if (ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_RELEASE) {
                image = UIImage.bundleImageNamed("icons/common/placeholder.png");
            }
            else {
                image = UIImage.bundleImageNamed("icons/common/placeholder_debug.png");
            }
            // The resource helper's image is the last fallback; without a helper the result can
            // still be null.
            if (image == null && ILPBaseRegistry.instance().getResourceHelper() != null) {
                image = ILPBaseRegistry.instance().getResourceHelper().createUIImage();
            }
            else {
                logger.warn("No resourceHelper defined to create default image");
            }
            // Logged whenever the configured name failed, even when a placeholder was found.
            logger.warn("Could not load Image named: " + key + ", Filename: " + value);
        }

        return image;
    }

    /**
     * get the UIImage (Associates with a String from the plist file)
     *
     * @param path path of the Image. Must be the file name including a path relative to the application directory
     * @return UIImage found UIImage
     */
    public UIImage getUIImageForPath(String path) {

        UIImage image;
        // A resource helper must be registered before this is called with a null path or a path
        // that fails to load.
        if (path == null) {
            image = ILPBaseRegistry.instance().getResourceHelper().createUIImage();
        }
        else {
            image = UIImage.bundleImageNamed(path);
            if (image == null) {
                /* Substitute for Image if image could not be created */
                image = ILPBaseRegistry.instance().getResourceHelper().createUIImage();
                logger.warn("Could not load Image: " + path);
            }
        }

        return image;
    }

    /**
     * get the UIImage (Associates with a String from the plist file)
     *
     * @param key key of the Object to find
     * @param basePath path to the multimedia file
     * @return UIImage found UIImage
     */
    public UIImage getUIImageForKey_atPath(String key, String basePath) {
        UIImage image = null;
        // The key doubles as the default path; basePath must not be null. "img" and "a.png" give
        // "img/a.png". No placeholder is used, so the result may be null.
        String path = getString(key, key);
        if (path != null) {
            if (!basePath.endsWith("/")) {
                basePath += "/";
            }
            image = UIImage.bundleImageNamed(basePath + path);
        }
        return image;
    }

    /**
     * get the UIColor for a String in Hex RGB format (Associates with a String from the plist file). Defaults to 000000.
     *
     * @param key key of the String to find
     * @return UIColor found UIColor
     */
    public UIColor getUIColorForKey(String key) {
        // Black when the key is missing or blank.
        return getUIColorForKey(key, "#000000");
    }

    /**
     * get the UIColor for a String in Hex RGB format (Associates with a String from the plist file)
     *
     * @param key key of the String to find
     * @param defaultColor The default color
     * @return UIColor found UIColor
     */
    public UIColor getUIColorForKey(String key, String defaultColor) {
        // A missing or blank value falls back to defaultColor; parsing is left to UIColor.
        String colorString = getString(key, defaultColor);
        return UIColor.colorWithHexString(colorString);
    }
    
    /**
     * Get string for key, unescaping is not applied.
     * @param key The key
     * @return raw String for key
     */
    public String stringRawForKey(String key) {
    	// Keeps every list element, untrimmed, joined by commas; a missing key gives an empty
    	// string.
    	return StringUtils.join(configuration.getStringArray(key), ",");
    }
    

}
