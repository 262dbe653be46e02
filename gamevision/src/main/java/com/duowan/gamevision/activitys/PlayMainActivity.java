package com.duowan.gamevision.activitys;

/** The name the other screens and the push service open the video page by. */
public class PlayMainActivity extends FilePlayMainActivity {
}
