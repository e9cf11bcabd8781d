/*
 * Collects the app's crash output and posts it to the server's error endpoint. onError starts an
 * ErrorCaptureThread. That thread first posts whatever text an earlier capture left in a private
 * preferences store, then clears logcat and reads its error-level AndroidRuntime lines, appending
 * each one to the store through writeError. Text written in one run is therefore sent by a later
 * onError call. reportError instead posts the given text at once. mCleanProc, checked under the
 * class lock, lets only one capture start per process.
 */
package cn.bmob;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.bmob.util.BmobPreferences;
import cn.bmob.util.BmobUtil;
import cn.bmob.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BmobAssistant
{
	
	/**
	 * Shared by checkPostErrorData and writeError. Each of them fetches it again before use.
	 */
	private static SharedPreferences myDataPrefs;
	private static final String ERRORINFONAME = "apperrorinfo";
	private static final String ERRORINFOKEY = "error_content";
	/**
	 * 发生异常时调用该方法记录异常信息
	 * <p>
	 * <b>注意</b>: 收集异常时，必须在SDK初始化后进行
	 * 
	 * @param context
	 *            当前的activity.getApplicationContext()
	 */
	public static void onError(Context context)
	{
		try {
			// The appkey has to be saved already, so the SDK must be initialized first. Otherwise
			// this logs and returns without starting a thread.
			String appkey = BmobPreferences.getString(context, "appkey");
			if (appkey == null || appkey.length() == 0) {
				DebugLog.e("unexpected empty appkey in onError");
				return;
			}
			if (context == null) {
				DebugLog.e("unexpected null context in onError");
				return;
			}

			// Errors stored by an earlier capture are posted and cleared first, on the capture
			// thread, so this run's capture starts with an empty store.
			  ErrorCaptureThread thread =new  ErrorCaptureThread(context);  
      thread.start();  
          
        } catch (Exception e) {  
            DebugLog.e("Exception occurred in Mobclick.onError() --> " + e.getMessage());  
        }  
		
	}
	public static void reportError(Context context, String error) {  
        // The post runs on the calling thread, and its outcome is ignored, so a failed report is
        // not stored for a retry.
        postErrorData(context, BmobPreferences.getString(context, "appkey"), error);
    } 
	private static void checkPostErrorData(Context context, String appkey) {
		// Text naming this package is kept until the server takes it; other text is dropped.
		myDataPrefs = context.getSharedPreferences(ERRORINFONAME, Context.MODE_PRIVATE);
		String errorinfo = myDataPrefs.getString(ERRORINFOKEY, "");
		if (!errorinfo.equals("")) {
			if(errorinfo.contains(context.getPackageName()) && !postErrorData(context, appkey, errorinfo)){
				return;
			}
			SharedPreferences.Editor dataPrefsEditor = myDataPrefs.edit();
			dataPrefsEditor.putString(ERRORINFOKEY, "");
			dataPrefsEditor.commit();
		}
	}
	/**
	 * Whether the server took the text.
	 */
	private static boolean postErrorData(Context context, String appkey, String errorinfo) {
		// The header value is read from the preferences "appkey", not from the appkey argument.
		SharedPreferences settings = context.getSharedPreferences(BmobUtil.PREFS_NAME, Context.MODE_PRIVATE);
		String token = settings.getString("appkey", "");
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();

		final HttpPost httppost = new HttpPost(BmobUtil.SERVER + "/" + BmobUtil.API_VERSION + "/error");
		httppost.setHeader("a", token);
		
		httppost.setParams(BmobUtil.createHttpParams());

		try {
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("c",errorinfo);//错误内容
			// An empty string is sent when no deviceID has been saved.
			data.put("s",context.getSharedPreferences(BmobUtil.PREFS_NAME, Context.MODE_PRIVATE).getString("deviceID", ""));//deivceID
			data.put("vc",BmobUtil.getAppVersionCode(context));//VERSION_CODE 
			data.put("vn",BmobUtil.getAppVersionName(context));//VERSION_NAME
			data.put("o","Android:"+Build.VERSION.RELEASE);//OS
			data.put("p", Build.BRAND);//BRAND
			data.put("x", Build.MODEL);//MODEL
			data.put("t", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
			
			json.put("data", data);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The whole JSON object travels as the single form field "d", encoded as UTF-8.
			params.add(new BasicNameValuePair("d", json.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			if (status == 404) {
			} else {
				result = EntityUtils.toString(response.getEntity());
				
			}
			// Only 200 counts as accepted. For example, a 201 or a 500 returns false, so
			// checkPostErrorData keeps the stored text for the next attempt.
			return status == 200;
		} catch (ClientProtocolException e1) {

		} catch (IOException e2) {

		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the return above, so each call releases its client.
			httpclient.getConnectionManager().shutdown();
		}
		// Reached after a ClientProtocolException, IOException or JSONException.
		return false;
	}
	private final static class ErrorCaptureThread extends Thread
	{
		private boolean isRun = true;
		private Context context = null;

		public ErrorCaptureThread(Context context)
		{
			this.context = context;
		}
		  public void run()  
	        {  
				// Earlier text is posted before logcat is cleared, so the coming capture begins
				// with an empty store.
				checkPostErrorData(context, BmobPreferences.getString(context, "appkey"));
				
					try{
						Runtime runtime = Runtime.getRuntime();  
						// The check and the assignment share one lock. Because mCleanProc is never
						// reset, every thread after the first successful exec returns here.
						synchronized (BmobAssistant.class) {
							if(mCleanProc != null){ 
								return;
							}
		                // Clearing the buffer and waiting for that to finish keeps lines from
		                // earlier runs out of this capture.
		                mCleanProc = runtime.exec(new String[] { "logcat", "-c"});  
						}
		                
		                mCleanProc.waitFor();
		                
		                String packageName = context.getPackageName();
		                        ArrayList<String> commandLine = new ArrayList<String>();
		                        commandLine.add("logcat");
		                        commandLine.add("-v");
		                        commandLine.add("raw");
		                        commandLine.add("-s");
		                        commandLine.add("AndroidRuntime:E");
		                        commandLine.add("-p");
		                        commandLine.add(packageName);
		            
		                        // "-v raw" keeps only the message text, and "-s AndroidRuntime:E"
		                        // silences every tag except AndroidRuntime at error level. The
		                        // package name follows "-p".
		                        mLogcatProc = runtime.exec(commandLine.toArray(new String[commandLine.size()]));
		            
		                        InputStream is = mLogcatProc.getInputStream();
		                        InputStreamReader isr = new InputStreamReader(is);
		                        BufferedReader br = new BufferedReader(isr);
		                        // Each line is appended to the store as it arrives; readLine
		                        // blocks between lines, and gives null once logcat has ended.
		                        String line;
		                        while (isRun && (line = br.readLine()) != null) {
		                                // Each line rewrites the whole stored string. The store
		                                // keeps growing until a later post clears it.
		                                writeError(context, line);
		                        }
					}catch (Exception e) {
						// Any failure ends this capture. If mCleanProc was already set, no later
						// capture starts in this process.
						e.printStackTrace();
					}
	        }  
	}
	private static Process mCleanProc = null;  
	private static Process mLogcatProc = null;  
	/**
	 * Appends the text plus a newline. For example, a store holding "a\n" with input "b" becomes
	 * "a\nb\n". commit writes synchronously before the next line is read.
	 */
	private static void writeError(Context context,String errorinfo){  
        myDataPrefs = context.getSharedPreferences(ERRORINFONAME, Context.MODE_PRIVATE);
		String tempString = myDataPrefs.getString(ERRORINFOKEY, "");
		tempString = tempString + errorinfo+"\n";
		SharedPreferences.Editor dataPrefsEditor = myDataPrefs.edit();
		dataPrefsEditor.putString(ERRORINFOKEY, tempString);
		dataPrefsEditor.commit();
    }  
	
}
