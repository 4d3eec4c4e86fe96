/*
 * Tests SettingsLoader on small hand-made descriptions. populateSettings edits a stored prefs
 * object in place: values of the right JSON type stay, while the rest take their defaults,
 * recursing into subsetting objects. It throws on a description that does not hold together.
 */
package app.settings;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderTest {
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Wraps the given entries in the top-level {"settings":[...]} form that the loader reads.
	 */
	static JSONObject description(String settings) throws Exception {
		return new JSONObject("{\"settings\":[" + settings + "]}");
	}

	/**
	 * A list setting whose default, 100, is one of its two values.
	 */
	static final String LIST = "{\"type\":\"list\",\"displayName\":\"End\",\"keyName\":\"end\",\"default\":100,"
			+ "\"list\":[{\"displayName\":\"100\",\"value\":100},{\"displayName\":\"50\",\"value\":50}]}";

	@Test
	public void storedValuesOfTheRightTypeStayAndTheRestTakeTheirDefaults() throws Exception {
		JSONObject description = description("{\"type\":\"header\",\"displayName\":\"Head\"},"
				+ "{\"type\":\"boolean\",\"displayName\":\"A\",\"keyName\":\"a\",\"default\":true},"
				+ "{\"type\":\"boolean\",\"displayName\":\"B\",\"keyName\":\"b\",\"default\":true},"
				+ "{\"type\":\"string\",\"displayName\":\"N\",\"keyName\":\"n\",\"default\":\"Guest\",\"prompt\":\"?\"},"
				+ "{\"type\":\"subsetting\",\"displayName\":\"R\",\"keyName\":\"r\",\"settings\":[" + LIST + "]},"
				+ "{\"type\":\"subsetting\",\"displayName\":\"S\",\"keyName\":\"s\",\"settings\":[" + LIST + "]}");
		// "b":"yes" and "n":7 have the wrong type, and s.end 75 is not in the list, so all three
		// fall back to defaults. The unknown key "old" is kept, and the header has no key.
		JSONObject stored = new JSONObject("{\"a\":false,\"b\":\"yes\",\"n\":7,\"r\":{\"end\":50},\"s\":{\"end\":75},\"old\":1}");
		SettingsLoader.populateSettings(stored, description, false, context);
		assertEquals("{\"a\":false,\"b\":true,\"n\":\"Guest\",\"r\":{\"end\":50},\"s\":{\"end\":100},\"old\":1}", stored.toString());

		// With true as the third argument, every described value returns to its default; keys not
		// in the description are still kept.
		SettingsLoader.populateSettings(stored, description, true, context);
		assertEquals("{\"a\":true,\"b\":true,\"n\":\"Guest\",\"r\":{\"end\":100},\"s\":{\"end\":100},\"old\":1}", stored.toString());

		// A non-object where a subsetting is expected is replaced by an object of defaults.
		stored.put("r", "not an object");
		SettingsLoader.populateSettings(stored, description, false, context);
		assertEquals(100, stored.getJSONObject("r").get("end"));
	}

	@Test
	public void aDescriptionThatDoesNotHoldTogetherIsRefused() throws Exception {
		// The broken entries are an unknown type, a default outside the list, a list whose second
		// entry has a displayImage, a list that is not an array, and a string setting with no
		// prompt.
		String[] broken = {
				"{\"type\":\"color\",\"displayName\":\"C\",\"keyName\":\"c\"}",
				LIST.replace("\"default\":100", "\"default\":75"),
				LIST.replace("\"value\":50}", "\"value\":50,\"displayImage\":\"client/none.png\"}"),
				"{\"type\":\"list\",\"displayName\":\"L\",\"keyName\":\"l\",\"default\":1,\"list\":{}}",
				"{\"type\":\"string\",\"displayName\":\"N\",\"keyName\":\"n\",\"default\":\"x\"}" };
		for (String setting : broken) {
			try {
				SettingsLoader.populateSettings(new JSONObject(), description(setting), false, context);
				fail(setting);
			} catch (Exception expected) {
				// refused
			}
		}
	}

	@Test
	public void findSettingLooksOnlyAtItsOwnLevel() throws Exception {
		JSONObject description = description("{\"type\":\"header\",\"displayName\":\"H\"},"
				+ "{\"type\":\"subsetting\",\"displayName\":\"R\",\"keyName\":\"r\",\"settings\":[" + LIST + "]}");
		assertEquals("R", SettingsLoader.findSetting(description, "r").getString("displayName"));
		// "end" lives inside "r", so a top-level search does not find it and throws.
		assertThrows(RuntimeException.class, () -> SettingsLoader.findSetting(description, "end"));
	}

	@Test
	public void unreadableStoredPrefsGiveAnEmptyObject() {
		// Stored prefs that do not parse as JSON give an empty object and no exception.
		context.getSharedPreferences("broken", Context.MODE_PRIVATE).edit().putString("jsonprefs", "{oops").commit();
		assertEquals(0, SettingsLoader.loadPrefs("broken", context).length());
	}
}
