/*
 * Shows a settings screen driven by a JSON format object whose "settings" array describes one row
 * per entry, each with a type of header, subsetting, boolean, list or string, a displayName, and,
 * except for headers, a keyName into the prefs object. The adapter draws each row's current value
 * from prefs, and onListItemClick edits prefs in place: it toggles booleans, prompts for strings,
 * opens a nested screen for a subsetting, or opens the list picker for a list. Arguments arrive
 * through the static pendingExtras map filled by openSubsettings; each screen copies them in
 * onCreate and keeps that copy across configuration changes. onResume redraws the rows, so edits
 * made in a child screen appear on return.
 */
package com.calvovel.json.JSONPrefs;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import json.path.JsonPaths;

import app.common.Dialogs;
import app.common.DisplayUtils;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Settings screen built from a JSON description of the settings.
 */
public class JSONSettingsActivity extends ListActivity {
	
	/*Open the subsettings activity, within the given configuration context and with the given settings to display.*/
	public static void openSubsettings(String title, JSONObject prefs, JSONObject prefsFormat, Context ctxt){
		// Fills pendingExtras before startActivity because the new screen's onCreate copies the
		// map; onCreate reads title, prefsFormat and prefs, so all three must be set.
		Intent launchIntent=new Intent(ctxt, JSONSettingsActivity.class);
        pendingExtras.put("title",title);
        pendingExtras.put("prefsFormat",prefsFormat);
        pendingExtras.put("prefs",prefs);
		ctxt.startActivity(launchIntent);
	}

    /**
     *  Single-threaded hack to pass extra variables to the settings activity
     *  when it is started.
     */
    public static HashMap<String, Object> pendingExtras = new HashMap<>();



    /**
     * Format for this screen; on a nested screen it is the subsetting row's own entry, so that
     * entry needs its own "settings" array or the list is empty.
     */
    JSONObject prefsFormat;
    /**
     * Edited in place; a nested screen gets the child object under the subsetting's keyName, so
     * its edits land inside the parent's data.
     */
    JSONObject prefs;
    /**
     * Copy of the launch arguments, handed back through onRetainNonConfigurationInstance so a
     * rotated screen keeps them.
     */
    HashMap<String, Object> extras;

    /**
     * Label and optional asset image for one list choice, as found by findListOption.
     */
    public static class ListOption {
        public String displayName;
        public String imageName;

        public ListOption(String displayName, String imageName) {
            this.displayName = displayName;
            this.imageName = imageName;
        }
    }
    /**
     * Linear scan for the first entry whose value string equals curValue, e.g. curValue "2"
     * against values 1 and 2 returns the second entry's displayName; with no match, the raw value
     * becomes the label and there is no image.
     */
    public static ListOption findListOption(JSONArray possibleValues, String curValue) throws JSONException {
        /*Find the label that goes with the given selected value on the given listSetting, within the given context.*/
        for(int j=0;j<possibleValues.length();j++){
            JSONObject currPossibleValue=possibleValues.getJSONObject(j);
            // optString with a null fallback leaves imageName null when displayImage is absent,
            // and getView then shows text instead of an image.
            if(curValue.equals(currPossibleValue.getString("value")))
                return new ListOption(currPossibleValue.getString("displayName"),currPossibleValue.optString("displayImage",null));
        }
        return new ListOption(curValue,null);//default to just using the value
    }

    @SuppressWarnings("SameParameterValue")
    static void alignRight(View v){
        /*Align the given view to the right of its container.*/
        RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Takes effect because every caller adds v to a RelativeLayout row.
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        v.setLayoutParams(p);
    }

    /**
     * Kept so onResume can ask it to redraw.
     */
    SettingsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DisplayUtils.setupActivity(this);
        try{
            // Reads back what openSubsettings left in the static map. A screen recreated after a
            // configuration change keeps its own, as the map may hold a later screen's by then.
            extras=(HashMap<String, Object>) getLastNonConfigurationInstance();
            // Null on a first start, so the arguments come from pendingExtras and are copied,
            // which keeps this screen apart from later writes to the shared map.
            if(extras==null)
                extras=new HashMap<>(pendingExtras);
            prefsFormat=(JSONObject) extras.get("prefsFormat");
            prefs=(JSONObject) extras.get("prefs");
            setTitle((String)extras.get("title"));
            int nPadding=DisplayUtils.dpToPx(10,this);
            getListView().setPadding(nPadding,nPadding,nPadding,nPadding);
            adapter=new SettingsAdapter(prefs,prefsFormat);
            setListAdapter(adapter);

        }catch(Exception e){
            // On failure the list has no adapter and the error is shown in a dialog.
            Dialogs.showError(e,this);
        }
    }

    /**
     * Builds each row anew from its format entry and the current prefs value, so a redraw after
     * notifyDataSetChanged shows fresh values.
     */
    class SettingsAdapter extends BaseAdapter{
        JSONObject prefs;
        JSONObject prefsFormat;
        SettingsAdapter(JSONObject prefs, JSONObject prefsFormat){
            this.prefs=prefs;
            this.prefsFormat=prefsFormat;
        }
        @Override
        public int getCount() {
            try {
                // One row per entry in the format's settings array.
                return prefsFormat.getJSONArray("settings").length();
            } catch (JSONException je) {
                // A format without a settings array gives an empty list instead of failing.
                return 0;
            }
        }

        @Override
        public Object getItem(int position){
            return null;
        }
        @Override
        public long getItemId(int position){
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            try{
                Context ctxt=JSONSettingsActivity.this;
                // Vertical column with the setting row on top and its helpText, when present,
                // below it.
                LinearLayout result=new LinearLayout(ctxt);
                result.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout item=new RelativeLayout(ctxt);
                item.setMinimumHeight(DisplayUtils.dpToPx(50,ctxt));
                item.setGravity(Gravity.CENTER_VERTICAL);
                JSONObject settingMeta=prefsFormat.getJSONArray("settings").getJSONObject(position);
                // Disabled rows are greyed and their checkbox is disabled; onListItemClick ignores
                // taps on them.
                boolean bDisabled=settingMeta.optBoolean("disabled",false);

                TextView label=new TextView(ctxt);
                label.setText(settingMeta.getString("displayName"));
                label.setTextAppearance(ctxt,android.R.style.TextAppearance_Medium);
                if(bDisabled){
                    item.setBackgroundColor(Color.LTGRAY);
                    label.setTextColor(Color.DKGRAY);
                }
                String settingType=settingMeta.getString("type");
                // Headers are italic labels with no control and no keyName, so they skip the block
                // below.
                if("header".equals(settingType)){
                    label.setTypeface(null,Typeface.ITALIC);
                }
                item.addView(label);
                if(!"header".equals(settingType)) {
                    // Booleans and strings read this as a dotted path through JsonPaths; list
                    // values and subsettings read it as a plain key on prefs.
                    final String key = settingMeta.getString("keyName");
                    View control;
                    // Subsetting rows show only a bold marker character; the nested screen opens
                    // from onListItemClick.
                    if ("subsetting".equals(settingType)) {
                        control = new TextView(ctxt);
                        ((TextView) control).setText("\u3009");
                        ((TextView) control).setTypeface(Typeface.DEFAULT_BOLD);
                        alignRight(control);
                        item.addView(control);
                    } else if ("boolean".equals(settingType)) {
                        control = new CheckBox(ctxt);
                        ((CheckBox) control).setChecked(JsonPaths.getBoolean(prefs, key));
                        // The tag lets onListItemClick find this checkbox in the row view and
                        // update it after a row tap.
                        control.setTag("checkbox");
                        // Not focusable, so taps on the row body still reach onListItemClick.
                        control.setFocusable(false);
                        alignRight(control);
                        control.setEnabled(!bDisabled);
                        // A tap on the box has already flipped its checked state, so the listener
                        // only flips the stored boolean to match.
                        control.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View buttonView) {
                                try {
                                    JsonPaths.setBoolean(prefs, key, !JsonPaths.getBoolean(prefs, key));
                                } catch (JSONException e) {
                                    Dialogs.showError(e, JSONSettingsActivity.this);
                                }
                            }
                        });
                        item.addView(control);
                    } else if ("list".equals(settingType)){
                        JSONArray possibleValues = settingMeta.getJSONArray("list");
                        // Read as a string, so a numeric 2 is compared as "2" in findListOption.
                        String curValue = prefs.getString(key);
                        ListOption listOption = findListOption(possibleValues, curValue);
                        // With an image, a picture at most 50 dp wide and high stands for the
                        // value; otherwise the label is shown in bold.
                        if (listOption.imageName != null) {
                            control = new ImageView(ctxt);
                            // Path relative to the app's assets; a missing file throws and is
                            // rethrown from getView.
                            InputStream image=getAssets().open(listOption.imageName);
                            ((ImageView) control).setImageDrawable(Drawable.createFromStream(image, null));
                            image.close();
                            ((ImageView) control).setAdjustViewBounds(true);
                            ((ImageView) control).setScaleType(ImageView.ScaleType.FIT_CENTER);
                            ((ImageView) control).setMaxWidth(DisplayUtils.dpToPx(50,ctxt));
                            ((ImageView) control).setMaxHeight(DisplayUtils.dpToPx(50,ctxt));
                        } else {
                            control = new TextView(ctxt);
                            ((TextView) control).setText(listOption.displayName);
                            ((TextView) control).setTypeface(Typeface.DEFAULT_BOLD);
                        }
                        alignRight(control);
                        item.addView(control);
                    } else if("string".equals(settingType)){
                        String currVal=JsonPaths.getString(prefs, key);
                        TextView cur=new TextView(ctxt);
                        // A password with any content shows as four stars; an empty or null one is
                        // shown as it is.
                        if(settingMeta.optBoolean("password",false)&&currVal!=null&&currVal.length()>0){
                            currVal="****";
                        }
                        cur.setText(currVal);
                        control=cur;
                        // The tag lets the dialog callback in onListItemClick find this text view
                        // and show the new value.
                        control.setTag("string");
                        cur.setTypeface(Typeface.DEFAULT_BOLD);
                        alignRight(control);
                        item.addView(control);

                    }else
                        throw new RuntimeException("Unknown type: "+settingType);
                }

                result.addView(item);

                // Optional helpText appears as plain text under the row.
                if(settingMeta.has("helpText")){
                    TextView help=new TextView(ctxt);
                    help.setText(settingMeta.getString("helpText"));
                    result.addView(help);
                }
                return result;
            }catch(Exception e){
                // Errors from a malformed entry or an unknown type are rethrown unchecked because
                // getView cannot declare checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		try{
			// Same lookup by position as getView, so the clicked row and its format entry match.
			JSONObject settingMeta=prefsFormat.getJSONArray("settings").getJSONObject(position);
			String displayName=settingMeta.getString("displayName");
			String settingType=settingMeta.getString("type");
			// Disabled rows and headers return before keyName is read, since headers have none.
			if(settingMeta.optBoolean("disabled",false))
				return;
			if("header".equals(settingType))//headers can't be clicked
				return;
			String key=settingMeta.getString("keyName");
            switch (settingType) {
                case "subsetting":
                    // Opens a nested screen on the child object under key, using this row's entry
                    // as its format.
                    openSubsettings(displayName, prefs.getJSONObject(key), settingMeta, this);
                    break;
                case "boolean": {
                    // Flips the stored value, then sets the row's tagged checkbox to match.
                    boolean currentVal = JsonPaths.getBoolean(prefs, key);
                    JsonPaths.setBoolean(prefs, key, !currentVal);
                    ((CheckBox) v.findViewWithTag("checkbox")).setChecked(!currentVal);
                    break;
                }
                case "list": {
                    // The picker writes straight into this prefs object; onResume redraws the row
                    // with the new label when the picker closes.
                    JSONListActivity.launch(displayName, key, prefs, settingMeta.getJSONArray("list"), this);
                    break;
                }
                case "string": {
                    // Password rows hide the typed characters.
                    final EditText input = new EditText(this);
                    if (settingMeta.optBoolean("password", false)) {
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // Prefills the editor with the current value.
                    input.setText(JsonPaths.getString(prefs, key));

                    // Falls back to "Enter value:" when the entry has no prompt.
                    String message = settingMeta.optString("prompt", "Enter value:");
                    Dialogs.showInputDialog(displayName,
                            message,
                            "Cancel",
                            "Ok",
                            input,
                            JSONSettingsActivity.this,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Only Ok saves; Cancel leaves prefs unchanged.
                                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                        try {
                                            String s = input.getText().toString();
                                            // Saves the text, then shows it in the row's tagged
                                            // text view without waiting for a redraw.
                                            JsonPaths.putString(prefs, key, s);
                                            ((TextView) v.findViewWithTag("string")).setText(s);

                                        } catch (Exception e) {
                                            Dialogs.showError(e, JSONSettingsActivity.this);
                                        }
                                    }
                                }
                            });
                    break;
                }
                default:
                    // A type outside the five known ones throws unchecked and is not caught by the
                    // JSONException handler below.
                    throw new RuntimeException("Unknown type: " + settingType);
            }
		}catch(JSONException je){
            // Missing keys or wrong value types in prefs or the format are shown in an error
            // dialog.
            Dialogs.showError(je, this);
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		switch (item.getItemId()) {
			// The home button acts like Back.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return false;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		// Hands the argument copy to the next instance, where getLastNonConfigurationInstance
		// returns it in onCreate.
		return extras;
	}

	@Override
	protected void onResume(){
		super.onResume();
        try{
            // Redraws every row on return, showing values changed in a child screen such as the
            // list picker or a nested settings screen.
            adapter.notifyDataSetChanged();
        }catch(Exception e){
            Dialogs.showError(e,this);
        }
	}



}
