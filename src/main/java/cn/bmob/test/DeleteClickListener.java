/*
 * Handles a row's delete button by reading the object id from the button's tag and passing it to
 * DeleteActivity.deleteData.
 */
package cn.bmob.test;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {

	final DeleteActivity.MyAdapter adapter;

	DeleteClickListener(DeleteActivity.MyAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(View v) {
		Object tag = v.getTag();
		String objectId = tag.toString();

		DeleteActivity.deleteData(objectId);
	}
}
