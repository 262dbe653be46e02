package com.duowan.gamevision.net.request;

import com.duowan.gamevision.bean.GVO;
import com.duowan.gamevision.bean.Product;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a member's videos (video/searchPersonal.do).
 */
public class ProductRequest extends BasicRequest<Product> {

	public ProductRequest(String url, Listener<Product> listener) {
		super(url, listener);
	}

	@Override
	protected Product parse(Respond respond) throws JSONException {
		JSONObject o = (JSONObject) respond.getData();
		return new Product(o.optInt("count"), GVO.fromJson(o.optJSONArray("videoList")));
	}
}
