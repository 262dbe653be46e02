package com.duowan.gamevision.activitys;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of the extra URL under the title of the extra Title (the terms of registration).
 */
public class WebviewActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("Title"));
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
