/*
 * Lets a member sign in with a phone number and password, and remembers the numbers used. onCreate
 * wires the views and prefills the phone field with the saved number whose stored timestamp is
 * largest. onClick validates the input, shows a spinning loader and calls Netroid.loginByPhone
 * with the MD5 of the password. On success the member goes to UserManager, result 214 is set and
 * the phone number is stored with the current time; on error the button is restored. The register
 * and forgot-password screens are started with request code 981, and onActivityResult closes this
 * screen on their results 243 or 214, passing 214 on.
 */
package com.duowan.gamevision.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.gamevision.R;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.request.BasicRequest;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.gamevision.report.ReportUtil;
import com.duowan.gamevision.utils.NetworkStateUtil;
import com.duowan.gamevision.utils.StrUtil;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.util.Map;

/**
 * 会员手机登录界面~
 * 使用手机+密码登录的方式进行授权
 */
public class MemberAuthLoginActivity extends BasicActivity implements View.OnClickListener, TextWatcher {
	/**
	 * Name of the private preferences file whose keys are phone numbers and whose values are the
	 * last successful login time in milliseconds, written in onSuccess.
	 */
	public static final String PHONE_NUM_STR = "phone_num_str_new";
    
	private TextView txvConfirm;
	private ImageView imvLoading;
	private View btnGoingLogin;
	private View clear1;
	private View clear2;
	
	private EditText edtPasswd;
	private AutoCompleteTextView edtPhoneNum;
	
	/**
	 * Opened in onCreate and read again on every text change, so onTextChanged relies on onCreate
	 * having run first.
	 */
	SharedPreferences phoneSp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.member_auth_login);

        findViewById(R.id.btnBack).setOnClickListener(this);
        edtPhoneNum = (AutoCompleteTextView) findViewById(R.id.edtPhoneNum);
        edtPasswd = (EditText) findViewById(R.id.edtPasswd);
    
        
        phoneSp = getSharedPreferences(PHONE_NUM_STR, android.app.Activity.MODE_PRIVATE);
        // Prefills only when at least one number has been saved; with an empty file the phone
        // field stays blank.
        if(phoneSp != null && phoneSp.getAll() !=null && phoneSp.getAll().keySet()!= null && phoneSp.getAll().keySet().size() != 0){
        // the number used last: each is kept with the time it was used
        String last = null;
        long lastTime = -1;
        // Picks the entry with the greatest Long value and ignores values of any other type. If
        // none qualify, last stays null and the field is left empty. Example: {"13800000000":100,
        // "13900000000":250} selects the second number.
        for (Map.Entry<String, ?> e : phoneSp.getAll().entrySet()) {
            if (e.getValue() instanceof Long && (Long) e.getValue() > lastTime) {
                last = e.getKey();
                lastTime = (Long) e.getValue();
            }
        }
        edtPhoneNum.setText(last);
        }
        edtPasswd.addTextChangedListener(this);
        edtPhoneNum.addTextChangedListener(this); 
        // A threshold of 1 makes the dropdown of saved numbers appear after a single typed
        // character.
        edtPhoneNum.setThreshold(1);
        imvLoading = (ImageView) findViewById(R.id.imvLoading);
        txvConfirm= (TextView) findViewById(R.id.txvConfirm);
        btnGoingLogin= findViewById(R.id.btnGoingLogin);
        btnGoingLogin.setOnClickListener(this);
        clear1 = findViewById(R.id.imvClear1);
        clear2 = findViewById(R.id.imvClear2);
        clear1.setOnClickListener(this);
        clear2.setOnClickListener(this);
        findViewById(R.id.btnGoingRegister).setOnClickListener(this);
        findViewById(R.id.txvForgetPasswd).setOnClickListener(this);
    	}
    
    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.btnBack) {
			finish();
		} else if(v.getId() == R.id.btnGoingRegister){
			startActivityForResult(new Intent(this,
					MemberAuthRegisterActivity.class), 981);
		} else if( v.getId() == R.id.btnGoingLogin){
			
        		String phoneNum = edtPhoneNum.getText().toString();
        		// Accepts only 11 digits starting with 1, such as "13812345678". Input like
        		// "23812345678" or a 10-digit entry shows the invalid-phone toast and stops here.
        		if (phoneNum.length() != 11 || !TextUtils.isDigitsOnly(phoneNum)
    					|| !phoneNum.startsWith("1")) {
    				showToastMsg(R.string.member_auth_phone_invalid);
    				edtPhoneNum.requestFocus();
    				return;
    			}
    			
    			String passwd = edtPasswd.getText().toString();
    			// Passwords shorter than six characters are rejected before any UI change, so a
    			// validation failure never leaves the button in its busy state.
    			if(passwd.length() < 6 ){
    				showToastMsg(R.string.member_auth_password_not_input);
    				edtPasswd.requestFocus();
    				return;
    			}
    			imvLoading.setVisibility(View.VISIBLE);
    			   //此处是打开旋转动画
    	        AnimationDrawable frameAnimation = (AnimationDrawable)imvLoading.getDrawable();
    	        frameAnimation.start();
    	        btnGoingLogin.setBackgroundResource(R.drawable.btn_ok_disable);
    	        txvConfirm.setText(R.string.member_auth_doing_login);
    	        NetworkStateUtil networkUtil = new NetworkStateUtil(
    	    			getApplicationContext());
    	        // Without a network only a toast is shown; the login request below is still sent,
    	        // and its failure arrives in onError.
    	        if (!networkUtil.isOpenNetwork()) {
    	    		Toast.makeText(this,
    	    				R.string.no_network_forlogin,
    	    				Toast.LENGTH_SHORT).show();
    	        }
    			// The password is sent as the digest from StrUtil.toMD5 rather than as typed.
    			Netroid.loginByPhone(phoneNum, StrUtil.toMD5(passwd),new Listener<Member>(){

                    @Override
    				public void onSuccess(Member member) {
    							showToastMsg(R.string.member_auth_login_success);
    							UserManager.get().setMember(member);
    							MemberAuthLoginActivity.this.setResult(214);
                                UserManager.get().setUserType(100003);
                                finish();
                                ReportUtil.resetPassport(MemberAuthLoginActivity.this, String.valueOf(member.getMemberId()));
                                // Saving the number with the current time makes it the one chosen
                                // for prefill next time. putLong replaces any older timestamp
                                // stored under the same number, so each number appears once in the
                                // suggestions.
                                SharedPreferences.Editor phEditor  = phoneSp.edit();
                                phEditor.putLong(edtPhoneNum.getText().toString(), System.currentTimeMillis());
                                phEditor.commit();
    				}
    				@Override
    				public void onError(NetroidError error) {
    					// Restores the button, label and loader that were switched when the
    					// request started, so the user can try again.
    					btnGoingLogin.setBackgroundResource(R.drawable.btn_ok_bg);
    			        txvConfirm.setText(R.string.common_member_login);
    			        imvLoading.setVisibility(View.GONE);
    					// With a server response, the body is parsed into a Respond and its
    					// message is shown; status 199 also logs the current user out and calls
    					// doRegister first. Without a response, a generic failure text is shown.
    					if( null!= error.networkResponse){
    						Respond res = BasicRequest.toRespond(error);
    						if(res.getStatus() == 199){
    							UserManager.get().logout();
    							doRegister();
							}
    						showToastMsg(res.getMessage());
    					}else{
    						showToastMsg("登录失败");
    					}
    				}
    			} );
    			
    			
        }else if(v.getId() == R.id.txvForgetPasswd){
        	
        	// The register screen is reused with the ForgetPassword extra set to true, under the
        	// same request code 981, so onActivityResult handles both launches alike.
        	Intent it = new Intent(this,MemberAuthRegisterActivity.class);
        	it.putExtra("ForgetPassword", true);
        	startActivityForResult(it, 981);
        	
        }else if(v.getId() == R.id.imvClear1){
        	edtPhoneNum.setText("");
        }else if(v.getId() == R.id.imvClear2){
        	edtPasswd.setText("");
        }
    }
    
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
    		android.content.Intent data) {
    	// Only request code 981 is handled. Result 243 just closes this screen, while 214 is
    	// passed on with setResult, so the caller sees the same success code as from onSuccess.
    	// Other result codes leave the screen open.
    	switch (requestCode) {
    		case 981 :
    			switch(resultCode){
    				case 243:
    					finish();
    					break;
    				case 214: //登录成功
    					setResult(resultCode);
    					finish();
    					break;
    			}
    		break;
    	}
    };
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Rebuilds the suggestion adapter from every saved phone number on each change to either
		// field.
		String[] allUserName = phoneSp.getAll().keySet().toArray(new String[0]);
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = new ArrayAdapter(this,
				android.R.layout.simple_dropdown_item_1line, allUserName);
		edtPhoneNum.setAdapter(adapter);
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Checks both fields on each change, because this watcher is shared by the phone and
		// password fields; each clear icon is visible only while its field has text.
		if(edtPhoneNum.getText().length() >0){
			edtPhoneNum.setTextColor(Color.BLACK);
			clear1.setVisibility(View.VISIBLE);
		}else{
			edtPhoneNum.setTextColor(0x00CCCCCC);
			clear1.setVisibility(View.GONE);
		}
		 if(edtPasswd.getText().length() >0) {
			 edtPasswd.setTextColor(Color.BLACK);
			 clear2.setVisibility(View.VISIBLE);
		 } else{
			 edtPasswd.setTextColor(0x00CCCCCC);
			 clear2.setVisibility(View.GONE);
		 }
	}
	
	private String addSpace2PhoneNum(String phNum) {
		String phNum1 = phNum.replace(" ", "");
		if(phNum1.length() >= 3 && phNum1.length() != 3) {
			if(phNum1.length() > 3 && ( phNum1.length() < 8 || phNum1.length() == 8) ) {
				phNum1 = phNum1.substring(0, 3) + " " + phNum1.substring(4, phNum1.length());
			} else {
				phNum1 = phNum1.substring(0, 3) + " " + phNum1.substring(4, 7) +  " "
						 + phNum1.substring(8, phNum1.length());
			}
			
		}
		return phNum1;
	}
}
