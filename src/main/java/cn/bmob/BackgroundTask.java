/*
 * Runs a subclass's run() as an AsyncTask. doInBackground keeps its result or BmobException, and
 * onPostExecute hands both to the callback's internalDone.
 */
package cn.bmob;

import android.os.AsyncTask;

/**
 * 抽象的Task
 * 
 */
abstract class BackgroundTask<T> extends AsyncTask<Void, Void, Void> {

	/**
	 * May be null, in which case onPostExecute reports nothing.
	 */
	private BmobCallback<T> cb = null;

	private T result = null;

	/**
	 * Set only when run() throws BmobException. Any other exception escapes doInBackground
	 * uncaught.
	 */
	private BmobException e = null;

	public BackgroundTask(BmobCallback<T> theCallback) {
		super();
		cb = theCallback;
	}

	/**
	 * 在工作线程中执行的操作
	 * 
	 * @return
	 * @throws BmobException
	 */
	public abstract T run() throws BmobException;

	/**
	 * 在当前线程中顺序执行
	 */
	void executeInThisThread() {
		// onPostExecute is called directly here, so the callback runs on the calling thread rather
		// than the UI thread.
		doInBackground();
		onPostExecute(null);
	}

	/*
	 * 异步执行自己
	 */
	public static int executeTask(BackgroundTask<?> task) {
		task.execute();
		return 0;
	}

	@Override
	protected Void doInBackground(Void... args) {
		try {
			result = run();
		} catch (BmobException e) {
			this.e = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void dummy) {
		if (cb != null) {
			cb.internalDone(result, e);
		}
	}

}
