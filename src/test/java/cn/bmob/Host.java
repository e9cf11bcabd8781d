/*
 * Gives each test a fresh ServerStub, stopped after the test, and prepares the Robolectric device
 * that the SDK reads before MainActivity is created. launch() rewrites the static BmobUtil.SERVER,
 * API_VERSION and FILEURL, so a subclass must call it, or startApp(), before any SDK call that
 * reaches the network. Tasks posted to the main thread run only when the looper is idled, so
 * click, open and await idle it by hand. await also lets background SDK threads finish between
 * polls. logs() and logged() read the SDK's output from ShadowLog under the "bmob" tag.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import cn.bmob.test.MainActivity;
import cn.bmob.util.BmobUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stub.ServerStub;

/**
 * The host's part of a run: the stand-in server, the package's signature, the device's android_id
 * and network that a phone's installer and system give, and MainActivity started against them.
 */
public abstract class Host {

	protected ServerStub stub;
	/**
	 * Null until launch runs; click and open use it to reach MainActivity.
	 */
	protected ActivityController<MainActivity> app;

	/**
	 * Runs before every test, so no test sees rows or recorded posts left by an earlier one.
	 */
	@Before
	public void startStub() throws Exception {
		stub = new ServerStub();
	}

	@After
	public void stopStub() throws Exception {
		stub.stop();
	}

	/**
	 * Points the SDK at the stand-in, starts MainActivity and waits until the init answer is taken.
	 */
	protected MainActivity startApp() throws Exception {
		launch();
		// launch copies only the port, so this check holds once SERVER equals the stub's url
		// string exactly, unless stub.url() already has the localhost form.
		await(() -> BmobUtil.SERVER.equals(stub.url()));
		return app.get();
	}

	/** Points the SDK at the stand-in and starts MainActivity. */
	protected void launch() {
		BmobUtil.SERVER = "http://localhost:" + stub.url().substring(stub.url().lastIndexOf(':') + 1);
		// These fields are static, so each launch resets them rather than keeping values from an
		// earlier test.
		BmobUtil.API_VERSION = "4";
		BmobUtil.FILEURL = null;
		Context context = RuntimeEnvironment.getApplication();
		// Installed before the activity is built, so the SDK reads this signature during
		// MainActivity's start.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.signatures = new Signature[] { new Signature("3082019fa0030201020204") };
		// A phone answers Settings.System's android_id from Secure; Robolectric keeps System apart.
		Settings.System.putString(context.getContentResolver(), Settings.System.ANDROID_ID, "cd1ec24b");
		// An active, connected Wi-Fi network; PushTest clears it to null after startup to test the
		// no-network path.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance leaves the type name unset, so it is written by reflection to make
		// getTypeName() answer "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// Must come last, because setup() runs MainActivity's create, start and resume against
		// everything set above.
		app = Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** After stub.stop(), as when the phone was offline: an empty stand-in in its place. */
	protected void backOnline() throws IOException {
		// Unlike launch, this sets SERVER to the full url, and the new stub holds no rows from
		// before.
		stub = new ServerStub();
		BmobUtil.SERVER = stub.url();
	}

	/** Clicks MainActivity's button and starts the screen it asked for. */
	protected <T extends Activity> T open(int buttonId, Class<T> screen) {
		click(buttonId);
		// This is null when the click started nothing, and the next line then throws.
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The new screen is built with the captured intent so it receives the extras MainActivity
		// put there.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** A file in the phone's storage, which the buttons name under /sdcard. */
	protected static File sdcard(String path, String content) throws IOException {
		File file = new File(path);
		// The parent directory is created on the test machine's disk; files written here remain
		// after the test unless deleted.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected void click(int id) {
		app.get().findViewById(id).performClick();
		idle();
	}

	protected static void idle() {
		// Runs only work posted to the main looper; SDK calls on other threads need await.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so a condition that already holds returns
		// at once; otherwise it polls about every 10 ms.
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			idle();
			Thread.sleep(10);
		}
	}

	/** The SDK's log lines, oldest first. */
	protected static List<String> logs() {
		List<String> lines = new ArrayList<String>();
		// Only the "bmob" tag is read, so log lines under other tags are ignored.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bmob")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Whether the SDK's log holds a line containing the text. */
	protected static boolean logged(String text) {
		// Matches substrings, so a prefix such as "登录" matches both the success line and the
		// failure line.
		return logs().stream().anyMatch(line -> line.contains(text));
	}
}
