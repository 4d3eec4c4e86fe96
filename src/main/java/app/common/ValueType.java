package app.common;

/**
 * Chooses how JsBridge.callJsFunction writes an argument into the call source.
 */
enum ValueType {
  // Javascript variable types
  BOOLEAN, NUMBER, STRING,
  JSON, // Will be base-64 encoded, and decoded with JSON.parse()

  // A js source code literal such as: alert("success");
  LITERAL
}
