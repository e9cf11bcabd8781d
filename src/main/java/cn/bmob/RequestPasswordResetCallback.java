/*
 * Drops the empty result of the reset request and passes only its error.
 */
package cn.bmob;

public abstract class RequestPasswordResetCallback extends BmobCallback<Void> {

	/**
	 * e is null on success.
	 */
	public abstract void done(BmobException e);

	final void internalDone(Void result, BmobException e) {
		done(e);
	}
}
