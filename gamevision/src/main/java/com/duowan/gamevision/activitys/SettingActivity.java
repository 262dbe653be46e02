/*
 * Settings screen that shows rows depending on login state, saves two on/off switches to private
 * SharedPreferences, opens sub-screens, measures and clears cached data, and logs the user out.
 * initUI wires every row once from onCreate. The cache row stays unclickable while
 * getcacheAsyncTask measures the size into the cacheSize field, and the clear listener later reads
 * and zeroes that same field. Logout queues a server notice, clears the local session through
 * UserManager, returns result 214 to the caller and finishes.
 */
package com.duowan.gamevision.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.View.SlideSwitch;
import com.duowan.gamevision.application.GameVisionApp;
import com.duowan.gamevision.common.utils.FileUtil;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.request.CommenRequest;
import com.duowan.gamevision.playcontroller.PlayCacheManager;
import com.duowan.gamevision.report.ReportUtil;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

public class SettingActivity extends BasicActivity {
    /**
     * Requested by notifyLogout with nothing appended after the question mark.
     */
    private static final String LOGOUT_URL = "http://portal.example/login/loginOut.do?";

    private SlideSwitch mRecordSlideSwitch;
    private SlideSwitch mNoticeSlideSwitch;
    private TextView mCacheText;
    private ProgressBar mProcessBar;
    /**
     * Cache total, which the display code treats as kilobytes. The measuring task writes it, and
     * the clear task reads it and then resets it to 0; both do this on background threads.
     */
    private double cacheSize;
    /**
     * Kept as a field because both cache tasks restore its clickability from their onPostExecute.
     */
    private View cache_layout;
    private Button btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.setting);
        initUI();
    }

    /**
     * Rows share one item layout, so each label and control is looked up inside its row view. For
     * a guest the edit-password and share-binding rows are hidden; their listeners are still
     * attached, but hidden views cannot be clicked.
     */
    private void initUI() {
        View record_layout = findViewById(R.id.setting_record);
        View notice_layout = findViewById(R.id.setting_notice);
        View modify_layout = findViewById(R.id.setting_modify);
        View share_layout = findViewById(R.id.setting_share);
        View about_layout = findViewById(R.id.setting_about);
        cache_layout = findViewById(R.id.setting_cache);

        if (!UserManager.get().isLogin()) {
            modify_layout.setVisibility(View.GONE);
            share_layout.setVisibility(View.GONE);
        }

        TextView record_textView = (TextView) record_layout.findViewById(R.id.setting_left_text);
        record_textView.setText(R.string.setting_record);
        mRecordSlideSwitch = (SlideSwitch) record_layout.findViewById(R.id.setting_right_btn);
        // The camera switch is hidden, yet its stored state is still loaded and its listener still
        // attached. A missing "camera_opened" entry counts as true.
        mRecordSlideSwitch.setVisibility(View.GONE);
        SharedPreferences camera_sp = getSharedPreferences("camera", Context.MODE_PRIVATE);
        boolean isOpenCamera = camera_sp.getBoolean("camera_opened", true);
        if (isOpenCamera) {
            mRecordSlideSwitch.setStatus(true);
        } else {
            mRecordSlideSwitch.setStatus(false);
        }
        mRecordSlideSwitch.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
            @Override
            public void onSwitchChanged(SlideSwitch slideSwitch, int status) {
                // commit writes synchronously, so the choice is saved before the callback returns.
                // Any status other than SWITCH_ON is stored as false.
                SharedPreferences.Editor editor = getSharedPreferences("camera", Context.MODE_PRIVATE).edit();
                if (status == SlideSwitch.SWITCH_ON) {
                    editor.putBoolean("camera_opened", true);
                } else {
                    editor.putBoolean("camera_opened", false);
                }
                editor.commit();
            }
        });

        TextView notice_textView = (TextView) notice_layout.findViewById(R.id.setting_left_text);
        notice_textView.setText(R.string.setting_notice);
        mNoticeSlideSwitch = (SlideSwitch) notice_layout.findViewById(R.id.setting_right_btn);
        mNoticeSlideSwitch.setVisibility(View.VISIBLE);
        SharedPreferences notice_sp = getSharedPreferences("notice", Context.MODE_PRIVATE);
        // Notifications count as on when the "notice" file has no "notice_open" entry.
        boolean bNoticeOn = notice_sp.getBoolean("notice_open", true);
        if (bNoticeOn) {
            mNoticeSlideSwitch.setStatus(true);
        } else {
            mNoticeSlideSwitch.setStatus(false);
        }
        mNoticeSlideSwitch.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
            @Override
            public void onSwitchChanged(SlideSwitch slideSwitch, int status) {
                SharedPreferences.Editor editor = getSharedPreferences("notice", Context.MODE_PRIVATE).edit();
                if (status == SlideSwitch.SWITCH_ON) {
                    editor.putBoolean("notice_open", true);
                } else {
                    editor.putBoolean("notice_open", false);
                }
                editor.commit();
            }
        });

        TextView modify_textView = (TextView) modify_layout.findViewById(R.id.setting_left_text);
        modify_textView.setText(R.string.setting_modify);
        modify_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, MemberResetPasswordActivity.class));
            }
        });

        // The share and about rows are TextViews themselves, unlike the other rows, whose label is
        // a child with id setting_left_text. This cast fails if the layout changes that.
        TextView share_textView = (TextView) share_layout;
        share_textView.setText(R.string.setting_share);
        share_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ShareSettingActivity.class));
            }
        });

        TextView about_textView = (TextView) about_layout;
        about_textView.setText(R.string.setting_about);
        about_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "aboutclick", "关于页面");
            }
        });
        TextView cache_textView = (TextView) cache_layout.findViewById(R.id.setting_left_text);
        cache_textView.setText(R.string.setting_cache);

        mCacheText = (TextView) cache_layout.findViewById(R.id.setting_right_text);
        mProcessBar = (ProgressBar) cache_layout.findViewById(R.id.processBar);
        cache_layout.setOnClickListener(cacheL);
        // Loading state: the spinner shows, the size text is hidden and the row is unclickable
        // until getcacheAsyncTask's onPostExecute restores them, so a clear cannot start before
        // cacheSize is known. The task is a field and an AsyncTask can execute only once, so
        // initUI must run once per instance.
        mProcessBar.setVisibility(View.VISIBLE);
        mCacheText.setVisibility(View.INVISIBLE);
        cache_layout.setClickable(false);
        getcacheAsyncTask.execute();

        btnLogout = (Button) this.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(logoutListener);
        // The logout button shows only for a logged-in user, and this check runs only here, at
        // creation.
        checkLoggingStatus();
    }

    private void checkLoggingStatus() {
        if (UserManager.get().isLogin()) {
            btnLogout.setVisibility(View.VISIBLE);
        } else {
            btnLogout.setVisibility(View.GONE);
        }
    }

    public void onBackClick(View view) {
        finish();
    }

    /**
     * The server notice is queued before the local logout and its outcome is ignored, so the
     * session is dropped even if the request fails.
     */
    private View.OnClickListener logoutListener = new View.OnClickListener() {

        public void onClick(View v) {
            notifyLogout();
            UserManager.get().logout();
            setResult(214);
            finish();
        }
    };

    // 清空缓存点击事件
    private View.OnClickListener cacheL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same loading state as at startup; the row stays unclickable until onPostExecute, so
            // only one clear runs at a time.
            mProcessBar.setVisibility(View.VISIBLE);
            mCacheText.setVisibility(View.INVISIBLE);
            cache_layout.setClickable(false);
            AsyncTask<Void, Void, Double> clearAsyncTask = new AsyncTask<Void, Void, Double>() {
                @Override
                protected Double doInBackground(Void... params) {
                    // Deletes the app cache directory and the play cache, then returns the size
                    // measured earlier instead of measuring again. Zeroing cacheSize makes a
                    // second clear report 0.
                    FileUtil.deleteFolder(getCacheDir());
                    PlayCacheManager.clean();
                    Double val = cacheSize;
                    cacheSize = 0;
                    return val;
                }

                @Override
                protected void onPostExecute(Double result) {
                    super.onPostExecute(result);
                    // Converts kilobytes to megabytes rounded to two places. For 2560:
                    // 2560/1024*100 = 250, rounded to 250, divided by 100 gives 2.5. The row then
                    // shows 0K, and the toast fills del_cache with this value.
                    double val = (double) Math.round(result / 1024 * 100) / 100;
                    mCacheText.setVisibility(View.VISIBLE);
                    mCacheText.setText("0K");
                    mProcessBar.setVisibility(View.INVISIBLE);
                    cache_layout.setClickable(true);
                    showToastMsg(String.format(SettingActivity.this.getString(R.string.del_cache), "" + val));
                }
            };
            clearAsyncTask.execute();
        }
    };

    /**
     * Adds the cache directory size to the play-cache total. If measuring the folder throws, only
     * the play-cache total is returned and shown.
     */
    private AsyncTask<Void, Void, Double> getcacheAsyncTask = new AsyncTask<Void, Void, Double>() {
        protected Double doInBackground(Void... voids) {
            cacheSize = PlayCacheManager.getTotalSize();
            try {
                cacheSize += FileUtil.getFolderSize(getCacheDir());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cacheSize;
        }

        protected void onPostExecute(Double result) {
            super.onPostExecute(result);
            mCacheText.setVisibility(View.VISIBLE);
            // Above 100 the value is shown in megabytes with two decimals. For 150: 150/1024*100 =
            // 14.65, rounded to 15, shown as 0.15M. At 100 or less it is cut to whole kilobytes,
            // so 80.7 shows as 80K.
            if (result > 100) {
                double val = (double) Math.round(result / 1024 * 100) / 100;
                mCacheText.setText(val + "M");
            } else {
                mCacheText.setText(result.intValue() + "K");
            }

            mProcessBar.setVisibility(View.INVISIBLE);
            cache_layout.setClickable(true);
        }
    };

    /**
     * Both callbacks are empty, so neither success nor error changes any state here.
     */
    private void notifyLogout() {
        CommenRequest request = new CommenRequest(LOGOUT_URL, new Listener() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onError(NetroidError error) {

            }
        });
        Netroid.get().add(request);
    }
}
