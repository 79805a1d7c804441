/*
 * Keeps named sets of string settings, each backed by a properties file, with one instance per
 * name cached in a static map. The global, workspace and profile accessors look up their instance
 * or create one, and creating it loads the file. Setters store values as text, and typed getters
 * parse that text back. Changes stay in memory until synchronizeUserDefaults writes the whole set
 * to its file. The reset methods drop the cached instance, so the next accessor call builds a
 * fresh one from the file and discards edits that were not written.
 */
package ch.miretec.ilp.base.co;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Replacement of NSUserDefaults with three levels (like Java preferences):
 * <ul>
 * <li>global</li>
 * <li>work space</li>
 * <li>the current profile</li>
 * </ul>
 * Usage:<br>
 * UserDefaults defaults = UserDefaults.globalDefaults();
 * defaults.setObject(x, y)
 * ...
 * defaults.synchronizeUserDefaults();
 * 
 */

public class UserDefaults {
  private static ILogger logger = ILPLogManager.getLogger(UserDefaults.class);
  
  private static String globalPropertiesName = "globalDefaults";
  private static String workspacePropertiesName = "workspaceDefaults";
  private static String profilePropertiesName = "profileDefaults";

  /**
   * Cache keyed by the set names above; an entry is created on first request and removed only by
   * the reset methods.
   */
  private static Map<String, UserDefaults> userDefaultsMap = new HashMap<String, UserDefaults>();

  private String userName;
  private File filePath;

  private Properties properties;

  public static UserDefaults globalDefaults() {
    return defaults(globalPropertiesName, ILPBaseTypes.getGlobalPropertiesFile());
  }

  public static void resetGlobalDefaults() {
    resetDefaults(globalPropertiesName);
  }

  public static UserDefaults workspaceDefaults() {
    return defaults(workspacePropertiesName, ILPBaseTypes.getWorkspacePropertiesFile());
  }

  public static void resetWorkspaceDefaults() {
    resetDefaults(workspacePropertiesName);
  }

  public static UserDefaults profileDefaults() {
    return defaults(profilePropertiesName, ILPBaseTypes.getWorkspaceCurrentProfilePropertiesFile());
  }

  public static void resetProfileDefaults() {
    resetDefaults(profilePropertiesName);
  }

  /**
   * Returns the cached instance for the name, or builds one and caches it, which reads the file.
   */
  private static UserDefaults defaults(String name, File file) {
    try {
      UserDefaults defaults = userDefaultsMap.get(name);
      if (defaults == null) {
        defaults = new UserDefaults(name, file);
        userDefaultsMap.put(name, defaults);
      }

      return defaults;
    } catch (Exception e) {
      logger.error("Could not get userDefault from file: " + file, e);
      // The fallback is an empty set with no file, and it is not cached, so the next call tries to
      // load again.
      return new UserDefaults();
    }
  }

  private static void resetDefaults(String name) {
    userDefaultsMap.remove(name);
  }

  // ==================================================================================================

  /**
   * Use the static methods to obtain instances.
   * 
   * @param aUserName
   * @param aFilePath
   */
  protected UserDefaults(String aUserName, File aFilePath) {
    super();
    
    userName = aUserName;
    filePath = aFilePath;
    properties = new Properties();
    
    loadProperties();
  }

  private UserDefaults() {
    super();
    properties = new Properties();
  }

  /**
   * A missing file is normal before the first save: it is logged at info level and leaves the set
   * empty.
   */
  private void loadProperties() {
    try (FileReader fileReader = new FileReader(filePath)) {
      properties.load(fileReader);
    } catch (FileNotFoundException e) {
      logger.info(String.format(Locale.ENGLISH, "UserDefaults %s empty at %s", userName, filePath));

    } catch (IOException e) {
      logger.error("Could not read properties due to an IOError at " + filePath, e);
    }
  }

  // ----------------------------------- GETTERS ------------------------------

  public Object objectForKey(String key) {
    return properties.get(key);
  }

  // --------------------------------- SETTERS -------------------------------

  public void setObject(String key, Object value) {
    // Values are stored as text; a null value becomes the string "null", so stringForKey later
    // returns "null" rather than "".
    properties.put(key, "" + value);
  }

  /**
   * *Alias of setObject*
   */
  public void setObject_forKey(String value, String key) {
    // Takes the value first and the key second, the reverse of setObject.
    setObject(key, value);
  }

  /**
   * *Alias of setObject*
   */
  public void setBoolean_forKey(Boolean value, String key) {
    setObject(key, value);
  }

  public void removeObjectForKey(String key) {
    properties.remove(key);
  }

  // ------------------------ PARTIAL GETTERS -----------------------------

  public String stringForKey(String key) {
    // A missing key yields "", which is why the typed getters below test for blank text.
    Object val = objectForKey(key);

    if (val != null) {
      return val.toString();
    } else {
      return "";
    }
  }

  /**
   * The default is used only when the key is absent; a stored empty string is returned as "".
   */
  public String stringForKey(String key, String defaultValue) {
    Object val = objectForKey(key);

    if (val != null) {
      return stringForKey(key);
    } else {
      return defaultValue;
    }
  }

  public byte[] dataForKey(String key) {
    String s = stringForKey(key);
    // Encodes with the platform default charset.
    return s.getBytes();
  }

  public List<String> stringArrayForKey(String key) {
    String s = stringForKey(key);
    // A missing key gives a one-element list holding ""; "a,b," gives [a, b] because split drops
    // trailing empty parts. The list is fixed-size.
    return Arrays.asList(s.split(","));
  }

  public int integerForKey(String key) {
    String s = stringForKey(key);
    // A missing or non-numeric value throws NumberFormatException.
    return Integer.parseInt(s);
  }

  public int integerForKey(String key, int defValue) {
    // Only blank text selects the default: " " returns defValue, while "abc" still throws from
    // parsing.
    if (stringForKey(key).trim().length() > 0) {
      return integerForKey(key);
    } else {
      return defValue;
    }
  }

  public float floatForKey(String key) {
    String s = stringForKey(key);
    return Float.parseFloat(s);
  }

  public float floatForKey(String key, float defValue) {
    if (stringForKey(key).trim().length() > 0) {
      return floatForKey(key);
    } else {
      return defValue;
    }
  }

  public double doubleForKey(String key) {
    return Double.parseDouble(stringForKey(key));
  }

  public double doubleForKey(String key, double defValue) {
    if (stringForKey(key).trim().length() > 0) {
      return doubleForKey(key);
    } else {
      return defValue;
    }
  }

  public boolean booleanForKey(String key) {
    // True only for "true" in any letter case; a missing key or any other text gives false.
    return Boolean.parseBoolean(stringForKey(key));
  }

  public Boolean booleanForKey(String key, Boolean defValue) {
    // The default applies only to blank text; "yes" returns false, not defValue.
    if (stringForKey(key).trim().length() > 0) {
      return booleanForKey(key);
    } else {
      return defValue;
    }
  }

  public URL URLForKey(String key) throws MalformedURLException {
    String s = stringForKey(key);
    // A missing key parses "" and throws MalformedURLException.
    return new URL(s);
  }

  // ---------------------------------------- Convenience Setters ----------


  public void setInteger(String key, Integer integer) {
    properties.put(key, "" + integer);
  }

  public void setFloat(String key, Float f) {
    properties.put(key, "" + f);
  }

  /**
   * *Alias of setFloat*
   */
  public void setFloat_forKey(float value, String key) {
    setFloat(key, value);
  }

  public void setDouble(String key, Double d) {
    properties.put(key, "" + d);
  }

  public void setBoolean(String key, Boolean value) {
    properties.put(key, "" + value);
  }

  public void setURL(String key, URL url) {
    // Stores the external form, which URLForKey can parse back; url must not be null.
    properties.put(key, url.toExternalForm());
  }

  // ---------------------------- SPECIFIC ----------------------------------


  /**
   * Replaces the current properties of this set with the given ones.
   * 
   * @param defaults the properties to use from now on
   */
  public void registerDefaults(Properties defaults) {
    // Keeps the given object itself, so later setters write into it and synchronizeUserDefaults
    // stores it.
    properties = defaults;
  }

  /**
   * Creates the parent directory, then writes the whole set with a header naming the set and the
   * time. It returns true on success. On any failure it logs, prints, tries to show a warning and
   * returns false. Locking is per instance only.
   */
  public synchronized boolean synchronizeUserDefaults() {
    PrintWriter propertiesWriter = null;
    try {
      FileUtils.forceMkdir(filePath.getParentFile());

      propertiesWriter = new PrintWriter(filePath);
      properties.store(propertiesWriter, userName + " written at " + new Date());
      // PrintWriter does not throw on write errors, so checkError flushes and reports them here.
      if (propertiesWriter.checkError()) {
        throw new IOException("Could not write properties to " + filePath);
      }
      return true;
      
    } catch (Exception e) {
      logger.error("Could not write " + userName + " to: " + filePath + ", absolutePath: " + filePath.getAbsolutePath() + ": " + e);
      System.out.println("Could not write " + userName + " to: " + filePath + ", absolutePath: " + filePath.getAbsolutePath() + ": " + e);
      
      try {
        // The view helper may not be set up yet, for example early in startup; that second failure
        // is only logged.
        ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.directory.not.writable", filePath.getAbsolutePath());  
      } catch (Exception e2) {
        // When the ViewHelper is not initialized yet, nothing must be done here.
        logger.error("Viewhelper not inititalized yet");
      }
      
    } finally {
      if (propertiesWriter != null) {
        propertiesWriter.close();
      }
    }
    
    return false;
  }

  public Properties getProperties() {
    // Returns the live object, so changes to it act on this set directly.
    return properties;
  }
  
  public void setProperties(Properties properties) {
    this.properties = properties;
  }
}
