/*
 * Previews an image before it is sent. The Uri comes from the "imageUri" extra and is decoded
 * through ImageUtils.GetBitmapBySize with a size argument of 640. Both send_as_original_btn and
 * complete_btn finish with RESULT_OK and an intent holding fromPicPreView=true and the Uri under
 * the key "bitmap". The back button finishes with RESULT_CANCELED.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.ImageUtils;
import com.umeng.analytics.MobclickAgent;

public class EmPicPreviewActivity extends Activity implements OnClickListener {
	
	private ImageView showPicImageview = null;
	private Bitmap bitmap = null;
	/**
	 * Kept so it can be handed back to the caller; the decoded bitmap is used only for display.
	 */
	private Uri uri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_preview);
		
		showPicImageview = (ImageView)findViewById(R.id.show_pic_image_view);
		uri = getIntent().getExtras().getParcelable("imageUri");
		ContentResolver cr = this.getContentResolver();
		// The decoded bitmap, not the original file, is shown in the image view.
		bitmap = ImageUtils.GetBitmapBySize(uri, 640, cr);
		showPicImageview.setImageBitmap(bitmap);
		
		IntialViews();
	}
	
	protected void onResume() {
		super.onResume();
		// umeng 统计
		MobclickAgent.onResume(this); // 统计时长
	}

	protected void onPause() {
		super.onPause();
		// umeng 统计
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_pic_preview, menu);
		return true;
	}
	
	/**
	 * 功能描述：初始化页面各控件
	 */
	public void IntialViews() {
		
		ImageButton button = (ImageButton)findViewById(R.id.back_btn);
		button.setOnClickListener(this);

		ImageButton button1 = (ImageButton)findViewById(R.id.send_as_original_btn);
		button1.setOnClickListener(this);
		
		Button completeButton = (Button)findViewById(R.id.complete_btn);
		completeButton.setOnClickListener(this);
		
		//设置底部和顶部控制栏的透明度
		View v = findViewById(R.id.bottom_layout);
		// Alpha 230 of 255 makes both bars about 90% opaque, so the image shows faintly through
		// them.
		v.getBackground().setAlpha(230);
		
		v = findViewById(R.id.navigation_layout);
		v.getBackground().setAlpha(230);
	}
	
	public void onClick(View v) {
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		switch (v.getId()) {
		case R.id.back_btn:
			bundle.putBoolean("fromPicPreView", false);
			intent.putExtras(bundle);
			// The caller sees only RESULT_CANCELED.
			this.setResult(RESULT_CANCELED);
			finish();
			break;
			
		case R.id.send_as_original_btn:
			bundle.putBoolean("fromPicPreView", true);
			// The Uri, not a Bitmap, is stored under the key "bitmap", so the caller must read it
			// as a Uri Parcelable.
			bundle.putParcelable("bitmap", uri);
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
			finish();
			break;
			
		case R.id.complete_btn:
			// Returns exactly the same result as send_as_original_btn.
			bundle.putBoolean("fromPicPreView", true);
			bundle.putParcelable("bitmap", uri);
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
			finish();
			break;

		}
	}

}
