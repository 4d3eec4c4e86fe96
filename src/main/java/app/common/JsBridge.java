package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

public class JsBridge {

  public static void openUrl(String url, Context context) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    context.startActivity(browserIntent);
  }

  /**
   * jsSource runs unchanged inside a javascript: URL. Errors are logged to the console and
   * rethrown.
   */
  public static void runJavascript(WebView webView, String jsSource) {
    // Errors are logged to the console and rethrown
    final String escapedCode =
      "javascript:try { " + jsSource + "; } catch(e) { console.log(e); throw e; }";
    webView.loadUrl(escapedCode);
  }

  /*
   * Calls a javascript function with a single argument. Strings and JSON are passed as UTF-8,
   * base-64 encoded on one line, and decoded in javascript.
   */
  public static void callJsFunction(WebView webView, String funcName, JsArgument jsArg) {
    // Examples with funcName "f": BOOLEAN true gives "f(true)", and NUMBER 3 gives "f(3.0)".
    String callStr = funcName + "(";

    if (jsArg.type == ValueType.BOOLEAN) {
      callStr += (jsArg.booleanValue ? "true" : "false");
    }
    else if (jsArg.type == ValueType.STRING) {
      // With Base64, quotes and backslashes in the text cannot end the JavaScript string literal.
      // escape and decodeURIComponent read the bytes that atob gives back as UTF-8.
      callStr += "decodeURIComponent(escape(atob(\"";
      try {
        callStr += Base64.encodeToString(jsArg.stringValue.getBytes("UTF-8"), Base64.NO_WRAP);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
      callStr += "\")))";
    }
    else if (jsArg.type == ValueType.NUMBER) {
      // The double is formatted by Java, so whole numbers gain ".0".
      callStr += "" + jsArg.numberValue;
    }
    else if (jsArg.type == ValueType.LITERAL) {
      // A LITERAL is inserted unquoted, as source code.
      callStr += jsArg.stringValue;
    }
    else if (jsArg.type == ValueType.JSON) {
      callStr += "JSON.parse(decodeURIComponent(escape(atob(\"";
      try {
        callStr += Base64.encodeToString(jsArg.jsonValue.toString().getBytes("UTF-8"), Base64.NO_WRAP);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
      callStr += "\"))))";
    }

    callStr += ")";

    runJavascript(webView, callStr);
  }

}
