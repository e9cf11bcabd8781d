/*
 * Passes the fetched object and the error from a get task unchanged to done.
 */
package cn.bmob;

public abstract class GetCallback extends BmobCallback<BmobObject> {

	/**
	 * The object is null when no row has the id, and on failure.
	 */
	public abstract void done(BmobObject object, BmobException e);

	final void internalDone(BmobObject result, BmobException e) {
		done(result, e);
	}
}
