/*
 * Tests the push service that MainActivity's start and stop buttons control, using the stub's
 * message broker. Robolectric records started services but does not run them, so runStartedService
 * builds BmobPushService once and delivers each recorded intent to it. Whether push is connected
 * is read from the "isStarted" flag in the "bmob_data" preferences. The button states are read
 * after a pause and resume, and received messages appear as notification 99.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.bmob.util.BmobUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Host {

	/**
	 * Its toId equals the android_id that Host.launch sets, so the message is addressed to this
	 * device.
	 */
	private static final String MESSAGE = "{\"data\":{\"fromId\":\"d06403fb\",\"toId\":\"cd1ec24b\","
			+ "\"time\":1344428000396,\"name\":\"张三丰\"},\"t\":1}";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Built on the first start intent and reused afterwards, so the stop intent reaches the same
	 * instance that connected.
	 */
	private ServiceController<BmobPushService> service;

	private boolean started() {
		return context.getSharedPreferences("bmob_data", 0).getBoolean("isStarted", false);
	}

	/** The host's part: runs the service intent that the app started. */
	private void runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(BmobPushService.class, intent).create();
		}
		// Delivers the intent with flags 0 and start id 1.
		service.withIntent(intent).startCommand(0, 1);
	}

	private void start() throws Exception {
		stub.startBroker();
		startApp();
		click(R.id.start_button);
		runStartedService();
		// The connection finishes on another thread, so the test waits for the flag rather than
		// checking it right away.
		await(this::started);
	}

	private boolean buttons(boolean startEnabled) {
		// Pausing and resuming makes MainActivity refresh its buttons before their enabled states
		// are read.
		app.pause().resume();
		return app.get().findViewById(R.id.start_button).isEnabled() == startEnabled
				&& app.get().findViewById(R.id.stop_button).isEnabled() == !startEnabled;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
	}

	@Test
	public void startConnectsAndStopDisconnects() throws Exception {
		start();
		assertTrue(buttons(false));

		click(R.id.stop_button);
		runStartedService();
		assertFalse(started());
		assertTrue(buttons(true));
		BmobUtil.pushMessage(context, ServerStub.TOPIC_HEAD + "cd1ec24b", MESSAGE);
		// A notification could only arrive asynchronously, so the test waits before asserting that
		// none appeared.
		Thread.sleep(500);
		idle();
		assertNull(notification());
	}

	@Test
	public void startFailsWithoutANetwork() throws Exception {
		startApp();
		// The network is removed after startApp, so the SDK's startup has already run with Wi-Fi
		// present.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.start_button);

		assertTrue(logged("启动推送服务失败：BmobException 9016"));
		// The start is refused before any service intent is sent.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void aPublishedMessageShowsAsANotification() throws Exception {
		start();
		// A message published to another device's topic first; it must never be logged.
		BmobUtil.pushMessage(context, ServerStub.TOPIC_HEAD + "0therdev", "{'to':'another device'}");
		click(R.id.btn_qudy);
		await(() -> notification() != null);

		Notification shown = notification();
		assertEquals("这是Bmob推送的消息", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MESSAGE, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The logged topic "76/1/cd1ec24b" ends in this device's android_id.
		assertTrue(logged("主题=76/1/cd1ec24b，推送内容=" + MESSAGE));
		assertFalse(logged("another device"));
	}

}
