/*
 * Shows one column of a cloud table in a list when the find button is pressed, using the table
 * typed in the form field or a default. The query runs in the background. On success its rows go
 * into the adapter, which is attached and refreshed in the callback. Each row shows its playerName
 * value, and clicking the row toasts that value through ItemClickListener.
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
import cn.bmob.FindCallback;
import cn.bmob.R;
import cn.bmob.util.DebugLog;

import java.util.List;

public class FindActivity extends Activity{

	private ListView lView ;
	private EditText et_formName;
	private Button btn_find;
	private MyAdapter listAdapter;
	
	private static String TABLE_NAME = "T_Messages";

	private static final String ROW_ID = "_id";
	private static final String ROW_PLAYERNAME = "playerName";
	private static final String ROW_SCORE = "score";
	private static final String ROW_GENDER = "gender";
	private static final String ROW_CREATEDAT = "createdAt";
	private static final String ROW_UPDATEDAT = "updatedAt";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find);
		
		// The adapter holds no list until setData, so it is attached to the view only inside the
		// query callback, after setData, which keeps getCount from reading a null list.
		listAdapter = new MyAdapter(FindActivity.this);

		lView = findViewById(R.id.lv_dataList);
		et_formName = findViewById(R.id.et_formName);
		btn_find = findViewById(R.id.btn_find);
		btn_find.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BmobQuery bq =null;
				// An empty field falls back to the static default. Unlike CreateActivity, a typed
				// name here is not stored back into TABLE_NAME.
				if(et_formName.getText().toString()!=null && !"".equals(et_formName.getText().toString())){
					bq = new BmobQuery(et_formName.getText().toString());
				} else  {
					bq = new BmobQuery(TABLE_NAME);
				}
				
				bq.findInBackground( new FindCallback() {

					public void done(List<BmobObject> list,
							BmobException e) {
						if(e!=null){
							DebugLog.log("查询失败。");
						}else{
							DebugLog.log("查询成功。");
							listAdapter.setData(list);
							// Attaching here, after setData, is what first links the list to the
							// adapter; notifyDataSetChanged then redraws with the new rows.
							lView.setAdapter(listAdapter);
							listAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
	
    static class MyAdapter extends BaseAdapter {
             private LayoutInflater mInflater;
             private List<BmobObject> bmobObjects;
             
             public MyAdapter(Context context){
                this.mInflater = LayoutInflater.from(context);
             }
             public void setData(List<BmobObject> bmobObjects){
                 this.bmobObjects = bmobObjects;
             }
             
             static class ViewHolder {
                     TextView text;
             }
 
             public int getCount() {
                     return bmobObjects.size();
             }
 
             public Object getItem(int position) {
                     // Returns the position, not the row object.
                     return position;
             }
 
             public long getItemId(int position) {
                     return position;
             }
 
             public View getView(int position, View convertView, ViewGroup parent) {
                     ViewHolder holder;
 
                     if (convertView == null) {
                             convertView = mInflater.inflate(R.layout.list_item,null);
                             holder = new ViewHolder();
                             holder.text = convertView.findViewById(R.id.tv_item);
                             convertView.setTag(holder);
                     } else {
                	     holder = (ViewHolder) convertView.getTag();
                     }
                     BmobObject bmobObject = bmobObjects.get(position);
                     String s = bmobObject.getString("playerName");
                     holder.text.setText(s);
                     // A fresh listener on each bind captures this row's playerName, since a
                     // recycled convertView may still hold another row's listener.
                     convertView.setOnClickListener(new ItemClickListener(this,s));
                     return convertView;
             }
     }
}
