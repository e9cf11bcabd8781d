/*
 * Builds one call to the server: put fills the JSON params, and perform sends them with the header
 * values kept in Bmob. perform can retry network failures, checks the answer and may cache it on
 * disk. An instance can be performed more than once, and its params and retry flag stay as set.
 */
package cn.bmob;

import cn.bmob.util.BmobUtil;
import cn.bmob.util.EncryptMD5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request: posts params as form field "d" to SERVER/API_VERSION/op and returns the JSON
 * answer. An answer holding "error" is thrown as a BmobException with its "code".
 */
public class BmobCommand {

	final String op;
	final JSONObject params = new JSONObject();
	/**
	 * False by default, so one network failure ends the request.
	 */
	private boolean retrying = false;

	public BmobCommand(String theOp) {
		op = theOp;
	}

	public void put(String key, Object value) {
		try {
			// org.json rejects non-finite doubles such as NaN, and that JSONException surfaces as
			// a RuntimeException.
			params.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * A request that fails on the network is then sent up to three times.
	 */
	void enableRetrying() {
		retrying = true;
	}

	public JSONObject perform() throws BmobException {
		return perform(false);
	}

	/**
	 * With cache, the answer is also kept under getCacheKey().
	 */
	JSONObject perform(boolean cache) throws BmobException {
		HttpPost httppost = new HttpPost(BmobUtil.SERVER + "/" + BmobUtil.API_VERSION + "/" + op);
		if (Bmob.head_data_a != null) {
			httppost.setHeader("a", Bmob.head_data_a);
		}
		if (Bmob.appautograph != null) {
			httppost.setHeader("b", Bmob.appautograph);
		}
		httppost.setParams(BmobUtil.createHttpParams());
		String body;
		// If attempt 1 fails with retrying off, it throws 9016 at once; with retrying on, attempts
		// 2 and 3 follow and the third failure throws. Only IOException is retried, so an HTTP
		// error status still gives a body that is parsed below.
		for (int attempt = 1;; attempt++) {
			// A fresh client is made per attempt, and the finally shuts its connections down
			// whether the attempt worked or not.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("d", params.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				body = EntityUtils.toString(response.getEntity(), "UTF-8");
				break;
			} catch (IOException e) {
				if (!retrying || attempt == 3) {
					throw new BmobException(9016, "The network is not available: " + e.getMessage());
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
		JSONObject answer;
		try {
			answer = new JSONObject(body);
		} catch (JSONException e) {
			throw new BmobException(9015, "The server's answer is not JSON: " + body);
		}
		// An error answer without "code" gives code 0 through optInt.
		if (answer.has("error")) {
			throw new BmobException(answer.optInt("code"), answer.optString("error"));
		}
		// Caching comes after the error check, so error answers are never written to disk.
		if (cache) {
			BmobObject.saveDiskObject(Bmob.applicationContext, Bmob.cacheFile(getCacheKey()), answer);
		}
		return answer;
	}

	/**
	 * The same op with the same params text always gives the same 32-hex-digit key.
	 */
	String getCacheKey() {
		return EncryptMD5.setMD5(op + params.toString());
	}
}
