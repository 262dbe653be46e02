/*
 * Lets the user bind or unbind QQ and Sina Weibo accounts for sharing. At start, the tokens stored
 * in OpenIdManager under "openid_qq" and "openid_sina_weibo" decide each button's unbind look and
 * set the isBind flags. Each click then either clears the token and restores the bind look, or
 * starts that service's login. Weibo login goes through the SDK's SsoHandler, whose result must be
 * passed back through onActivityResult so that SinaWeiboAuthListener can store the new token.
 */
package com.duowan.gamevision.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.custom.QQLogin;
import com.duowan.gamevision.custom.QQLoginListener;
import com.duowan.gamevision.manager.OpenIdManager;
import com.duowan.logutil.Logger;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class ShareSettingActivity extends BasicActivity implements View.OnClickListener {

    private Button bindQQBtn;
    private Button bindSinaWeiboBtn;
    /**
     * Toggle state for each button; true means the next click unbinds.
     */
    private boolean isBindQQ;
    private boolean isBindSinaWeibo;
    private WeiboAuth.AuthInfo mWeiboAuthInfo;
    private SsoHandler mWeiboSsoHandler;
    QQAuth mQQAuth;
    Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_setting_layout);
        initUI();
        // updateUI uses the buttons that initUI looks up, so it must run second.
        updateUI();
    }

    private void initUI() {
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.setting_share);

        bindQQBtn = (Button) findViewById(R.id.share_setting_bind_qq_btn);
        bindSinaWeiboBtn = (Button) findViewById(R.id.share_setting_bind_weibo_btn);
    }

    private void updateUI() {
        Oauth2AccessToken qqAccessToken = OpenIdManager.getInstance(this).getToken("openid_qq");
        // A token counts as bound only when it is present and non-empty. Otherwise the button
        // keeps the bind look from the layout and the flag stays false.
        if(qqAccessToken != null && qqAccessToken.getToken() != null && qqAccessToken.getToken().length() > 0){
            isBindQQ = true;
            bindQQBtn.setText("解绑定");
            bindQQBtn.setTextColor(getResources().getColor(R.color.midle_gray));
            bindQQBtn.setBackgroundResource(R.drawable.btn_cancel_bg_normal);
        }

        Oauth2AccessToken WeiboAccessToken = OpenIdManager.getInstance(this).getToken("openid_sina_weibo");
        if(WeiboAccessToken != null && WeiboAccessToken.getToken() != null && WeiboAccessToken.getToken().length() > 0){
            isBindSinaWeibo = true;
            bindSinaWeiboBtn.setText("解绑定");
            bindSinaWeiboBtn.setTextColor(getResources().getColor(R.color.midle_gray));
            bindSinaWeiboBtn.setBackgroundResource(R.drawable.btn_cancel_bg_normal);
        }

        // Both buttons share this activity's onClick, which routes by view id; the listeners are
        // attached after each button's state is set.
        bindQQBtn.setOnClickListener(this);
        bindSinaWeiboBtn.setOnClickListener(this);
    }

    public void onBackClick(View v) {
        finish();
    }

    private void loginQQ() {
        // On success only the flag and the button change here. Failure and cancel leave the bind
        // state as it was.
        QQLogin.getInstance(this).login(new QQLoginListener(){
            @Override public void onLoginSuccess() {
                isBindQQ = true;
                bindQQBtn.setText("解绑定");
                bindQQBtn.setTextColor(getResources().getColor(R.color.midle_gray));
                bindQQBtn.setBackgroundResource(R.drawable.btn_cancel_bg_normal);
            }

            @Override public void onLoginFaild() {

            }

            @Override public void onLoginCancel() {

            }
        });
    }


    private void loginSinaWeibo() {
        Logger.d("loginSinaWeibo: ");
        // The auth info and SSO handler are built on the first Weibo login and then reused. Each
        // click starts a new authorize with a new SinaWeiboAuthListener.
        if(mWeiboAuthInfo == null){
            mWeiboAuthInfo = new WeiboAuth.AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read");
        }
        if(mWeiboSsoHandler == null ) {
            WeiboAuth mWeiboAuth = new WeiboAuth(this, mWeiboAuthInfo);
            mWeiboSsoHandler = new SsoHandler(this, mWeiboAuth);
        }
        mWeiboSsoHandler.authorize(new SinaWeiboAuthListener());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 32973 goes to the Weibo handler, whose authorizeCallBack finishes the
        // SSO flow. The null check covers a result arriving before any Weibo login has created the
        // handler.
        switch (requestCode) {
            case 32973://新浪微博
                if(mWeiboSsoHandler != null){
                    mWeiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }
    private void processQqclick() {
        if(isBindQQ){
            // Ends the QQ SDK session and clears the stored token, so updateUI on the next visit
            // also finds no binding. The button then gets white text and the bind look back.
            QQLogin.getInstance(this).logout();
            OpenIdManager.getInstance(this).clearToken("openid_qq");
            isBindQQ = false;
            bindQQBtn.setText("绑定");
            bindQQBtn.setTextColor(getResources().getColor(R.color.bg_white));
            bindQQBtn.setBackgroundResource(R.drawable.btn_ok_bg_normal);
        }else {
            loginQQ();
        }
    }

    private void processWeiboClick() {
        if(isBindSinaWeibo){
            // Unbinding Weibo clears the stored token and resets the button, with no SDK call.
            OpenIdManager.getInstance(this).clearToken("openid_sina_weibo");
            isBindSinaWeibo = false;
            bindSinaWeiboBtn.setText("绑定");
            bindSinaWeiboBtn.setTextColor(getResources().getColor(R.color.bg_white));
            bindSinaWeiboBtn.setBackgroundResource(R.drawable.btn_ok_bg_normal);
        }else {
            loginSinaWeibo();
        }
    }

    @Override public void onClick(View v) {
        if(v.getId() == R.id.share_setting_bind_qq_btn){
            processQqclick();
        }else if(v.getId() == R.id.share_setting_bind_weibo_btn){
            processWeiboClick();
        }
    }

    private class QQLoginUiListener implements IUiListener {
        // 登录成功后会回调onComplete
        @Override
        public void onComplete(Object response) {
            // The response is cast to JSONObject, so any other response type throws
            // ClassCastException. doComplete, onError and onCancel do nothing.
            doComplete((JSONObject)response);
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }
    }
    /**
     * 微博认证授权回调类。
     */
    private class SinaWeiboAuthListener implements WeiboAuthListener{

        @Override
        public void onCancel() {
            Logger.d( "onCancel: ");
        }

        @Override
        public void onComplete(Bundle values) {
            Logger.d( "onComplete: ");
            // The token is saved only when parsing yields one with a valid session. It goes under
            // the same key that updateUI reads, so the binding lasts across visits; otherwise the
            // button is left unchanged.
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken != null && accessToken.isSessionValid()) {
                OpenIdManager.getInstance(ShareSettingActivity.this).addToken("openid_sina_weibo", accessToken);
                isBindSinaWeibo = true;
                bindSinaWeiboBtn.setText("解绑定");
                bindSinaWeiboBtn.setTextColor(getResources().getColor(R.color.midle_gray));
                bindSinaWeiboBtn.setBackgroundResource(R.drawable.btn_cancel_bg_normal);
            }
        }
        @Override
        public void onWeiboException(WeiboException e) {
            // Cancel and exception only log, leaving the button and flag in their bind state.
            Logger.d( "onWeiboException: " + e.toString());
        }
    }
}
