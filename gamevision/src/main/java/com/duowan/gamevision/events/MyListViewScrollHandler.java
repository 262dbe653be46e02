package com.duowan.gamevision.events;

/** Told by MultiListView each time its list scrolls. */
public interface MyListViewScrollHandler {
	void handleListViewScroll();
}
