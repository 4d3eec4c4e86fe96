/*
 * Hosts a full-screen WebView that loads a page from the app's assets and exchanges JSON commands
 * with the page's JavaScript. loadAssetPage calls initWebView, which sets up the window and a new
 * WebView, registers JsInterface under the name "androidApp" and installs BaseWebViewClient, then
 * loads the asset URL and makes the WebView the content view. Both a finished page load and a
 * JavaScript call to androidConnectJSON are packed as a JSON string into a Message and posted to
 * messageHandler. The handler parses that string and passes it to onJsonMessage, the hook
 * subclasses override, so all commands reach one method on the thread that created the activity.
 */
package app.common;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebActivity extends Activity {

  public WebView webView;

  public BaseWebViewClient client;

  /*
   * Initializes the webview with a javascript interface to communicate with
   * code running in the webview.
   */
  public void initWebView() {
    // The hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Window features must be requested before any content view is set, which is why loadAssetPage
    // calls initWebView before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    webView = new WebView(this);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setLayoutParams(params);
    // Page scripts reach the app as window.androidApp.androidConnectJSON(jsonStr).
    webView.addJavascriptInterface(new JsInterface(), "androidApp");

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.info("webview: " + consoleMessage.message() + " -- From line "
            + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        // Returning true marks the console message as handled, so only this log line records it.
        return true;
      }
    });

    client = new BaseWebViewClient();
    webView.setWebViewClient(client);
  }

  public void loadPage(final String assetPath) {
    loadAssetPage(assetPath, 0);
  }

  /*
   * Asset path does not include the base 'asset' directory
   */
  public void loadAssetPage(final String assetPath, int shadowDepth) {
    // Each call builds a new WebView and client, replacing the fields.
    initWebView();

    // Loads a URL from the asset directory
    webView.loadUrl("file:///android_asset/" + assetPath);
    setContentView(webView);
  }

  /**
   * Set on the first onPageFinished; nothing in this class sets it back to false.
   */
  private boolean ready = false; // Will be true when page is loaded

  public boolean isReady() {
    return ready;
  }

  public class BaseWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(final WebView view, final String url) {
      try {
        ready = true;

        Message msg = new Message();
        Bundle bundle = new Bundle();
        JSONObject json = new JSONObject();

        // The load event uses the same {"cmd": ...} shape as page messages, so onJsonMessage sees
        // it as cmd "webpageLoadFinished".
        json.put("cmd", "webpageLoadFinished");

        bundle.putBoolean("json", true);
        bundle.putString("jsonStr", json.toString());
        msg.setData(bundle);
        messageHandler.sendMessage(msg);
      } catch (Exception e) {
        Logger.error(e);
      }
    }
  }

  public final class JsInterface {
    /*
     * This is called by the javascript execution environment to communicate with the app.
     * Javascript function
     * androidApp.androidConnectJSON(jsonStr)
     */
    @JavascriptInterface
    public void androidConnectJSON(final String jsonStr) {
      try {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putBoolean("json", true);
        bundle.putString("jsonStr", jsonStr);
        msg.setData(bundle);

        Logger.debug("function: " + jsonStr);

        // JavaScript interface methods run off the main thread, so the text is handed to
        // messageHandler rather than handled here.
        messageHandler.sendMessage(msg);
      } catch (Exception e) {
        Logger.error(e);
      }
    }
  }

  Handler messageHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      try {
        Bundle bundle = msg.getData();
        // Only "jsonStr" is read; text that is not a JSON object throws JSONException and ends in
        // the error dialog below.
        JSONObject json = new JSONObject(bundle.getString("jsonStr"));
        onJsonMessage(json);
      } catch (Exception e) {
        Dialogs.showError(e, BaseWebActivity.this);
      }
    }
  };

  /**
   * Does nothing by default; a JSONException thrown by an override is reported by messageHandler
   * as an error dialog.
   */
  public void onJsonMessage(JSONObject json) throws JSONException {

  }
}
