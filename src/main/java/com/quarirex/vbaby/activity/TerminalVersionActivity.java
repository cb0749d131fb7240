/*
 * Shows the upgrade notes passed in the "content" extra as HTML in a WebView, with a back button
 * that finishes the screen.
 */
package com.quarirex.vbaby.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarirex.vbaby.BaseActivity;
import com.txtws.lvmeng.R;

/**
 * 终端版本
 * 
 */
public class TerminalVersionActivity extends BaseActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal_version);
		initTitleBar();
		
		mWebView = fView(R.id.webView);
		String html = getIntent().getStringExtra("content");
		// With JavaScript off, the notes render as static markup.
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		// Loads the notes as an inline UTF-8 HTML string rather than fetching them from a URL.
		mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
		mWebView.setWebChromeClient(new WebChromeClient());
		
	}
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_tv)).setText(R.string.new_terminal_ver);
		findViewById(R.id.left_back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
