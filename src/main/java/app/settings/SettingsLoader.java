/*
 * Builds one process-wide settings object by merging values saved in SharedPreferences with a JSON
 * description read from an asset. initSettings does this once: loadPrefs reads the saved
 * "jsonprefs" text, readSettingsAsset parses the description, and populateSettings walks its
 * "settings" array, filling missing or wrongly typed values with defaults and recursing into
 * "subsetting" entries. The result is cached in the static settings field, and saveSettings writes
 * it back under the preferences name that initSettings recorded. The description is checked during
 * the walk, so missing fields, unknown types, a default outside its list or an image asset that
 * cannot be opened stop the build with an exception.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import app.common.AssetUtils;
import app.common.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLoader {

  /**
   * Null until initSettings succeeds; saveSettings does nothing while it is null.
   */
  public static JSONObject settings;

  public static JSONObject initSettings(String name, String assetFilePath, Context context)
    throws IOException, JSONException {
    // Later calls return the cached object and ignore their arguments, even a different name or
    // asset path.
    if (settings == null) {
      SettingsLoader.prefsName = name;
      settings = buildSettings(name, assetFilePath, context);
    }

    return settings;
  }

  /**
   * Linear search of one level of a description; headers are skipped because they carry no
   * keyName, and an absent key throws rather than returning null.
   */
  public static JSONObject findSetting(JSONObject parentSettings, String keyName) throws JSONException {
    JSONArray arr = parentSettings.getJSONArray("settings");

    for (int i = 0; i < arr.length(); i++) {
      JSONObject setting = arr.getJSONObject(i);

      String type = setting.getString("type");
      if ("header".equals(type)) {
        continue;
      }

      String sKeyName = setting.getString("keyName");

      if (sKeyName.equals(keyName)) {
        return setting;
      }
    }

    throw new RuntimeException("Could not find setting key: " + keyName);
  }

  /**
   * Set only by initSettings; saveSettings depends on it.
   */
  static String prefsName;


  public static JSONObject readSettingsAsset(String assetFilePath, Context context)
    throws IOException, JSONException {
    String contents = AssetUtils.readAssetText(assetFilePath, context);
    return new JSONObject(contents);
  }

  /**
   * Exact string comparison against each list entry's "value".
   */
  static boolean containsListValue(String value, JSONObject setting)
    throws JSONException {
    JSONArray arr = setting.getJSONArray("list");

    for (int i = 0; i < arr.length(); i++) {
      JSONObject listing = arr.getJSONObject(i);

      String lvalue = listing.getString("value");

      if (value.equals(lvalue)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns an empty object when nothing is stored or the stored text is not valid JSON; the parse
   * error is only logged, so corrupt saved values fall back to defaults. The local variable hides
   * the static settings field.
   */
  public static JSONObject loadPrefs(String prefsName, Context context) {
    SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

    String jsonStr = settings.getString("jsonprefs", "");
    JSONObject jsonPrefs = new JSONObject();

    if (jsonStr.length() > 0) {
      try {
        jsonPrefs = new JSONObject(jsonStr);
      }
      catch (JSONException e) {
        Logger.error(e);
      }
    }

    return jsonPrefs;
  }

  /**
   * The saved object is changed in place and returned, so stored keys that the description no
   * longer lists are kept.
   */
  private static JSONObject buildSettings(String prefsName, String assetFilePath,
    Context context)
    throws IOException, JSONException {
    JSONObject existingSettings = loadPrefs(prefsName, context);

    JSONObject descriptionJson = readSettingsAsset(assetFilePath, context);

    populateSettings(existingSettings, descriptionJson, false, context);

    return existingSettings;
  }

  /**
   * Changes the description entries, not the values: each non-header entry gets "disabled" =
   * !enabled.
   */
  public static void setAllEnabled(JSONObject settingObject, boolean enabled)
    throws JSONException {
    JSONArray arr = settingObject.getJSONArray("settings");

    for (int i = 0; i < arr.length(); i++) {
      JSONObject setting = arr.getJSONObject(i);

      String type = setting.getString("type");
      if ("header".equals(type)) {
        continue;
      }

      setting.put("disabled", !enabled);
    }
  }


  /**
   * Throws if "list" is not an array, an entry lacks displayName or value, a displayImage asset
   * cannot be opened, or no entry's value equals "default". Example: values "easy" and "hard" with
   * default "normal" throws "Default value is not in list".
   */
  static void validateList(String keyName, JSONObject setting, Context context)
    throws IOException, JSONException {
    String sDefaultValue = setting.getString("default");

    if ( !(setting.get("list") instanceof JSONArray)) {
      throw new RuntimeException("list format not an array: " + keyName);
    }

    JSONArray listarr = setting.getJSONArray("list");

    boolean defExists = false;

    for (int j = 0; j < listarr.length(); j++) {
      JSONObject listObj = listarr.getJSONObject(j);

      // Read only to check that the fields exist
      listObj.getString("displayName");
      listObj.getString("value");

      if (listObj.has("displayImage")) {
        String sImage = listObj.getString("displayImage");
        // The image is opened and decoded only to confirm it exists; the Drawable is discarded.
        InputStream imagestream = context.getAssets().open(sImage);
        Drawable.createFromStream(imagestream, null);
        imagestream.close();
      }

      if (sDefaultValue.equals(listObj.getString("value"))) {
        defExists = true;
      }
    }

    if ( !defExists) {
      throw new RuntimeException("Default value is not in list for key: " + keyName);
    }
  }

  /**
   * With replaceOldDefaults true every value is reset to its default. Otherwise only missing or
   * invalid values change. Example: a string setting "name" with default "Player" and saved
   * {"name": 5} becomes "Player" because 5 is not a String.
   */
  public static void populateSettings(JSONObject existingSettings, JSONObject descriptionJson,
    boolean replaceOldDefaults, Context context)
    throws IOException, JSONException {
    // Fill in defaults from the description and replace values of the wrong type.

    JSONArray settings = descriptionJson.getJSONArray("settings");

    for (int i = 0; i < settings.length(); i++) {
      JSONObject setting = settings.getJSONObject(i);

      String type = setting.getString("type");

      // Read only to check that the field exists
      setting.getString("displayName");

      // Same existence check as for list entries: decoded and discarded.
      if (setting.has("displayImage")) {
        String sImage = setting.getString("displayImage");
        InputStream imagestream = context.getAssets().open(sImage);
        Drawable.createFromStream(imagestream, null);
        imagestream.close();
      }

      // Headers need only a displayName, so they are checked before keyName is read.
      if ("header".equals(type)) {
        continue;
      }

      String keyName = setting.getString("keyName");

      // The setting entry itself is the nested description, and its own "settings" array is walked
      // for the values stored under keyName.
      if ("subsetting".equals(type)) {
        // Make sure the value is the right type.
        if ( !existingSettings.has(keyName)) {
          existingSettings.put(keyName, new JSONObject());
        }

        // Covers a saved value of another type, such as a string left under a key that is now a
        // subsetting.
        if ( !(existingSettings.get(keyName) instanceof JSONObject)) {
          existingSettings.put(keyName, new JSONObject());
        }

        // The nested object already sits inside existingSettings, so filling it also fills the
        // parent.
        populateSettings(existingSettings.getJSONObject(keyName), setting, replaceOldDefaults, context);
      }
      else if ("string".equals(type)) {
        if ( !existingSettings.has(keyName) || replaceOldDefaults) {
          existingSettings.put(keyName, setting.getString("default"));
        }

        // Make sure the value is the right type
        if ( !(existingSettings.get(keyName) instanceof String)) {
          existingSettings.put(keyName, setting.getString("default"));
        }

        // Read only to require a "prompt" field on string settings.
        setting.getString("prompt");
      }
      else if ("boolean".equals(type)) {
        if ( !existingSettings.has(keyName) || replaceOldDefaults) {
          existingSettings.put(keyName, setting.getBoolean("default"));
        }

        // Make sure the value is the right type
        if ( !(existingSettings.get(keyName) instanceof Boolean)) {
          existingSettings.put(keyName, setting.getBoolean("default"));
        }
      }
      else if ("list".equals(type)) {
        // The list is checked first, so a bad description throws before any saved value is looked
        // at.
        validateList(keyName, setting, context);

        // Make sure the value is one of the list's values
        if ( !existingSettings.has(keyName) || replaceOldDefaults ||
          !containsListValue(existingSettings.getString(keyName), setting)) {
          // Example: values "easy" and "hard", default "easy", saved "medium" — containsListValue
          // is false, so the value becomes "easy".
          existingSettings.put(keyName, setting.get("default"));
        }
      }
      else {
        // One unknown type aborts the whole build, and initSettings leaves the cache null.
        throw new RuntimeException("Unknown type: " + type);
      }
    }
  }

  public static void saveSettings(Context context) {
    if (settings != null) {
      // The whole object is saved as one string under "jsonprefs", the key loadPrefs reads;
      // apply() updates memory at once and writes to disk in the background.
      SharedPreferences.Editor settingsEditor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
      settingsEditor.putString("jsonprefs", settings.toString());
      settingsEditor.apply();
    }
  }

}
