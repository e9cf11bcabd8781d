/*
 * Holds the SDK's shared server settings as mutable statics, along with the HTTP helpers that talk
 * to that server. initBmob runs on a background thread and builds two headers: "a", from
 * getHeadData_a, and "b", the MD5 of the app signature. It then posts the device data gathered by
 * getDeviceInfo as encoded JSON. It decodes the reply and hands it to parseReturnInfo, which
 * overwrites SERVER, API_VERSION and the other URL statics. Until that reply is parsed, anything
 * that builds URLs from these statics sees the defaults. The ad and push methods run on the
 * caller's thread, each with its own client that is shut down in finally.
 */
package cn.bmob.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.bmob.Bmob;
import cn.bmob.bean.DeviceInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BmobUtil {
	/**
	 * Default host, replaced by field "a" of a successful init reply; pushMessage and initBmob
	 * build their URLs from it.
	 */
	public static String SERVER = "http://open.bmob.cn";
	public static final String PREFS_NAME = "bmob_data";

	public static String API_VERSION = "4";// API版本
	public static final String VERSION_NAME = "v2.1Beta";// SDK版本

	/**
	 * FILEURL, PUSHURL, PANT_TIME and DEFAULTTOPIC_HEAD stay null until parseReturnInfo accepts an
	 * init reply.
	 */
	public static String FILEURL;// 文件下载地址
	public static String PUSHURL;// 推送地址

	public static String PANT_TIME;
	public static String DEFAULTTOPIC_HEAD;
	/**
	 * Set by getDeviceInfo to the trimmed Android ID, or to the SIM serial when there is no
	 * Android ID.
	 */
	public static String ANDROID_ID;

	public static String AD_BROADCAST_ACTION = "cn.bmob.ad.broadcastreceiver.SENDBROADCAST";

	/**
	 * Returns a new formatter on every call, so callers never share one instance; it uses GMT with
	 * zero offset, and the pattern ends in a space, so formatted strings end with one too.
	 */
	public static DateFormat getNowTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		return simpleDateFormat;
	}

	/**
	 * Returns at once; all network work and parsing happen on the new thread.
	 */
	public static void initBmob(final Context context) {
		new Thread() {
			public void run() {
				String result = null;
				final HttpClient httpclient = new DefaultHttpClient();
				final HttpPost httppost = new HttpPost(SERVER + "/" + API_VERSION + "/init");
				// getHeadData_a is called again for the log below, so the header is rebuilt,
				// location is read twice and Bmob.head_data_a is written twice.
				httppost.setHeader("a", getHeadData_a(context));
				// 签名信息/2
				httppost.setHeader("b", getAppSignInfo(context));
				DebugLog.log("初始化接口头部上传参数：" + getHeadData_a(context));
				httppost.setParams(createHttpParams());
				try {
					// 获取设备硬件的各项数据并转换json，并加密
					String jsonString = getDeviceInfoToString(context);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("d", UtilsTools.encode(jsonString.getBytes())));

					httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					DebugLog.log("初始化接口上传参数：" + params.toString());
					HttpResponse response = httpclient.execute(httppost);
					// Any status except 404 has its body read, error bodies included; on a 404 or
					// an exception, result stays null and the failure branch below runs.
					if (response.getStatusLine().getStatusCode() != 404) {
						result = EntityUtils.toString(response.getEntity());
					}
				} catch (ClientProtocolException e) {
					DebugLog.e("Bmob SDK init fail : " + e.getMessage());
				} catch (IOException e) {
					DebugLog.e("Bmob SDK init fail : " + e.getMessage());
				} finally {
					// The connection is shut down before parsing; the decode here only feeds the
					// log, and the reply is decoded again below for parseReturnInfo.
					httpclient.getConnectionManager().shutdown();
					// 打印出来
					DebugLog.log("bmob init接口返回的数据：" + result);
					if (!TextUtils.isEmpty(result)) {
						String str = new String(UtilsTools.decode(result));
						DebugLog.log("bmob init接口返回的数据(解密)：" + str);
					}
				}
				// 解析返回数据
				if (result != null) {
					// 解密
					String str = new String(UtilsTools.decode(result));
					BmobUtil.parseReturnInfo(context, str);
				} else {
					DebugLog.e("Bmob SDK init fail.");
				}
			};
		}.start();
	}

	/**
	 * 上传到Bmob服务器，统计显示次数，这个接口不一定成功，也不会返回结果
	 * 
	 * @param url
	 * @param Random_code
	 * @param ad_id
	 *            广告ID
	 */
	public static void postAdShowData(String url, String Random_code, int ad_id) {
		// Starts as "" rather than null, so the decode calls below always get a string even after
		// a 404 or an exception.
		String result = "";
		final HttpClient httpclient = new DefaultHttpClient();
		final HttpPost httppost = new HttpPost(url);
		DebugLog.log("上传bmob广告信息，地址=" + url);
		httppost.setParams(createHttpParams());
		try {
			// Payload is {"w": Random_code, "v": ad_id}, passed through UtilsTools.encode and sent
			// as form field d.
			JSONObject jsonString = new JSONObject();
			jsonString.put("w", Random_code);
			jsonString.put("v", ad_id);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d", UtilsTools.encode(jsonString.toString().getBytes())));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// Blocks the calling thread for up to 30 seconds to connect and 30 more to read, per
			// createHttpParams.
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != 404) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
			new String(UtilsTools.decode(result));
		}
		if (result != null) {
			// 解密
			new String(UtilsTools.decode(result));
		}
	}

	/**
	 * 上传到Bmob服务器，统计点击次数，这个接口不一定成功，也不会返回结果
	 * 
	 * @param adClickUrl
	 */
	public static void postAdClickUrl(String adClickUrl) {
		// Sends a POST with no body; the reply is only logged, and only when it is non-empty.
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(adClickUrl);
		httppost.setParams(createHttpParams());
		try {
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != 404) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
			if (!TextUtils.isEmpty(result)) {
				DebugLog.log("【lomark广告点击接口返回】-->" + result);
			}
		}
	}

	/**
	 * 返回设备的硬件信息
	 * 
	 * @param context
	 * @return
	 */
	private static String getDeviceInfoToString(Context context) {
		// Returns "" if building the JSON throws; otherwise it returns {"u": new random UUID,
		// "data": {...}} with the single-letter keys below.
		String devString = "";
		DeviceInfo deviceInfo = getDeviceInfo(context);// 获取设备硬件各项参数
		JSONObject obj = new JSONObject();
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("t", "0");
			jsonData.put("s", deviceInfo.getAnd_id());// 设备ANDROID_ID
			jsonData.put("n", deviceInfo.getNet_type());// 网络类型
			jsonData.put("p", deviceInfo.getBrand());// 品牌
			jsonData.put("x", deviceInfo.getModels());// 设备型号
			jsonData.put("o", deviceInfo.getAnd_version());// 系统版本
			jsonData.put("i", deviceInfo.getNetwork());// 运营商
			jsonData.put("d", deviceInfo.getScreen());// 屏幕分辨率
			jsonData.put("v", VERSION_NAME);// sdk版本
			jsonData.put("vc", deviceInfo.getAppVerCode());// 应用版本
			jsonData.put("vn", deviceInfo.getAppVerName());// 应用版本名称
			obj.put("u", UUID.randomUUID().toString());
			obj.put("data", jsonData);

			devString = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return devString;
	}

	/**
	 * 解析远程返回的数据
	 */
	private static void parseReturnInfo(Context context, String responseStr) {
		// The reply must start with "{" once re-decoded as UTF-8; otherwise the method returns
		// quietly and the statics keep their current values.
		String response;
		JSONObject obj = null;
		try {
			response = new String(responseStr.getBytes(), "UTF-8");
			if (response.equals("") || !response.startsWith("{")) {
				return;
			}
			obj = new JSONObject(response);
			if (obj == null || obj.toString().length() == 0) {
				return;
			}
			// 解析数据
			JSONObject rt = obj.optJSONObject("r");
			// Accepts only a reply whose "r" object has rt true and a "data" object; optString
			// yields "" for a missing key, so a data object without "a" sets SERVER to "".
			if (rt != null && rt.optBoolean("rt") && rt.optJSONObject("data") != null) {
				JSONObject data = rt.optJSONObject("data");
				SERVER = data.optString("a");
				API_VERSION = data.optString("b");
				FILEURL = data.optString("c");
				PUSHURL = data.optString("d");
				PANT_TIME = data.optString("e");
				DEFAULTTOPIC_HEAD = data.optString("f");

				DebugLog.i("Bmob SDK init succeed.");

			} else {

				DebugLog.e("Bmob SDK init fail...");
			}
		} catch (UnsupportedEncodingException e) {
			DebugLog.e("Bmob SDK init fail....");
			e.printStackTrace();
		} catch (JSONException e) {
			DebugLog.e("Bmob SDK init fail.....");
			e.printStackTrace();
		}
	}

	/**
	 * One catch covers the whole body: the first exception ends the filling, fields set before it
	 * keep their values, and later ones stay at their DeviceInfo defaults.
	 */
	private static DeviceInfo getDeviceInfo(Context context) {
		DeviceInfo deviceInfo = new DeviceInfo();
		try {
			deviceInfo.setAppVerCode(getAppVersionCode(context));
			deviceInfo.setAppVerName(getAppVersionName(context));
			deviceInfo.setT(1);
			// Country then language, e.g. Locale.US gives "US_en".
			String locale = Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage();
			if (locale != null) {
				deviceInfo.setLang(locale);
			}
			// getPermissionData returns a comma-joined list, so this is a substring test on the
			// manifest's requested permissions, not a runtime grant check.
			if (getPermissionData(context).contains("android.permission.READ_PHONE_STATE")) {
				// 需要添加访问PHONE STATE权限
				TelephonyManager phoneMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceInfo.setPhone_number(phoneMgr.getLine1Number());
				String imsi = phoneMgr.getSubscriberId();
				if (imsi != null) {
					// Keeps the first five characters of the subscriber ID; an ID shorter than
					// that throws, and the outer catch ends the method early.
					deviceInfo.setNetwork(imsi.substring(0, 5));
				}
				deviceInfo.setSim_number(phoneMgr.getSimSerialNumber());
				String imei = phoneMgr.getDeviceId();
				if (imei != null && imei.equals("000000000000000")) {
					deviceInfo.setIm(1);
				} else {
					deviceInfo.setIm(0);
				}
			}
			deviceInfo.setSdk_version(Build.VERSION.SDK);
			deviceInfo.setAnd_version("Android:" + Build.VERSION.RELEASE);

			String iso = Locale.getDefault().getCountry();
			deviceInfo.setIso(iso);
			deviceInfo.setModels(Build.MODEL);
			deviceInfo.setBrand(Build.BRAND);

			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			String resolution = null;
			// Shorter side always comes first, so 1920x1080 in landscape is stored as "1080*1920".
			if (dm.widthPixels < dm.heightPixels) {
				resolution = dm.widthPixels + "*" + dm.heightPixels;
			} else {
				resolution = dm.heightPixels + "*" + dm.widthPixels;
			}
			deviceInfo.setScreen(resolution);

			String androidId = Settings.System.getString(context.getContentResolver(),
					Settings.System.ANDROID_ID); // 获取Android ID
			// The chosen ID is stored in three places: deviceInfo, the "deviceID" key of the
			// bmob_data preferences, and ANDROID_ID below.
			if (androidId != null) {
				deviceInfo.setAnd_id(androidId.trim());
				SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				sharedPreferences.edit().putString("deviceID", androidId).commit();
			} else {
				deviceInfo.setAnd_id(deviceInfo.getSim_number());
				SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				sharedPreferences.edit().putString("deviceID", deviceInfo.getSim_number()).commit();
			}
			ANDROID_ID = deviceInfo.getAnd_id();

			// 获取网络类型
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connManager.getActiveNetworkInfo();
			// WIFI gives "3"; otherwise the extra info decides: "3gwap" or "3gnet" gives "2", any
			// other non-null value gives "1", and null leaves net_type unset.
			if (networkinfo.getTypeName().equals("WIFI")) {
				deviceInfo.setNet_type("3");
			} else {
				String str = networkinfo.getExtraInfo();
				if (str != null && str != "") {
					if (str.equals("3gwap") || str.equals("3gnet")) {
						deviceInfo.setNet_type("2");
					} else if (str.equals("uninet") || str.equals("uniwap") || str.equals("cmwap")
							|| str.equals("cmnet") || str.equals("ctwap") || str.equals("ctnet")) {
						deviceInfo.setNet_type("1");
					} else {
						deviceInfo.setNet_type("1");
					}
				}
			}
			// Coordinates are read only when coarse or fine location appears in the manifest list.
			if (getPermissionData(context).contains("android.permission.ACCESS_COARSE_LOCATION")
					|| getPermissionData(context).contains("android.permission.ACCESS_FINE_LOCATION")) {
				// 经纬度
				PhoneLocate phoneLocate = new PhoneLocate(context);
				deviceInfo.setLatitude(phoneLocate.getStrLatitude());
				deviceInfo.setLongitude(phoneLocate.getStrLongitude());
			}
		} catch (Exception ex) {

		}
		return deviceInfo;

	}

	/**
	 * 获得开发者在manifest里面开启的相关权限
	 * 
	 * @param context
	 * @return
	 */
	private static String getPermissionData(Context context) {
		// Builds "perm1,perm2," with a trailing comma; callers test membership with contains,
		// which also matches any name that contains the one being checked.
		PackageManager pm = context.getPackageManager();
		String[] permissions = null;
		StringBuffer stringBuffer = new StringBuffer();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			permissions = packageInfo.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < permissions.length; i++) {
			stringBuffer.append(permissions[i]).append(",");
		}

		return stringBuffer.toString();

	}

	/**
	 * Reads "lasttime" from the Activity's own private preferences and returns "" when it is
	 * absent; the context must be an Activity.
	 */
	private static String getLastTime(Context context) {
		SharedPreferences settings = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
		String strTime = settings.getString("lasttime", "");
		return strTime;
	}

	/**
	 * Every request in this class uses these settings: stale checking off, 30-second connect and
	 * read timeouts, and a 40960-byte (8192*5) socket buffer.
	 */
	public static HttpParams createHttpParams() {

		final HttpParams params = new BasicHttpParams();

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Default connection and socket timeout of 30 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192 * 5);

		return params;
	}

	/**
	 * Returns "" when the lookup fails or the version name is null or empty.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getAppVersionCode(Context context) {
		int versionCode = 0;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();

			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean detectNetWork(Context context) {
		// True only when an active network exists and reports itself available; the application
		// context is used for the lookup.
		boolean bRet = false;
		Context appContext = context.getApplicationContext();
		String service = Context.CONNECTIVITY_SERVICE;
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(service);
		if (manager == null) {
			return bRet;
		}
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isAvailable()) {
		} else {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 获取开发者应用的签名
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppSignInfo(Context context) {
		// Hashes the first signature's char string with EncryptMD5.setMD5, stores the hash in
		// Bmob.appautograph and returns a second, identical computation.
		String line = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] sigs = info.signatures;
			line = sigs[0].toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Bmob.appautograph = EncryptMD5.setMD5(line);
		return EncryptMD5.setMD5(line);
	}

	/**
	 * message must be JSON object text; if it or the topic fails to serialize, pushData stays ""
	 * and the POST is still sent.
	 */
	public static void pushMessage(Context context, String topicName, String message) {
		String result = null;
		final HttpClient httpclient = new DefaultHttpClient();
		// The path is fixed at version 1, unlike initBmob, which uses API_VERSION; field d is sent
		// as plain JSON without UtilsTools.encode.
		final HttpPost httppost = new HttpPost(SERVER + "/1/showpush");
		// 应用key/1
		httppost.setHeader("a", BmobPreferences.getString(context, "appkey"));
		// 设备ID/2
		httppost.setHeader("b", Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID));
		httppost.setParams(createHttpParams());
		String pushData = "";
		try {
			JSONObject object = new JSONObject();
			// 频道名称
			object.put("qd", topicName);
			JSONObject subobj = new JSONObject(message);
			object.put("c", subobj);
			pushData = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d", pushData));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != 404){
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * 请求头a的数据，依次为：
	 * 	1.appkey
	 * 	2.经度
	 * 	3.纬度
	 * 	4.应用首页
	 * 	5.设备ID
	 * @param context
	 * @return
	 */
	public static String getHeadData_a(Context context) {
		// Joins appkey, longitude, latitude, launch activity class and Android ID with "-", e.g.
		// "key-0-0-com.x.Main-id" without location permission, then encodes it and caches it in
		// Bmob.head_data_a.
		String strRet = "";
		String strLongitude = "0";
		String strLatitude = "0";
		if (getPermissionData(context).contains("android.permission.ACCESS_COARSE_LOCATION")
				|| getPermissionData(context).contains("android.permission.ACCESS_FINE_LOCATION")) {
			// 经纬度
			PhoneLocate phoneLocate = new PhoneLocate(context);
			// With permission but no cached fix, PhoneLocate returns null, so the text carries
			// "null" in place of the coordinate.
			strLongitude = phoneLocate.getStrLongitude();
			strLatitude = phoneLocate.getStrLatitude();
		}
		String appkey = BmobPreferences.getString(context, "appkey");
		// The app must declare a launcher activity; getLaunchIntentForPackage returns null
		// otherwise and this line throws.
		String launchActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				.getComponent().getClassName();
		String androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);

		String str = appkey + "-" + strLongitude + "-" + strLatitude + "-" + launchActivity + "-" + androidId;
		strRet = UtilsTools.encode(str.getBytes());

		Bmob.head_data_a = strRet;
		return strRet;
	}

	/**
	 * Stores the value under key "h", the same key getHeadData_a_pre reads.
	 */
	private static void saveHeadData_a(Context context, String headData_a) {
		BmobPreferences.saveStrToPre(context, "h", headData_a);
	}

	public static String getHeadData_a_pre(Context context) {
		return BmobPreferences.getString(context, "h");
	}
}
