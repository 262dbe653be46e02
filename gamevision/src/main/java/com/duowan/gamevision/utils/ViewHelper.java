package com.duowan.gamevision.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ViewHelper {

	/** An empty list header that takes no room. */
	public static View getPlaceHeader(Context context) {
		View view = new View(context);
		view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		return view;
	}
}
