/*
 * Creates one record in a cloud table when the create button is pressed. The table name comes from
 * the form field or the static default. A file at a fixed path is uploaded and attached if that
 * succeeds, then the record is saved in the background and a toast reports the result.
 */
package cn.bmob.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.BmobException;
import cn.bmob.BmobFile;
import cn.bmob.BmobObject;
import cn.bmob.R;
import cn.bmob.SaveCallback;
import cn.bmob.util.DebugLog;

import java.io.File;

/**
 * 数据创建
 *
 */
public class CreateActivity extends Activity {

	private static String TABLE_NAME = "T_Photos";

	private static final String ROW_ID = "_id";
	private static final String ROW_PLAYERNAME = "playerName";
	private static final String ROW_SCORE = "score";
	private static final String ROW_GENDER = "gender";
	private static final String ROW_CREATEDAT = "createdAt";
	private static final String ROW_UPDATEDAT = "updatedAt";
	private EditText et_formName,et_line1,et_line2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		et_formName = findViewById(R.id.et_formName);
		et_line1 = findViewById(R.id.et_line1);
		et_line2 = findViewById(R.id.et_line2);
		findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(et_formName.getText().toString()!=null && !"".equals(et_formName.getText().toString())){
					// TABLE_NAME is static, so a typed name replaces the default for every later
					// click and every later instance, even when the field is then left empty.
					TABLE_NAME=et_formName.getText().toString();
				} 
				 BmobObject gameScore = null;
				 try {
					 gameScore = new BmobObject(TABLE_NAME);
					 gameScore.put("u_id", "sdfsdf");
					 // Any exception from the upload is caught here, so the record is still saved,
					 // just without the photo field.
					 try{
						 
						 BmobFile bmobfile = new BmobFile(TABLE_NAME, new File("/sdcard/system.txt"));
						 bmobfile.save();
						 gameScore.put("photo", bmobfile);
						 
					 }catch(Exception e){
					 }
					
					 gameScore.put("photo_info", "aslkdhgasdg");
					 gameScore.saveInBackground(new SaveCallback() {

							// Runs after the background save; a null exception means the save
							// succeeded.
							public void done(BmobException e) {
								if (e == null) {
									Toast.makeText(CreateActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(CreateActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
				} catch (Exception e) {
					DebugLog.log("创建数据错误" + e.toString()); 
				}
				 
			}
		});
	}

	

}
