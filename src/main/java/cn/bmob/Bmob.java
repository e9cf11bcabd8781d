/*
 * Holds the process-wide state every request needs and turns SDK values into the server's JSON
 * shapes. initialize stores the app key, keeps a context in a static field and starts the SDK
 * set-up. It must therefore run before anything that reads applicationContext, such as getBmobDir
 * or the disk cache. Outgoing values pass through maybeEncodeJSONObject or
 * maybeReferenceAndEncode, and pointers coming back go through decodeJSONObject. BmobCommand and
 * the cache lookup share one file naming scheme through cacheFile.
 */
package cn.bmob;

import android.content.Context;

import cn.bmob.util.BmobPreferences;
import cn.bmob.util.BmobUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK entry point: keeps the app key and the application context, and the JSON encodings that
 * objects and queries share.
 */
public class Bmob {

	/**
	 * Null until initialize runs; getBmobDir, jsonFromKeyValueCache and BmobCommand's caching all
	 * read it.
	 */
	public static Context applicationContext;
	/** MD5 of the app's signature, sent as header "b". */
	public static String appautograph;
	/** The encoded header "a" of every request. */
	public static String head_data_a;

	/**
	 * 初始化BmobSDK; the context must be an Activity, whose device data the init post sends.
	 */
	public static void initialize(Context context, String appKey) {
		BmobPreferences.saveAppKey(context, appKey);
		// The application context is kept rather than the caller's, so the static field does not
		// hold an Activity alive; initBmob still gets the original context.
		applicationContext = context.getApplicationContext();
		BmobUtil.initBmob(context);
	}

	static File getBmobDir() {
		return applicationContext.getDir("bmob", Context.MODE_PRIVATE);
	}

	/**
	 * The "iso" text of a Date field, in UTC.
	 */
	static String encodeDate(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe and callers
		// may be on several threads. Locale.US keeps the digits ASCII; a Date at epoch 0 gives
		// 1970-01-01T00:00:00.000Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	static JSONObject dateToObject(Date date) {
		try {
			return new JSONObject().put("__type", "Date").put("iso", encodeDate(date));
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Only field operations, such as the delete operation, are replaced by their JSON; plain
	 * values pass through.
	 */
	static Object maybeEncodeJSONObject(Object value) {
		if (value instanceof BmobFieldOperation) {
			try {
				return ((BmobFieldOperation) value).toJSONObject();
			} catch (JSONException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		return value;
	}

	/**
	 * A BmobObject becomes a pointer, a geo point or a date its typed JSON; anything else is
	 * returned as it is.
	 */
	static Object maybeReferenceAndEncode(Object value) {
		try {
			if (value instanceof BmobObject) {
				BmobObject object = (BmobObject) value;
				BmobPointer pointer = object.address();
				return new JSONObject().put("__type", "Pointer")
						.put("className", pointer.className).put("objectId", pointer.objectId);
			}
			if (value instanceof BmobGeoPoint) {
				BmobGeoPoint point = (BmobGeoPoint) value;
				return new JSONObject().put("__type", "GeoPoint")
						.put("latitude", point.getLatitude()).put("longitude", point.getLongitude());
			}
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		// Dates are checked outside the try because dateToObject wraps its own JSONException.
		if (value instanceof Date) {
			return dateToObject((Date) value);
		}
		return value;
	}

	/**
	 * A pointer value ({"__type":"Pointer"}) becomes a BmobPointer; anything else gives null.
	 */
	static Object decodeJSONObject(Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			if ("Pointer".equals(json.optString("__type"))) {
				return new BmobPointer(json.optString("className"), json.optString("objectId"));
			}
		}
		return null;
	}

	/**
	 * The answer that BmobCommand.perform(true) stored under this cache key, or null.
	 */
	static Object jsonFromKeyValueCache(String cacheKey) {
		return BmobObject.getDiskObject(applicationContext, cacheFile(cacheKey));
	}

	/** The file under getBmobDir() that keeps the answer cached under this key. */
	static String cacheFile(String cacheKey) {
		return "cache_" + cacheKey;
	}
}
