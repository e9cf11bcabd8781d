/*
 * Receives push broadcasts: onReceive logs the topic, message, qos and retained extras, then shows
 * the message as a system notification. The notification flashes lights, uses all default alerts,
 * is cancelled when tapped and opens MainActivity. Because it is always posted with id 99, each
 * new message replaces the previous notification. parseJson reads a nested Cars object and logs
 * its Honda entry.
 */
package cn.bmob.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.bmob.R;
import cn.bmob.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushBroadcastReceiver extends BroadcastReceiver {

	private NotificationManager mNotifMan;

	@Override
	public void onReceive(Context context, Intent intent) {

		// App层的推送消息接收方式
		DebugLog.log("MyPushBroadcastReceiver广播接收器接收的信息：主题=" +
				intent.getStringExtra("topicName") +
				"，推送内容=" +
				intent.getStringExtra("message") +
				"，推送级别=" +
				intent.getIntExtra("qos", 99) +
				"，是否实时发送=" +
				intent.getBooleanExtra("retained", false));

		showNotification(context, intent.getStringExtra("message"));
	}

	private void showNotification(Context context, String message) {
		// The manager is fetched again on every call and kept in the field.
		mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n = new Notification();

		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		n.defaults = Notification.DEFAULT_ALL;
		n.icon = R.drawable.ic_launcher;
		n.when = System.currentTimeMillis();

		// 点击通知时打开MainActivity
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

		n.setLatestEventInfo(context, "这是Bmob推送的消息", message, pi);
		mNotifMan.notify(99, n);
	}
	
	// 解析JSON多层数据   
    private void parseJson(String jsonStr) {  
        try {  
            // 初始化JSONObject对象，json字符串的键值对应大括号  
            JSONObject demoJson = new JSONObject(jsonStr);  
            // getJSONObject throws JSONException when Cars is missing or is not an object, and the
            // catch then logs the error.
            JSONObject subJson = demoJson.getJSONObject("Cars");  
            DebugLog.log("<<<<<<" + subJson.getString("Honda"));  
        } catch (JSONException e) {  
            e.printStackTrace();  
            DebugLog.log("<<<<<<" + e.toString());                  
        }  
    }
}
