/*
 * Shows a member's profile page: a header with avatar, name, location and a follow button, above
 * one list that switches among three tabs holding that member's videos, the members they follow,
 * and their fans. onCreate works out whose page it is from the objMemberId extra, the logged-in
 * member or a login round trip, then initHeader fills the header and starts the first loads. Each
 * tab's data comes from paged network requests whose listeners fill an adapter and tell the
 * MultiListView that refresh or load-more is done, and TAB_ITEM_TYPE decides which request
 * pull-to-refresh and load-more send. The logged-in member's own follow list,
 * localListenGroupList, is filled page by page and searched to decide the follow button's state,
 * and follow changes are broadcast locally.
 */
package com.duowan.gamevision.activitys;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.View.MultiListView;
import com.duowan.gamevision.application.GameVisionApp;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.bean.GameFriendInfo;
import com.duowan.gamevision.bean.Product;
import com.duowan.gamevision.bean.UserListenInfo;
import com.duowan.gamevision.custom.CustomDialog;
import com.duowan.gamevision.custom.CustomDialogClickListener;
import com.duowan.gamevision.events.MyListViewScrollHandler;
import com.duowan.gamevision.manager.LinkMemberManager;
import com.duowan.gamevision.manager.UserManager;
import com.duowan.gamevision.manager.UserStateChangeListener;
import com.duowan.gamevision.net.Netroid;
import com.duowan.gamevision.net.request.FansRequest;
import com.duowan.gamevision.net.request.ListenMemberRequest;
import com.duowan.gamevision.net.request.ProductRequest;
import com.duowan.gamevision.net.request.PushMsgReportRequest;
import com.duowan.gamevision.net.request.SubmitRequest;
import com.duowan.gamevision.net.request.UserListenNumRequest;
import com.duowan.gamevision.net.request.UserRequest;
import com.duowan.gamevision.pojo.Member;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.gamevision.push.PushManager;
import com.duowan.gamevision.report.ReportUtil;
import com.duowan.gamevision.utils.RecordHelp;
import com.duowan.gamevision.utils.StrUtil;
import com.duowan.gamevision.utils.Tools;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.util.List;

/**
 * Implements the user-state callbacks so follow data reloads on login and is cleared on logout,
 * the scroll callback that drives the floating tab bar, and item long-click for deleting the
 * member's own videos.
 */
public class ProductActivity extends BasicFragmentActivity implements
		UserStateChangeListener, MyListViewScrollHandler,OnItemLongClickListener{

	/**
	 * reqVideolist sets pageIndex, memberId and pageSize on this base address with
	 * StrUtil.setUrlParam.
	 */
	private final String surl = "http://videoapp.example/video/searchPersonal.do";

	/**
	 * Last page of videos received; tabChange reuses videoAdapter only when this is non-null.
	 */
	private List<GVO> mVideoList;
	/** Rows the adapter's pages held but hideTransferStateData took out; they count for paging. */
	private int hiddenVideos;
	/**
	 * Stays null until the first video page with content arrives; reqVideolist appends to it or
	 * replaces it.
	 */
	private ProductAdapter videoAdapter;
	/**
	 * One-row placeholder adapter built by setVideoEmptyView.
	 */
	private BaseAdapter videoEmptyAapter;
	private MultiListView lsw;
	private View headerView;
	private ImageView headImage;
	private LinkMemberManager linkMemberManager;
	/**
	 * The logged-in member's follow list from LinkMemberManager; reqMineListenList appends to it,
	 * checkHasListen searches it, onUserLogout empties it, and both FansAdapters are given it in
	 * initUI.
	 */
	private List<GameFriendInfo> localListenGroupList;

	/**
	 * Member whose page this is, as a string. When empty it means the logged-in member until
	 * initHeader writes the member's id here; every list and count request uses it.
	 */
	private String mid;
	/**
	 * Read from the newTipsType extra; 3 resets the push unread count in onCreate and opens the
	 * fans tab in initHeader, and reqListenlist sets it back to -1 on an empty page.
	 */
	private int tipsType = -1;
	private final int newTipsTypeFromService = 1;
	/**
	 * True while the page belongs to the logged-in member; only onCreate sets it false, before
	 * fetching another member. It decides whether transcoding videos are hidden, whether the
	 * follow button becomes an edit button, and whether long-click deletion is offered.
	 */
	private boolean mine = true;
	private TextView listenCountTextView;
	private TextView fansCountTextView;

	private RelativeLayout videoCountTab;
	private RelativeLayout listenCountTab;
	private RelativeLayout fansCountTab;
	private LinearLayout headTabLayout;

	private LinearLayout floatTabLayout;
	private RelativeLayout floatVideoCountTab;
	private RelativeLayout floatListenCountTab;
	private RelativeLayout floatFansCountTab;
	private TextView floatListenCountTextView;
	private TextView floatFansCountTextView;

	public static final int transferState = 4; // 转码中
	public static final int TAB_VIDEO = 0;
	public static final int TAB_LISTEN = 1;
	public static final int TAB_FANS = 2;
	/**
	 * Tab currently shown; btnListener sets it and the refresh and load-more callbacks branch on
	 * it.
	 */
	private int TAB_ITEM_TYPE = TAB_VIDEO;

	private int FirstPage = 1;
	/**
	 * Next page to ask for in the follow and fan tabs; each grows by one after a non-empty page
	 * and returns to FirstPage on pull-to-refresh.
	 */
	private int listenPage = FirstPage;
	private int fansPage = FirstPage;

	private TextView listenText;
	private TextView listenTextView;
	private TextView city;
	private RelativeLayout listenTextLayoutBg;
	private FansAdapter listenAdapter;
	private FansAdapter fansAdapter;

	/**
	 * Button states for setListenTextView; editMe matches none of its branches, so on the own page
	 * only the mine override sets the label.
	 */
	private final int notListen = 0;
	private final int alreadyListen = 1;
	private final int listenEachother = 2;
	private final int editMe = 4;

	/**
	 * Screen y of the title bar's bottom edge, status bar included. Being static, it is measured
	 * once per process and shared by every ProductActivity.
	 */
	private static int titleBarBottom;
	private boolean windowHasFocus;
	/**
	 * Reused buffer for getLocationOnScreen; index 1 holds the y coordinate.
	 */
	private int[] headTabLocation = new int[2];

	/**
	 * Whether the logged-in member follows mid; set by checkHasListen, reqListenNum and the follow
	 * and unfollow requests, and it picks between the follow request and the unfollow dialog when
	 * the button is tapped.
	 */
	private boolean hasListen;

	/**
	 * Shown as the list's empty view: the failure view after a first video load fails, the loading
	 * view while another member's info is fetched.
	 */
	private View mLotLoadFailure;
	private View mLotLoading;
	private TextView title;

	
	private SeekReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_main);
		title = (TextView) findViewById(R.id.title_text);
		// objMemberId picks whose page opens; when absent the page is the logged-in member's.
		mid = getIntent().getStringExtra("objMemberId");
		tipsType = getIntent().getIntExtra("newTipsType", -1);
		int pushId = getIntent().getIntExtra("pushId", -1);

		if (tipsType == 3) {
			// 如果收到了from channel的关注通知，那么清零
			PushManager.getInstance().resetUnReadMsg(3);
		}

		// A positive pushId means the page was opened from a push message, and the click is
		// reported.
		if (pushId > 0) {
			reportPushMsgClick(pushId);
		}

		// Fetched before initUI, because initUI hands localListenGroupList to the adapters.
		if (linkMemberManager == null)
			linkMemberManager = UserManager.getInstance(this)
					.getLinkMemberManager();

		localListenGroupList = linkMemberManager.getGameFriendlistenList();
		// Registered here and removed in onDestroy.
		UserManager.get().setOnUserStateChangeListener(this);

		// Must run before initHeader and before any request listener fires, since they use lsw,
		// headerView and the tab views it finds.
		initUI();
		findViewById(R.id.viewTitlebar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!lsw.isStackFromBottom()){
					lsw.setStackFromBottom(true);
				}
				lsw.setStackFromBottom(false);
			}
		});
		receiver = new SeekReceiver();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, new IntentFilter("game.intent.action.full"));

		// Three cases: no id and not logged in opens login, whose answer onActivityResult handles
		// under 981; no id, or the logged-in member's own id, builds the header from the local
		// Member with mine left true; any other id sets mine false and fetches that member first.
		if (TextUtils.isEmpty(mid)) {
			if (!UserManager.get().isLogin()) {
				startActivityForResult(new Intent(this,
						MemberAuthActivity.class), 981);
			} else {
				initHeader(headerView, UserManager.get().getMember());
			}
		} else {
			if (UserManager.get().getMember() != null) {
				String localid = UserManager.get().getMember().getMemberId()
						+ "";
				if (mid.equals(localid)) {
					initHeader(headerView, UserManager.get().getMember());
					// Returning here skips the remote fetch, so mine stays true.
					return;
				}
			}

			// Must be set before initHeader runs in onSuccess, since initHeader, setListenTextView
			// and the video listener all read it.
			mine = false;
			String url = "http://videoapp.example/user/getUserInfo.do?memberId="
					+ mid;
			new UserRequest(url, new Listener<Member>() {
				@Override
				public void onPreExecute() {
					super.onPreExecute();
					// The loading view stands in for the list until the member arrives; onSuccess
					// clears it with setEmptyView(null). The cast assumes loading_image holds an
					// AnimationDrawable.
					lsw.setEmptyView(mLotLoading);
					final ImageView image = (ImageView) mLotLoading
							.findViewById(R.id.loading_image);
					AnimationDrawable animationDrawable = (AnimationDrawable) image
							.getDrawable();
					animationDrawable.start();
				}

				@Override
				public void onSuccess(Member member) {
					lsw.setEmptyView(null);
					initHeader(headerView, member);

				}


			}).execute();
		}
	}
	

	/**
	 * Receives game.intent.action.full and hands its playProgress, 0 when absent, to the video
	 * adapter's onFullExit; before the first video page builds the adapter it does nothing.
	 */
	private class SeekReceiver extends  BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int playProgress = intent.getIntExtra("playProgress", 0);
			if (videoAdapter != null)
				videoAdapter.onFullExit(playProgress);
		}
	}
	

	/**
	 * Loads one page of ten videos for the video tab. cached false always asks for page 1 and on
	 * success replaces the adapter; cached true asks for the page after the rows already held, or
	 * page 1 when there is no adapter, and appends.
	 */
	private void reqVideolist(final boolean cached) {

		// index counts pages already held, rounding up, with hidden transcoding rows included.
		// Example: 17 rows shown plus 3 hidden gives 20, index 2, so page 3 is asked; 23 in total
		// gives 23 / 10 + 1 = 3, so page 4.
		int index = 0;
		if (cached && null != videoAdapter) {
			int count = videoAdapter.getCount() + hiddenVideos;
			if (count % 10 > 0) {
				index = count / 10 + 1;
			} else {
				index = count / 10;
			}
		}
		// Captured so the listener knows which page answered.
		final int requestPage = index + 1;
		String url = surl;
		url = StrUtil.setUrlParam(url, "pageIndex", "" + (index + 1));
		url = StrUtil.setUrlParam(url, "memberId", mid);
		url = StrUtil.setUrlParam(url, "pageSize", "" + 10);

		ProductRequest request = new ProductRequest(url, new Listener<Product>() {
					@Override
					public void onSuccess(Product product) {
						// A first page starts the hidden count again; hideTransferStateData below
						// adds this page's hidden rows.
						if (requestPage == 1)
							hiddenVideos = 0;
						// Both end calls are made whichever gesture started the request.
						lsw.onRefreshComplete();
						lsw.onLoadMoreComplete();

						TextView text = (TextView) headerView
								.findViewById(R.id.product_video_count_text);
						// product.getCount() is written to both the header tab and the floating
						// tab.
						text.setText(product.getCount() + "");
						TextView floatCountText = (TextView) findViewById(R.id.product_float_video_count_text);
						floatCountText.setText(product.getCount() + "");
						String key = ProductActivity.class.toString();
						// A cached first page is followed, at most once per Tools.isTimeToCheck
						// interval, by a forced reload that rebuilds the adapter; the check time
						// is saved under this class's name.
						if (cached && requestPage <= 1) {
							if (Tools.isTimeToCheck(getApplicationContext(),
									key)) {
								reqVideolist(false);
								Tools.saveLastCheck(getApplicationContext(),
										key);
							}
						}

						mVideoList = product.getVideoList();
						// A page counts as having content when the total count is positive or when
						// it holds any transcoding item. On other members' pages those items are
						// removed before the adapter sees them.
						if (product.getCount() > 0 || haveInTransferStateData(mVideoList, transferState)) {
							if (!mine) {
								hideTransferStateData(mVideoList,transferState);
							}
							// Uncached answers always replace the adapter, so pull-to-refresh
							// drops earlier pages.
							if (!cached) {
								videoAdapter = new ProductAdapter(ProductActivity.this);
								videoAdapter.setDatas(mVideoList);
								videoAdapter.setLongClk(ProductActivity.this);
								lsw.setAdapter(videoAdapter);

							} else {

								if (null == videoAdapter) {
									videoAdapter = new ProductAdapter(ProductActivity.this);
									videoAdapter.setDatas(mVideoList);
									videoAdapter.setLongClk(ProductActivity.this);
									lsw.setAdapter(videoAdapter);
								} else {
									videoAdapter.addDatas(mVideoList);
								}
							}
						} else {
							// An empty answer shows the placeholder only when nothing is loaded;
							// an empty later page leaves the loaded rows alone.
							if (null == videoAdapter || videoAdapter.getCount() <= 0) {
								setVideoEmptyView();
							}
						}
					}

					@Override
					public void onError(NetroidError error) {
						super.onError(error);
						lsw.onRefreshComplete();
						lsw.onLoadMoreComplete();
						// With nothing loaded the failure view stands in for the list; a tap reloads.
						if (null == videoAdapter || videoAdapter.getCount() <= 0) {
							lsw.setEmptyView(mLotLoadFailure);
							mLotLoadFailure.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									reqVideolist(false);
								}
							});
						}
					}
				});
		// Only a cached first page passes false to setForceUpdate; later pages and every uncached
		// request pass true.
		if (cached) {
			if (requestPage <= 1) {
				request.setForceUpdate(false);
			} else {
				request.setForceUpdate(true);
			}
		} else {
			request.setForceUpdate(true);
		}
		request.execute();
	}
	
	/**
	 * 隐藏进行转码的数据
	 * @param list
	 * @param state
	 */
	private void hideTransferStateData(List<GVO> list, int state) {
		// Walks backwards so removing index i doesn't shift the items still to be checked.
		// Example: states [4, 1, 4] removes index 2 then 0, leaves [1] and adds 2 to hiddenVideos.
		// A null list changes nothing.
		if (list !=null) {
			int size = list.size();
			for (int i = size -1; i >= 0; i--) {
				if (list.get(i).getVerifyState() == state) {
					list.remove(i);
					hiddenVideos++;
				}
			}
		}
	}
	
	/**
	 * Returns true on the first item in the given state.
	 */
	private boolean haveInTransferStateData(List<GVO> list, int state) {
		// A null or empty list gives false.
		if (list !=null) {
			int size = list.size();
			for (int i = size -1; i >= 0; i--) {
				if (list.get(i).getVerifyState() == state) {
					return  true;
				}
			}
		}
		return false;
	}

	/**
	 * Fetches mid's follow and fan counts into the header and floating tab labels. It runs on
	 * every onResume, login change and header build, and on refresh in the follow and fan tabs.
	 */
	private void reqListenNum() {

		String listenNumUrl = "http://videoapp.example/focus/getFocusCount.do?objMemberId="
				+ mid;
		UserListenNumRequest listenNumRequest = new UserListenNumRequest(
				listenNumUrl, new Listener<UserListenInfo>() {
					@Override
					public void onSuccess(UserListenInfo usrListenInfo) {
						// The floating labels are written only when the header labels exist;
						// initUI finds all four together.
						if (listenCountTextView != null) {
							listenCountTextView.setText(usrListenInfo.getStarCount()
									+ "");
							floatListenCountTextView
									.setText(usrListenInfo.getStarCount() + "");
						}

						if (null != fansCountTextView) {
							fansCountTextView.setText(usrListenInfo
									.getFansCount() + "");
							floatFansCountTextView.setText(usrListenInfo
									.getFansCount() + "");
						}
						// Only focusRel 3 changes the button, to the mutual state; other values
						// leave it as it was.
						if (usrListenInfo.getFocusRel() == 3) {
							hasListen = true;
							setListenTextView(listenEachother);
						}
					}
				});
		listenNumRequest.execute();
	}

	/**
	 * List position tabChange scrolls to when the floating tab bar is showing.
	 */
	private final int headSelection = 2;
	/**
	 * Next page of the logged-in member's own follow list; reqMineListenList advances it and puts
	 * it back to FirstPage once the list is complete.
	 */
	private int mineListenPage = FirstPage;

	/**
	 * Downloads the logged-in member's whole follow list into localListenGroupList by calling
	 * itself for each next page until a page comes back empty, so a list of 25 takes requests for
	 * pages 1 to 4. The final empty page sets the button to the followed state if mid is in the
	 * list and redraws both follow adapters.
	 */
	private void reqMineListenList(String myMemberid, int page) {
		// Called with the member's own id on every page of the recursion.
		linkMemberManager.addGameFriend(myMemberid);
		int pageSize = 10;
		String myListenUrl = "http://videoapp.example/focus/getStar.do?pageIndex="
				+ page + "&pageSize=" + pageSize + "&memberId=" + myMemberid;

		final String requestMemberid = myMemberid;
		FansRequest myListenRequest = new FansRequest(myListenUrl,
				new Listener<List<GameFriendInfo>>() {
					@Override
					public void onSuccess(List<GameFriendInfo> data) {
						if (data.size() > 0) {
							// init localListenGroupList
							mineListenPage++;
							localListenGroupList.addAll(data);
							// Uses the captured id rather than mid, so the recursion keeps loading
							// the logged-in member's list after initHeader changes mid.
							reqMineListenList(requestMemberid, mineListenPage);
						} else {
							mineListenPage = FirstPage;
							// This local shadows the field; checkHasListen still sets the field
							// when it finds mid.
							boolean hasListen = checkHasListen();
							if (hasListen) {
								setListenTextView(alreadyListen);
							}

							if (null != listenAdapter) {
								listenAdapter.notifyDataSetChanged();
							}
							if (null != fansAdapter) {
								fansAdapter.notifyDataSetChanged();
							}
						}
					}
				});
		myListenRequest.execute();
	}

	/**
	 * Loads one page of memberid's follow list into listenAdapter. cache false clears the adapter
	 * first and ends pull-to-refresh; cache true appends. listenPage moves only after a non-empty
	 * page, so after an empty one the next load-more asks for the same page again.
	 */
	private void reqListenlist(String memberid, int page, final boolean cache) {

		int pageSize = 10;
		String listenUrl = "http://videoapp.example/focus/getStar.do?pageIndex="
				+ page + "&pageSize=" + pageSize + "&memberId=" + memberid;

		FansRequest listenRequest = new FansRequest(listenUrl,
				new Listener<List<GameFriendInfo>>() {
					@Override
					public void onSuccess(List<GameFriendInfo> data) {
						if (data.size() > 0) {
							if (null != listenAdapter) {
								if (!cache) {
									listenAdapter.clearData();
									lsw.onRefreshComplete();
								}
								listenAdapter.addData(data);
							}
							++listenPage;
						} else {
							// An empty page ends the tip flow started by the newTipsType extra.
							tipsType = -1;
							if (!cache) {
								lsw.onRefreshComplete();
							}

							if (null != listenAdapter) {
								listenAdapter.notifyDataSetChanged();
							}
							if (null != fansAdapter) {
								fansAdapter.notifyDataSetChanged();
							}
						}
						lsw.onLoadMoreComplete();
					}
				});
		listenRequest.execute();
	}

	/**
	 * Loads one page of mid's fans into fansAdapter; unlike the follow list, the answer is added
	 * even when empty, and a cache false call clears the adapter first.
	 */
	private void reqFanslist(final int page, final boolean cache) {

		int pageSize = 10;
		String fansUrl = "http://videoapp.example/focus/getFans.do?pageIndex="
				+ page + "&pageSize=" + pageSize + "&memberId=" + mid;

		FansRequest fansRequest = new FansRequest(fansUrl,
				new Listener<List<GameFriendInfo>>() {
					@Override
					public void onSuccess(List<GameFriendInfo> data) {
						if (null != fansAdapter) {
							if (!cache) {
								fansAdapter.clearData();
								lsw.onRefreshComplete();
							}
							fansAdapter.addData(data);
						}
						if (data.size() > 0) {
							++fansPage;
						}

						// Only its side effect on hasListen matters here.
						checkHasListen();

						// 从个人中心入口进来查询粉丝列表时 全部清零
						if (mine && page == FirstPage) {
							Intent it = new Intent(
									"game.intent.action.newtipsclear");
							LocalBroadcastManager.getInstance(ProductActivity.this)
									.sendBroadcast(it);
							NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							nm.cancel(8);
						}

						lsw.onLoadMoreComplete();
					}
				});
		fansRequest.execute();
	}

	/**
	 * Sets the follow button's label, icon and background for state. The plain background is set
	 * first and the followed states swap it; on the own page the label becomes the edit text and
	 * the icon is dropped whatever state was passed. Returns early when initUI hasn't found the
	 * views. Bounds are set because setCompoundDrawables draws nothing for a drawable without
	 * them.
	 */
	private void setListenTextView(int state) {
		if ((listenTextLayoutBg == null) || (listenTextView == null))
			return;
		Drawable drawable = null;
		listenTextLayoutBg
				.setBackgroundResource(R.drawable.product_listen_btn_bg);
		if (state == notListen) {
			listenTextView.setText("关注");
			drawable = getResources().getDrawable(R.drawable.add_listen_plus);
		} else if (state == alreadyListen) {
			listenTextView.setText("已关注");
			listenTextLayoutBg
					.setBackgroundResource(R.drawable.product_haslisten_btn_bg);
			drawable = getResources().getDrawable(
					R.drawable.product_has_listen);
		} else if (state == listenEachother) {
			listenTextView.setText("相互关注");
			listenTextLayoutBg
					.setBackgroundResource(R.drawable.product_haslisten_btn_bg);
			drawable = getResources().getDrawable(
					R.drawable.product_listen_eachother);
		}

		if (mine) {
			listenTextView.setText("编辑");
			drawable = null;
		}

		if (null != drawable) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
		}
		listenTextView.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Puts the medal_gold_3 icon at the right of text, or clears every compound drawable;
	 * initHeader calls it for members whose getIsAnchor() is 1.
	 */
	private void showUpIcon(TextView text, boolean show) {
		if (text != null) {
			if (show) {
				Drawable drawable = getResources().getDrawable(
						R.drawable.medal_gold_3);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				text.setCompoundDrawables(null, null, drawable, null);
			} else {
				text.setCompoundDrawables(null, null, null, null);
			}
		}
	}

	/**
	 * Replaces the list adapter with one placeholder row, but only while the video tab is
	 * selected; in another tab the call does nothing. The row is inflated fresh each time,
	 * ignoring the recycled view, and tapping it starts recording through RecordHelp.
	 */
	private void setVideoEmptyView() {
		if (TAB_ITEM_TYPE == TAB_VIDEO) {
			videoEmptyAapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return 1;
				}

				@Override
				public Object getItem(int i) {
					return null;
				}

				@Override
				public long getItemId(int i) {
					return 0;
				}

				@Override
				public View getView(int position, View view, ViewGroup viewgroup) {
					view = getLayoutInflater().inflate(R.layout.product_empty_view, null);
					TextView text = (TextView) view.findViewById(R.id.text);
					if (mine) {
						SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.no_product_update));
						// Colors characters 8 and 9 of the string blue; the span end 10 is
						// exclusive.
						style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						text.setText(style);
					} else {
						text.setText(R.string.no_product_others);
					}
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							new RecordHelp(ProductActivity.this,false).startRecord();
						}
					});
					return view;
				}
			};
			lsw.setAdapter(videoEmptyAapter);
		}
	}

	/**
	 * Finds every view, wires the list's refresh and load-more to the request for the current tab,
	 * and creates the two FansAdapters.
	 */
	private void initUI() {

		lsw = (MultiListView) findViewById(R.id.product_lsw);
		lsw.setMyScrollHandler(this);
		lsw.setOnRefreshListener(new MultiListView.OnRefreshAndLoadingMoreListener(){
			@Override
			public void onRefresh() {
				if (TAB_ITEM_TYPE == TAB_VIDEO) {
					reqVideolist(false);
				}

				// Refresh in the follow or fan tab also reloads the counts and restarts paging at
				// FirstPage.
				if (TAB_ITEM_TYPE == TAB_LISTEN) {
					reqListenNum();
					listenPage = FirstPage;
					reqListenlist(mid, listenPage, false);
				}

				if (TAB_ITEM_TYPE == TAB_FANS) {
					reqListenNum();
					fansPage = FirstPage;
					reqFanslist(FirstPage, false);
				}
			}

			// Load-more passes true, so each new page is appended.
			@Override
			public void onLoadMore() {
				if (TAB_ITEM_TYPE == TAB_VIDEO) {
					reqVideolist(true);
				}

				if (TAB_ITEM_TYPE == TAB_LISTEN) {
					reqListenlist(mid, listenPage, true);
				}

				if (TAB_ITEM_TYPE == TAB_FANS) {
					reqFanslist(fansPage, true);
				}
			}
			});

		headerView = getLayoutInflater().inflate(R.layout.product_header, null);
		// Being a header view, it shifts item positions in the click handler by
		// getHeaderViewsCount().
		lsw.addHeaderView(headerView);

		headImage = (ImageView) headerView.findViewById(R.id.product_head_image);
		listenTextLayoutBg = (RelativeLayout) headerView
				.findViewById(R.id.product_listen_text_bg);
		listenText = (TextView) headerView.findViewById(R.id.product_listen_text);
		listenTextView = listenText;
		city = (TextView) headerView.findViewById(R.id.product_location_text);

		listenCountTextView = (TextView) headerView
				.findViewById(R.id.product_listen_count_text);
		floatListenCountTextView = (TextView) findViewById(R.id.product_float_listen_count_text);

		fansCountTextView = (TextView) headerView
				.findViewById(R.id.product_fans_count_text);
		floatFansCountTextView = (TextView) findViewById(R.id.product_float_fans_count_text);

		lsw.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long rowid) {
				// Taps in the video tab are left to the video adapter; only follow and fan rows
				// open the tapped member's page as a new ProductActivity.
				if (TAB_ITEM_TYPE != TAB_VIDEO) {
					// Example: with one header view, a tap at position 3 is item 2 of the adapter
					// data; a tap on the header gives -1 and the itemPos check ignores it.
					int itemPos = position;
					int headViewCounts = lsw.getHeaderViewsCount();
					if (headViewCounts > 0) {
						itemPos = position - headViewCounts;
					}

					List<GameFriendInfo> listenList = null;
					if (TAB_ITEM_TYPE == TAB_LISTEN) {
						listenList = listenAdapter.getDataList();
					}
					if (TAB_ITEM_TYPE == TAB_FANS) {
						listenList = fansAdapter.getDataList();
					}
					if (itemPos >= 0) {
						GameFriendInfo gameFriend = listenList.get(itemPos);
						Intent in = new Intent(ProductActivity.this,
								ProductActivity.class);
						in.putExtra("objMemberId", gameFriend.getMemberId());
						startActivity(in);
					}
				}
			}
		});

		headTabLayout = (LinearLayout) findViewById(R.id.product_count_layout);
		floatTabLayout = (LinearLayout) findViewById(R.id.product_float_tab_layout);

		videoCountTab = (RelativeLayout) findViewById(R.id.product_video_count_tab);
		videoCountTab.setOnClickListener(btnListener);

		listenCountTab = (RelativeLayout) findViewById(R.id.product_listen_count_tab);
		listenCountTab.setOnClickListener(btnListener);
		fansCountTab = (RelativeLayout) findViewById(R.id.product_fans_count_tab);
		fansCountTab.setOnClickListener(btnListener);

		floatVideoCountTab = (RelativeLayout) findViewById(R.id.product_float_video_count_tab);
		floatVideoCountTab.setOnClickListener(btnListener);
		floatListenCountTab = (RelativeLayout) findViewById(R.id.product_float_listen_count_tab);
		floatListenCountTab.setOnClickListener(btnListener);
		floatFansCountTab = (RelativeLayout) findViewById(R.id.product_float_fans_count_tab);
		floatFansCountTab.setOnClickListener(btnListener);

		// Both adapters receive localListenGroupList; reqMineListenList and reqFanslist redraw
		// them after that list changes.
		listenAdapter = new FansAdapter(this);
		listenAdapter.setGameFriendList(localListenGroupList);
		fansAdapter = new FansAdapter(this);
		fansAdapter.setGameFriendList(localListenGroupList);
		mLotLoading= findViewById(R.id.loadingview);
		mLotLoadFailure= findViewById(R.id.loadFailure);
		TextView textView = (TextView) mLotLoadFailure
				.findViewById(R.id.loading_failure_text);
		SpannableStringBuilder style = new SpannableStringBuilder(
				getString(R.string.loading_failure));
		// Same blue span on characters 8 and 9 as the empty-view text.
		style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(style);

	}

	/**
	 * Each tab exists twice, in the header and in the floating bar; both copies set TAB_ITEM_TYPE
	 * and call tabChange, and initHeader clicks the header fans tab directly when tipsType is 3.
	 */
	OnClickListener btnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.product_video_count_tab:
			case R.id.product_float_video_count_tab:
				TAB_ITEM_TYPE = TAB_VIDEO;
				tabChange(TAB_ITEM_TYPE);
				break;

			case R.id.product_listen_count_tab:
			case R.id.product_float_listen_count_tab:
				TAB_ITEM_TYPE = TAB_LISTEN;
				tabChange(TAB_ITEM_TYPE);
				break;
			case R.id.product_fans_count_tab:
			case R.id.product_float_fans_count_tab:
				TAB_ITEM_TYPE = TAB_FANS;
				tabChange(TAB_ITEM_TYPE);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Fills the header from member and starts the page's loads. A non-null member overwrites mid
	 * with its id, so an own-page call with an empty mid gets the real id before any request uses
	 * it. With a null member the name, avatar, button and location parts are skipped.
	 */
	private void initHeader(View headerView, Member member) {
		if (member != null) {
			mid = member.getMemberId() + "";
			title.setText(member.getNickname());
			if (member.getIsAnchor() == 1) {
				showUpIcon(title, true);
			}
		}

		// The own follow list is downloaded only when it is still empty and someone is logged in.
		if (localListenGroupList.size() == 0 && UserManager.get().isLogin()) {
			Member localM = UserManager.get().getMember();
			if (null != localM)
				reqMineListenList(String.valueOf(localM.getMemberId()),
						mineListenPage);
		}

		// Runs before the button is set below, so hasListen is already true if the local list
		// holds mid; when that list is still loading, reqMineListenList sets the button later.
		checkHasListen();

		// performClick runs btnListener, so the fans tab opens and loads the same way as after a
		// tap, and no video page is requested.
		if (tipsType == 3) {
			fansCountTab.performClick();
		} else {
			reqVideolist(true);
		}
		if (member != null) {
			Netroid.displayImage(member.getPhoto(), headImage,
					R.drawable.aboutme_login_default_head,
					R.drawable.aboutme_login_default_head);
			if (TextUtils.isEmpty(member.getNickname())) {
				listenText.setText(R.string.default_member_nickname);
			} else {
				listenText.setText(member.getNickname());
			}
			if (!mine) {
				if (!hasListen) {
					setListenTextView(notListen);
				} else {
					setListenTextView(alreadyListen);
				}
			} else {
				// editMe falls through setListenTextView's branches; the mine override supplies
				// the edit label.
				setListenTextView(editMe);
			}
			// Not logged in opens login; on another member's page it follows, or asks before
			// unfollowing if already followed; on the own page it opens MemberInfoActivity.
			listenTextLayoutBg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (UserManager.get().isLogin()) {
						if (!mine) {
							if (hasListen) {
								showCancelListenDialog();
							} else {
								submitListenMember(mid);
							}
						} else {
							startActivity(new Intent(ProductActivity.this,MemberInfoActivity.class));
						}
					} else {
						startActivity(new Intent(ProductActivity.this,MemberAuthActivity.class));
					}
				}
			});
			if(TextUtils.isEmpty(member.getLocation())){
				city.setText(R.string.location_unknow);
			}else{
				city.setText(member.getLocation());
			}
		}

		// Only the follow adapter is told this is the own page; the fans adapter is not.
		if (mine) {
			listenAdapter.setMineProduct(mine);
		}
		reqListenNum();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// getHeight() is zero until the title bar has been laid out, so the value is taken on
		// focus; once titleBarBottom is positive, later focus changes reuse it.
		windowHasFocus = hasFocus;
		// Measured only once the window has focus, and only while titleBarBottom is unset.
		if (hasFocus && titleBarBottom <= 0) {
			titleBarBottom = getStatusBarHeight();
			View titleBar = findViewById(R.id.viewTitlebar);
			if (titleBar != null) {
				titleBarBottom += titleBar.getHeight();
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Shows the floating tab bar once the header's tab row has scrolled up to or under the title
	 * bar's bottom edge, and hides it otherwise. Example: status bar 50 plus title bar 96 gives
	 * 146; a tab row at y 140 shows the floating bar, at y 300 hides it. Does nothing before the
	 * window has focus, while titleBarBottom may still be unset.
	 */
	private void updateFloatTabVisibility() {
		if (!windowHasFocus)
			return;
		headTabLayout.getLocationOnScreen(headTabLocation);
		if ((headTabLocation[1] - titleBarBottom) <= 0) {
			floatTabLayout.setVisibility(View.VISIBLE);
		} else {
			floatTabLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void handleListViewScroll() {
		updateFloatTabVisibility();
	}

	/**
	 * Reads the platform's status_bar_height dimension; if the identifier lookup returns 0,
	 * getDimensionPixelSize throws.
	 */
	public static int getStatusBarHeight() {
		return Resources.getSystem().getDimensionPixelSize(
				Resources.getSystem().getIdentifier("status_bar_height",
						"dimen", "android"));
	}

	/**
	 * From the own page, back goes to MainActivity first when MainActivity.LOAD is false;
	 * otherwise the page just finishes.
	 */
	public void onBackClick(View v) {
		if(mine && !MainActivity.LOAD){
			startActivity(new Intent(ProductActivity.this, MainActivity.class));
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Same rule as onBackClick; the super call covers the usual finish.
		if (mine && !MainActivity.LOAD) {
			startActivity(new Intent(ProductActivity.this, MainActivity.class));
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Moves the underline to the chosen tab in both tab rows, then puts that tab's adapter on the
	 * shared list. The video tab reuses its adapter if it has rows and otherwise loads; the follow
	 * and fan tabs request page one only when their adapter is empty, and swap the adapter in at
	 * once so rows appear when the request answers.
	 */
	private void tabChange(int tabItemType) {
		switch (tabItemType) {
		case TAB_VIDEO:
			videoCountTab.findViewById(R.id.product_video_count_tab_line).setVisibility(View.VISIBLE);
			listenCountTab.findViewById(R.id.product_listen_count_tab_line).setVisibility(View.GONE);
			fansCountTab.findViewById(R.id.product_fans_count_tab_line).setVisibility(View.GONE);
			floatVideoCountTab.findViewById(R.id.product_float_video_count_tab_line).setVisibility(View.VISIBLE);
			floatListenCountTab.findViewById(R.id.product_float_listen_count_tab_line).setVisibility(View.GONE);
			floatFansCountTab.findViewById(R.id.product_float_fans_count_tab_line).setVisibility(View.GONE);
			
			if (mVideoList != null && videoAdapter != null && videoAdapter.getCount() > 0) {
				lsw.setAdapter(videoAdapter);
				if (floatTabLayout.getVisibility() == View.VISIBLE) {
					lsw.setSelection(headSelection);
				}
			} else {
				// Cached true with no adapter asks for page 1 and creates one; with an adapter it
				// asks for the next page.
				reqVideolist(true);
			}
			break;

		case TAB_LISTEN:
			videoCountTab.findViewById(R.id.product_video_count_tab_line).setVisibility(View.GONE);
			listenCountTab.findViewById(R.id.product_listen_count_tab_line).setVisibility(View.VISIBLE);
			fansCountTab.findViewById(R.id.product_fans_count_tab_line).setVisibility(View.GONE);
			floatVideoCountTab.findViewById(R.id.product_float_video_count_tab_line).setVisibility(View.GONE);
			floatListenCountTab.findViewById(R.id.product_float_listen_count_tab_line).setVisibility(View.VISIBLE);
			floatFansCountTab.findViewById(R.id.product_float_fans_count_tab_line).setVisibility(View.GONE);
			
			if (listenAdapter.getDataList().size() <= 0) {
				// cache true appends to the empty adapter and leaves pull-to-refresh alone;
				// listenPage is not reset here.
				reqListenlist(mid, FirstPage, true);
			}
			lsw.setAdapter(listenAdapter);
			if (floatTabLayout.getVisibility() == View.VISIBLE) {
				lsw.setSelection(headSelection);
			}
			ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "listen_fans", "关注和粉丝项点击");
			break;

		case TAB_FANS:
			videoCountTab.findViewById(R.id.product_video_count_tab_line).setVisibility(View.GONE);
			listenCountTab.findViewById(R.id.product_listen_count_tab_line).setVisibility(View.GONE);
			fansCountTab.findViewById(R.id.product_fans_count_tab_line).setVisibility(View.VISIBLE);
			floatVideoCountTab.findViewById(R.id.product_float_video_count_tab_line).setVisibility(View.GONE);
			floatListenCountTab.findViewById(R.id.product_float_listen_count_tab_line).setVisibility(View.GONE);
			floatFansCountTab.findViewById(R.id.product_float_fans_count_tab_line).setVisibility(View.VISIBLE);
			
			if (fansAdapter.getDataList().size() <= 0) {
				// cache false clears the adapter and ends any refresh animation.
				reqFanslist(FirstPage, false);
			}
			lsw.setAdapter(fansAdapter);
			if (floatTabLayout.getVisibility() == View.VISIBLE) {
				lsw.setSelection(headSelection);
			}
			ReportUtil.onEvent(GameVisionApp.getGameVisionApp()
					.getApplicationContext(), "listen_fans", "关注和粉丝项点击");
			break;
		}
	}

	// 关注用户
	private void submitListenMember(final String memberid) {
		// On success adds the member to LinkMemberManager, marks the button followed and
		// broadcasts add_listen locally with the id. No onError is overridden, so a failed request
		// leaves the button as it was.
		String submitListenUrl = "http://videoapp.example/focus/add.do?starStr=" + memberid;
		new ListenMemberRequest(submitListenUrl,
				new Listener<Respond>() {
					@Override
					public void onSuccess(Respond respond) {

						if (linkMemberManager != null)
							linkMemberManager.addGameFriend(memberid);
						hasListen = true;
						setListenTextView(alreadyListen);
						notiyAddListenMember(memberid);
					}
				}).execute();
	}

	// 取消关注用户
	private void cancelListenMember(final String memberid) {
		// On success removes the member from LinkMemberManager, sets the button back to the follow
		// state and broadcasts cancel_listen locally with the id.
		String cancelUrl = "http://videoapp.example/focus/del.do?star=" + memberid;
		new ListenMemberRequest(cancelUrl,
				new Listener<Respond>() {
					@Override
					public void onSuccess(Respond respond) {
						if (linkMemberManager != null)
							linkMemberManager.removeGameFriend(memberid);
						hasListen = false;
						setListenTextView(notListen);
						notifyCancelListenMember(memberid);
					}
				}).execute();
	}

	/**
	 * Local broadcasts reach only receivers registered with this app's LocalBroadcastManager.
	 */
	private void notiyAddListenMember(String memberid) {
		Intent it = new Intent("game.intent.action.add_listen");
		it.putExtra("memberid", memberid);
		LocalBroadcastManager.getInstance(ProductActivity.this).sendBroadcast(
				it);
	}

	private void notifyCancelListenMember(String memberid) {
		Intent it = new Intent(
				"game.intent.action.cancel_listen");
		it.putExtra("memberid", memberid);
		LocalBroadcastManager.getInstance(ProductActivity.this).sendBroadcast(
				it);
	}

	/**
	 * The dialog reports the array index of the tapped button: 1, common_ok, unfollows mid, and
	 * the other buttons close it without action.
	 */
	private void showCancelListenDialog() {
		CustomDialog dialog = new CustomDialog(ProductActivity.this,
				new CustomDialogClickListener() {
					@Override
					public void onButtonClick(int which) {
						if (which == 1) {
							cancelListenMember(mid);
						}
					}
				},
				new int[] { R.string.cancel_listen_user,
						R.string.common_ok,
						R.string.common_string_cancel });
		dialog.show();
	}

	/**
	 * Linear scan of localListenGroupList for mid by string equality. It only ever sets hasListen
	 * to true, never to false; an empty list returns false and leaves hasListen as it was.
	 */
	private boolean checkHasListen() {
		boolean found = false;
		for (int i = 0; i < localListenGroupList.size(); i++) {
			GameFriendInfo localMem = localListenGroupList.get(i);
			if (localMem.getMemberId().equals(mid)) {
				found = true;
				hasListen = true;
				break;
			}
		}
		return found;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts reload each time the page comes back to the front, and fan rows are redrawn
		// against the current follow list.
		reqListenNum();
		if (null != fansAdapter)
			fansAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops video playback when the page leaves the screen; the catch covers a missing adapter
		// or player, as before any video page has loaded.
		try {
			videoAdapter.getPlayer().stopPlayback();
		} catch (NullPointerException e) {

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login started from onCreate uses 981. Result 214 builds the own page with the
		// now logged-in member; any other result closes the page, which has no member to show.
		if (requestCode == 981) {
			switch (resultCode) {
			case 214:
				initHeader(headerView, UserManager.get().getMember());
				break;
			default:
				finish();
				break;
			}
		}
	}

	@Override
	public void onUserStateChange(Member user) {
		// On login, fetches the own follow list if it is still empty and reloads the counts; while
		// logged out nothing happens.
		if (UserManager.get().isLogin()) {
			if (localListenGroupList.size() == 0) {
				Member localM = UserManager.get().getMember();
				reqMineListenList(String.valueOf(localM.getMemberId()),
						mineListenPage);
			}
			reqListenNum();
		}
	}

	@Override
	public void onUserLogout() {
		// Emptying the list makes checkHasListen find nothing and lets the next login download it
		// again.
		if (null != localListenGroupList)
			localListenGroupList.clear();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registrations made in onCreate and initUI: the adapters' receivers, the
		// full-screen receiver and the user-state listener.
		super.onDestroy();
		
		if (null != listenAdapter) {
			listenAdapter.setUnregisterReceiver();
		}
		if (null != fansAdapter) {
			fansAdapter.setUnregisterReceiver();
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		UserManager.get().removeUserChangerListener(this);
	}

	@SuppressWarnings("unused")
	private void upDateUserInfo(Member member) {
		if (null != member) {
			Netroid.displayImage(member.getPhoto(), headImage,
					R.drawable.aboutme_login_default_head,
					R.drawable.aboutme_login_default_head);
			city.setText(member.getLocation());
			title.setText(member.getNickname());
			if (member.getIsAnchor() == 1 ) {
				showUpIcon(title, true);
			}
		}
	}

	/**
	 * Sends a click report for the push message; the empty onSuccess means the answer is not used.
	 */
	private void reportPushMsgClick(int pushId) {
		if (pushId > 0) {
			String url = "http://videoapp.example/stat/pushClick.do?pushId="
					+ pushId;
			new PushMsgReportRequest(url,
					new Listener<Respond>() {

						@Override
						public void onSuccess(Respond respond) {

						}

					}).execute();
		}

	}

	/**
	 * Deletion is offered only on the own page, but the long click is consumed with true on every
	 * page, so no item click follows it. The delete request goes out without a listener and the
	 * row leaves the adapter at once, before the server answers; deleting the last row brings back
	 * the placeholder.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		if (mine) {
			CustomDialog dialog = new CustomDialog(ProductActivity.this,
					new CustomDialogClickListener() {
						@Override
						public void onButtonClick(int which) {
							// Entry 2 of the array below is the delete button.
							if (which == 2) {
								Object o = videoAdapter.getItem(position);
								// The instanceof check skips rows that aren't videos.
								if(o instanceof GVO ){
									GVO gvo = (GVO) o;
									String url = "http://videoapp.example/video/delVideoRec.do?videoRecId="+ gvo.getVideoRecId();
									new SubmitRequest(url, null).execute();
									videoAdapter.remove(gvo);
									if (videoAdapter.getCount() == 0) {
										setVideoEmptyView();
									}
								}
							}
						}
					} , new int[] { R.string.product_del_title, R.string.cancel, R.string.delete});
			dialog.show();
			ReportUtil.onEvent(GameVisionApp.getGameVisionApp().getApplicationContext(), "productLongClick", "作品长按删除");
		}
		return true;
	}

}
