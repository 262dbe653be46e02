package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONObject;

/** A video's info (data: one video object). */
public class GVORequest extends BasicRequest<GVO> {

	public GVORequest(String url, Listener<GVO> listener) {
		super(url, listener);
	}

	@Override
	protected GVO parse(Respond respond) {
		return GVO.fromJson((JSONObject) respond.getData());
	}
}
