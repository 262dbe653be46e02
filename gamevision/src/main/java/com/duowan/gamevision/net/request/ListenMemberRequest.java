package com.duowan.gamevision.net.request;

import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;

/**
 * Follows or unfollows a member (focus/add.do, focus/del.do); the answer is only its envelope.
 */
public class ListenMemberRequest extends BasicRequest<Respond> {

	public ListenMemberRequest(String url, Listener<Respond> listener) {
		super(url, listener);
	}
}
