package com.duowan.gamevision.bean;

import java.util.List;

/**
 * One page of a member's videos: {"count":12,"videoList":[GVO..]}. count is the member's videos that
 * are not in transfer state; the page holds those too.
 */
public class Product {
	private int count;
	private List<GVO> videoList;

	public Product(int count, List<GVO> videoList) {
		this.count = count;
		this.videoList = videoList;
	}

	public int getCount() {
		return count;
	}

	public List<GVO> getVideoList() {
		return videoList;
	}
}
