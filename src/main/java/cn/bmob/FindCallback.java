/*
 * Passes a find task's list of objects and its error straight on to done.
 */
package cn.bmob;

import java.util.List;

public abstract class FindCallback extends BmobCallback<List<BmobObject>> {

	/**
	 * e is null on success; the list is null on failure.
	 */
	public abstract void done(List<BmobObject> objects, BmobException e);

	final void internalDone(List<BmobObject> result, BmobException e) {
		done(result, e);
	}
}
