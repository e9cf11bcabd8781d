/*
 * Tests MainActivity's user buttons (sign up, log in, log out, current user, user query, password
 * reset and update) against the stub's _User table. Outcomes are read from the SDK's log lines and
 * from the stub's stored rows. BmobUser.getCurrentUser() answers from a cached file in
 * Bmob.getBmobDir(), which log in and sign up write and log out clears. Several tests fill the
 * table with aaa() first, because the log-in button signs in with that row's credentials.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserJobsTest extends Host {

	/**
	 * Stores friends in the wire wrapper form, as a stored row would hold them.
	 */
	private void aaa() throws Exception {
		stub.insert("_User", new JSONObject("{username:'aaa',password:'123456',email:'email@example2.com',"
				+ "phone:'110',address:'北京',friends:{__type:'Arrays',arr:['b9c19bbd']}}"));
	}

	private void logIn() throws Exception {
		click(R.id.btn_user_log_in);
		// "登录" is a prefix of both the success line and the failure line, so this returns either
		// way, and callers check which line appeared.
		await(() -> logged("登录"));
	}

	@Test
	public void signUpStoresEveryFieldAndMakesTheCurrentUser() throws Exception {
		startApp();
		// Sign up reads this file for the headpic field, and the stored row then holds it as a
		// File.
		File headpic = sdcard("/sdcard/Vlog.xml", "<vlog/>");
		click(R.id.btn_user_sig);
		// Waits on a prefix common to the success and failure lines, then checks for success.
		await(() -> logged("注册"));
		assertTrue(logged("注册成功"));

		JSONObject row = stub.rows("_User").get(0);
		assertEquals("ppp", row.getString("username"));
		assertEquals("123456", row.getString("password"));
		assertEquals("email@example2.com", row.getString("email"));
		assertEquals("计算机学院", row.getString("collegename"));
		assertEquals("天蝎座", row.getJSONObject("label").getJSONArray("arr").getString(1));
		assertEquals("File", row.getJSONObject("headpic").getString("__type"));
		assertEquals(5, row.getInt("visited"));
		assertEquals("b9c19bbd", row.getJSONObject("friends").getJSONArray("arr").getString(0));
		assertEquals(113.93024, row.getJSONObject("location").getDouble("longitude"), 0);
		assertEquals("值二", row.getJSONObject("objType").getJSONObject("obj").getString("obj2"));
		assertEquals("天津市", row.getString("address"));
		assertEquals(row.getString("_id"), BmobUser.getCurrentUser().getObjectId());
		assertEquals("ppp", BmobUser.getCurrentUser().getUsername());

		// Signing up with the same username again is refused, and the table still holds one row.
		click(R.id.btn_user_sig);
		await(() -> logged("注册失败"));
		assertTrue(logged("Username ppp already taken."));
		assertEquals(1, stub.rows("_User").size());
		// The file is on the real disk, so it is removed so later tests do not see it.
		headpic.delete();
	}

	@Test
	public void logInMakesTheCurrentUser() throws Exception {
		startApp();
		aaa();
		logIn();

		assertTrue(logged("登录成功了"));
		assertEquals("aaa", BmobUser.getCurrentUser().getUsername());
		assertEquals(stub.rows("_User").get(0).getString("_id"), BmobUser.getCurrentUser().getObjectId());
	}

	@Test
	public void logOutForgetsTheCurrentUser() throws Exception {
		startApp();
		aaa();
		logIn();
		click(R.id.btn_cuuser_logout);

		assertNull(BmobUser.getCurrentUser());
	}

	@Test
	public void savingAnotherUserKeepsTheCurrentOne() throws Exception {
		startApp();
		aaa();
		stub.insert("_User", new JSONObject("{username:'bbb'}"));
		logIn();
		// getUserQuery searches the _User table, the same table that aaa() filled.
		BmobObject bbb = BmobQuery.getUserQuery().whereEqualTo("username", "bbb").find().get(0);
		bbb.put("phone", "120");
		bbb.save();

		// Index 1 is bbb because the stub keeps rows in insertion order.
		assertEquals("120", stub.rows("_User").get(1).getString("phone"));
		assertEquals("aaa", BmobUser.getCurrentUser().getUsername());
	}

	@Test
	public void logInFailsForAnUnknownUser() throws Exception {
		startApp();
		logIn();

		assertTrue(logged("登录失败：BmobException 101: Username or password incorrect."));
		assertNull(BmobUser.getCurrentUser());
	}

	@Test
	public void currentUserLogsTheCachedUserOrItsAbsence() throws Exception {
		startApp();
		// Clicked before anyone logs in, so the line for an empty cached user is logged.
		click(R.id.btn_cuuser_login);
		assertTrue(logged("缓存用户对象为空时"));

		aaa();
		logIn();
		click(R.id.btn_cuuser_login);
		assertTrue(logged("objectId: " + stub.rows("_User").get(0).getString("_id")));
		assertTrue(logged("username: aaa"));
		assertTrue(logged("phone: 110"));
		assertTrue(logged("email: email@example2.com"));
		assertTrue(logged("address: 北京"));
	}

	@Test
	public void aCorruptCurrentUserFileReadsAsNobody() throws Exception {
		startApp();
		Files.write(new File(Bmob.getBmobDir(), "currentUser").toPath(), "{not json".getBytes());
		// An unreadable cache file gives null rather than an exception.
		assertNull(BmobUser.getCurrentUser());
	}

	@Test
	public void userQueryFindsAaa() throws Exception {
		startApp();
		aaa();
		click(R.id.btn_user_find);
		await(() -> logged("用户查询"));
		assertTrue(logged("用户查询成功"));
	}

	@Test
	public void passwordResetIsRecordedForAKnownEmailOnly() throws Exception {
		startApp();
		click(R.id.btn_user_passwordReset);
		// The stub knows no user with the button's email yet, so the reset fails.
		await(() -> logged("请求重置密码失败"));
		assertTrue(logged("No user found with email email@example2.com"));

		aaa();
		click(R.id.btn_user_passwordReset);
		await(() -> logged("请求重置密码成功"));
		// The stub records the email address of each accepted reset.
		assertEquals("email@example2.com", stub.resets.get(0));
	}

	@Test
	public void updateUserInfoAddsFriendsOnce() throws Exception {
		startApp();
		aaa();
		logIn();
		click(R.id.btn_update_userinfo);
		await(() -> logged("更新用户信息"));
		click(R.id.btn_update_userinfo);
		// The first await matches the "更新用户信息" prefix after the first click; this one counts exact
		// success lines so that both updates have finished.
		await(() -> logs().stream().filter(line -> line.equals("更新用户信息成功。")).count() == 2);

		// After two updates the array holds the original id plus 'aaa' and '54321' once each, so
		// repeated adds do not duplicate entries.
		JSONArray expected = new JSONArray("['b9c19bbd','aaa','54321']");
		assertEquals(expected.toString(), stub.rows("_User").get(0).getJSONObject("friends").getJSONArray("arr").toString());
		// The cached current user reflects the same array as the stored row.
		assertEquals(expected.toString(), BmobUser.getCurrentUser().getJSONArray("friends").toString());
	}

	@Test
	public void updateUserInfoGivesAUserWithoutFriendsTheTwo() throws Exception {
		startApp();
		stub.insert("_User", new JSONObject("{username:'aaa',password:'123456'}"));
		logIn();
		click(R.id.btn_update_userinfo);
		await(() -> logged("更新用户信息"));

		// With no friends field stored, the update creates the array with only the two new
		// entries.
		assertEquals("[\"aaa\",\"54321\"]", stub.rows("_User").get(0).getJSONObject("friends").getJSONArray("arr").toString());
	}
}
