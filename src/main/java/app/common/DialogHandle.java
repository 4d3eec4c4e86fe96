package app.common;

import android.app.AlertDialog;

import org.json.JSONObject;

/*
 * An input dialog that also has some additional info used for the dialog action
 */
public class DialogHandle {
  public AlertDialog dialog;
  /**
   * Starts empty for each handle. The caller stores what the dialog's action needs.
   */
  public JSONObject data = new JSONObject();
}
