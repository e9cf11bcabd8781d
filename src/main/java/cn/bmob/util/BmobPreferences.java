/*
 * Saves and reads strings in the private SharedPreferences file named by BmobUtil.PREFS_NAME, with
 * the app key and signature kept under fixed keys. Each method reopens that file into the static
 * field before using it, so no setup call is needed first.
 */
package cn.bmob.util;

import android.content.Context;
import android.content.SharedPreferences;

public class BmobPreferences {
	
	private static SharedPreferences myDataPrefs;

	private static final String APPKEY = "appkey";	//appkey缓存
	private static final String SIGNATURE = "signature";	//签名缓存
	
	private static void openPrefs(Context context){
		myDataPrefs = context.getSharedPreferences(BmobUtil.PREFS_NAME,Context.MODE_PRIVATE);
	}
	
	public static void saveAppKey(Context context, String appkey) {
		openPrefs(context);
		SharedPreferences.Editor dataPrefsEditor = myDataPrefs.edit();
		dataPrefsEditor.putString(APPKEY, appkey);
		// commit writes synchronously and returns only when the value has been stored.
		dataPrefsEditor.commit();
	}
	
	public static void saveAppSignature(Context context, String appSignature) {
		openPrefs(context);
		SharedPreferences.Editor dataPrefsEditor = myDataPrefs.edit();
		dataPrefsEditor.putString(SIGNATURE, appSignature);
		dataPrefsEditor.commit();
	}

	public static void saveStrToPre(Context context,String key, String value) {
		openPrefs(context);
		SharedPreferences.Editor dataPrefsEditor = myDataPrefs.edit();
		dataPrefsEditor.putString(key, value);
		dataPrefsEditor.commit();
	}

	public static String getString(Context context,String key){
		openPrefs(context);
		// A key that was never saved returns the four-letter string "null", not a null reference.
		return myDataPrefs.getString(key, "null");
	}
	

}
