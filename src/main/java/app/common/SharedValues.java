package app.common;

import java.util.HashMap;
import java.util.Map;

// Pass that data you can't pass via intent
public class SharedValues {
  /**
   * Process-wide and unsynchronized. Entries remain until they are overwritten or the process
   * ends.
   */
  public static Map<String, Object> values = new HashMap<>();
}
