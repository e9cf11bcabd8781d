/*
 * Tests the card payment screen opened from MainActivity, the stored crash reports that the SDK
 * sends at startup, and the ad posts. The form is found by its position in the view tree. Spinners
 * sit at indexes 0 and 1, the card number and password fields at 2 and 3, and the submit button
 * last. Results are checked through the orders and posts that the stub records, the screen's
 * result intent, the latest toast, and the "apperrorinfo" shared preferences. The error test holds
 * the stub's answer with a latch to show that the startup post does not block the main thread.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.bmob.pay.CardPayActivity;
import cn.bmob.test.MainActivity;
import cn.bmob.util.BmobUtil;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayReportsTest extends Host {

	/**
	 * Set by openPay; field() and pay() read children from it, so openPay must run first.
	 */
	private ViewGroup form;

	private CardPayActivity openPay() throws Exception {
		startApp();
		CardPayActivity pay = open(R.id.btn_pay, CardPayActivity.class);
		// The first child of the content view is the screen's root, and its second child is the
		// form.
		form = (ViewGroup) ((ViewGroup) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		return pay;
	}

	private EditText field(int index) {
		return (EditText) form.getChildAt(index);
	}

	private void pay(String number, String password) {
		field(2).setText(number);
		field(3).setText(password);
		((Button) form.getChildAt(form.getChildCount() - 1)).performClick();
		idle();
	}

	private static String digits(int count) {
		// Takes a prefix of a fixed 22-character string, e.g. digits(17) is "12345678901234567"; a
		// count above 22 throws.
		return "1234567890123456789012".substring(0, count);
	}

	@Test
	public void aGoodCardPlacesAnOrderThatMainActivityReadsBackUnpaid() throws Exception {
		CardPayActivity pay = openPay();
		// 17 and 18 are the card number and password lengths of spinner index 0, the default type,
		// as in the table in eachCardTypeSetsItsAmountsAndLengths.
		pay(digits(17), digits(18));

		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		String orderId = shadowOf(pay).getResultIntent().getStringExtra("orderId");
		JSONObject order = stub.order(orderId);
		// With the defaults untouched, the order carries the first card type's code and an amount
		// of 10.
		assertEquals("SZX", order.getString("cardType"));
		assertEquals(digits(17), order.getString("cardNumber"));
		assertEquals(10, order.getInt("money"));

		MainActivity main = app.get();
		// The pay screen was built on its own, so its result is handed back to MainActivity by
		// hand with the request it was started with.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, shadowOf(pay).getResultIntent());
		assertTrue(logs().contains("订单号 ：" + orderId));
		assertTrue(logs().contains("金额 ：10"));
		assertTrue(logs().contains("订单状态 ：未支付"));
		assertTrue(logs().contains("订单时间 ：" + order.getString("time")));
	}

	@Test
	public void aFailedPostLeavesThePayScreenOpen() throws Exception {
		CardPayActivity pay = openPay();
		// With the stub stopped before submit, the order post fails and the screen does not
		// finish.
		stub.stop();
		pay(digits(17), digits(18));

		assertFalse(pay.isFinishing());
	}

	@Test
	public void eachCardTypeSetsItsAmountsAndLengths() throws Exception {
		openPay();
		// Each entry gives {card number length, password length} for one spinner index; e.g. index
		// 2 needs a 19-digit number and an 18-digit password and offers 4 amounts.
		int[][] lengths = { { 17, 18 }, { 15, 19 }, { 19, 18 }, { 17, 18 }, { 16, 21 }, { 16, 17 }, { 10, 8 }, { 16, 17 } };
		int[] amounts = { 7, 6, 4, 7, 7, 7, 7, 7 };
		for (int type = 0; type < lengths.length; type++) {
			((Spinner) form.getChildAt(0)).setSelection(type);
			idle();
			assertEquals(amounts[type], ((Spinner) form.getChildAt(1)).getAdapter().getCount());
			for (int f = 0; f < 2; f++) {
				// For example, index 0 expects hints containing "(17位)" and "(18位)".
				assertTrue(field(2 + f).getHint().toString().contains("(" + lengths[type][f] + "位)"));
				// The length filter must be the first filter on the field.
				assertEquals(lengths[type][f], ((InputFilter.LengthFilter) field(2 + f).getFilters()[0]).getMax());
			}
		}
	}

	@Test
	public void emptyAndShortFieldsAreRefusedWithTheirMessage() throws Exception {
		CardPayActivity pay = openPay();
		// The checks run in this order: empty fields first, then the number length, then the
		// password length. Each refusal leaves the screen open.
		pay("", digits(18));
		assertEquals("卡号或密码不能为空", ShadowToast.getTextOfLatestToast());
		pay(digits(16), digits(18));
		assertEquals("请输入足够的卡号位数（17位）", ShadowToast.getTextOfLatestToast());
		pay(digits(17), digits(17));
		assertEquals("请输入足够的密码位数（18位）", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void storedErrorsNamingThePackageArePostedOffTheMainThreadAndKeptUntilTaken() throws Exception {
		SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("apperrorinfo", Context.MODE_PRIVATE);
		// The text names cn.bmob.test, so it counts as this app's error and is posted rather than
		// dropped.
		String crash = "NullPointerException at cn.bmob.test.MainActivity$9\n";
		store.edit().putString("error_content", crash).commit();
		// The latch makes the stub hold its answer to the error post until the test releases it.
		stub.errorGate = new CountDownLatch(1);
		stub.refuseErrors = true;
		MainActivity main = startApp();
		// The screen is up while the post still waits at the stand-in.
		assertEquals(0, stub.refusedErrors.get());
		stub.errorGate.countDown();
		await(() -> stub.refusedErrors.get() == 1);
		Thread.sleep(200); // lets the refused post's thread finish
		// A refused post leaves the stored text unchanged for a later attempt.
		assertEquals(crash, store.getString("error_content", null));

		stub.refuseErrors = false;
		// onError sends the stored text again, this time to a stub that accepts it.
		BmobAssistant.onError(main);
		await(() -> stub.errors.size() == 1);
		assertEquals(crash, stub.errors.get(0).getString("c"));
		// Once the post is accepted, the entry is set to an empty string rather than removed.
		await(() -> "".equals(store.getString("error_content", null)));

		BmobAssistant.reportError(main, "reported by hand");
		// This is read without await, so reportError's post has already been recorded when the
		// call returns.
		assertEquals("reported by hand", stub.errors.get(1).getString("c"));
	}

	@Test
	public void storedErrorsOfOtherPackagesAreDropped() throws Exception {
		SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("apperrorinfo", Context.MODE_PRIVATE);
		store.edit().putString("error_content", "crash in com.other.app\n").commit();
		startApp();

		// An error that names another package is emptied without any post being made.
		await(() -> "".equals(store.getString("error_content", null)));
		assertEquals(0, stub.errors.size());
	}

	@Test
	public void adShowsAndClicksReachTheGivenUrl() throws Exception {
		BmobUtil.postAdShowData(stub.url() + "/ad/show", "r4nd0m", 7);
		BmobUtil.postAdClickUrl(stub.url() + "/ad/click?ad=7");

		// The ad's string goes under "w" and its number under "v". The click is recorded by path
		// alone, without the "?ad=7" query. Both are checked without await.
		assertEquals("r4nd0m", stub.adShows.get(0).getString("w"));
		assertEquals(7, stub.adShows.get(0).getInt("v"));
		assertEquals("/ad/click", stub.adClicks.get(0));
	}
}
