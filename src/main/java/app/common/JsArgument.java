package app.common;

import org.json.JSONObject;

// An argument representation of a single javascript primitive type
public class JsArgument {
  ValueType type = ValueType.STRING;

  boolean booleanValue;

  double numberValue;

  String stringValue;

  JSONObject jsonValue;

  /**
   * Creates a STRING argument. Other types are set through package-level fields.
   */
  public JsArgument(String value) {
    stringValue = value;
  }

}
