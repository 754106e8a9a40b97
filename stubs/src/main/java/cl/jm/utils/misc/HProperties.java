// Stand-in for the cl.jm.utils properties helper.
package cl.jm.utils.misc;

import java.util.Arrays;
import java.util.Properties;

public class HProperties extends Properties {

  /** The comma-separated values of key, trimmed, or null when it is missing or empty. */
  public String[] getStringArray(String key) {
    String value = getProperty(key);
    if (value == null || value.isBlank()) {
      return null;
    }
    return Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
  }
}
