/*
 * Marks a field for removal; Bmob.maybeEncodeJSONObject turns it into this JSON when a save is
 * sent.
 */
package cn.bmob;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drops the field from the stored row: {"__op":"Delete"}.
 */
class BmobDeleteOperation extends BmobFieldOperation {

	JSONObject toJSONObject() throws JSONException {
		return new JSONObject().put("__op", "Delete");
	}
}
