/*
 * Opens the system chooser to share the app name and a share text as plain text, then finishes at
 * once, so the activity never shows a screen of its own.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.txtws.lvmeng.R;

/**
 * 分享软件：交给系统的分享面板
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
		startActivity(Intent.createChooser(intent, getString(R.string.share_softwear)));
		finish();
	}
}
