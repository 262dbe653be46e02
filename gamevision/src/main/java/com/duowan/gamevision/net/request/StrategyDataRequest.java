package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.StrategyData;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game's filter levels (GET): data is a StrategyData object.
 */
public class StrategyDataRequest extends BasicRequest<StrategyData> {

	public StrategyDataRequest(String url, Listener<StrategyData> listener) {
		super(url, listener);
	}

	@Override
	protected StrategyData parse(Respond respond) throws JSONException {
		return StrategyData.fromJson((JSONObject) respond.getData());
	}
}
