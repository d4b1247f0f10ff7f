/*
 * Handles a file shared from another app by showing the bridge layout and writing the shared URI's
 * path into the prompt view. When the intent carries neither data nor an EXTRA_STREAM URI, it
 * shows a notice instead; no transfer starts here.
 */
package com.dallario.tpan.ui.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.dallario.tpan.R;

public class SendToTPanActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bridge);

		TextView textView = (TextView) findViewById(R.id.textview_prompt_ctrl);

		Intent intent = getIntent();

		// && binds tighter than ||, so this reads: the intent is null, or both sources are absent.
		if (intent == null || intent.getData() == null && intent.getParcelableExtra(Intent.EXTRA_STREAM) == null) {
			if (textView != null) {
				textView.setText("没有选择要上传的文件");
			}
			return;
		}

		// A share carries the file as the intent's data or, usually, as EXTRA_STREAM.
		Uri uri = intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		String path = uri.getPath();

		if (textView != null) {
			textView.setText("要上传的文件路径:" + path);
		}
	}
}
