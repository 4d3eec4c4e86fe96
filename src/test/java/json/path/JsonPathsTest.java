/*
 * Tests the JsonPaths helpers on org.json trees: dotted paths read and write only through objects
 * already present, and getOrCreateObject turns a non-object value into an empty object it stores.
 */
package json.path;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonPathsTest {
	@Test
	public void dottedPathsReachIntoExistingObjectsOnly() throws Exception {
		JSONObject root = new JSONObject("{\"a\":{\"b\":{\"c\":true}}}");
		assertTrue(JsonPaths.getBoolean(root, "a.b.c"));
		JsonPaths.putInt(root, "a.b.n", 3);
		JsonPaths.putString(root, "a.s", "x");
		assertEquals("{\"a\":{\"b\":{\"c\":true,\"n\":3},\"s\":\"x\"}}", root.toString());

		// The absent middle object makes the write throw, and the has check below shows no object
		// was created for it.
		assertThrows(JSONException.class, () -> JsonPaths.putString(root, "a.missing.s", "x"));
		assertThrows(JSONException.class, () -> JsonPaths.getString(root, "a.b.none"));
		assertFalse(root.getJSONObject("a").has("missing"));
	}

	@Test
	public void getOrCreateObjectReplacesAValueThatIsNoObject() throws Exception {
		JSONObject root = new JSONObject("{\"stats\":5,\"a.b\":{\"k\":1}}");
		assertEquals(0, JsonPaths.getOrCreateObject(root, "stats").length());
		// With no "a" key present, "a.b" resolves to the value stored under that literal key.
		assertEquals(1, JsonPaths.getOrCreateObject(root, "a.b").getInt("k"));
		// Getting the same instance back shows the empty object was put into root.
		assertSame(root.get("stats"), JsonPaths.getOrCreateObject(root, "stats"));
	}
}
