/*
 * Shows an About dialog built from an AboutInfo. The text has "%1" and "%version%" replaced with
 * the app's version name, newlines turned into line breaks, and is rendered as HTML with clickable
 * links. A Help button is added when helpUrl or helpPath is set. The instance's buttonListener
 * reads the same info when clicked, opening helpUrl in a browser or helpPath in WebviewActivity,
 * and shows any error as a dialog.
 */
package com.calvovel.system;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import app.common.Dialogs;
import app.common.DisplayUtils;
import app.common.JsBridge;
import app.common.Logger;

public class AboutDialog {

  public static class AboutInfo {
    public String text;
    public String helpUrl;
    public String helpPath;
    public Context context;
  }

  /**
   * Kept on the instance so buttonListener can reach the config after show returns.
   */
  AboutInfo info;

  public static void show(AboutInfo config) {
    AboutDialog about = new AboutDialog();
    about.info = config;

    String version = DisplayUtils.getVersionName(config.context);
    String message = config.text;
    // Example: "Version %1" with version name "2.3" becomes "Version 2.3".
    message = message.replaceAll("%1", version);
    message = message.replaceAll("%version%", version);
    // HTML collapses raw newlines, so each becomes <BR> before Html.fromHtml.
    message = message.replaceAll("\n", "<BR>");
    Spanned body = Html.fromHtml(message, null, null);
    Drawable icon = DisplayUtils.getAppIcon(config.context);

    AlertDialog dialog = new AlertDialog.Builder(config.context)
      .setIcon(icon)
      .setTitle("About")
      .setMessage(body)
      .create();

    // Either help source is enough to offer the neutral Help button.
    if (config.helpUrl != null || config.helpPath != null) {
      dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Help", about.buttonListener);
    }

    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", about.buttonListener);

    // The message TextView exists only after show(), so the link setup below must come after this
    // call.
    dialog.show();

    // Make links work
    TextView msgTextView = dialog.findViewById(android.R.id.message);
    msgTextView.setMovementMethod(LinkMovementMethod.getInstance());
  }


  DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      Logger.debug("which: " + which);

      try {
        if (which == AlertDialog.BUTTON_POSITIVE) {
          DisplayUtils.handleAboutPositive(info.context);
        }
        else if (which == AlertDialog.BUTTON_NEUTRAL) {
          // helpUrl takes precedence when both are set.
          if (info.helpUrl != null) {
            JsBridge.openUrl(info.helpUrl, info.context);
          }
          else if (info.helpPath != null) {
            WebviewActivity.WebviewConfig wc = new WebviewActivity.WebviewConfig();
            wc.setAssetPaths(info.helpPath, "");
            WebviewActivity.start(wc, info.context);
          }
        }

      }
      catch (Exception error) {
        // Failures such as no app to open the URL are shown instead of propagating out of the
        // click.
        Dialogs.showError(error, info.context);
      }
    }
  };

}
