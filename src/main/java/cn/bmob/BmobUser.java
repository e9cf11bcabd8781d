/*
 * Sets and reads the user fields through the object's put and getString. Sign-up, log-in and
 * password reset run as background tasks that post to the server with retrying on. The current
 * user is whatever was last written under CURRENT_USER in the SDK directory, and logOut deletes
 * that file. Each task writes to disk only after perform returns without throwing, so a failed
 * request never changes the current user.
 */
package cn.bmob;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the user table "_User". Sign-up and log-in make the user the current one, kept on disk
 * as "currentUser".
 */
public class BmobUser extends BmobObject {

	private static final String CURRENT_USER = "currentUser";

	public BmobUser() {
		// Every user row lives in the server table "_User", which userCommand also sends as "c".
		super("_User");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public String getUsername() {
		return getString("username");
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public void setEmail(String email) {
		put("email", email);
	}

	public String getEmail() {
		return getString("email");
	}

	/**
	 * The logged-in user kept on disk, or null when nobody is logged in.
	 */
	public static BmobUser getCurrentUser() {
		return (BmobUser) getFromDisk(Bmob.applicationContext, CURRENT_USER);
	}

	/**
	 * Forgets the logged-in user: getCurrentUser then gives null.
	 */
	public static void logOut() {
		// delete returns false when no one is logged in; the result is ignored, so a second logOut
		// does nothing.
		new File(Bmob.getBmobDir(), CURRENT_USER).delete();
	}

	/**
	 * Creates this user; a taken username is an error answer.
	 */
	public void signUpInBackground(SignUpCallback callback) {
		BackgroundTask task = new BackgroundTask(callback) {
			public Void run() throws BmobException {
				JSONObject data;
				try {
					data = toJSONObject(false, false).getJSONObject("data");
				} catch (JSONException e) {
					throw new RuntimeException(e.getMessage());
				}
				// The server's answer goes through handleSaveResult before this user is written to
				// disk as the current one.
				handleSaveResult("user_signup", userCommand("user_signup", data).perform());
				saveToDisk(Bmob.applicationContext, CURRENT_USER);
				return null;
			}
		};
		BackgroundTask.executeTask(task);
	}

	public static void logInInBackground(final String username, final String password,
			LogInCallback callback) {
		BackgroundTask task = new BackgroundTask(callback) {
			public BmobUser run() throws BmobException {
				JSONObject data = new JSONObject();
				try {
					data.put("username", username).put("password", password);
				} catch (JSONException e) {
					throw new RuntimeException(e.getMessage());
				}
				BmobUser user = new BmobUser();
				// Only fields from the server's answer fill the new user; the password is sent but
				// not put on it.
				user.mergeObject(userCommand("user_login", data).perform(), false);
				user.saveToDisk(Bmob.applicationContext, CURRENT_USER);
				return user;
			}
		};
		BackgroundTask.executeTask(task);
	}

	/**
	 * Asks the server to mail a reset link; an email that no user has is an error answer.
	 */
	public static void requestPasswordResetInBackground(final String email,
			RequestPasswordResetCallback callback) {
		BackgroundTask task = new BackgroundTask(callback) {
			public Void run() throws BmobException {
				JSONObject data = new JSONObject();
				try {
					data.put("email", email);
				} catch (JSONException e) {
					throw new RuntimeException(e.getMessage());
				}
				// The answer's content is not used; success is simply the absence of an exception.
				userCommand("user_reset", data).perform();
				return null;
			}
		};
		BackgroundTask.executeTask(task);
	}

	private static BmobCommand userCommand(String op, JSONObject data) {
		BmobCommand command = new BmobCommand(op);
		command.enableRetrying();
		command.put("c", "_User");
		command.put("data", data);
		return command;
	}
}
