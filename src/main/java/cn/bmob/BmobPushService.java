/*
 * actionStart and actionStop only send intents. onStartCommand turns a start into a connect on a
 * new thread and a stop into a disconnect on the main one. The client field is the only connection
 * state; connect, disconnect and connectionLost change it under the service's lock, and a null
 * client means the next start builds a new connection. Outgoing messages do not use this
 * connection, because publishMessage posts them to the server.
 */
package cn.bmob;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import cn.bmob.util.BmobUtil;
import cn.bmob.util.DebugLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Keeps an MQTT connection to the push broker at BmobUtil.PUSHURL, subscribed to
 * DEFAULTTOPIC_HEAD plus the device id, and hands each message on as an ACTION_MESSAGE broadcast
 * with the extras topicName, message, qos and retained. "isStarted" in bmob_data tells whether
 * it is connected.
 */
public class BmobPushService extends Service implements MqttCallback {

	public static final String ACTION_MESSAGE = "cn.bmob.push.action.MESSAGE";
	private static final String ACTION_START = "cn.bmob.push.action.START";
	private static final String ACTION_STOP = "cn.bmob.push.action.STOP";

	private MqttClient client;

	/**
	 * Throws when there is no network to connect over.
	 */
	public static void actionStart(Context context) throws BmobException {
		if (!BmobUtil.detectNetWork(context)) {
			throw new BmobException(9016, "The network is not available.");
		}
		// Any start intent that is not STOP connects, and a connect while already connected
		// returns at once.
		context.startService(new Intent(context, BmobPushService.class).setAction(ACTION_START));
	}

	public static void actionStop(Context context) {
		context.startService(new Intent(context, BmobPushService.class).setAction(ACTION_STOP));
	}

	/**
	 * Posts the message to the server, which publishes it on the topic; off the calling thread.
	 */
	public static void publishMessage(final Context context, final String topic, final String message) {
		new Thread() {
			public void run() {
				BmobUtil.pushMessage(context, topic, message);
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After the system restarts a sticky service the intent is null, which counts as a start
		// and reconnects.
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			disconnect();
			stopSelf();
		} else {
			// MQTT connect and subscribe block on the network, which Android does not allow on the
			// main thread.
			new Thread() {
				public void run() {
					connect();
				}
			}.start();
		}
		return START_STICKY;
	}

	private synchronized void connect() {
		if (client != null) {
			return;
		}
		// The device id is both the MQTT client id and the topic suffix, so each device subscribes
		// to a topic of its own.
		String deviceId = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
		try {
			MqttClient newClient = new MqttClient(BmobUtil.PUSHURL, deviceId, new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			// A PANT_TIME that is not a whole number throws here and is caught below, leaving the
			// service unconnected.
			options.setKeepAliveInterval(Integer.parseInt(BmobUtil.PANT_TIME));
			newClient.setCallback(this);
			newClient.connect(options);
			newClient.subscribe(BmobUtil.DEFAULTTOPIC_HEAD + deviceId, 1);
			// Set only after connect and subscribe succeed, so a failure leaves client null and a
			// later start tries again.
			client = newClient;
			setStarted(true);
		} catch (Exception e) {
			DebugLog.e("Bmob push connect fail: " + e);
		}
	}

	private synchronized void disconnect() {
		if (client != null) {
			try {
				client.disconnect();
				client.close();
			} catch (MqttException e) {
				DebugLog.e("Bmob push disconnect fail: " + e);
			}
			// Cleared even when disconnect throws, so the next start builds a fresh client.
			client = null;
		}
		setStarted(false);
	}

	private void setStarted(boolean started) {
		getSharedPreferences(BmobUtil.PREFS_NAME, MODE_PRIVATE).edit()
				.putBoolean("isStarted", started).commit();
	}

	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void connectionLost(Throwable cause) {
		DebugLog.e("Bmob push connection lost: " + cause);
		synchronized (this) {
			// No reconnect happens here; the service stays idle until the next start intent.
			client = null;
		}
		setStarted(false);
	}

	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// setPackage keeps the broadcast inside this app, and the payload bytes are read as UTF-8.
		sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(getPackageName())
				.putExtra("topicName", topic)
				.putExtra("message", new String(message.getPayload(), "UTF-8"))
				.putExtra("qos", message.getQos())
				.putExtra("retained", message.isRetained()));
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
