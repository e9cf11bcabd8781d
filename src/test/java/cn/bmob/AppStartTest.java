/*
 * Starts the sample app against a local server stub. It checks what the SDK sent during start-up
 * and which server settings it kept afterwards.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import cn.bmob.test.MainActivity;
import cn.bmob.util.BmobPreferences;
import cn.bmob.util.BmobUtil;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Host {

	@Test
	public void startInitializesAgainstTheServer() throws Exception {
		MainActivity main = startApp();

		assertTrue(((Button) main.findViewById(R.id.btn_createTest)).isShown());
		// The key saved by initialize must be exactly the one the app passed.
		assertEquals("YOUR_BMOB_APP_ID", BmobPreferences.getString(main, "appkey"));
		JSONObject device = stub.inits.get(0).getJSONObject("data");
		assertEquals("cd1ec24b", device.getString("s"));
		assertEquals("3", device.getString("n"));
		// All three server settings must point at the stub, so later requests in the test reach
		// it.
		assertEquals(stub.url(), BmobUtil.SERVER);
		assertEquals(ServerStub.API_VERSION, BmobUtil.API_VERSION);
		assertEquals(stub.url() + "/file", BmobUtil.FILEURL);
	}

	@Test
	public void aMalformedInitAnswerLeavesTheServerAsItWas() throws Exception {
		// Sends first a Base64 answer that decodes to JSON lacking what init needs, then text that
		// is not Base64 at all.
		stub.initAnswer = Base64.getEncoder().encodeToString("{\"r\":{\"rt\":true}}".getBytes());
		launch();
		await(() -> logged("Bmob SDK init fail"));
		stub.initAnswer = "502 Bad Gateway";
		launch();
		await(() -> logs().contains("bmob init接口返回的数据(解密)："));

		// Neither bad answer may replace the server address that the earlier start-up set.
		assertTrue(BmobUtil.SERVER.startsWith("http://localhost:"));
	}
}
