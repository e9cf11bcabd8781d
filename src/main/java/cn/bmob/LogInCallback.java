/*
 * Hands done the user that logInInBackground built from the answer, or the error.
 */
package cn.bmob;

public abstract class LogInCallback extends BmobCallback<BmobUser> {

	/**
	 * The user is the one now logged in; null on failure.
	 */
	public abstract void done(BmobUser user, BmobException e);

	final void internalDone(BmobUser result, BmobException e) {
		done(result, e);
	}
}
