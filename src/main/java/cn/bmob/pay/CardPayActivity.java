/*
 * Builds, entirely in code, a screen for paying with a prepaid phone top-up card: the user picks a
 * card type and a face value from two spinners, types the card number and password, and taps a
 * button. onCreate hides the title bar and calls codeCreateLayout, which creates the views and
 * hands the spinners, fields and button to initData to wire up. Choosing a card type refills the
 * second spinner with that type's values and sets cardWS, pwdWS and card_type_str, which the pay
 * button later reads. On a valid submit the data goes to BmobPay.postPayData and, on a non-null
 * result, the activity returns that result to its caller under "orderId".
 */
package cn.bmob.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**手机充值卡充值程序
 * 
 */
public class CardPayActivity extends Activity{
				
	// 充值卡种类
	private String[] cardtype = new String[] { "中国移动话费充值卡", "中国联通一卡充",
			"中国电信全国通用卡", "广东移动充值卡", "辽宁移动充值卡", "江苏移动充值卡", "浙江移动充值卡",
			"福建移动充值卡" };
	
	private ArrayAdapter<String> card_type_adapter, card_money_adapter;
	// 可选面值
	private String[] zgyd = new String[] { "10元", "20元", "30元", "50元", "100元",
			"300元", "500元" };

	/**
	 * Each value list matches one cardtype entry by position: the type listener's case i installs
	 * the list for cardtype[i].
	 */
	private String[] zglt = new String[] { "20元", "30元", "50元", "100元", "300元",
			"500元" };

	private String[] zgdx = new String[] { "20元", "30元", "50元", "100元" };

	private String[] gdyd = new String[] { "10元", "20元", "30元", "50元", "100元",
			"300元", "500元" };

	private String[] llyd = new String[] { "10元", "20元", "30元", "50元", "100元",
			"300元", "500元" };

	private String[] jsyd = new String[] { "10元", "20元", "30元", "50元", "100元",
			"300元", "500元" };

	private String[] zjyd = new String[] { "10元", "20元", "30元", "50元", "100元",
			"300元", "500元" };

	private String[] fjyd = new String[] { "10元", "20元", "30元", "50元", "100元",
			"300元", "500元" };
	
	/**
	 * card_money holds the chosen face-value label such as "50元"; card_type_str holds the type
	 * code passed to postPayData. Both stay null until the spinner listeners assign them.
	 */
	private String card_money, card_type_str;
	/**
	 * Exact digit counts that the card number and password must have for the current card type.
	 * Each is set together with a matching LengthFilter, so typed input cannot run longer, and the
	 * pay button rejects anything shorter.
	 */
	private int cardWS, pwdWS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which codeCreateLayout calls, or
		// Android throws.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		codeCreateLayout();
	}
	
	//代码生成UI
	private void codeCreateLayout(){
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(Color.WHITE);
		setContentView(mainLayout);
		LinearLayout titleLayout = new LinearLayout(this);
		LayoutParams titleParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, getDip(this, 48));
		titleLayout.setLayoutParams(titleParams);
		titleLayout.setBackgroundColor(Color.parseColor("#40a555"));
		TextView tView = new TextView(this);
		tView.setText("BmobPay 选择支付方式");
		tView.setTextSize(20);
		tView.setTextColor(Color.WHITE);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL);
		titleLayout.addView(tView);
		mainLayout.addView(titleLayout);
		LinearLayout contentLayout = new LinearLayout(this);
		LayoutParams contentParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentParams.setMargins(5, 5, 5, 5);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(contentParams);
		
		// This one LayoutParams object is shared by every child below: full width, height fitting
		// content.
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		Spinner spinner1 = new Spinner(this);
		spinner1.setLayoutParams(viewParams);
		spinner1.setPrompt("请选择充值卡类型");
		contentLayout.addView(spinner1);
		// The value spinner starts with no adapter; it gets its items only once a card type is
		// selected.
		Spinner spinner2 = new Spinner(this);
		spinner2.setLayoutParams(viewParams);
		contentLayout.addView(spinner2);
		EditText et_cardnumber = new EditText(this);
		et_cardnumber.setLayoutParams(viewParams);
		et_cardnumber.setHint("输入卡号");
		// Both fields accept digits only; their length caps come later from the card-type
		// listener.
		et_cardnumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		contentLayout.addView(et_cardnumber);
		EditText et_cardpwd = new EditText(this);
		et_cardpwd.setLayoutParams(viewParams);
		et_cardpwd.setHint("输入密码");
		et_cardpwd.setInputType(InputType.TYPE_CLASS_NUMBER);
		contentLayout.addView(et_cardpwd);
		
		TextView tv_help = new TextView(this);
		tv_help.setLayoutParams(viewParams);
		tv_help.setTextColor(Color.BLACK);
		tv_help.setText("请仔细确认以上信息后再进行下一步操作。如需帮助请用以下方式联系客服。");
		contentLayout.addView(tv_help);
		TextView tv_kf_phone = new TextView(this);
		tv_kf_phone.setLayoutParams(viewParams);
		tv_kf_phone.setTextColor(Color.BLACK);
		tv_kf_phone.setText("客服QQ：123456789");
		contentLayout.addView(tv_kf_phone);
		TextView tv_kf_email = new TextView(this);
		tv_kf_email.setLayoutParams(viewParams);
		tv_kf_email.setTextColor(Color.BLACK);
		tv_kf_email.setText("客服信箱：support@service.example");
		contentLayout.addView(tv_kf_email);
		TextView tv_kf_time = new TextView(this);
		tv_kf_time.setLayoutParams(viewParams);
		tv_kf_time.setTextColor(Color.BLACK);
		tv_kf_time.setText("客服时间：周一 ~ 周五 9:00-18:00");
		contentLayout.addView(tv_kf_time);
		
		Button btn_pay = new Button(this);
		btn_pay.setLayoutParams(viewParams);
		btn_pay.setText("开始支付");
		contentLayout.addView(btn_pay);
		mainLayout.addView(contentLayout);		
		// The widgets are not kept in fields, so initData receives them directly.
		initData(spinner1,spinner2,et_cardnumber,et_cardpwd,btn_pay);
	}
	
	/**
	 * The widget parameters are final so the anonymous listeners below can capture them.
	 */
	private void initData(final Spinner card_type_spinner,final Spinner card_money_spinner,final EditText et_card_number,final EditText et_card_pwd,Button btn_pay){
		
		card_type_adapter = new ArrayAdapter<String>(CardPayActivity.this,
				android.R.layout.simple_spinner_item, cardtype);
		card_type_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		card_type_spinner.setAdapter(card_type_adapter);

		// Android also calls onItemSelected for the spinner's initial selection, so card type 0's
		// values, limits and code are applied without any user action.
		card_type_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reading the position from the spinner gives the same value as the position
				// argument.
				int card_type_id = card_type_spinner.getSelectedItemPosition();
				card_money_spinner.setPrompt("请选择充值金额");
				switch (card_type_id) {
				//中国移动话费充值卡
				case 0:
					// For example, index 0 installs values 10元 to 500元, type code SZX and limits
					// of 17 and 18 digits, so only a 17-digit number with an 18-digit password
					// passes the button's checks.
					select(card_money_spinner, card_money_adapter, zgyd);
					card_type_str="SZX";
					et_card_number.setHint("输入卡号(17位)");
					cardWS=17;
					//限制输入框输入字符数
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
					et_card_pwd.setHint("输入密码(18位)");
					pwdWS=18;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
					break;
				//中国联通一卡充	
				case 1:
					select(card_money_spinner, card_money_adapter, zglt);				
					card_type_str="UNICOM";
					et_card_number.setHint("输入卡号(15位)");
					cardWS=15;
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
					et_card_pwd.setHint("输入密码(19位)");
					pwdWS=19;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
					break;
				//中国电信通用充值卡	
				case 2:
					select(card_money_spinner, card_money_adapter, zgdx);					
					card_type_str="TELECOM";
					et_card_number.setHint("输入卡号(19位)");
					cardWS=19;
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
					et_card_pwd.setHint("输入密码(18位)");
					pwdWS=18;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
					break;
				//广东移动话费充值卡	
				case 3:
					select(card_money_spinner, card_money_adapter, gdyd);
					// Cases 3 to 7 send the same code SZX as case 0; only the value list and digit
					// limits differ, down to 10 and 8 for case 6.
					card_type_str="SZX";
					et_card_number.setHint("输入卡号(17位)");
					cardWS=17;
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
					et_card_pwd.setHint("输入密码(18位)");
					pwdWS=18;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
					break;
				//辽宁移动话费充值卡
				case 4:
					select(card_money_spinner, card_money_adapter, llyd);					
					card_type_str="SZX";
					et_card_number.setHint("输入卡号(16位)");
					cardWS=16;
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
					et_card_pwd.setHint("输入密码(21位)");
					pwdWS=21;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(21)});
					break;
				//江苏移动话费充值卡
				case 5:
					select(card_money_spinner, card_money_adapter, jsyd);
					card_type_str="SZX";
					et_card_number.setHint("输入卡号(16位)");
					cardWS=16;
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
					et_card_pwd.setHint("输入密码(17位)");
					pwdWS=17;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
					break;
				//浙江移动充值卡
				case 6:
					select(card_money_spinner, card_money_adapter, zjyd);					
					card_type_str="SZX";
					et_card_number.setHint("输入卡号(10位)");
					cardWS=10;
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
					et_card_pwd.setHint("输入密码(8位)");
					pwdWS=8;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
					break;
				//福建移动充值卡
				case 7:
					select(card_money_spinner, card_money_adapter, fjyd);
					card_type_str="SZX";
					et_card_number.setHint("输入卡号(16位)");
					cardWS=16;
					et_card_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
					et_card_pwd.setHint("输入密码(17位)");
					pwdWS=17;
					et_card_pwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
					break;
				// Positions run 0 to 7 for the eight cardtype entries, so this branch leaves the
				// previous settings unchanged only if the list grows.
				default:
					break;
				}

				// This listener is set again on every type change, each call replacing the one
				// before.
				card_money_spinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								// Stores the label text, e.g. "100元"; the pay button strips the
								// unit to get 100.
								card_money = card_money_spinner
										.getSelectedItem().toString();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}

						});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		btn_pay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				String cardNumber=et_card_number.getText().toString();
				String cardPwd=et_card_pwd.getText().toString();
				// Removes the 元 unit and surrounding spaces, e.g. "300元" gives 300, the amount
				// later passed to postPayData.
				int cardmoney=Integer.parseInt(card_money.replace("元", "").trim());
				Log.i("bmob", "金额："+cardmoney);
				// Empty fields are rejected first, then exact lengths are checked; since the
				// filters cap length, the != tests only catch input that is too short.
				if (!"".equals(cardNumber) && !"".equals(cardPwd)) {
					// 判断位数
					if (et_card_number.getText().length() != cardWS) {
						Toast.makeText(CardPayActivity.this,
								"请输入足够的卡号位数（" + cardWS + "位）", Toast.LENGTH_SHORT)
								.show();
					} else if (et_card_pwd.getText().length() != pwdWS) {
						Toast.makeText(CardPayActivity.this,
								"请输入足够的密码位数（" + pwdWS + "位）", Toast.LENGTH_SHORT)
								.show();
					} else {
						// postPayData gets the type code, the raw number and password, and the
						// integer amount; a null result leaves the screen open with no message.
						String resultCard = BmobPay.postPayData(
								CardPayActivity.this, card_type_str, cardNumber,
								cardPwd, cardmoney);
						if (resultCard != null) {
							//如果支付请求发送成功，则返回上一个界面，并带回订单号
							Intent intent = new Intent(CardPayActivity.this, getIntent().getClass());
							// The caller receives this intent in onActivityResult and reads the
							// value under the key orderId.
							intent.putExtra("orderId", resultCard);
							setResult(RESULT_OK, intent);
							// setResult comes before finish so the result reaches the caller when
							// this activity closes.
							finish();
						}
					}
				} else {
					Toast.makeText(CardPayActivity.this, "卡号或密码不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Builds a fresh adapter over arry with the same simple spinner layouts as the type spinner
	 * and installs it on spin, replacing its items.
	 */
	private void select(Spinner spin, ArrayAdapter<String> adapter,
			String[] arry) {
		adapter = new ArrayAdapter<String>(CardPayActivity.this,
				android.R.layout.simple_spinner_item, arry);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);

	}
	
	//将dp转换成px大小
	public static int getDip(Context context, int dp) {
		// Converts a dp value to pixels, e.g. 48 at density 1.5 gives 72. Casting to int drops any
		// fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics());
	}

}
