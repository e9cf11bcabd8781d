/*
 * Lists rows of a cloud table, deletes one when its row button is pressed, then reloads the list.
 * onCreate attaches an empty adapter and loads the default table. The find button and each
 * successful delete call findData, which queries the table named in the form field or the default.
 * The static findData and deleteData read the adapter and the form field through static fields, so
 * they work only after onCreate has set them. Each row's delete button carries that row's object
 * id as its tag.
 */
package cn.bmob.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.BmobException;
import cn.bmob.BmobObject;
import cn.bmob.BmobQuery;
import cn.bmob.DeleteCallback;
import cn.bmob.FindCallback;
import cn.bmob.R;
import cn.bmob.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class DeleteActivity extends Activity {

	private ListView lView;
	/**
	 * Static so that the static findData and deleteData can reach the current adapter; each
	 * onCreate replaces it, and the form field below the same way.
	 */
	private static MyAdapter listAdapter;
	private static EditText et_formName;
	private Button btn_find;

	private static String TABLE_NAME = "T_Messages";

	private static final String ROW_ID = "_id";
	private static final String ROW_PLAYERNAME = "playerName";
	private static final String ROW_SCORE = "score";
	private static final String ROW_GENDER = "gender";
	private static final String ROW_CREATEDAT = "createdAt";
	private static final String ROW_UPDATEDAT = "updatedAt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find);
		lView = findViewById(R.id.lv_dataList);
		et_formName = findViewById(R.id.et_formName);
		btn_find = findViewById(R.id.btn_find);

		btn_find.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				findData();
			}
		});

		listAdapter = new MyAdapter(this);
		// Attached at once, empty, so that a find after a failed first load still shows its rows.
		lView.setAdapter(listAdapter);

		// The first load always uses the default table.
		BmobQuery bq1 = new BmobQuery(TABLE_NAME);
		bq1.findInBackground(new FindCallback() {

			public void done(List<BmobObject> list, BmobException e) {
				if (e != null) {
					DebugLog.log("查询失败。");
				} else {
					DebugLog.log("查询成功。");
					listAdapter.setData(list);
					// Setting the adapter again makes the list rebuild from the new rows, since no
					// notifyDataSetChanged is called in this callback.
					lView.setAdapter(listAdapter);
				}
			}
		});
		testCode();
	}

	private void testCode() {
	}

	private static void findData() {
		BmobQuery bq = null;

		if (et_formName.getText().toString() != null && !"".equals(et_formName.getText().toString())) {
			bq = new BmobQuery(et_formName.getText().toString());
		} else {
			bq = new BmobQuery(TABLE_NAME);
		}

		bq.findInBackground(new FindCallback() {

			public void done(List<BmobObject> list, BmobException e) {
				if (e != null) {
					DebugLog.log("查询失败。");
				} else {
					DebugLog.log("查询成功。");
					listAdapter.setData(list);
					// The adapter is attached in onCreate, so this refreshes the list.
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	static class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<BmobObject> bmobObjects = new ArrayList<BmobObject>();

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the list reference; the caller must then notify or reattach the adapter for the
		 * view to show the new rows.
		 */
		public void setData(List<BmobObject> bmobObjects) {
			this.bmobObjects = bmobObjects;
		}

		static class ViewHolder {
			TextView text;
			Button btn;
		}

		/**
		 * Zero until setData gives the rows of a successful query.
		 */
		public int getCount() {
			return bmobObjects.size();
		}

		/**
		 * Returns the position itself, not the row object; getView reads rows from bmobObjects
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_delete_item, null);
				holder = new ViewHolder();
				holder.text = convertView.findViewById(R.id.tv_item);
				holder.btn = convertView.findViewById(R.id.btn_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BmobObject bmobObject = bmobObjects.get(position);
			String str = bmobObject.getString("content");
			holder.text.setText(str);
			// The object id rides on the button's tag so DeleteClickListener can pass it to
			// deleteData. A new listener is set on each bind because convertView is reused across
			// rows.
			holder.btn.setTag(bmobObject.getObjectId());
			holder.btn.setOnClickListener(new DeleteClickListener(this));
			return convertView;
		}
	}

	static void deleteData(String objectId) {
		BmobObject bmobObject = null;
		// The table is chosen by the same rule as findData, so the delete targets whatever table
		// the field names now. That may differ from the listed rows if the field changed since the
		// last find.
		if (et_formName.getText().toString() != null && !"".equals(et_formName.getText().toString())) {
			bmobObject = new BmobObject(et_formName.getText().toString());
		} else {
			bmobObject = new BmobObject(TABLE_NAME);
		}
		bmobObject.setObjectId(objectId);
		bmobObject.deleteInBackground(new DeleteCallback() {

			public void done(BmobException e) {
				if (e == null) {
					DebugLog.log("删除成功");
					// The reload runs only on success, so the list then drops the deleted row.
					findData();
				} else {
					DebugLog.log("删除失败:" + e.toString());
				}
			}
		});
	}
}
