/*
 * Lets the user pick an avatar from the gallery or take one with the camera. onClick starts the
 * matching picker. onActivityResult takes the Bitmap either through decode (gallery Uri) or from
 * the camera's "data" extra. toAvatar then crops and scales it, and the method stores the JPEG
 * bytes and the drawable in the static EmApplication fields before finishing. Callers must read
 * those fields after result 1, because only the static fields carry the picture back.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.Constant;
import com.pelvevik.mobile.util.EmApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Avatar picker (request 5 of EmMainActivity and PersonalAccountSetActivity). The user takes a
 * picture from the gallery or the camera; it is cut to a square avatar, and before returning
 * result 1 the JPEG bytes go to EmApplication.streamPhoto and the picture to
 * EmApplication.drawPhoto (a BitmapDrawable). Cancel returns 0, which the callers ignore.
 */
public class EmImageSelectorActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell the two sources apart.
	 */
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CAMERA = 2;
	/** Side in pixels of the square avatar that is returned. */
	private static final int AVATAR_SIZE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_image_selector);
		findViewById(R.id.scr_image_gallery).setOnClickListener(this);
		findViewById(R.id.scr_image_camera).setOnClickListener(this);
		findViewById(R.id.scr_image_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		int request = 0;
		switch (v.getId()) {
		case R.id.scr_image_gallery:
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			// ACTION_GET_CONTENT filtered by the image MIME type from Constant, so only pickers
			// for pictures are offered.
			intent.setType(Constant.EmImageSelectorActivityConstant.IMAGE_UNSPECIFIED);
			request = REQUEST_GALLERY;
			break;
		case R.id.scr_image_camera:
			// Without an output Uri the camera returns a small picture in the extra "data".
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			request = REQUEST_CAMERA;
			break;
		case R.id.scr_image_cancel:
			finish();
			return;
		default:
			return;
		}
		try {
			// With no app installed to handle the intent, the user gets a toast and the screen
			// stays open.
			startActivityForResult(intent, request);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.scr_image_fail, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled gallery or camera leaves the choice open.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == REQUEST_GALLERY) {
			// Gallery results return a content Uri in getData(), which decode reads.
			bitmap = decode(data.getData());
		} else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
			Object picture = data.getExtras().get("data");
			// The instanceof check skips a missing or non-Bitmap "data" extra, and that case ends
			// in the failure toast.
			if (picture instanceof Bitmap) {
				bitmap = (Bitmap) picture;
			}
		}
		if (bitmap == null) {
			Toast.makeText(this, R.string.scr_image_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// Every source goes through the same crop, so the stored picture is always AVATAR_SIZE
		// square.
		Bitmap avatar = toAvatar(bitmap);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 90; the stream holds the bytes that go into EmApplication.streamPhoto.
		avatar.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		EmApplication.streamPhoto = stream;
		EmApplication.drawPhoto = new BitmapDrawable(getResources(), avatar);
		// The callers take only a result above 0 as a pick.
		setResult(1);
		finish();
	}

	/**
	 * Reads the picture behind the uri, sampled down so that its shorter side stays near the
	 * avatar size. Returns null when it cannot be read.
	 */
	private Bitmap decode(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			// The stream was used up by the bounds pass, so it is closed and a fresh one is opened
			// for the real decode.
			in.close();
			int sample = 1;
			int shorter = Math.min(options.outWidth, options.outHeight);
			// Doubles the sample while the halved shorter side stays at or above 200. Example: a
			// 1000×3000 picture goes 1→2 (500≥200)→4 (250≥200) and stops at 8 (125<200), so it
			// decodes at 250×750. An unreadable image leaves the size at 0 and the sample at 1.
			while (shorter / (sample * 2) >= AVATAR_SIZE) {
				sample *= 2;
			}
			// Fresh options so that inJustDecodeBounds from the first pass is not carried over.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			// Any read or decode error gives null, which the caller turns into the failure toast.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Cuts the middle square out of the picture and scales it to AVATAR_SIZE. */
	private Bitmap toAvatar(Bitmap source) {
		// Example: a 300×200 picture gives side 200, with the crop starting at x=50, y=0, and is
		// then scaled to 200×200.
		int width = source.getWidth();
		int height = source.getHeight();
		int side = Math.min(width, height);
		Bitmap square = Bitmap.createBitmap(source, (width - side) / 2, (height - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the box closes it without a pick.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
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
