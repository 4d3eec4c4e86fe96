package json.path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for navigating JSON objects using dotted paths.
 */
public class JsonPaths {
    /**
     * Gets the boolean value at the specified path within the JSON object.
     * @param objRoot
     *            The JSON object to navigate.
     * @param sPath
     *            The path to the boolean value (dot-separated).
     * @return The boolean value at the specified path.
     * @throws JSONException
     *             If the path does not exist or the value cannot be converted
     *             to a boolean.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean getBoolean(JSONObject objRoot, String sPath) throws JSONException {
        // Every segment before the last must already name an object here. A missing or non-object
        // segment throws, and nothing is created.
        PathTarget target = resolveTarget(objRoot, sPath);
        return target.parent.getBoolean(target.key);
    }

    /**
     * Splits a dotted path into the object holding the last segment and that segment as the key.
     * For "a.b.c" it walks into "a", then "b", and returns that object with key "c". For a path
     * with no dot it returns the root itself with the whole path as key.
     */
    private static PathTarget resolveTarget(JSONObject objRoot, String sPath) throws JSONException {
        // The dot is escaped because split takes a regex, where a bare "." matches every
        // character. Trailing empty segments are dropped, so "a.b." splits like "a.b".
        String[] asPath = sPath.split("\\.");
        JSONObject objCurrent = objRoot;
        // Start at the root and drill down, stopping at the second to last
        // element
        for (int i = 0; i < asPath.length - 1; i++) {
            // getJSONObject throws if the key is absent or not an object. This is why the put
            // methods can only overwrite inside existing branches.
            objCurrent = objCurrent.getJSONObject(asPath[i]);
        }

        // Return the parent object together with the last key
        PathTarget result = new PathTarget();
        result.parent = objCurrent;
        // Only the final key may be absent; the put methods add it and the get methods throw for
        // it.
        result.key = asPath[asPath.length - 1];
        return result;
    }

    /**
     * Gets the object stored directly under the given key, creating and
     * storing an empty object if there is none.
     * @param objRoot
     *            The JSON object to look in.
     * @param sPath
     *            The key of the object.
     * @return The object stored under the key.
     * @throws JSONException
     *             If an error occurs while writing to the JSON object.
     */
    public static JSONObject getOrCreateObject(JSONObject objRoot, String sPath) throws JSONException {
        // The key is used as is, never split on dots. optJSONObject yields null both for an absent
        // key and for a non-object value, so the put below replaces any such value.
        JSONObject result=objRoot.optJSONObject(sPath);
        if(result!=null)
            return result;
        objRoot.put(sPath,new JSONObject());
        // Read back after the put so the caller gets the object as stored under the key.
        return objRoot.getJSONObject(sPath);
    }

    /**
     * Gets the string at the specified path with in the JSON object.
     * @param objRoot
     *            The JSON object to navigate.
     * @param sPath
     *            The path to the string (dot-separated).
     * @return The string at the specified path.
     * @throws JSONException
     *             If the path does not exist or the value cannot be converted
     *             to a string.
     */
    @SuppressWarnings("unused")
    public static String getString(JSONObject objRoot, String sPath) throws JSONException{
        PathTarget target = resolveTarget(objRoot, sPath);
        return target.parent.getString(target.key);
    }

    /**
     * Overwrites the value at the specified path with the given value.
     * @param objRoot
     *            The JSON object to navigate.
     * @param sPath
     *            The path to set (dot-separated).
     * @param dValue
     *            The double value to set.
     * @throws JSONException
     *             If an intermediate object does not exist or an error occurs
     *             while writing to the JSON object.
     */
    @SuppressWarnings("WeakerAccess")
    public static void putDouble(JSONObject objRoot, String sPath, double dValue) throws JSONException {
        PathTarget target = resolveTarget(objRoot, sPath);
        target.parent.put(target.key, dValue);
    }

    /**
     * Overwrites the value at the specified path with the given value.
     * @param objRoot
     *            The JSON object to navigate.
     * @param sPath
     *            The path to set (dot-separated).
     * @param nValue
     *            The int value to set.
     * @throws JSONException
     *             If an intermediate object does not exist or an error occurs
     *             while writing to the JSON object.
     */
    @SuppressWarnings("WeakerAccess")
    public static void putInt(JSONObject objRoot, String sPath, int nValue) throws JSONException {
        PathTarget target = resolveTarget(objRoot, sPath);
        target.parent.put(target.key, nValue);
    }

    /**
     * Overwrites the value at the specified path with the given value.
     * @param objRoot
     *            The JSON object to navigate.
     * @param sPath
     *            The path to set (dot-separated).
     * @param sValue
     *            The string value to set.
     * @throws JSONException
     *             If an intermediate object does not exist or an error occurs
     *             while writing to the JSON object.
     */
    @SuppressWarnings("WeakerAccess")
    public static void putString(JSONObject objRoot, String sPath, String sValue) throws JSONException {
        PathTarget target = resolveTarget(objRoot, sPath);
        target.parent.put(target.key, sValue);
    }

    /**
     * Overwrites the value at the specified path with the given value.
     * @param objRoot
     *            The JSON object to navigate.
     * @param sPath
     *            The path to set (dot-separated).
     * @param bValue
     *            The boolean value to set.
     * @throws JSONException
     *             If an intermediate object does not exist or an error occurs
     *             while writing to the JSON object.
     */
    public static void putBoolean(JSONObject objRoot, String sPath, boolean bValue) throws JSONException {
        PathTarget target = resolveTarget(objRoot, sPath);
        target.parent.put(target.key, bValue);
    }

    /**
     * Sets the boolean value at the specified path within the JSON object.
     * @param objRoot
     *            The JSON object to navigate.
     * @param sPath
     *            The path to the boolean value (dot-separated).
     * @param bValue
     *            The boolean value to set.
     * @throws JSONException
     *             If an intermediate object does not exist or an error occurs
     *             while writing to the JSON object.
     */
    public static void setBoolean(JSONObject objRoot, String sPath, boolean bValue) throws JSONException {
        // Writes exactly as putBoolean does.
        PathTarget target = resolveTarget(objRoot, sPath);
        target.parent.put(target.key, bValue);
    }

    /**
     * Result of resolveTarget: the object that owns the final segment, and that segment.
     */
    private static class PathTarget {
        JSONObject parent;
        String key;
    }
}
