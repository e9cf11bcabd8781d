/*
 * Subclasses give only the JSON form, which Bmob.maybeEncodeJSONObject calls.
 */
package cn.bmob;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change to one field that a save sends in place of the field's value.
 */
abstract class BmobFieldOperation {

	abstract JSONObject toJSONObject() throws JSONException;
}
