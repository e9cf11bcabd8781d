/*
 * Wraps two server calls, "pay" and "querypay". Each posts its fields under "data" and reads the
 * answer's "data" object. Every failure is logged under the bmob tag and turned into null.
 */
package cn.bmob.pay;

import android.content.Context;

import cn.bmob.BmobCommand;
import cn.bmob.BmobException;
import cn.bmob.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card pay through the server's billing: places an order and reads it back. Both block the
 * thread.
 */
public class BmobPay {

	/**
	 * The new order's id, or null when the server refuses the card or can't be reached.
	 */
	public static String postPayData(Context context, String cardType, String cardNumber,
			String cardPassword, int money) {
		try {
			// The amount is sent as an integer, with no unit or range check here.
			JSONObject data = new JSONObject().put("cardType", cardType).put("cardNumber", cardNumber)
					.put("cardPassword", cardPassword).put("money", money);
			return payCommand("pay", data).getString("orderId");
		} catch (BmobException e) {
			DebugLog.e("BmobPay postPayData fail: " + e);
		} catch (JSONException e) {
			DebugLog.e("BmobPay postPayData fail: " + e);
		}
		return null;
	}

	/**
	 * The order with this id, or null when it can't be had.
	 */
	public static OrderInfo queryPay(Context context, String orderId) {
		try {
			JSONObject order = payCommand("querypay", new JSONObject().put("orderId", orderId));
			// All six fields must be present with the right types; a single missing field gives a
			// JSONException and so null.
			return new OrderInfo(order.getString("orderId"), order.getInt("money"),
					order.getString("cardType"), order.getString("orderState"),
					order.getInt("stateCode"), order.getString("time"));
		} catch (BmobException e) {
			DebugLog.e("BmobPay queryPay fail: " + e);
		} catch (JSONException e) {
			DebugLog.e("BmobPay queryPay fail: " + e);
		}
		return null;
	}

	private static JSONObject payCommand(String op, JSONObject data) throws BmobException, JSONException {
		// Unlike uploads and user commands, retrying is not enabled, so one network failure ends
		// the call.
		BmobCommand command = new BmobCommand(op);
		command.put("data", data);
		return command.perform().getJSONObject("data");
	}
}
