/*
 * Shows a paged grid of videos for the current game, narrowed by up to three levels of filter
 * conditions. On activity creation it binds views found in the host activity and builds the popup
 * filter menu, which creates the three filter adapters. It then starts two requests: one for the
 * filter options, which are parsed into three FilterInfo lists, and one for page 1 of videos.
 * Picking a filter option or pulling the header reloads page 1 and replaces the list, while
 * pulling the footer appends the page held in allGVOPageIndex. The request callbacks switch the
 * loading, failure and empty views, and a click on the failure view retries both requests.
 */
package com.duowan.gamevision.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.activitys.BasicFragment;
import com.duowan.gamevision.activitys.NgcDetailsActivity;
import com.duowan.gamevision.activitys.PlayMainActivity;
import com.duowan.gamevision.bean.Condition;
import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.bean.StrategyData;
import com.duowan.gamevision.net.request.StrategyDataRequest;
import com.duowan.gamevision.net.request.WithCondRequest;
import com.duowan.gamevision.utils.RecordHelp;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NgcDetailsAllFragment extends BasicFragment 
                                    implements PullToRefreshView.OnHeaderRefreshListener,
                                                PullToRefreshView.OnFooterRefreshListener{

	/**
	 * The same list instance is handed to the video adapter in onCreateView, so every change here
	 * must be followed by notifyDataSetChanged for the grid to show it.
	 */
	private List<GVO> mNgcDetailsGVOList = new LinkedList<GVO>();
	private View header,emptyView;
	
	/**
	 * isFilterMenuExpand decides whether a press on the filter button opens or closes the popup.
	 * isShowFilterMenuFlag is a one-shot request, consumed in onHiddenChanged, to open the menu
	 * when this fragment is next shown.
	 */
	private boolean isFilterMenuExpand,isShowFilterMenuFlag;
	private FrameLayout ngcDetailsFramelayout;
	
	private View mLotLoading;
    private View mLotLoadFailure;
	
	private PullToRefreshView mPullToRefreshView;
	private NgcDetailsFilterMenu filterMenu;
	private StrategyDataRequest strategyDataRequest;
	private WithCondRequest withCondsstrategyDataRequest;
	
	private NgcDetailsActivity.NgcDetailsVideoAdapter ngcDetailsVideoAdapter;
	private NgcDetailsFilterAdapter filterFirstLevelAdapter,filterSecondLevelAdapter,filterThirdLevelAdapter;
	
	private ImageButton tabFilterBtn;
	private ImageView recordImg;
	private TextView filterViewText;
	/**
	 * The page the next footer pull asks for. It starts at 1 and only onSuccess raises it, to page
	 * + 1 (at least 2), so a value of 1 means no page load has succeeded yet.
	 */
	private int allGVOPageIndex = 1;
	private GridView ngcDetailsAllGridView,filterFirstLevelGridView,filterSecondLevelGridView,filterThirdLevelGridView;
	
	private final int FirstPage = 1;
	private final int PageSize = 10;
	/**
	 * Condition ids sent as cond1..cond3. 0 is the id of each level's seeded first entry, which is
	 * also the entry re-selected when the menu opens.
	 */
	private int filterFirstCond = 0,filterSecondCond = 0,filterThirdCond = 0;
	/**
	 * The display name of the chosen option per level, at index level - 1. Empty and "全部" names
	 * are left out of the filter summary text.
	 */
	private String[] filterStr = {"","",""};
	
	/**
	 * Options per level, each seeded with the item-0 entry in setupFilterMenuListener and then
	 * extended from the filter-options response. The filter adapters wrap these same lists.
	 */
	private ArrayList<FilterInfo> filterFirstLeveList = new ArrayList<FilterInfo>();
	private ArrayList<FilterInfo> filterSecondLevelList = new ArrayList<FilterInfo>();
	private ArrayList<FilterInfo> filterThirdLevelList = new ArrayList<FilterInfo>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ngc_details_all_fragment_layout, container, false);
		// The adapter is created here, before onActivityCreated binds it to the grid, and it
		// shares mNgcDetailsGVOList.
		ngcDetailsVideoAdapter = new NgcDetailsActivity.NgcDetailsVideoAdapter(
				getActivity(), mNgcDetailsGVOList);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Views are looked up in the host activity rather than in rootView, so the activity's
		// layout must already hold these ids when this runs.
		mLotLoading = getActivity().findViewById(R.id.ngc_details_loadingview);
        mLotLoadFailure = getActivity().findViewById(R.id.ngc_details_loadFailure);
        currLoadingUI();
        mPullToRefreshView = (PullToRefreshView) getActivity().findViewById(R.id.pull_refresh_allview);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        
        // This must be built before requestStrategyData. Its constructor assigns the three filter
        // grid fields and creates the filter adapters that handleFilterResultData notifies.
        filterMenu = new NgcDetailsFilterMenu(getActivity());
        filterViewText = (TextView) getActivity().findViewById(R.id.ngc_details_filter_text);
		tabFilterBtn = (ImageButton) getActivity().findViewById(R.id.tab_filter_btn);
        
		ngcDetailsAllGridView = (GridView) getActivity().findViewById(R.id.ngc_details_grid_allvideos);
		ngcDetailsAllGridView.setAdapter(ngcDetailsVideoAdapter);
		
		ngcDetailsFramelayout = (FrameLayout) getActivity().findViewById(R.id.ngc_details_framelayout);
		
		emptyView = getActivity().findViewById(R.id.ngc_details_empty_view);
		TextView text = (TextView)emptyView.findViewById(R.id.text);
		SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.no_product_update));
		// Colors the characters at indexes 8 and 9 blue. The string must be at least 10 characters
		// long, or setSpan throws.
		style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		text.setText(style);
        
		// Listeners are attached only after emptyView and the grids are bound, because
		// setupUIListener dereferences them.
		setupUIListener();
		requestStrategyData();
		// The two requests run independently. This page request uses the current conditions, all 0
		// at this point.
		requestStrategyConditionData(FirstPage, false);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	private void setupUIListener()
	{
		// Toggles the menu on the press itself. Returning false leaves the event to the button's
		// own touch handling.
		tabFilterBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Presses are ignored while this fragment is hidden, so a hidden tab cannot
					// open its popup.
					if(!isFragmentHidden())
					{
						if(!isFilterMenuExpand)
						{
							showFilterMenu(view);
						}else
						{
							hideFilterMenu();
						}
					}
				}
				return false;
			}
		});
		
		// Dims the record image to 20% while a finger drags the grid and restores it once
		// scrolling stops. recordImg has to be supplied through setRecordImg before the first
		// scroll.
		ngcDetailsAllGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    recordImg.setAlpha(0.2f);
                }
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    recordImg.setAlpha(1.0f);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
		
		ngcDetailsAllGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
						{
							// The position indexes mNgcDetailsGVOList directly, the same list the
							// grid adapter shows. A null entry opens nothing.
							GVO video = mNgcDetailsGVOList.get(position);
			                if (video != null) {
			                    Intent it = new Intent(getActivity(), PlayMainActivity.class);
			                    it.putExtra("videoRecId", video.getVideoRecId());
			                    startActivity(it);
			                }
						}
		});
		
		//点击录屏
		emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts recording from the empty view, which a successful load shows only when
                // the list ended up empty.
                new RecordHelp(getActivity(),false).startRecord();
            }
        });
	}
	
	/**
	 * Fetches the filter options for iGameID. Its result feeds handleFilterResultData, and it
	 * shares the loading and failure views with the page request.
	 */
	private void requestStrategyData() {
		strategyDataRequest = new StrategyDataRequest("http://video.example/video/searchIndex.do?gameId="
                + NgcDetailsActivity.iGameID, new Listener<StrategyData>() {
            @Override
            public void onPreExecute() {
            	currLoadingUI();
                super.onPreExecute();
            }
            @Override
            public void onSuccess(StrategyData response) {
            	handleFilterResultData(response);
            }
            @Override
            public void onCancel() {
                super.onCancel();
            }
            @Override
            public void onFinish() {
            	// A failure view, this request's or the page request's, stays for its retry.
            	if (mLotLoadFailure.getVisibility() != View.VISIBLE)
            	{
            		currLoadingFinishUI();
            	}
                super.onFinish();
            }
            @Override
            public void onError(NetroidError error) {
                // Shows the retry view and ends any pull gesture, so the header or footer does not
                // stay in its refreshing state.
                currLoadingFailureUI();
                resetNextLoadingUI();
                super.onError(error);
            }
        });
        strategyDataRequest.execute();
	}
	
	/**
	 * Loads one page of videos with the current three conditions. refreshData true replaces the
	 * list on success; false appends. Example: a footer pull with allGVOPageIndex 3 and conditions
	 * 2,0,0 asks for pageIndex=3&cond1=2&cond2=0&cond3=0&pageSize=10 and adds the results after
	 * the existing items.
	 */
	private void requestStrategyConditionData(final int page,final boolean refreshData){
		withCondsstrategyDataRequest = new WithCondRequest("http://video.example/video/searchCond.do"
				+ "?gameId=" + NgcDetailsActivity.iGameID
				+ "&pageIndex=" + page
				+ "&cond1=" + this.filterFirstCond 
				+ "&cond2=" + this.filterSecondCond 
				+ "&cond3=" + this.filterThirdCond
				+ "&pageSize=" + this.PageSize,
				new Listener<List<GVO>>() {
            @Override
            public void onPreExecute() {
            	// The full-screen loading view is shown only for a first-page load into an empty
            	// grid, so pull refreshes and next-page loads keep the items visible.
            	if( (page == FirstPage) &&
            			(mNgcDetailsGVOList.size() == 0) )
            	{
            		currLoadingUI();
            	}
                super.onPreExecute();
            }
            @Override
            public void onSuccess(List<GVO> response) {
            	if(refreshData)
            	{
            		// Clearing waits until a response arrives, so a failed refresh keeps the old
            		// items. Example: with 30 items shown, a header pull returning 10 leaves the
            		// list holding those 10.
            		clearNgcDetailsVideoData();
            	}
            	mNgcDetailsGVOList.addAll(response);
            	ngcDetailsVideoAdapter.notifyDataSetChanged();
            	// After page 1 succeeds the index becomes 2, so the next footer pull asks for page
            	// 2. An empty response still advances the index; a failed one leaves it.
            	allGVOPageIndex = page + 1; // Loading ok and next load pageIdx add 1
            	currLoadingFinishUI();
            	
            	// The empty view follows the list size after merging, so an empty next page leaves
            	// it hidden while earlier items remain.
            	if (mNgcDetailsGVOList.size() == 0)
				{
					showEmptyView(true);
				} 
            	else
				{
					showEmptyView(false);
				}
            }
            @Override
            public void onCancel() {
                super.onCancel();
            }
            @Override
            public void onError(NetroidError error) {
            	// Items on screen stay; the failure view only stands in for an empty grid.
            	if (mNgcDetailsGVOList.size() == 0)
            	{
            		currLoadingFailureUI();
            	}
                resetNextLoadingUI();
                super.onError(error);
            }
            @Override
            public void onFinish() {
            	// An index of 1 with no items means no page load has succeeded yet, and the retry
            	// view replaces the loading view. After an empty but successful first page the
            	// index is 2, so the empty view stays instead.
            	if( (allGVOPageIndex == FirstPage) &&
            			(mNgcDetailsGVOList.size() == 0) )
            	{
            		currLoadingFailureUI();
            	}
            	// Pull states are completed here as well, because onSuccess does not complete them
            	// itself.
            	resetNextLoadingUI();
                super.onFinish();
            }
        });
		withCondsstrategyDataRequest.execute();
	}
	
	private void clearNgcDetailsVideoData()
	{
		mNgcDetailsGVOList.clear();
		ngcDetailsVideoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Merges the options response into the three level lists. Map keys are read as 1 to n, where n
	 * is the map's size, and a key with no list is skipped. Each condition goes to the list for
	 * its level; levels other than 1, 2 and 3 are dropped.
	 */
	private void handleFilterResultData(StrategyData data) 
	{	
		Map<Integer, List<Condition>> conditionMap = data.getCondInfo();
		int conditionMapSize = conditionMap.size();
		for(int i=1;i<= conditionMapSize;i++)
		{
			List<Condition> conditionList = conditionMap.get(i);
			if(conditionList != null)
			{
				int condListSize = conditionList.size();
				for(int k=0;k<condListSize;k++)
				{
					Condition cond = conditionList.get(k);
					int level = cond.getLevel();
					int item = cond.getItem();
					String itemName = cond.getItemName();
					if(level == 1)
					{
						// Items already present, including the seeded id 0, are not added again,
						// so a retried request does not duplicate options. Example: level-1 items
						// 3, 3, 5 arriving give the list 0, 3, 5.
						boolean getResult = getConditionItem(filterFirstLeveList,item);
						if(getResult == false)
						filterFirstLeveList.add(new FilterInfo(item,itemName));
					}else if(level == 2)
					{
						boolean getResult = getConditionItem(filterSecondLevelList,item);
						if(getResult == false)
						filterSecondLevelList.add(new FilterInfo(item,itemName));
					}else if(level == 3)
					{
						boolean getResult = getConditionItem(filterThirdLevelList,item);
						if(getResult == false)
						filterThirdLevelList.add(new FilterInfo(item,itemName));
					}
				}
			}
		}
		
		// The adapters wrap these same lists, so notifying them redraws the menu grids. A level
		// left with only its seeded entry is hidden in showWindow.
		filterFirstLevelAdapter.notifyDataSetChanged();
		filterSecondLevelAdapter.notifyDataSetChanged();
		filterThirdLevelAdapter.notifyDataSetChanged();
	}

	/**
	 * Linear search by item id that stops at the first match. It returns false for an empty list.
	 */
	private boolean getConditionItem(List<FilterInfo> list,int cond)
	{
		boolean result = false;
		int size = list.size();
		for(int i=0;i<size;i++)
		{
			FilterInfo filterInfo = list.get(i);
			if(filterInfo.item == cond)
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Highlights position 0, the seeded item-0 entry, in each level's grid. resetFilterCond zeroes
	 * the matching conditions.
	 */
	private void resetFiltersOnScreen() 
	{
        NgcDetailsFilterAdapter adapterFirst = ((NgcDetailsFilterAdapter) filterFirstLevelGridView.getAdapter());
        adapterFirst.setSelection(0);
        adapterFirst.notifyDataSetChanged();

        NgcDetailsFilterAdapter adapterSecond = ((NgcDetailsFilterAdapter) filterSecondLevelGridView.getAdapter());
        adapterSecond.setSelection(0);
        adapterSecond.notifyDataSetChanged();

        NgcDetailsFilterAdapter adapterThird = ((NgcDetailsFilterAdapter) filterThirdLevelGridView.getAdapter());
        adapterThird.setSelection(0);
        adapterThird.notifyDataSetChanged();
    }

    /**
     * Builds the filter summary from filterStr, skipping null, empty and "全部" names and joining
     * the rest with " | ". Example: {"A", "全部", "C"} gives "A | C". If nothing remains, or
     * visiable is false, the text is hidden.
     */
    private void setFilterTextVisiable(boolean visiable) 
    {
        if (filterViewText != null) 
        {
            if (visiable) 
            {
            	String filterStrsText = "";
            	for(int i=0;i<filterStr.length;i++)
            	{
            		if(filterStr[i] != null && !"".equals(filterStr[i]) &&
            				!filterStr[i].equals("全部"))
	            	{
	            		if(filterStrsText.length() > 0)
	            		{
	            			filterStrsText += " | " + filterStr[i];
	            		}else
	            		{
	            			filterStrsText = filterStr[i];
	            		}
	            	}
            	}
            	
                if (filterStrsText.length() > 0) 
                {
                    filterViewText.setText(filterStrsText);
                    filterViewText.setVisibility(View.VISIBLE);
                } else 
                {
                    filterViewText.setVisibility(View.GONE);
                }
            } else 
            {
                filterViewText.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets all three conditions to 0 and clears the names. No request is sent here, so the shown
     * list keeps its items until an option is picked or a pull happens.
     */
    private void resetFilterCond() 
	{
		filterFirstCond = 0;
		filterStr[0] = filterStr[1] = filterStr[2] = "";
		filterSecondCond = 0;
		filterThirdCond = 0;
	}
    
    /**
     * Each opening resets the on-screen selection to the first entry of every level and zeroes the
     * conditions, so the menu opens with nothing chosen.
     */
    private void showFilterMenu(View view) 
	{
    	ngcDetailsFramelayout.setVisibility(View.VISIBLE);
		filterMenu.showWindow(view);
		isFilterMenuExpand = true;
		setNgcTabAllLayoutExpand(isFilterMenuExpand);
		resetFilterCond();
	}

	/**
	 * dismiss inside hideWindow also fires the popup's dismiss listener, which repeats the flag
	 * and frame-layout updates.
	 */
	private void hideFilterMenu() 
	{
		ngcDetailsFramelayout.setVisibility(View.GONE);
		filterMenu.hideWindow();
		isFilterMenuExpand = false;
	}

    @Override
    public void onHiddenChanged(boolean hidden) 
    {    	
    	// On becoming visible, a fragment whose first load never succeeded shows the retry view.
    	// Otherwise a pending menu request is consumed once and opens the menu under the filter
    	// button.
    	if(!hidden)
    	{
    		if( (allGVOPageIndex == FirstPage) &&
        			(mNgcDetailsGVOList.size() == 0) )
        	{
        		currLoadingFailureUI();
        	}else if(isShowFilterMenuFlag)
    		{
    			isShowFilterMenuFlag = false;
    			showFilterMenu(tabFilterBtn);
    		}
    	}
    	super.onHiddenChanged(hidden);
    }
	
	/**
	 * The flag is only stored here. It takes effect at the next onHiddenChanged(false), provided a
	 * page has loaded or items are present.
	 */
	public void setShowFilterMenuFlag(boolean isShow){
		isShowFilterMenuFlag = isShow;
	}
	private void showEmptyView(boolean visible) {
	    if (visible) {
	        emptyView.setVisibility(View.VISIBLE);
	    }
	    else {
	        emptyView.setVisibility(View.GONE);
	    }
	}

	/**
	 * Does nothing while the fragment is not added. Otherwise it shows the loading view in place
	 * of the failure view and starts the loading image's frames, which requires that image's
	 * drawable to be an AnimationDrawable.
	 */
	private void currLoadingUI() {
		if(isAdded())
		{
			mLotLoading.setVisibility(View.VISIBLE);
			mLotLoadFailure.setVisibility(View.GONE);
			ImageView image = (ImageView) mLotLoading.findViewById(R.id.ngc_details_loading_image);
			AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
			animationDrawable.start();
		}
	}
	
	private void currLoadingFinishUI() 
	{
		mLotLoading.setVisibility(View.GONE);
		mLotLoadFailure.setVisibility(View.GONE);
	}

	/**
	 * Swaps the loading view for the retry view and colors characters 8 and 9 of its text blue. A
	 * click reloads both the filter options and page 1, replacing the list on success.
	 */
	private void currLoadingFailureUI() {
		if(isAdded())
		{
			mLotLoading.setVisibility(View.GONE);
			mLotLoadFailure.setVisibility(View.VISIBLE);
			TextView textView = (TextView)mLotLoadFailure.findViewById(R.id.ngc_details_loading_failure_text);
			SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.loading_failure));
			style.setSpan(new ForegroundColorSpan(Color.BLUE), 8, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			textView.setText(style);
			mLotLoadFailure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					requestStrategyData();
					requestStrategyConditionData(FirstPage, true);
				}
			});
		}
	}

	/**
	 * Completes both pull gestures whichever one started the request, so a single call covers
	 * header and footer pulls alike.
	 */
	private void resetNextLoadingUI() 
	{
		mPullToRefreshView.onHeaderRefreshComplete();
        mPullToRefreshView.onFooterRefreshComplete();
	}
	
	/**
	 * A header pull reloads page 1 and replaces the list only once the response arrives.
	 */
	private void refreshMore() 
	{
		requestStrategyConditionData(FirstPage,true);
	}

	private void addMoreNext() 
	{
		requestStrategyConditionData(allGVOPageIndex,false);
	}
	
	private void setNgcTabAllLayoutExpand(boolean isExpand) 
	{
		// Closing the menu keeps the conditions, so the next pages match the shown list and names.
		if (isExpand)
		{
			resetFiltersOnScreen();
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) 
	{
		addMoreNext();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) 
	{
		refreshMore();
	}
	
	/**
	 * Owns the popup holding the three level grids. Its constructor binds those grids into the
	 * fragment's fields and creates their adapters, so it must run before any code touches them.
	 */
	private class NgcDetailsFilterMenu 
	{
		private final Context mContext;
		private View filterMenuView;
		private PopupWindow popupWindow;
		private LinearLayout mPopupViewLayout;

		private int leftMargin;
		private int topMargin;

		public NgcDetailsFilterMenu(Context context) 
		{
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			filterMenuView = inflater.inflate(
					R.layout.ngc_details_filter_menu_layout, null);
			initMenuBtn();

			popupWindow = new PopupWindow(filterMenuView,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			// Focusable plus outside-touchable lets a touch outside the popup dismiss it. That
			// runs the dismiss listener below, which clears isFilterMenuExpand.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			setupFilterMenuListener();
		}

		private void initMenuBtn() 
		{
			mPopupViewLayout = (LinearLayout) filterMenuView
					.findViewById(R.id.ngc_details_filter_layout);
			filterFirstLevelGridView = (GridView) filterMenuView
					.findViewById(R.id.ngc_details_filter_layer_first);
			filterSecondLevelGridView = (GridView) filterMenuView
					.findViewById(R.id.ngc_details_filter_layer_second);
			filterThirdLevelGridView = (GridView) filterMenuView
					.findViewById(R.id.ngc_details_filter_layer_third);
		}

		private void setupFilterMenuListener() {
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() 
				{
					// Keeps the toggle state in step when the popup closes by an outside touch
					// rather than through hideFilterMenu.
					isFilterMenuExpand = false;
					setNgcTabAllLayoutExpand(isFilterMenuExpand);
					ngcDetailsFramelayout.setVisibility(View.GONE);
				}
			});

			// Each level starts with item 0, labelled "全部", at position 0. This is the entry that
			// resetFiltersOnScreen selects and that resetFilterCond's zeros refer to.
			filterFirstLeveList.add(new FilterInfo(0, "全部"));
			filterSecondLevelList.add(new FilterInfo(0, "全部"));
			filterThirdLevelList.add(new FilterInfo(0, "全部"));
			
			// Adapters are created only when absent, and they wrap the fragment's level lists
			// directly.
			if(filterFirstLevelAdapter == null)
			{
			filterFirstLevelAdapter = new  NgcDetailsFilterAdapter(getActivity(),
					filterFirstLeveList);
			}
			if(filterSecondLevelAdapter == null)
			{
			filterSecondLevelAdapter = new NgcDetailsFilterAdapter(getActivity(),
					filterSecondLevelList);
			}
			if(filterThirdLevelAdapter == null)
			{
			filterThirdLevelAdapter = new NgcDetailsFilterAdapter(getActivity(),
					filterThirdLevelList);
			}
			
			filterFirstLevelGridView.setAdapter(filterFirstLevelAdapter);
			filterSecondLevelGridView.setAdapter(filterSecondLevelAdapter);
			filterThirdLevelGridView.setAdapter(filterThirdLevelAdapter);
			
			// A pick at one level keeps the other levels' conditions. Example: with cond1 already
			// 2, choosing second-level item 5 reloads page 1 with cond1=2, cond2=5, cond3=0 and
			// shows the joined names.
			filterFirstLevelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NgcDetailsFilterAdapter adapter = (NgcDetailsFilterAdapter) parent
							.getAdapter();
					adapter.setSelection(position);
					adapter.notifyDataSetChanged();
					
					filterStr[0] = filterFirstLeveList.get(position).itemName;
					filterFirstCond = filterFirstLeveList.get(position).item;
					setFilterTextVisiable(true);
					
					requestStrategyConditionData(FirstPage,true);
				}
			});
			
			filterSecondLevelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NgcDetailsFilterAdapter adapter = (NgcDetailsFilterAdapter) parent
							.getAdapter();
					adapter.setSelection(position);
					adapter.notifyDataSetChanged();
					
					filterStr[1] = filterSecondLevelList.get(position).itemName;
					filterSecondCond = filterSecondLevelList.get(position).item;
					setFilterTextVisiable(true);
					
					requestStrategyConditionData(FirstPage,true);
				}
			});
			
			filterThirdLevelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NgcDetailsFilterAdapter adapter = (NgcDetailsFilterAdapter) parent
							.getAdapter();
					adapter.setSelection(position);
					adapter.notifyDataSetChanged();
					
					filterStr[2] = filterThirdLevelList.get(position).itemName;
					filterThirdCond = filterThirdLevelList.get(position).item;
					setFilterTextVisiable(true);
	
					requestStrategyConditionData(FirstPage,true);
				}
			});
		}
		
		public void showWindow(View anchor) {
			
			// A level holding only its seeded entry has no real options, so its grid and divider
			// are hidden. The first level is always shown.
			if(filterSecondLevelList.size() <= 1)
			{
				filterSecondLevelGridView.setVisibility(View.GONE);
				filterMenuView.findViewById(R.id.ngc_details_filter_divider_top).setVisibility(View.GONE);
			}else
			{
				filterSecondLevelGridView.setVisibility(View.VISIBLE);
				filterMenuView.findViewById(R.id.ngc_details_filter_divider_top).setVisibility(View.VISIBLE);
			}
			if(filterThirdLevelList.size() <= 1)
			{
				filterThirdLevelGridView.setVisibility(View.GONE);
				filterMenuView.findViewById(R.id.ngc_details_filter_divider_down).setVisibility(View.GONE);
			}else
			{
				filterThirdLevelGridView.setVisibility(View.VISIBLE);
				filterMenuView.findViewById(R.id.ngc_details_filter_divider_down).setVisibility(View.VISIBLE);
			}
			
			int width = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int height = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			// 测量PopupWindow
			mPopupViewLayout.measure(width, height);
			
			leftMargin = 0;
			topMargin = 0;
						
			// Drops the popup directly below the anchor, with both offsets zero.
			popupWindow.showAsDropDown(anchor, leftMargin, topMargin);
		}

		public void hideWindow() {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}
	
	/**
	 * Adapter for one level's option grid. selectItem starts at -1, so nothing is highlighted
	 * until setSelection is called, and getItem returns the option's display name.
	 */
	private class NgcDetailsFilterAdapter extends BaseAdapter
	{
		private ArrayList<FilterInfo> filterTextList;
		private LayoutInflater inflater;
		
		private int selectItem = -1;
		public NgcDetailsFilterAdapter(Context context,ArrayList<FilterInfo> textList)
		{
			this.filterTextList = textList;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return filterTextList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return filterTextList.get(position).itemName;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		public void setSelection (int pos)
		{
			selectItem=pos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			FilterHolder fHolder;
	        if (convertView == null) 
	        {
	        	fHolder = new FilterHolder();
	            convertView = inflater.inflate(R.layout.ngc_details_filter_item_layout, null);
	            fHolder.item_bg =(RelativeLayout) convertView.findViewById(R.id.ngc_details_filter_item_bg);
	            fHolder.item_text =(TextView) convertView.findViewById(R.id.ngc_details_filter_item_text);
	            convertView.setTag(fHolder);
	        } 
	        else 
	        {
	        	fHolder = (FilterHolder) convertView.getTag();
	        }
	        
	        // Cells are recycled, so both branches set the background and text color. Otherwise a
	        // reused cell could keep a stale highlight.
	        if(position == selectItem)
	        {
	        	fHolder.item_bg.setBackgroundResource(R.drawable.ngc_details_menu_filter_text_select_bg);
	        	fHolder.item_text.setTextColor(Color.WHITE);
	        }
	        else
	        {
	        	fHolder.item_bg.setBackgroundColor(Color.WHITE);
	        	fHolder.item_text.setTextColor(getResources().getColor(R.color.midle_gray));
	        }
	        
	        fHolder.item_text.setText(getItem(position).toString());
	        return convertView;
		}
	}
	
	private class FilterHolder
	{
		public RelativeLayout item_bg;
		public TextView item_text;
	}
	
	/**
	 * One filter option: item is the id sent as a condition, and itemName is the label shown in
	 * the grid and in the summary text.
	 */
	private class FilterInfo
	{
		public int item=0;
		public String itemName=null;
		
		public FilterInfo(int item,String itemName)
		{
			this.item = item;
			this.itemName = itemName;
		}
	}
	
	public boolean isFragmentHidden()
	{
		return isHidden();
	}
	
	/**
	 * The null check covers calls made before onActivityCreated has bound the grid.
	 */
	public void scrollToFirstPosition() {
        if (ngcDetailsAllGridView != null) {
            ngcDetailsAllGridView.smoothScrollToPosition(0);
        }
    }
	
	/**
	 * The grid's scroll listener changes this image's alpha, so it must be set before the grid is
	 * scrolled.
	 */
	public void setRecordImg(ImageView recordImg){
		this.recordImg = recordImg;
	}
	
	public void setHeaderRef(View header){
        this.header = header;
    }
}
