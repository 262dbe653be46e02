/*
 * Shows one recorded video with its details and a paged list of its comments. onCreate reads
 * videoRecId from the intent and finishes at once if it is negative. Otherwise it builds the views
 * in initUI, registers a local receiver for comment submits and fullscreen exits plus a system
 * connectivity receiver, and then calls initData. initData fetches the video info and the first
 * comment page at the same time. The info callback fills the header, gives mPlayer its stream
 * path, and either starts playback or shows the play button, depending on the "auto_play" extra.
 * pageIndex is shared by fillCommentData, the list's refresh and load-more callbacks and the
 * submit broadcast.
 */
package com.duowan.gamevision.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.gamevision.R;
import com.duowan.gamevision.View.MultiListView;
import com.duowan.gamevision.View.MultiListView.OnRefreshAndLoadingMoreListener;
import com.duowan.gamevision.View.ShareMenu;
import com.duowan.gamevision.application.GameVisionApp;
import com.duowan.gamevision.bean.Comment;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.manager.UserStateChangeListener;
import com.duowan.gamevision.media.DFileMediaController;
import com.duowan.gamevision.media.DFileVideoView;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.request.BasicRequest;
import com.duowan.gamevision.net.request.CommentRequest;
import com.duowan.gamevision.net.request.GVORequest;
import com.duowan.gamevision.net.request.SubmitRequest;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.report.ReportUtil;
import com.duowan.gamevision.utils.StrUtil;
import com.duowan.gamevision.utils.Tools;
import com.duowan.logutil.Logger;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.util.List;

/**
 * (播放)
 */
public class FilePlayMainActivity extends BasicFragmentActivity implements FullscreenMediaFragment.FullscreenExitCallBack, UserStateChangeListener,
        CommentDialog.IncreaseListener {
    /** 是否自动播放 */
    private boolean bAutoToPlay = true;
    /**
     * Video view. Playback is stopped when fullscreen opens and in onStop, and it is aborted in
     * onDestroy.
     */
    private DFileVideoView mPlayer;
    /**
     * mPlayerLoading is the spinner overlay: start and onPrepared show it, while errors, finished
     * seeks and video size changes hide it.
     */
    private View mHeadline, mPlayerLoading, interactionLayout;
    private MultiListView lsw;
    private CommentAdapter adapter;
    /**
     * Taken from the intent, where -1 means the extra is missing. It goes into every info, comment
     * and play-count request.
     */
    private int videoRecId;
    /**
     * Stays null until the info request succeeds; the comment and share buttons check for that
     * before using it.
     */
    private GVO gvo;
    private TextView commnetCount;
    private CommentDialog cDialog;
    private FrameLayout mediaLayout;
    /** 播放默认图标 */
    private ImageView firstImage;
    /** 播放按钮图标 */
    private ImageButton mActionPlayBtn;

    /** 当前方向（竖屏） */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Written by the global layout listener only while it is still 0, so it keeps the first
     * nonzero height of the media layout.
     */
    private int oldHeight;
    /** 网络变化 */
    private NetworkReceiver mNetworkReceiver;
    /**
     * Registered with LocalBroadcastManager, so it only gets broadcasts sent inside this app
     * process.
     */
    private Receiver mReceiver;
    /**
     * Last comment page requested or loaded. fillCommentData adds one before each request,
     * replaces it with the server's page number on success and takes one off on error; 0 means
     * nothing is loaded.
     */
    private int pageIndex = 0;

    /**
     * Hands the running video to FileFullActivity with its URL and position, then stops local
     * playback so only one player runs. Receiver later resumes here through onFullExit with the
     * progress carried by "game.intent.action.full".
     */
    private OnClickListener onFullClickL = new OnClickListener() {
        public void onClick(View v) {

            Intent it = new Intent(FilePlayMainActivity.this, FileFullActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Read before stopPlayback at the end of the handler, while the player still holds the
            // current video.
            int playProgress = mPlayer.getPlayProgress();
            String playUrl = mPlayer.getCurrPlayUrl();

            it.putExtra("playUrl", playUrl);
            it.putExtra("playProgress", playProgress);

            // Landscape is requested only for widescreen video; otherwise no orientation extra is
            // sent.
            if (mPlayer.isWidescreen()) {
                it.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            startActivity(it);
            mPlayer.stopPlayback();

            ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "playmain/fullscreen", "播放页/全屏点击");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_play_main);

        videoRecId = this.getIntent().getIntExtra("videoRecId", -1);
        Logger.w("VideoRecId :" + videoRecId);
        // A missing extra gives -1 and lands here. Since the method returns before initUI or any
        // registration, mPlayer and both receivers stay null, which is why onDestroy checks them.
        if (videoRecId < 0) {
            Logger.w("Exit,No videoRecId!");
            this.finish();
            return;
        }
        cDialog = new CommentDialog(this);
        cDialog.setIncreaseListener(this);
        UserManager.get().setOnUserStateChangeListener(this);

        initUI();

        String relatedId = getIntent().getStringExtra("relatedId");
        String content = getIntent().getStringExtra("content");
        String mid = getIntent().getStringExtra("objMemberId");

        // Read before initData, because the info callback decides between autoplay and showing the
        // play button from it.
        bAutoToPlay = this.getIntent().getBooleanExtra("auto_play", true);
        // When both relatedId and objMemberId are present, the comment dialog opens right away as
        // a reply, prefilled with content.
        if (!TextUtils.isEmpty(relatedId) && !TextUtils.isEmpty(mid)) {
            cDialog.commenting(videoRecId + "", mid, relatedId, content);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("intent.action.comment.submit");
        filter.addAction("game.intent.action.full");
        mReceiver = new Receiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        mNetworkReceiver = new NetworkReceiver();
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Runs last, so every view and the dialog exist by the time the network callbacks arrive.
        initData();
    }

    /**
     * Looks up and wires the views. It must run before initData, because the request callbacks
     * write to mHeadline, firstImage, mPlayer and commnetCount.
     */
    private void initUI() {
        DFileMediaController controller = (DFileMediaController) findViewById(R.id.media_controller);

        ImageButton fullscreenBtn = (ImageButton) controller.findViewById(R.id.media_fullscreen_btn);
        fullscreenBtn.setOnClickListener(onFullClickL);

        firstImage = (ImageView) findViewById(R.id.media_center_image);
        mActionPlayBtn = (ImageButton) findViewById(R.id.media_action_play_btn);
        mActionPlayBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // 更新播放数
                String url = "http://videoapp.example/video/updatePlayCount.do?videoRecId=" + gvo.getVideoRecId();
                // Sends the play-count bump with no listener, so its result is ignored. Then
                // playback starts and the cover image and button are hidden.
                new SubmitRequest(url, null).execute();

                start();
                firstImage.setVisibility(View.GONE);
                mActionPlayBtn.setVisibility(View.GONE);
            }
        });
        
        mediaLayout = (FrameLayout) findViewById(R.id.media_playerview);
        // A tap anywhere on the player frame shows or hides the media controller.
        mediaLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				mPlayer.toggleControlsVisiblity();
			}
		});
        
        ViewTreeObserver vto = mediaLayout.getViewTreeObserver();
        // The listener is never removed, so it runs on every layout pass but only writes while
        // oldHeight is still 0.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (oldHeight == 0) {
                    oldHeight = mediaLayout.getHeight();
                }
            }
        });

        findViewById(R.id.media_back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPlayer = (DFileVideoView) findViewById(R.id.media_player);
        mPlayer.setDMediaController(controller);
        mPlayer.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mPlayerLoading.setVisibility(View.VISIBLE);
            }
        });

        // Shows the error image and the play button so the user can try again. Returning true
        // marks the error as handled, so MediaPlayer does not go on to call the completion
        // listener.
        mPlayer.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPlayerLoading.setVisibility(View.GONE);
                firstImage.setImageResource(R.drawable.image_geterror);
                firstImage.setVisibility(View.VISIBLE);
                mActionPlayBtn.setVisibility(View.VISIBLE);
                return true;
            }
        });

        mPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mPlayerLoading.setVisibility(View.GONE);
                mActionPlayBtn.setVisibility(View.GONE);
            }
        });

        mPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mPlayerLoading.setVisibility(View.GONE);
            }
        });

        // After playback ends, the play button is shown again for a replay.
        mPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mActionPlayBtn.setVisibility(View.VISIBLE);
            }
        });
        // Stays hidden until the info says not to autoplay, or until an error or completion shows
        // it.
        mActionPlayBtn.setVisibility(View.GONE);

        mHeadline = findViewById(R.id.media_headline);

        interactionLayout = findViewById(R.id.media_interaction);
        View commentBtn = interactionLayout.findViewById(R.id.comment_interaction_comment_btn);
        commnetCount = (TextView) interactionLayout.findViewById(R.id.comment_interacton_count_text);
        // Does nothing until gvo has loaded.
        commentBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (gvo != null) {
                    CommentListener listener = new CommentListener() {

                        @Override
                        public void sendAlready(String content, String nid) {
                            // With no adapter yet (no comment page shown so far), the list is
                            // reloaded from the server. Otherwise the new comment is put at the
                            // top locally, with no request.
                            if (adapter == null) {

                                fillCommentData(false);
                            } else {

                                addNewCommnet(adapter.getDatas(), null, content, nid);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };

                    // Empty related id and content make this a top-level comment addressed to the
                    // video's author.
                    cDialog.commenting(videoRecId + "", gvo.getMemberId() + "", "", "", listener);
                }
            }
        });

        View shareBtn = interactionLayout.findViewById(R.id.comment_interaction_share_btn);

        shareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (gvo == null) {
                    Toast.makeText(FilePlayMainActivity.this, "没有要分享的内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The first frame as shown now (loaded by initData), or null when there is no drawable.
                BitmapDrawable drawable = (BitmapDrawable) firstImage.getDrawable();
                Bitmap cacheFirstFrameBit = drawable != null ? drawable.getBitmap() : null;
                ShareMenu menu = new ShareMenu(FilePlayMainActivity.this);
                menu.showWindow(v);
                if (gvo != null) {

                    String shareTitle = gvo.getTitle();

                    String shareTargetUrl = gvo.getMp4();

                    String shareImageUrl = gvo.getFirstFrame();
                    // Passes both the remote first-frame URL and the bitmap already shown, which
                    // is null if the cover has no drawable.
                    menu.setShareInfo(shareTitle, shareTargetUrl, shareImageUrl, cacheFirstFrameBit, gvo.getVideoRecId());
                }

                ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "playmain/share", "播放页/分享点击");
            }
        });

        // comment
        lsw = (MultiListView) findViewById(R.id.comment_lsw);
        lsw.setOnRefreshListener(new OnRefreshAndLoadingMoreListener() {

            @Override
            public void onRefresh() {
                // Set to 0 so that fillCommentData's increment asks for page 1. Since cached is
                // false, the request is forced past any cache.
                pageIndex = 0;
                fillCommentData(false);
            }

            @Override
            public void onLoadMore() {
                fillCommentData(true);
            }
        });

        // Hides the action bar while the finger moves up with rows still below the last visible
        // one, and shows it after a downward drag of more than 20 px. The start y is taken at the
        // first MOVE, and 0 means none has been taken yet. For example, a start at 300 and a move
        // to 250 gives -50, which hides the bar; a move to 330 gives +30, which shows it.
        lsw.setOnTouchListener(new OnTouchListener() {

            private float y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (y == 0) {
                        y = event.getY();
                    } else {
                        if (event.getY() - y < 0) {
                            if (lsw.getLastVisiblePosition() < lsw.getCount() - 1) {

                                interactionLayout.setVisibility(View.GONE);
                            }

                        } else if (event.getY() - y > 20) {
                            interactionLayout.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    y = 0;
                }
                // Returning false lets the list still scroll on the same events.
                return false;
            }
        });

        // The loading overlay is shown from the start, and the frame animation set in the layout
        // is started here.
        mPlayerLoading = findViewById(R.id.media_loading_layout);
        mPlayerLoading.setVisibility(View.VISIBLE);
        ImageView image = (ImageView) mPlayerLoading.findViewById(R.id.media_loading_image);
        AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
        animationDrawable.start();
    }

    /**
     * Fires the info request and the first comment request together; neither waits for the other.
     */
    private void initData() {
        String url = "http://videoapp.example/video/getVideoRecInfo.do";

        url = StrUtil.setUrlParam(url, "videoRecId", videoRecId + "");
        GVORequest request = new GVORequest(url, new Listener<GVO>() {

            @Override
            public void onSuccess(GVO info) {
                gvo = info;
                TextView nickname = (TextView) mHeadline.findViewById(R.id.headline_nickname_text);
                TextView gamename = (TextView) mHeadline.findViewById(R.id.headline_gamename_text);

                TextView pubDate = (TextView) mHeadline.findViewById(R.id.headline_pubdate_text);
                TextView title = (TextView) mHeadline.findViewById(R.id.headline_details_text);

                ImageView head = (ImageView) mHeadline.findViewById(R.id.headline_icon_image);

                // The default head image is used both as the placeholder and on error.
                Netroid.displayImage(gvo.getPhoto(), head, R.drawable.aboutme_login_default_head, R.drawable.aboutme_login_default_head);
                Netroid.displayImage(gvo.getFirstFrame(), firstImage);

                final String mid = gvo.getMemberId() + "";
                head.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(FilePlayMainActivity.this, ProductActivity.class);
                        in.putExtra("objMemberId", mid);
                        startActivity(in);
                        ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "playmain/head", "播放页/头像点击");
                    }
                });
                nickname.setText(gvo.getNickname());
                gamename.setText(gvo.getGameName());
                pubDate.setText(Tools.parse(gvo.getPubTime(), getApplicationContext()));
                title.setText(gvo.getTitle());
                commnetCount.setText(gvo.getCommentCount() + "");
                // Playback uses the m3u8 stream, while sharing uses the mp4 URL.
                mPlayer.setVideoPath(gvo.getM3u8());
                // 直接开始播放
                if (bAutoToPlay) {
                    mPlayerLoading.setVisibility(View.VISIBLE);

                    // 更新播放数
                    String url = "http://videoapp.example/video/updatePlayCount.do?videoRecId=" + gvo.getVideoRecId();
                    // Autoplay bumps the play count the same way the play button does.
                    new SubmitRequest(url, null).execute();

                    start();
                } else {
                    mPlayerLoading.setVisibility(View.GONE);
                    mActionPlayBtn.setVisibility(View.VISIBLE);
                    firstImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(NetroidError error) {
                super.onError(error);
                String msg = BasicRequest.toMessage(error);
                if (msg == null) {
                    msg = getString(R.string.data_error);
                }

                showConfirmDialog(msg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });
        request.execute();

        // cached=true lets the first page come from the request cache; the fresh copy is fetched
        // afterwards in fillCommentData.
        fillCommentData(true);
    }

    /**
     * Requests page pageIndex+1 with 10 rows. The first page with cached=true may be served from
     * cache; then onSuccess steps pageIndex back to 0 and calls itself with false, which sets
     * pageIndex to 1 at once and forces page 1 from the network. The cached rows are shown first
     * and then replaced when the fresh page arrives and builds a new adapter.
     */
    public void fillCommentData(final boolean cached) {
        pageIndex++;
        String url = "http://videoapp.example/comment/getComment.do";
        url = StrUtil.setUrlParam(url, "videoRecId", videoRecId + "");
        url = StrUtil.setUrlParam(url, "pageIndex", "" + pageIndex);
        url = StrUtil.setUrlParam(url, "pageSize", "" + 10);
        CommentRequest request = new CommentRequest(url, new Listener<Comment>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                View view = findViewById(R.id.loadingview);
                lsw.setEmptyView(view);
                ImageView image = (ImageView) view.findViewById(R.id.loading_image);
                AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
                animationDrawable.start();
            }

            @Override
            public void onSuccess(Comment comment) {
                commnetCount.setText(comment.getCommentCount() + "");

                // The server's page number is trusted over the one that was sent.
                pageIndex = comment.getPageIndex();
                if (cached && pageIndex == 1) {
                    pageIndex--;
                    fillCommentData(false);
                }
                // On an empty first page, the empty view is shown and pageIndex resets to 0. On a
                // later empty page, pageIndex steps back to the last page that had rows. For
                // example, after pages 1–3 are loaded, an empty page 4 leaves pageIndex at 3.
                if (comment.getList() == null || comment.getList().size() == 0) {
                    // 已到尽头
                    if (pageIndex <= 1) {
                        pageIndex = 0;
                        lsw.setEmptyView(findViewById(R.id.empty_view));
                    } else {
                        pageIndex = comment.getPageIndex() - 1;
                        lsw.onLoadMoreComplete();
                    }
                } else {
                    // Fewer rows than the page size of 10 means this is the last page, so the
                    // load-more footer is turned off.
                    if (comment.getList().size() < 10) {
                        lsw.setFooterAble(false);
                    }

                    // Later pages are added to the adapter that was built when page 1 arrived.
                    if (pageIndex > 1) {
                        adapter.addDatas(comment);
                        lsw.onLoadMoreComplete();
                    } else {
                        lsw.onRefreshComplete();
                        // Page 1, whether from the first load or a refresh, replaces the adapter
                        // and all its rows.
                        adapter = new CommentAdapter(FilePlayMainActivity.this, comment, videoRecId, cDialog, lsw, false);
                        lsw.setAdapter(adapter);
                    }
                }
            }

            @Override
            public void onError(NetroidError error) {
                super.onError(error);
                // The page that failed is asked for again by the next call.
                pageIndex--;
                View errorView = findViewById(R.id.loadFailure);

                TextView textView = (TextView) errorView.findViewById(R.id.loading_failure_text);

                SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.loading_failure));
                // Colors characters 8 and 9 of the failure string blue. setSpan throws if these
                // offsets go past the string's length.
                style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                textView.setText(style);
                lsw.setEmptyView(errorView);
                // Retries the same page with a forced update. For example, if page 3 fails,
                // pageIndex drops back to 2, and the retry raises it to 3 again.
                errorView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fillCommentData(false);
                    }
                });
            }
        });
        // Only the first page of a cached call may use the cache. Refreshes, retries and later
        // pages always go to the network.
        if (cached && pageIndex <= 1) {
            request.setForceUpdate(false);
        } else {
            request.setForceUpdate(true);
        }
        request.execute();
    }

    @Override
    protected void onStop() {

        super.onStop();

        
        // Stops the video whenever the page is hidden, for example behind the fullscreen activity.
        if (mPlayer != null) {
            mPlayer.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks below cover the early finish in onCreate, where nothing was created or
        // registered.
        UserManager.get().removeUserChangerListener(this);
        if (mPlayer != null) {
            mPlayer.abortPlayback();
        }
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }
    }

    @Override
    public void onFullExit(int playProgress) {
        Logger.d("onExit : " + playProgress);
        // A positive progress resumes at that position. A progress of 0, which is also the
        // receiver's default when the extra is missing, stops playback and shows the play button.
        if (playProgress > 0) {
            mActionPlayBtn.setVisibility(View.GONE);
            mPlayer.seekToPlay(playProgress);
        } else {
            mActionPlayBtn.setVisibility(View.VISIBLE);
            mPlayer.stopPlayback();
        }
    }

    private void start() {
        // The overlay stays up until a prepared, seek-complete or size-changed callback hides it.
        mPlayerLoading.setVisibility(View.VISIBLE);
        mPlayer.start();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The orientation is read from the current resources, not from newConfig. Any value other
        // than portrait or landscape leaves the field unchanged.
        if (isOrientationPort()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        if (isOrientationLand()) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        super.onConfigurationChanged(newConfig);
    }

    private boolean isOrientationPort() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private boolean isOrientationLand() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A successful submit reloads the comments from page 1 with a forced update.
            if (action.equals("intent.action.comment.submit")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    pageIndex = 0;
                    fillCommentData(false);
                }
            } else if (action.equals("game.intent.action.full")) {
                int playProgress = intent.getIntExtra("playProgress", 0);

                onFullExit(playProgress);
            }
        }
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every connectivity change, but a toast appears only when wifi is not
            // connected. It then shows the mobile prompt if mobile data is up, and the no-network
            // prompt otherwise.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                boolean isWifiConnected = false;
                boolean isMobileConnected = false;
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (networkInfo != null) {
                    isWifiConnected = networkInfo.isConnected();
                }

                if (!isWifiConnected) {
                    networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (networkInfo != null) {
                        isMobileConnected = networkInfo.isConnected();
                    }

                    Toast toast = new Toast(getApplicationContext());
                    toast.setDuration(Toast.LENGTH_SHORT);

                    // The vertical margin of 0.35 moves the custom toast up from its default
                    // position.
                    toast.setMargin(0, 0.35f);
                    View root = getLayoutInflater().inflate(R.layout.network_toast, null);

                    TextView text = (TextView) root.findViewById(R.id.network_prompt_text);
                    if (isWifiConnected) {
                        text.setText(R.string.wifi_prompt);
                    } else if (isMobileConnected) {
                        text.setText(R.string.mobile_prompt);
                    } else {
                        text.setText(R.string.no_network);
                    }

                    toast.setView(root);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onUserStateChange(Member member) {
        processUserChange();
    }

    @Override
    public void onUserLogout() {
        processUserChange();
    }

    private void processUserChange() {
        // Two nested delays: at 200 ms the dialog is checked, and if it is still showing, the soft
        // keyboard is toggled about 100 ms later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cDialog.isShowing()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }, 100);

                }
            }
        }, 200);
    }

    /** Puts a comment the member just sent at the top of the list; related is the comment it answers, or null. */
    public void addNewCommnet(List<Comment.Item> datas, Comment.Item related, String content, String nid) {
        // Integer.parseInt throws NumberFormatException if nid is null or not numeric. The item is
        // inserted at index 0 so it appears first, and the caller must notify the adapter
        // afterwards.
        Member member = UserManager.get().getMember();
        Comment.Item item = new Comment.Item();
        item.commentId = Integer.parseInt(nid);
        item.memberId = member.getMemberId();
        item.nickname = member.getNickname();
        item.photo = member.getPhoto();
        item.content = content;
        item.time = System.currentTimeMillis();
        if (related != null) {
            item.relatedId = related.commentId;
            item.relatedNickname = related.nickname;
        }
        datas.add(0, item);
    }

    @Override
    public void increaseNeeded(String videoRecId) {
        // Skipped while the activity is finishing. Otherwise gvo's count goes up by one and the
        // shown number is updated to match.
        if (!isFinishing()) {
            gvo.setCommentCount(gvo.getCommentCount() + 1);
            commnetCount.setText(gvo.getCommentCount() + "");
        }
    }
}
