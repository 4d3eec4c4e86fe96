/*
 * Static helpers that build and show AlertDialogs carrying the app icon. ensureIcon loads the icon
 * on first use and keeps it in a static field shared by every dialog. showConfigDialog records, in
 * the static buttonCodes map, which caller code belongs to each platform button, and the click
 * listener turns the "which" value it receives back into that code with getButtonCode. The map is
 * replaced on each showConfigDialog call, so only the most recent config dialog's codes can be
 * looked up.
 */
package app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

public class Dialogs {

  public static class DialogConfig {
    public static class ButtonConfig {
      public String label;
      public int code;

      public ButtonConfig(String label, int code) {
        this.label = label;
        this.code = code;
      }
    }

    /**
     * With these defaults a bare config shows title "Note", an empty message, no buttons, and can
     * be dismissed with Back.
     */
    public String title = "Note";
    public String message = "";
    public ButtonConfig positiveButton;
    public ButtonConfig neutralButton;
    public ButtonConfig negativeButton;
    public boolean cancelable = true;
  }

  /**
   * Keys are the DialogInterface.BUTTON_* values passed to OnClickListener as "which"; values are
   * the caller's codes. Example: a positive button with code 7 stores BUTTON_POSITIVE→7, so a
   * positive click gives getButtonCode(which) = 7.
   */
  static Map<Integer, Integer> buttonCodes = new HashMap<Integer, Integer>();

  public static void showError(Exception e, Context context) {
    Logger.error(e);
    showNote("An error occurred: " + e.toString(), context);
  }

  public static int getButtonCode(int button) {
    // Only buttons set in the latest showConfigDialog call have entries.
    return buttonCodes.get(button);
  }

  public static Drawable icon;

  public static void ensureIcon(Context c) {
    // The icon is loaded once per process and then reused for any context passed later.
    if (icon == null) {
      icon = DisplayUtils.getAppIcon(c);
    }
  }

  public static void showNote(CharSequence message, Context context) {
    showAlert("Note", message, context);
  }

  public static void showAlert(String title, CharSequence message, Context context) {
    // The empty listener still lets the "Ok" button dismiss the dialog.
    Dialogs.showAlertWithListener(title, message, context, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });
  }

  public static void showAlertWithListener(String title, CharSequence message, Context context,
    DialogInterface.OnClickListener listener) {
    ensureIcon(context);
    Logger.debug("okAlert: " + message);

    new AlertDialog.Builder(context)
      .setIcon(icon)
      .setTitle(title)
      .setMessage(message)
      .setNegativeButton("Ok", listener)
      .create()
      .show();
  }

  /**
   * Both buttons share one listener, which tells them apart by "which"; the returned handle's data
   * object starts empty for the caller to fill.
   */
  public static DialogHandle showInputDialog(String title, String message, String cancelButtonText,
    String okButtonText, EditText editText, Context context,
    DialogInterface.OnClickListener listener) {
    ensureIcon(context);

    AlertDialog.Builder alert = new AlertDialog.Builder(context);

    alert.setIcon(icon);
    alert.setTitle(title);
    alert.setMessage(message);

    alert.setView(editText);

    alert.setPositiveButton(okButtonText, listener);

    alert.setNegativeButton(cancelButtonText, listener);

    // show() both creates and displays the dialog and returns it, so the handle holds the visible
    // instance.
    AlertDialog dialog = alert.show();

    DialogHandle handle = new DialogHandle();
    handle.dialog = dialog;
    return handle;
  }

  public static void showConfigDialog(DialogConfig config, DialogInterface.OnClickListener listener,
    Context context) {
    // A fresh map drops codes left by an earlier dialog whose buttons this config omits.
    buttonCodes = new HashMap<Integer, Integer>();

    ensureIcon(context);

    AlertDialog.Builder builder =
      new AlertDialog.Builder(context)
        .setIcon(icon)
        .setTitle(config.title)
        .setMessage(config.message);

    if (config.positiveButton != null) {
      builder.setPositiveButton(config.positiveButton.label, listener);
      buttonCodes.put(DialogInterface.BUTTON_POSITIVE, config.positiveButton.code);
    }

    if (config.neutralButton != null) {
      builder.setNeutralButton(config.neutralButton.label, listener);
      buttonCodes.put(DialogInterface.BUTTON_NEUTRAL, config.neutralButton.code);
    }

    if (config.negativeButton != null) {
      builder.setNegativeButton(config.negativeButton.label, listener);
      buttonCodes.put(DialogInterface.BUTTON_NEGATIVE, config.negativeButton.code);
    }

    // When false, Back and touches outside the dialog do not dismiss it, so the user must press a
    // button.
    builder.setCancelable(config.cancelable);
    builder.create().show();
  }

  public static void showThreeButtonAlert(String title, String message, String button1Text,
    String button2Text, String button3Text, Context context,
    DialogInterface.OnClickListener listener) {
    ensureIcon(context);
    Logger.debug("3 button alert: " + message);

    // Buttons map as button1 → negative, button2 → neutral, button3 → positive, which is the
    // "which" the listener receives.
    new AlertDialog.Builder(context)
      .setIcon(icon)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(button3Text, listener)
      .setNeutralButton(button2Text, listener)
      .setNegativeButton(button1Text, listener)
      .create()
      .show();
  }

  public static void showTwoButtonAlert(String title, String message, String button1Text,
    String button2Text, Context context, DialogInterface.OnClickListener listener) {
    ensureIcon(context);
    Logger.debug("2 button alert: " + message);

    // button1 is the negative button and button2 the positive one.
    new AlertDialog.Builder(context)
      .setIcon(icon)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(button2Text, listener)
      .setNegativeButton(button1Text, listener)
      .create()
      .show();
  }
}
