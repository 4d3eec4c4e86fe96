/*
 * Displays a web page in its own activity, either a URL or an HTML string. start turns a
 * WebviewConfig into intent extras; an HTML string goes through the static SharedValues.values map
 * under "html" instead of the intent, and onCreate reads it back when the "type" extra is "html".
 * onCreate applies orientation, then either full-screen mode or a title with a back button, then
 * scale, and finally loads the page. onOptionsItemSelected makes that back button return to the
 * previous screen.
 */
package com.calvovel.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.Dialogs;
import app.common.DisplayUtils;
import app.common.SharedValues;

public class WebviewActivity extends Activity {

  WebView webView;

  public static class WebviewConfig {
    public String url;
    public String html;
    public String basePath;
    public Boolean fullscreen;
    public Boolean landscape;
    public Integer initialScale;
    public String title;

    public void setAssetPaths(String url, String basePath) {
      this.url = "file:///android_asset/" + url;
      this.basePath = "file:///android_asset/" + basePath;
    }
  }

  public static void start(WebviewConfig config, Context context) {
    Intent intent = new Intent(context, WebviewActivity.class);

    // A null url selects HTML mode, so a set url wins over html.
    if (config.url == null) {
      intent.putExtra("type", "html");
      // The map entry is overwritten by each HTML start and not removed after reading, so the
      // latest HTML is what any later HTML-mode onCreate shows.
      SharedValues.values.put("html", config.html);
    }
    else {
      intent.putExtra("type", "url");
    }

    intent.putExtra("url", config.url);
    intent.putExtra("basePath", config.basePath);
    // Boxed fields left null are read in onCreate with defaults false, false and 0.
    intent.putExtra("fullscreen", config.fullscreen);
    intent.putExtra("landscape", config.landscape);
    intent.putExtra("initialScale", config.initialScale);
    intent.putExtra("title", config.title);

    context.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      boolean landscape = getIntent().getBooleanExtra("landscape", false);
      boolean fullscreen = getIntent().getBooleanExtra("fullscreen", false);
      // 0 leaves the WebView's default scaling in place.
      int initialScale = getIntent().getIntExtra("initialScale", 0);

      if (landscape) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }

      if (fullscreen) {
        // Must come before setContentView below, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      else {
        String title = getIntent().getStringExtra("title");
        if (title != null) {
          setTitle(title);
        }

        // The back arrow is shown only when the window has a title bar.
        DisplayUtils.showBackButton(this);
      }

      webView = new WebView(this);
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
      webView.setVerticalScrollBarEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setLayoutParams(params);
      setContentView(webView);

      String basePath = getIntent().getStringExtra("basePath");

      webView.setInitialScale(initialScale);
      // Clearing the cache, disk files included, makes each visit load current content.
      webView.clearCache(true);

      if (getIntent().getStringExtra("type").equals("url")) {
        // A plain WebViewClient keeps followed links inside this WebView instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
      }
      else {
        String html = (String) SharedValues.values.get("html");
        // basePath serves as the base URL, so relative links and images in the HTML resolve
        // against it, for example the asset root.
        webView.loadDataWithBaseURL(basePath, html, "text/html", "utf-8", "");
      }
    }
    catch (Exception error) {
      // Any setup failure is shown as an error dialog over the activity.
      Dialogs.showError(error, this);
    }
  }

  // Makes the actionbar back work
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    try {
      // app icon in action bar clicked; go back
      if (item.getItemId() == android.R.id.home) {
        // The home id is the action bar back arrow enabled in onCreate; going back closes this
        // screen.
        onBackPressed();
        return true;
      }
    }
    catch (Exception error) {
      // Don't show an error for this
    }

    // False lets the system handle any other item.
    return false;
  }


}
