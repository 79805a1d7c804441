/*
 * Properties with typed getters that return the given default when a key is missing or its value
 * is blank.
 */
package ch.miretec.ilp.base.he;

import java.util.Properties;

public class ExtendedProperties extends Properties {

  private static final long serialVersionUID = -1884412363260215673L;

  /**
   * The value is not trimmed before parseBoolean, so only "true" in any letter case gives true,
   * and any other non-blank value gives false.
   */
  public boolean getBooleanProperty(String property, boolean def) {
    String value = getProperty(property);
    if (value == null || value.trim().length() == 0) {
      return def;
    }
    return Boolean.parseBoolean(value);
  }

  /**
   * The value is trimmed first, so " 42 " gives 42, while "4x" gives def.
   */
  public int getIntegerProperty(String property, int def) {
    String value = getProperty(property);
    if (value == null || value.trim().length() == 0) {
      return def;
    }
    try {
      return Integer.valueOf(value.trim());
    } catch (NumberFormatException e) {
      return def;
    }

  }

  /**
   * Returns the value untrimmed whenever it has non-blank content.
   */
  public String getStringProperty(String property, String def) {
    String value = getProperty(property);
    if (value != null && value.trim().length() != 0) {
      return value;
    }
    return def;
  }

}
