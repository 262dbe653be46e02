package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * A page of videos (GET; the URL carries the game, the conditions and the page): data is an array of GVO.
 */
public class WithCondRequest extends BasicRequest<List<GVO>> {

	public WithCondRequest(String url, Listener<List<GVO>> listener) {
		super(url, listener);
	}

	@Override
	protected List<GVO> parse(Respond respond) throws JSONException {
		return GVO.fromJson((JSONArray) respond.getData());
	}
}
