/*
 * Full-screen portrait camera screen that shows a live preview, takes one still picture at a time
 * and tells its caller whether the user accepted it. The SurfaceHolder callback owns the camera.
 * It opens the camera and attaches it when the preview surface appears, starts the preview once
 * the surface size is known, and releases the camera when the surface goes away. The photograph
 * button flips mCameraStatus between standby and preview, either taking a picture or restarting
 * the live view. The JPEG bytes go to SavePictureTask, which writes them to external storage off
 * the main thread. Exit returns OK only after a shot; the back button and back key return
 * CANCELED.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.pelvevik.mobile.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;

@SuppressWarnings("deprecation")
public class EmCameraActivity extends Activity {

    private static final String TAG = "CameraActivity";

    private SurfaceView               surfaceView;
    private SurfaceHolder             surfaceHolder;
    private Camera                    camera;
    /**
     * Two-state cycle: EStandby while the live preview runs and a shot can be taken, EPreView
     * after a shot while the still frame is shown. The photograph button toggles between them, and
     * the exit button acts only in EPreView.
     */
    private CameraStatus              mCameraStatus = CameraStatus.EStandby;
    private Button                    exitPhotographButton;

    private Handler                   mHandler;
    private ProgressBar               pictureTakingProgressbar;
    private Button                    photographButton;
    private static final int          PICTURE_TAKED = 1;
    /**
     * Result codes for the caller: OK when the user accepts a taken picture through exit, CANCELED
     * for the back button or back key.
     */
    private static final int 		  RESULT_TAKE_PICTURE_CODE = Activity.RESULT_OK;
    private static final int 	      RESULT_CANCEL_TAKE_PICTURE_CODE = Activity.RESULT_CANCELED;

    private enum CameraStatus {
        EStandby, EPreView
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);
        setupViews();

        // The handler is created on the main thread, so the delayed runnable posted after a shot
        // runs on the UI thread and may touch views directly.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PICTURE_TAKED:
                        // picture taked
                    {
                    }
                    break;
                }
            }
        };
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void setupViews() {

        surfaceView = (SurfaceView) this.findViewById(R.id.camera_preview);
        surfaceHolder = surfaceView.getHolder();
        // Opening and closing the camera is tied to the surface lifetime through surfaceCallback,
        // so the camera exists only while this surface does.
        surfaceHolder.addCallback(surfaceCallback);
        // Push-buffer type was required for camera preview surfaces on old platform versions;
        // later versions ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        exitPhotographButton = (Button) this.findViewById(R.id.exit_photograph);
        exitPhotographButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit only finishes once a picture has been taken; in standby the tap is ignored.
                // The accepted picture is reported with the OK result code.
                if (mCameraStatus == CameraStatus.EPreView) {
                    setResult(RESULT_TAKE_PICTURE_CODE);
                    finish();
                }
            }

        });
        
        Button backButton  = (Button) this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCEL_TAKE_PICTURE_CODE);
				finish();
			}
        	
        });
        
        photographButton = (Button) this.findViewById(R.id.photograph_button);
        photographButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // camera stays null if opening failed in surfaceCreated or after the surface was
                // destroyed, so taps are ignored in those cases.
                if (camera == null) {
                    return;
                }

                if (mCameraStatus == CameraStatus.EStandby) {
                    mCameraStatus = CameraStatus.EPreView;
                    photographButton.setEnabled(false);
                    pictureTakingProgressbar.setVisibility(View.VISIBLE);
                    // Only the JPEG callback is given, with shutter and raw left null. The preview
                    // stops when the shot is taken, which is why the retake branch calls
                    // startPreview.
                    camera.takePicture(null, null, pictureCallback);
                    // A fixed 2000 ms delay, not tied to the capture or the save finishing, after
                    // which the button is relabelled and re-enabled and the exit button is
                    // revealed.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            photographButton.setText(R.string.rephotograph);
                            photographButton.setEnabled(true);

                            exitPhotographButton.setVisibility(View.VISIBLE);
                            pictureTakingProgressbar.setVisibility(View.GONE);
                        }

                    }, 2000);
                } else if (mCameraStatus == CameraStatus.EPreView) {
                    // Retake deletes nothing on disk; the next shot writes to the same file name
                    // and replaces it.
                    mCameraStatus = CameraStatus.EStandby;
                    camera.startPreview();
                    photographButton.setText(R.string.photograph);
                    exitPhotographButton.setVisibility(View.GONE);
                }
            }
        });

        pictureTakingProgressbar = (ProgressBar) findViewById(R.id.picture_taking_progressbar);
    }

    private byte[] imageData = null;
    /**
     * Receives the JPEG bytes and hands them to a background task so file writing stays off the
     * main thread.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            imageData = data;
            new SavePictureTask().execute(data);
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // If open or setPreviewDisplay throws, for example when the camera is busy, any camera
            // that was opened is released and the field is reset to null so the other handlers
            // skip it.
            try {
                // open camera
                camera = Camera.open();
                // preview
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera == null) {
                return;
            }
            // Parameters are read and written back unchanged. The preview can start only here,
            // after the surface has its size.
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
            // start preview
            camera.startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera == null) {
                return;
            }
            // stop preview
            camera.stopPreview();

            // recycle resource
            camera.release();

            camera = null;
        }
    };

    /**
     * Writes the first byte array to picture.jpeg in the external storage root, replacing any
     * earlier file. Errors are only printed, and the result is always null.
     */
    private class SavePictureTask extends AsyncTask<byte[], String, String> {

        @Override
        protected String doInBackground(byte[]... params) {
            String fname = "picture.jpeg";
            File picture = new File(Environment.getExternalStorageDirectory() + "/" + fname);
            try {
                FileOutputStream fos = new FileOutputStream(picture.getPath());
                fos.write(params[0]);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }
    };

    /**
     * Probes availability by opening and immediately releasing the camera. Returns false when open
     * throws or returns null, and in that case nothing is released. While this activity holds the
     * camera, open fails and this reports false.
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            canUse = mCamera != null;
        } catch (Exception e) {
            canUse = false;
        }
        if (canUse) {
            mCamera.release();
        }
        return canUse;
    }
    
    /**
     * The back key mirrors the back button: it sets the CANCELED result, finishes and consumes the
     * event. Other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCEL_TAKE_PICTURE_CODE);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
