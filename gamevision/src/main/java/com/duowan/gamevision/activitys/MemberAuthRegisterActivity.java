/*
 * Runs phone-number sign-up in three screens, and runs password recovery instead when the
 * "ForgetPassword" extra is true. Step one checks an 11-digit number starting with 1 and asks the
 * server to send a code. Step two checks a 6-digit code against the server, and step three sends
 * an MD5 hash of the chosen password and stores the returned member. Each step is an inner class
 * whose constructor binds listeners to its own layout, shows it and sets curState, which the back
 * button reads to rebuild the previous step. The steps pass mPhoneNum, mValidateCodeId and
 * mValidateCode along through outer fields, so each step depends on the ones before it having
 * filled them.
 */
package com.duowan.gamevision.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.report.ReportUtil;
import com.duowan.gamevision.services.LocationService;
import com.duowan.gamevision.utils.StrUtil;
import com.duowan.gamevision.utils.Tools;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

/**
 * On a successful registration it sets result code 214 and finishes; the step classes are never
 * kept in fields and stay alive only as listeners registered on their views.
 */
public class MemberAuthRegisterActivity extends BasicActivity implements OnClickListener {
	//手机号
	private String mPhoneNum;
	//验证码ID，调用接口获得
	private int mValidateCodeId;
	//验证吗,用户手工输入
	private String mValidateCode;
	
	/**
	 * Only curState compares against these, and only to choose where the back button goes.
	 */
	private final int FIRST_STEP_STATE = 1;
	private final int SECOND_STEP_STATE = 2;
	private final int THIRD_STEP_STATE = 3;
	
	/**
	 * Written only by the step constructors; onCreate builds FristStep, so it is 1 before any
	 * click can arrive.
	 */
	private int curState;
	//忘记密码， 找回密码流程
	private boolean isForgetPassword;
	
	private View lotRegisterSetp1;
	private View lotRegisterSetp2;
	private View lotRegisterSetp3;
	//重发验证码倒数，同一时间只有一个
	private CountDownTimer mCountDownTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_auth_register);
		// Keeps the soft keyboard open, since every step is typed input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		isForgetPassword = getIntent().getBooleanExtra("ForgetPassword", false);
		
		lotRegisterSetp1 = findViewById(R.id.lotRegisterSetp1);
		lotRegisterSetp2 = findViewById(R.id.lotRegisterSetp2);
		lotRegisterSetp3 = findViewById(R.id.lotRegisterSetp3);
		
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		
		// The instance is not stored; its constructor wires the step-one views and makes them
		// visible.
		new FristStep();
	}

	@Override
	protected void onDestroy() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			// State 2 goes back to step one and state 3 to step two; building a fresh SecondStep
			// there restarts the 60-second resend countdown.
			switch (curState) {
			case SECOND_STEP_STATE:
				new FristStep();
				break;
			case THIRD_STEP_STATE:
				new SecondStep();
				break;
			default:
				MemberAuthRegisterActivity.this.finish();
				break;
			}
		} 
	}
	
	/**
	 * Phone-number screen that validates input locally before any network request is made.
	 */
	private class FristStep implements OnClickListener, TextWatcher{
		private View btnTakeValidateCode;
		private EditText edtPhoneNum;
		private View imvClear;
		private TextView readAuth;
		private CheckBox chkTermAgress;
		private ImageView imvLoading;
		
		private FristStep() {
			btnTakeValidateCode = lotRegisterSetp1.findViewById(R.id.btnTakeValidateCode);
			btnTakeValidateCode.setOnClickListener(this);
			
			imvClear = lotRegisterSetp1.findViewById(R.id.imvClear);
			imvClear.setOnClickListener(this);
			
			readAuth = (TextView)lotRegisterSetp1.findViewById(R.id.readAuthTermTxt);
			readAuth.setOnClickListener(this);
			
			chkTermAgress = (CheckBox)lotRegisterSetp1.findViewById(R.id.chkTermAgress);
			
			edtPhoneNum =  (EditText) lotRegisterSetp1.findViewById(R.id.edtPhoneNum);
			edtPhoneNum.addTextChangedListener(this);
			
			imvLoading = (ImageView)lotRegisterSetp1.findViewById(R.id.imvLoading);
			
			// In recovery mode the terms row is hidden and both titles switch to the find-password
			// text.
			if(isForgetPassword){
				lotRegisterSetp1.findViewById(R.id.chkTermAgresslayout).setVisibility(View.GONE);
				((TextView)findViewById(R.id.topTitletv)).setText(R.string.member_find_passwd_back);
				((TextView)findViewById(R.id.titleLabelTv)).setText(R.string.member_find_passwd_back_title);
			}
			// Step three is not touched here because coming back from step two means SecondStep
			// already hid it.
			lotRegisterSetp1.setVisibility(View.VISIBLE);
			lotRegisterSetp2.setVisibility(View.GONE);
			curState = FIRST_STEP_STATE;
		}
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.imvClear) {
				imvClear.setVisibility(View.GONE);
				edtPhoneNum.setText("");
				mPhoneNum = "";
				
			} else if (v.getId() == R.id.btnTakeValidateCode) {
				// Continues only when Tools.showNoNetwork returns false.
				if (!Tools.showNoNetwork(getApplicationContext(), false)) {
					// The loading image also marks a request in flight: it is visible from the
					// request until its callback, so repeated taps send nothing.
					if (imvLoading.getVisibility() == View.VISIBLE) {
						return;//已在获取验证码
					}
					mPhoneNum = edtPhoneNum.getText().toString();
					// Eleven digits beginning with 1 pass; ten digits, a leading '+' or a leading
					// 2 are rejected with a toast.
					if (mPhoneNum.length() != 11
							|| !TextUtils.isDigitsOnly(mPhoneNum)
							|| !mPhoneNum.startsWith("1")) {
						showToastMsg(R.string.member_auth_phone_invalid);
						edtPhoneNum.requestFocus();
						return;
					}
					
					if (!chkTermAgress.isChecked()) {
						showToastMsg(R.string.member_auth_please_read_terms);
						return;
					}
					
					imvLoading.setVisibility(View.VISIBLE);
					AnimationDrawable animationLoading = (AnimationDrawable) imvLoading.getDrawable();
					animationLoading.start();
					btnTakeValidateCode.setBackgroundResource(R.drawable.btn_ok_disable);
					
					// onSuccess receives the server's code id, which step two and step three need.
					Netroid.getDelivePhoneValideCode(mPhoneNum, isForgetPassword, new Listener<Integer>() {
						@Override
						public void onSuccess(Integer id) {
							showToastMsg(R.string.member_auth_send_validate_succs);
							mValidateCodeId = id;
							//显示输入验证码界面
							new SecondStep();
							// The step-one views stay alive, so the button is reset for a later
							// return via back.
							btnTakeValidateCode.setBackgroundResource(R.drawable.btn_ok_bg);
							imvLoading.setVisibility(View.GONE);
						}
						
						@Override
						public void onError(NetroidError error) {
							btnTakeValidateCode.setBackgroundResource(R.drawable.btn_ok_bg);
							imvLoading.setVisibility(View.GONE);
							showToastMsg(error);
						}
					});
				}
			} else if (v.getId() == R.id.readAuthTermTxt) {
				Intent it = new Intent(MemberAuthRegisterActivity.this, WebviewActivity.class);
				it.putExtra("URL", "file:///android_asset/html/protocol.htm");
				it.putExtra("Title", getString(R.string.member_auth_term_read_protocol));
				MemberAuthRegisterActivity.this.startActivity(it);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear icon is shown only while the field has text.
			imvClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			// Longer input is not cut off; it only raises a toast, and the tap check rejects it
			// anyway.
			if(s.length() > 11) {
				showToastMsg(R.string.member_auth_input_phonenum);
			}
			if(s.length() > 0) {
				edtPhoneNum.setTextColor(Color.BLACK);
			} 
		}
		
	}
	
	/**
	 * 输入验证界面
	 *
	 */
	private class SecondStep implements OnClickListener, TextWatcher {

		/**
		 * False while the countdown runs and set true in onFinish, so resends are limited to one
		 * per 60 seconds.
		 */
		private boolean mCanResend;
		private TextView txvPhoneNum;
		private ImageView imvLoading;
		private EditText edtValidateCode;
		private Button btnResendValidateCode;
		private TextView txvConfirm;
		private View btnMatchValidateCode;
		private View imvClear;

		private SecondStep(){
			txvPhoneNum = (TextView) lotRegisterSetp2.findViewById(R.id.txvPhoneNum);
			// Groups the number as 3-4-4: inserting at 3 and then at 8 (which counts the first
			// space) turns "12345678901" into "123 4567 8901"; a string under 8 characters would
			// make insert throw.
			txvPhoneNum.setText(new StringBuilder(mPhoneNum).insert(3, ' ').insert(8, ' '));
			
			imvLoading = (ImageView)lotRegisterSetp2.findViewById(R.id.imvLoading);
			
			edtValidateCode = (EditText)lotRegisterSetp2.findViewById(R.id.edtValidateCode);
			edtValidateCode.addTextChangedListener(this);
			
			btnResendValidateCode = (Button)lotRegisterSetp2.findViewById(R.id.btnResendValidateCode);
			btnResendValidateCode.setOnClickListener(this);
			
			startCountDown();
			
			btnMatchValidateCode = lotRegisterSetp2.findViewById(R.id.btnMatchValidateCode);
			btnMatchValidateCode.setOnClickListener(this);
			
			txvConfirm = (TextView)lotRegisterSetp2.findViewById(R.id.txvConfirm);
			imvClear = lotRegisterSetp2.findViewById(R.id.imvClear);
			imvClear.setOnClickListener(this);
			lotRegisterSetp2.setVisibility(View.VISIBLE);
			lotRegisterSetp1.setVisibility(View.GONE);
			lotRegisterSetp3.setVisibility(View.GONE);
			
			curState = SECOND_STEP_STATE;
		}
		
		/**
		 * 开始重发验证码倒数
		 */
		private void startCountDown() {
			// Only one timer may drive the resend button, so the previous one is stopped first.
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
			}
			// Sixty seconds with one-second ticks; the label shows whole seconds left, so 59999 ms
			// shows as 59.
			mCountDownTimer = new CountDownTimer(60000,1000){
				@Override
				public void onTick(long millisUntilFinished) {
					btnResendValidateCode.setText(String.format(getString(R.string.member_auth_resend_validate_period), millisUntilFinished /1000));
				}

				@Override
				public void onFinish() {
					btnResendValidateCode.setTextColor(getResources().getColor(R.color.member_auth_resend_validate_txt_enable));
					btnResendValidateCode.setText(R.string.member_auth_resend_validate);
					mCanResend = true;
				}
			};
			mCountDownTimer.start();
			// Set right after start; onFinish runs later on this same thread, so it cannot be
			// overwritten by the timer first.
			btnResendValidateCode.setTextColor(getResources().getColor(R.color.member_auth_resend_validate_txt_disable));
			mCanResend = false;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imvClear) {
				imvClear.setVisibility(View.GONE);
				edtValidateCode.setText("");
				mValidateCode = "";
			} else if (v.getId() == R.id.btnResendValidateCode) {
				// Taps before the countdown ends are ignored without feedback.
				if(mCanResend) {
					
					Netroid.getDelivePhoneValideCode(mPhoneNum, isForgetPassword, new Listener<Integer>() {
						// Assigned in onPreExecute and used by onFinish and onError.
						ProgressDialog mProDialog;
						@Override
						public void onPreExecute() {
							mProDialog = ProgressDialog.show(MemberAuthRegisterActivity.this, null, getResources().getString(R.string.member_auth_doing_resend_validate), true, true);
						}

						@Override
						public void onFinish() {
							mProDialog.cancel();
						}

						@Override
						public void onSuccess(Integer id) {
							showToastMsg(R.string.member_auth_send_validate_succs);
							mValidateCodeId = id;
							// Restarting the countdown blocks another resend for 60 seconds from
							// now.
							startCountDown();
						}
						
						@Override
						public void onError(NetroidError error) {
							// The dialog was created cancelable, so an error that comes after the
							// user dismissed it is not shown.
							if(mProDialog.isShowing())
								showToastMsg(error.getMessage());
						}
					});
					
				}
				
			} else if (v.getId() == R.id.btnMatchValidateCode) {
				// Here showNoNetwork returning true aborts the match.
				if (Tools.showNoNetwork(getApplicationContext(), false)) {
					return;
				}
				
				mValidateCode = edtValidateCode.getText().toString();
				// Exactly six digits are accepted; "12345" or "12a456" is rejected before any
				// request.
				if (mValidateCode.length() != 6
						|| !TextUtils.isDigitsOnly(mValidateCode)) {
					showToastMsg(R.string.member_auth_validatecode_invalid);
					edtValidateCode.requestFocus();
					return;
				}
				
				//界面设置
				imvLoading.setVisibility(View.VISIBLE);
				AnimationDrawable animationLoading = (AnimationDrawable) imvLoading.getDrawable();
				animationLoading.start();
				btnMatchValidateCode.setBackgroundResource(R.drawable.btn_ok_disable);
				txvConfirm.setText(R.string.member_auth_validatecode_going_match);
				
				// Any onSuccess call moves on to step three; the Boolean argument is not examined.
				Netroid.validateCodeAuth(mValidateCodeId, mValidateCode, mPhoneNum, new Listener<Boolean>() {
					@Override
					public void onSuccess(Boolean value) {
						//验证成功
						showToastMsg(R.string.member_auth_register_setpasswd);
						//设置密码
						new ThirdStep();
						// Resets the step-two button so it works again if the user comes back from
						// step three.
						btnMatchValidateCode.setBackgroundResource(R.drawable.btn_ok_bg);
						txvConfirm.setText(R.string.common_ok);
						imvLoading.setVisibility(View.GONE);
						
					}
					
					//验证失败
					@Override
					public void onError(NetroidError error) {
						//提示验证码错误
						showToastMsg(R.string.member_auth_validatecode_unmatch);
						btnMatchValidateCode.setBackgroundResource(R.drawable.btn_ok_bg);
						txvConfirm.setText(R.string.common_ok);
						imvLoading.setVisibility(View.GONE);
					}
				});
				
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Same rule as step one: the clear icon is shown only for non-empty input.
			imvClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			
			if(s.length() > 0) {
				edtValidateCode.setTextColor(Color.BLACK);
			}
		}
		
	}
	
	/**
	 * 输入密码界面
	 *
	 */
	private class ThirdStep implements OnClickListener, TextWatcher{

		private EditText edtPassword;
		private EditText edtPasswordAgain;
		private ImageView imvLoading;
		private TextView txvConfirm;
		private View btnGoRegister;
		private TextView txvErrorMessage;
		private View lotPassword;
		
		/**
		 * Step one needs no hiding here, since SecondStep hid it before this can be built.
		 */
		private ThirdStep(){
			btnGoRegister = lotRegisterSetp3.findViewById(R.id.btnGoRegister);
			btnGoRegister.setOnClickListener(this);
			
			lotPassword = lotRegisterSetp3.findViewById(R.id.lotPassword);
			
			edtPassword = (EditText)lotRegisterSetp3.findViewById(R.id.edtPassword);
			edtPassword.addTextChangedListener(this);
			
			edtPasswordAgain = (EditText)lotRegisterSetp3.findViewById(R.id.edtPasswordAgain);
			edtPasswordAgain.addTextChangedListener(this);
			
			imvLoading = (ImageView)lotRegisterSetp3.findViewById(R.id.imvLoading);
			
			txvConfirm = (TextView)lotRegisterSetp3.findViewById(R.id.txvConfirm);
			txvErrorMessage = (TextView)lotRegisterSetp3.findViewById(R.id.txvErrorMessage);
			
			lotRegisterSetp3.setVisibility(View.VISIBLE);
			lotRegisterSetp2.setVisibility(View.GONE);
			
			// These clear icons are declared below the constructor but assigned here, before any
			// click can reach onClick.
			setp3_clear1 = lotRegisterSetp3.findViewById(R.id.imvClear1);  
			setp3_clear2 = lotRegisterSetp3.findViewById(R.id.imvClear2);
			setp3_clear1.setOnClickListener(this);
			setp3_clear2.setOnClickListener(this);
			
			curState = THIRD_STEP_STATE;
		}
	
		private View setp3_clear1;
		private View setp3_clear2;
		
		@Override
		public void onClick(View v) {
			// The clear icons empty their own field only; every other registered click is the
			// register button.
			if (v == setp3_clear1 || v == setp3_clear2) {
				(v == setp3_clear1 ? edtPassword : edtPasswordAgain).setText("");
				return;
			}
			String password = edtPassword.getText().toString();
			String aPassword = edtPasswordAgain.getText().toString();
			
			// At least six characters are required, with no upper limit; a short password shows a
			// red frame and an error line.
			if (password.length() < 6) {
				lotPassword.setBackgroundResource(R.drawable.two_item_input_wrong_bg);
				txvErrorMessage.setText(R.string.member_auth_password_not_input);
				txvErrorMessage.setVisibility(View.VISIBLE);
				return;
			}
			
			// Both fields must match exactly; TextUtils.equals compares the contents.
			if (!TextUtils.equals(password, aPassword)) {
				lotPassword.setBackgroundResource(R.drawable.two_item_input_wrong_bg);
				txvErrorMessage.setText(R.string.member_auth_password_both_unmatch);
				txvErrorMessage.setVisibility(View.VISIBLE);
				return;
			}
			
			imvLoading.setVisibility(View.VISIBLE);
			AnimationDrawable animationLoading = (AnimationDrawable) imvLoading.getDrawable();
			animationLoading.start();
			btnGoRegister.setBackgroundResource(R.drawable.btn_ok_disable);
			txvConfirm.setText(R.string.member_auth_registing);
			//获取位置信息
			String location = LocationService.getInstance(null).getAddress();
			// The password is sent only as its MD5 hash, together with the code id, the code and
			// the phone number from earlier steps.
			Netroid.registerByPhone(isForgetPassword, mValidateCodeId,mValidateCode,mPhoneNum,StrUtil.toMD5(password),location, new Listener<Member>() {
				
				@Override
				public void onSuccess(Member member) {
					showToastMsg(R.string.member_auth_register_success);
					
					UserManager.get().setMember(member);
					// The member is stored before the activity finishes, so the caller that
					// receives result 214 can read it.
					UserManager.get().setUserType(100003);
					
					// finish only schedules closing, so the report and the local save below still
					// run.
					setResult(214);
					MemberAuthRegisterActivity.this.finish();
					ReportUtil.resetPassport(MemberAuthRegisterActivity.this, String.valueOf(member.getMemberId()));
					
			        //保存已注册号码到本地
			        SharedPreferences sp = getSharedPreferences("phone_num_str_new", Context.MODE_PRIVATE);
			        // Keyed by phone number and holding the time of registration in milliseconds;
			        // commit writes synchronously.
			        Editor editor = sp.edit();
			        editor.putLong(mPhoneNum, System.currentTimeMillis());
			        editor.commit();
				}
				
				@Override
				public void onError(NetroidError error) {
					// On failure the button, label and loading image go back to their idle state
					// so the user can retry.
					btnGoRegister.setBackgroundResource(R.drawable.btn_ok_bg);
					txvConfirm.setText(R.string.common_ok);
					imvLoading.setVisibility(View.GONE);
					
					showToastMsg(error);
				}
			});
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		/**
		 * Shared by both password fields, so it re-evaluates both on every edit rather than only
		 * the one that changed.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			//不管用户如何修改，先将红框去掉
			lotPassword.setBackgroundResource(R.drawable.two_item_input_bg);
			// Any edit clears the error from the last submit, so stale messages never outlive the
			// input.
			txvErrorMessage.setVisibility(View.GONE);
			
			if (edtPassword.getText().length() != 0) {
				setp3_clear1.setVisibility(View.VISIBLE);
				edtPassword.setTextColor(Color.BLACK);
			} else {
				setp3_clear1.setVisibility(View.GONE);
				// Alpha byte 00 makes this colour fully transparent; it is set only while the
				// field is empty.
				edtPassword.setTextColor(0x00CCCCCC);
			}

			if (edtPasswordAgain.getText().length() != 0) {
				setp3_clear2.setVisibility(View.VISIBLE);
				edtPasswordAgain.setTextColor(Color.BLACK);
			} else {
				setp3_clear2.setVisibility(View.GONE);
				edtPasswordAgain.setTextColor(0x00CCCCCC);
			}
		}
		
	}

}
