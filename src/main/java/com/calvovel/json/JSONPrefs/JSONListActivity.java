/*
 * Lets the user pick one value for a single preference key from a JSON array of options, each row
 * showing the option's displayName, an optional asset image and a radio button. launch stores its
 * arguments in the static pendingExtras map before starting the activity, and onCreate reads them
 * back, so launch has to run first. Tapping a row or its radio button writes the option's value
 * into the prefs object under the key, then calls selectValue to move the check mark. The prefs
 * object is the caller's own instance, so the caller sees the write.
 */
package com.calvovel.json.JSONPrefs;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import json.path.JsonPaths;

import app.common.DisplayUtils;
import app.common.Dialogs;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *class to handle the special case where the
 *setting is a list selection from an array of possible values.
 */
public class JSONListActivity extends ListActivity {
    /**
     * Option objects read for "value", "displayName" and, when present, "displayImage"; taken from
     * pendingExtras in onCreate.
     */
    JSONArray options;
    /**
     * Dotted path into prefs, resolved by JsonPaths, where the chosen value is written.
     */
    String prefKey;
    /**
     * Preference object shared with the launching screen; writes here change the caller's data
     * directly.
     */
    JSONObject prefs;
    ChoiceAdapter adapter;
    /**
     * selectValue indexes this by option position. A rebuilt row replaces its button, and a row not
     * yet built has none.
     */
    Vector<RadioButton> radioButtons=new Vector<>();

    /**
     *  Single-threaded hack to pass extra variables to the list activity
     *  when it is started.
     */
    public static HashMap<String, Object> pendingExtras = new HashMap<>();

	/**
	 * Puts the four arguments in pendingExtras under the keys onCreate reads, then starts the
	 * activity; nothing here removes them, so they stay until the next launch overwrites them.
	 */
	public static void launch(String title, String key, JSONObject prefs, JSONArray prefsFormat, Context contextParam){
        Intent launchIntent = new Intent(contextParam, JSONListActivity.class);
        pendingExtras.put("key", key);
        pendingExtras.put("prefsFormat",prefsFormat);
        pendingExtras.put("prefs",prefs);
        pendingExtras.put("title",title);
        contextParam.startActivity(launchIntent);
	}

    /**
     * Builds each row fresh and never reuses convertView, so every call also replaces that
     * position's entry in radioButtons.
     */
    class ChoiceAdapter extends BaseAdapter{
        JSONObject prefs;
        JSONArray options;
        String prefKey;
        ChoiceAdapter(JSONObject prefs, JSONArray options, String prefKey){
            this.prefs=prefs;
            this.options=options;
            this.prefKey=prefKey;
        }

        @Override
        public int getCount(){
            // Row count follows the options array, e.g. three options give three rows.
            return options.length();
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
                Context ctxt=JSONListActivity.this;
                RelativeLayout result=new RelativeLayout(ctxt);
                // Rows are at least 50 dp tall, converted to pixels for the device's density.
                result.setMinimumHeight(DisplayUtils.dpToPx(50,ctxt));
                result.setGravity(Gravity.CENTER_VERTICAL);
                result.setPadding(10,10,20,10);
                // Current stored value, read for every row and compared with this option's value
                // to set the initial check.
                String currVal=JsonPaths.getString(prefs,prefKey);
                final JSONObject option=options.getJSONObject(position);
                TextView label=new TextView(ctxt);
                label.setText(option.getString("displayName"));
                label.setTextAppearance(ctxt, android.R.style.TextAppearance_Medium);

                result.addView(label);

                final RadioButton radioButton =new RadioButton(ctxt);
                // Kept unfocusable so the ListView still gets row taps and onListItemClick fires
                // when the row body is tapped.
                radioButton.setFocusable(false);
                // set needs the slot to exist; onCreate sizes radioButtons to options.length()
                // before the adapter is attached.
                radioButtons.set(position, radioButton);
                // Both sides are string forms, so a numeric option value 3 matches a stored 3 or
                // "3".
                if(currVal.equals(option.getString("value")))
                    radioButton.setChecked(true);

                    // A direct tap on the button stores the value as a string, while
                    // onListItemClick keeps the option's JSON type.
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View buttonView) {
                            try {
                                String strVal = option.getString("value");

                                JsonPaths.putString(prefs, prefKey, strVal);
                                // Unchecks the other built buttons so only this option stays
                                // checked.
                                selectValue(strVal, options);
                            } catch (JSONException e) {
                                Dialogs.showError(e, JSONListActivity.this);
                            }
                        }
                    });


                // With an image, the image and the radio button share a horizontal LinearLayout
                // pinned to the right edge; without one, the button itself is pinned right.
                if(option.has("displayImage")){
                    LinearLayout subView=new LinearLayout(ctxt);
                    ImageView im=new ImageView(ctxt);
                    // The path is relative to the app's assets; a missing file throws and is
                    // rethrown below.
                    InputStream image=getAssets().open(option.getString("displayImage"));
                    im.setImageDrawable(Drawable.createFromStream(image, null));
                    image.close();
                    im.setAdjustViewBounds(true);
                    im.setMaxWidth(DisplayUtils.dpToPx(50, ctxt));
                    subView.addView(im);
                    subView.addView(radioButton);
                    JSONSettingsActivity.alignRight(subView);
                    result.addView(subView);
                }else {
                    JSONSettingsActivity.alignRight(radioButton);
                    result.addView(radioButton);
                }

                return result;
            }catch(Exception e){
                // JSON and asset I/O errors are rethrown unchecked because getView cannot declare
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Clears every built button, then checks the first option whose value string equals curValue;
     * if none matches, all stay unchecked.
     */
    public void selectValue(String curValue, JSONArray options) throws JSONException {
        /*Select the given value in the list.*/
        for(RadioButton cb: radioButtons)
            if(cb!=null)
                cb.setChecked(false);
        // E.g. values "easy" and "hard" with curValue "hard": j=0 fails, j=1 matches, and
        // radioButtons[1] is checked.
        for(int j=0;j<options.length();j++){
            if(curValue.equals(options.getJSONObject(j).getString("value"))){
                radioButtons.get(j).setChecked(true);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        DisplayUtils.setupActivity(this);
        try{
            // Reads what launch left in pendingExtras; if an entry is missing, the cast gives null
            // and the failure lands in the catch below.
            prefKey=(String) pendingExtras.get("key");
            options=(JSONArray) pendingExtras.get("prefsFormat");
            prefs=(JSONObject) pendingExtras.get("prefs");
            setTitle((String)pendingExtras.get("title"));
            int nPadding=DisplayUtils.dpToPx(10,this);
            getListView().setPadding(nPadding,nPadding,nPadding,nPadding);
            // One null slot per option, so getView can fill positions in any order.
            radioButtons.setSize(options.length());
            adapter=new ChoiceAdapter(prefs,options,prefKey);
            setListAdapter(adapter);
        }catch(Exception e){
            // On failure no adapter is set, the list stays empty and the error is shown in a
            // dialog.
            Dialogs.showError(e,this);
        }
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
	    super.onListItemClick(l, v, position, id);

        try{
            final JSONObject option=options.getJSONObject(position);
            // String form of the value, used for the selection match whatever type is stored.
            String strVal=option.getString("value");
            Object val=option.get("value");
            // Stores the value with its own JSON type, e.g. 2 as an int, 2.5 as a double, true as
            // a boolean; Integer is tested before Number so whole numbers are not widened to
            // double.
            if(val instanceof String)
                JsonPaths.putString(prefs, prefKey, (String) val);
            else if(val instanceof Integer)
                JsonPaths.putInt(prefs, prefKey, (Integer) val);
            else if(val instanceof Number)
                JsonPaths.putDouble(prefs, prefKey, ((Number) val).doubleValue());
            else if(val instanceof Boolean)
                JsonPaths.putBoolean(prefs, prefKey, (Boolean) val);
            else
                JsonPaths.putString(prefs, prefKey, strVal);
            selectValue(strVal, options);
		}catch(JSONException je){
            Dialogs.showError(je, this);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's home button acts like Back and closes this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Other menu items are left to the default handling.
                return false;
        }
    }

}
