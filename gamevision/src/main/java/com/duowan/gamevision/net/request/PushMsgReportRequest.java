package com.duowan.gamevision.net.request;

import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

/**
 * Reports that a push message was opened (stat/pushClick.do).
 */
public class PushMsgReportRequest extends BasicRequest<Respond> {

	public PushMsgReportRequest(String url, Listener<Respond> listener) {
		super(url, listener);
	}
}
