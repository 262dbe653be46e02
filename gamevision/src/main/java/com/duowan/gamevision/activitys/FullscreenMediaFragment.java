package com.duowan.gamevision.activitys;

/** The full-screen player's side of the round trip (FileFullActivity, "game.intent.action.full"). */
public class FullscreenMediaFragment {

	/** A screen told, when full screen closes, the position (ms) it reached. */
	public interface FullscreenExitCallBack {
		void onFullExit(int playProgress);
	}
}
