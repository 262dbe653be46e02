/*
 * Lists the signed-in member's notices as plain text lines. onCreate gives the list an empty
 * ArrayAdapter and requests NOTICE_URL. On success each JSON entry's nickname, title, content and
 * time are formatted into one string and added; an error goes to the toast in showToastMsg.
 */
package com.duowan.gamevision.activitys;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.gamevision.R;
import com.duowan.gamevision.net.request.BasicRequest;
import com.duowan.gamevision.pojo.Respond;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The comment notices of the signed-in member (comments on their videos, newest first), opened from
 * a comment tip.
 */
public class NoticeActivity extends BasicActivity {
	public static final String NOTICE_URL = "http://api.example/tips/notices.do";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView list = (ListView) findViewById(R.id.notice_list);
		list.setAdapter(adapter);
		new BasicRequest<Respond>(NOTICE_URL, new Listener<Respond>() {
			@Override
			public void onSuccess(Respond response) {
				// The response data is cast straight to a JSONArray.
				JSONArray notices = (JSONArray) response.getData();
				// The time field is read as epoch milliseconds and shown in the device's default
				// time zone as month/day hour:minute.
				SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm");
				for (int i = 0; i < notices.length(); i++) {
					// optString gives "" for a missing key and optLong gives 0, so an incomplete
					// entry still produces a line.
					JSONObject n = notices.optJSONObject(i);
					adapter.add(getString(R.string.notice_item, n.optString("nickname"), n.optString("title"),
							n.optString("content"), format.format(new Date(n.optLong("time")))));
				}
				// The empty view is attached only after a successful load, so the no-notices view
				// is not shown while the request is in flight. After an error it is never
				// attached.
				list.setEmptyView(findViewById(R.id.notice_empty));
			}

			@Override
			public void onError(NetroidError error) {
				showToastMsg(error);
			}
		}).execute();
	}
}
