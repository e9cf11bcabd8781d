/*
 * A demo screen that wires buttons to sample calls on the Bmob SDK. Four buttons open separate
 * create, find, delete and update screens. The others sign up, log in, query users, request a
 * password reset, edit the cached current user, save and search geo points, upload a file, control
 * the push service and start card payment. onCreate initializes the SDK before any listener is
 * set. The payment screen is started for a result, and onActivityResult reads the returned order
 * id to look up the order. The push start and stop buttons share an enabled state, which onResume
 * rebuilds from the isStarted flag in shared preferences.
 */
package cn.bmob.test;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.bmob.Bmob;
import cn.bmob.BmobAssistant;
import cn.bmob.BmobException;
import cn.bmob.BmobFile;
import cn.bmob.BmobGeoPoint;
import cn.bmob.BmobObject;
import cn.bmob.BmobPushService;
import cn.bmob.BmobQuery;
import cn.bmob.BmobUser;
import cn.bmob.FindCallback;
import cn.bmob.LogInCallback;
import cn.bmob.R;
import cn.bmob.RequestPasswordResetCallback;
import cn.bmob.SaveCallback;
import cn.bmob.SignUpCallback;
import cn.bmob.pay.BmobPay;
import cn.bmob.pay.CardPayActivity;
import cn.bmob.pay.OrderInfo;
import cn.bmob.util.BmobUtil;
import cn.bmob.util.DebugLog;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = "LBK";

	private static String TABLE_NAME = "GameScore";// 表名
	private static final String ROW_ID = "_id";
	private static final String ROW_PLAYERNAME = "playerName";
	private static final String ROW_SCORE = "score";
	private static final String ROW_GENDER = "gender";
	private static final String ROW_CREATEDAT = "createdAt";
	private static final String ROW_UPDATEDAT = "updatedAt";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 初始化BmobSDK
		Bmob.initialize(this, "YOUR_BMOB_APP_ID");

		BmobAssistant.onError(this);

		// Each of these four buttons only opens another screen, named directly by its class in the
		// Intent.
		findViewById(R.id.btn_createTest).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								CreateActivity.class));
					}
				});

		findViewById(R.id.btn_findTest).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								FindActivity.class));
					}
				});

		findViewById(R.id.btn_deleteTest).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								DeleteActivity.class));
					}
				});

		findViewById(R.id.btn_updateTest).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								UpdateActivity.class));
					}
				});
		
		// 用现有的User表注册新用户，并附带额外的字段
		findViewById(R.id.btn_user_sig).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The account gets a fixed username, password and email, and every extra field is
				// put before signUpInBackground, so all of them belong to the user being
				// registered.
				BmobUser user =new BmobUser();
				user.setUsername("ppp");
				user.setPassword("123456");
				user.setEmail("email@example2.com");

				user.put("name", "ppp");
				user.put("gender", "men");
				user.put("collegename", "计算机学院");
				JSONArray jsonarray = new JSONArray();
				jsonarray.put("阅读");
				jsonarray.put("天蝎座");
				user.put("label", jsonarray);
				user.put("signature", "这个家伙很懒，什么都没留下。");
				// The file is saved synchronously before being put on the user. If the save
				// throws, the error is only printed, and sign-up still goes ahead without headpic.
				try {
					BmobFile bmobFile = new BmobFile("_User",new File("/sdcard/Vlog.xml"));
					bmobFile.save();
					user.put("headpic", bmobFile);
				} catch (BmobException e1) {
					e1.printStackTrace();
				}
				user.put("visited", 5);
				JSONArray jsonArray2 = new JSONArray();
				jsonArray2.put("b9c19bbd");
				user.put("friends", jsonArray2);
				BmobGeoPoint point = new BmobGeoPoint(22.51782, 113.93024);
				user.put("location",point);
				JSONObject obj = new JSONObject();
				// A JSONException here skips only objType; the phone and address fields and the
				// sign-up still run.
				try {
					obj.put("obj1", "值一");
					obj.put("obj2", "值二");
					obj.put("obj3", 2);
					
					user.put("objType", obj);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				user.put("phone", "650-253-0000");
				user.put("address", "天津市");
				user.signUpInBackground(new SignUpCallback() {
					
					@Override
					public void done(BmobException e) {
						// A null exception means success, and the callback only logs either
						// outcome.
						if (e == null) {
							DebugLog.log("注册成功");
						} else {
							DebugLog.log("注册失败  " + e.getMessage());
						}
					}
				});

			}
			
		});

		findViewById(R.id.btn_user_log_in).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Logs in with fixed credentials; a non-null exception in done means the login
				// failed.
				BmobUser.logInInBackground("aaa", "123456", new LogInCallback() {
					public void done(BmobUser user, BmobException e) {
						if (e != null) {
							DebugLog.log("登录失败：" + e.toString());
						} else {
							DebugLog.log("登录成功了。");
						}
					};
				});
			}
		});

		// 判断缓存中是否有当前登录的用户
		findViewById(R.id.btn_cuuser_login).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A null result means no login is cached, so the else branch logs the fallback
				// instead of reading fields. Custom columns such as phone and address are read
				// with getString, while username and email have their own getters.
				BmobUser currentUser = BmobUser.getCurrentUser();
				if (currentUser != null) {
					DebugLog.log("允许用户使用应用");
					DebugLog.log("objectId: " + currentUser.getObjectId());
					DebugLog.log("username: " + currentUser.getUsername());
					DebugLog.log("phone: " + currentUser.getString("phone"));
					DebugLog.log("email: " + currentUser.getEmail());
					DebugLog.log("address: " + currentUser.getString("address"));
				} else {
					DebugLog.log("缓存用户对象为空时， 可打开用户注册界面…");
				}
			}
			
		});

		findViewById(R.id.btn_cuuser_logout).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The comparison is made on the literal, so the null string gives false instead of
				// throwing, and logOut then runs on every click.
				String string = null;
				if ("kk".equals(string)) {
					Log.i("bmob", "kk");
				}
				BmobUser.logOut();
			}
			
		});


		// 用户查询
		findViewById(R.id.btn_user_find).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// getUserQuery targets the user table, and the filter keeps rows whose username
				// equals aaa. Only success or failure is logged; the returned list is not read.
				BmobQuery query = BmobQuery.getUserQuery();
				query.whereEqualTo("username", "aaa");
				query.findInBackground(new FindCallback() {
					public void done(List<BmobObject> list, BmobException e) {
						if (e == null) {
							DebugLog.log("用户查询成功。");
						} else {
							DebugLog.log("用户查询失败。看看BmobException里都说了什么：" + e.toString());
						}
					};
				});
			}
		});

		// 请求密码重置 请用注册的邮箱进行重置，否则不能收到邮件
		findViewById(R.id.btn_user_passwordReset).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BmobUser.requestPasswordResetInBackground("email@example2.com", new RequestPasswordResetCallback() {

					@Override
					public void done(BmobException e) {
						if (e == null) {
							DebugLog.log("请求重置密码成功，请查收邮件中的重置密码连接。");
						} else {
							DebugLog.log("请求重置密码失败，看看BmobException里都说了什么：" + e.toString());
						}
					}
				});
			}
		});

		findViewById(R.id.btn_update_userinfo).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				BmobUser user = BmobUser.getCurrentUser();
				// With no cached user there is nothing to update.
				if (user == null) {
					return;
				}
				JSONArray array;
				try {
					array = user.getJSONArray("friends");
					// A user without friends starts with an empty array.
					if (array == null) {
						array = new JSONArray();
					}
					// The check searches the array's JSON text. For example, friends ["b9c19bbd"]
					// fails both checks and becomes ["b9c19bbd","aaa","54321"]; a second click
					// finds both values and adds nothing.
					if (!array.toString().contains("aaa")) {
						array.put("aaa");
					}
					if (!array.toString().contains("54321")) {
						array.put("54321");
					}
					// The whole array replaces the stored friends value before saveInBackground
					// sends the change.
					user.put("friends", array);
					user.saveInBackground(new SaveCallback(){

						@Override
						public void done(BmobException e) {
							if (e !=null) {
								DebugLog.log("更新用户信息失败。" + e.toString());
							} else {
								DebugLog.log("更新用户信息成功。");
							}
						}
						
					});
				} catch (BmobException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		findViewById(R.id.btn_add_geo).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Saves a GameScore row holding only a location, synchronously on this click; a
				// failure is only printed.
				BmobGeoPoint point = new BmobGeoPoint(45.0, -30.2);
				BmobObject obj = new BmobObject("GameScore");
				obj.put("location", point);
				try {
					obj.save();
				} catch (BmobException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		findViewById(R.id.btn_find_geo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BmobGeoPoint point3 = new BmobGeoPoint(22.52228546142578,113.93400573730469);
				BmobQuery bq = new BmobQuery("T_Building");
				// The query asks for T_Building rows whose location is near the given point.
				bq.whereNear("location", point3);
				bq.findInBackground(new FindCallback() {
					
					@Override
					public void done(List<BmobObject> list, BmobException error) {
						// The branch tests the list, not the error, so a failed query that returns
						// a null list logs the empty-result message.
						if (list != null) {
							for (BmobObject obj : list) {
								BmobGeoPoint bp;
								// A row whose location can't be read logs the error, and the loop
								// goes on to the next row.
								try {
									bp = obj.getBmobGeoPoint("location");
									DebugLog.log("结果：" + "name:" + obj.getString("name") + "   longitude："
											+ bp.getLongitude() + "       latitude："
											+ bp.getLatitude());
								} catch (BmobException e) {
									e.printStackTrace();
									DebugLog.log("出错：" + e.getMessage());
								}
							}
						} else {
							DebugLog.log("结果为空");
						}
					}
				});
			}
		});
		
		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					// The file is saved first so the row can reference it. If the file save
					// throws, the row is never saved. saveInBackground for the row takes no
					// callback, so its outcome is not reported.
					BmobObject jobApplication = new BmobObject("T_FileTest2");
					BmobFile bmobfile = new BmobFile("T_FileTest2",new File("/sdcard/DCIM/Camera/IMG_20110604_215208.jpg"));
					bmobfile.save();
					jobApplication.put("applicantName", "乔 史密斯");
					jobApplication.put("appResumeFile", bmobfile);
					jobApplication.saveInBackground();
				} catch (BmobException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		// Runs after setContentView, because pushMQTT looks up its buttons by id in this layout.
		pushMQTT();
		
		findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Request code 0; onActivityResult switches only on the result code, not on this
				// value.
				startActivityForResult(new Intent(MainActivity.this, CardPayActivity.class), 0);
			}
			
		});
		
	}
	
	/**
	 * resultCode为-1时返回订单号，再用BmobPay.queryPay(this, orderId)查询该订单信息。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result other than RESULT_OK, including a cancel, is ignored.
		switch (resultCode) {
		// RESULT_OK is -1, matching the note above, and the order id is taken from the returned
		// Intent's extras.
		case RESULT_OK:
			Bundle bundle = data.getExtras();
			String orderId = bundle.getString("orderId");
			// A null order skips all logging.
			OrderInfo orderInfo = BmobPay.queryPay(this, orderId);
			if (orderInfo != null) {
				// 检查返回订单信息
				Log.i("bmob", "订单号 ：" + orderInfo.getOrderId());
				Log.i("bmob", "金额 ：" + orderInfo.getMoney());
				Log.i("bmob", "充值卡类型 ：" + orderInfo.getCardType());
				Log.i("bmob", "订单状态 ：" + orderInfo.getOrderState());
				Log.i("bmob", "支付状态 : " + orderInfo.getStateCode());
				Log.i("bmob", "订单时间 ：" + orderInfo.getTime());
			}

			break;
		default:
			break;
		}
	}
	
	
	// test Push consumer
	private void pushMQTT() {
		// Both listeners capture these two buttons, so each click can flip both enabled states.
		Button startButton = findViewById(R.id.start_button);
		Button stopButton = findViewById(R.id.stop_button);
		
		startButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// If actionStart throws, the error is logged, but the buttons still switch to the
				// started state.
				try {
					BmobPushService.actionStart(getApplicationContext());
				} catch (BmobException e) {
					DebugLog.log("启动推送服务失败：" + e.toString());
					e.printStackTrace();
				}

				startButton.setEnabled(false);
				stopButton.setEnabled(true);
			}
		});
		
		stopButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				BmobPushService.actionStop(getApplicationContext());

				startButton.setEnabled(true);
				stopButton.setEnabled(false);
			}
		});

		findViewById(R.id.btn_qudy).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Publishes a fixed JSON payload to a fixed topic through the push service.
				BmobPushService.publishMessage(MainActivity.this, "76/1/cd1ec24b", "{'data':{'fromId':'d06403fb','toId':'cd1ec24b','time':1344428000396,'name':'张三丰'},'t':1}");

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing flag reads as false, which leaves start enabled and stop disabled.
		SharedPreferences p = getSharedPreferences(BmobUtil.PREFS_NAME, MODE_PRIVATE);
		boolean started = p.getBoolean("isStarted", false);

		Button startButton = findViewById(R.id.start_button);
		Button stopButton = findViewById(R.id.stop_button);

		// Start and stop always get opposite values, so exactly one of them is enabled after
		// resuming.
		startButton.setEnabled(!started);
		stopButton.setEnabled(started);
	}

}
