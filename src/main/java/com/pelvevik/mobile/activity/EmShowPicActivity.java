/*
 * Full-screen viewer for a chat picture. onCreate works out the picture GUID and the uploader from
 * the extras, falling back to the own user's jid. If either one is missing it hides the spinner
 * and stops; otherwise ImageUtils.loadMessagePicture gets the full-size picture for the image view
 * and the progress bar. Taps on the image or the background finish the screen.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.ImageUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows a chat picture in full size. Extras: "content" (the message text holding the picture
 * GUID) and the uploader, as "uploader" (local part) or "chatjid"; a null uploader means an own
 * picture. The full picture ("<guid>#0.jpg") comes from the local images folder, or is
 * downloaded there first. A tap closes the screen.
 */
public class EmShowPicActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_show_pic);

		final ImageView ivPic = (ImageView) findViewById(R.id.scr_pic_image);
		final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.scr_pic_loading);
		// Both the root and the image close the screen, so a tap anywhere ends the view.
		findViewById(R.id.scr_pic_root).setOnClickListener(this);
		ivPic.setOnClickListener(this);

		String content = null;
		String uploader = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			content = bundle.getString("content");
			uploader = bundle.getString("uploader");
			if (TextUtils.isEmpty(uploader)) {
				// "uploader" takes precedence; "chatjid" is used only when it is null or empty.
				uploader = bundle.getString("chatjid");
			}
		}
		if (TextUtils.isEmpty(uploader)) {
			uploader = EmNetManager.getInstance().getUserJid();
		}
		String guid = null;
		if (content != null) {
			// If no GUID can be pulled out of the content, the whole content is used as the GUID.
			guid = ChatContentUtil.obtianGUID(content);
			if (guid == null) {
				guid = content;
			}
		}
		if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(uploader)) {
			// With nothing to load, only the spinner is hidden and the empty screen waits for a
			// tap.
			pbLoading.setVisibility(View.GONE);
			return;
		}
		// Type 0 is the full picture; the thumbnail shown in the chat is type 1. The load starts
		// once the view is attached: a download that ends before has no handler to show it with.
		final String picUploader = uploader;
		final String picGuid = guid;
		ivPic.post(new Runnable() {
			@Override
			public void run() {
				ImageUtils.loadMessagePicture(ivPic, pbLoading, picUploader, picGuid, 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
