/*
 * Runs an about screen with three buttons and a back control, dispatching clicks by view id in
 * onClick. One button opens EmMoreItemActivity with a page address and title, one asks the update
 * agent for a new version and reports the outcome, and one opens EmProductActivity tagged with
 * PRODUCT_INTRO. Leaving by the back control or a key finishes the screen with the forward
 * animations. onResume and onKeyDown keep the shared EmMainActivity.runInBackGround flag in step
 * with whether this screen is in front.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 关于界面
 *
 */
public class EmAboutActivity extends Activity implements OnClickListener, OnTouchListener {
    /**
     * Sent as the "who" extra when the intro button opens EmProductActivity.
     */
    public static final int PRODUCT_INTRO = 273;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.CustomLightTheme);
        setContentView(R.layout.about);

        findViewById(R.id.visitbtn).setOnClickListener(this);
        findViewById(R.id.updatebtn).setOnClickListener(this);
        findViewById(R.id.introbtn).setOnClickListener(this);

        // The back row gets both listeners. onTouch swaps its pressed image and, by returning
        // false, lets the click through to onClick, which calls goBack.
        RelativeLayout btnRL = (RelativeLayout) findViewById(R.id.back_btn);
        btnRL.setOnTouchListener(this);
        btnRL.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                goBack();
                break;
            case R.id.visitbtn: {
                Intent intent = new Intent();
                intent.setClass(this, EmMoreItemActivity.class);
                intent.putExtra("isZoomIn", true);
                intent.putExtra("url", "http://portal.example/");
                intent.putExtra("title", getString(R.string.visitnet));
                startActivity(intent);
                // The transition call must follow startActivity so it replaces the default
                // animation for this launch.
                this.overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            }
            case R.id.updatebtn:
                // Starts a version check, with auto popup turned off and checks allowed off Wi-Fi.
                // The listener below turns status 0 to 3 into the update dialog or a toast, and
                // any other status shows nothing.
                UmengUpdateAgent.update(this);
                UmengUpdateAgent.setUpdateAutoPopup(false);
                UmengUpdateAgent.setUpdateOnlyWifi(false);
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        switch (updateStatus) {
                            case 0: // has update
                                UmengUpdateAgent.showUpdateDialog(EmAboutActivity.this, updateInfo);
                                break;
                            case 1: // has no update
                                Toast.makeText(EmAboutActivity.this, R.string.umeng_no_update, Toast.LENGTH_SHORT).show();
                                break;
                            case 2: // none wifi
                                Toast.makeText(EmAboutActivity.this, R.string.umeng_no_wifi, Toast.LENGTH_SHORT).show();
                                break;
                            case 3: // time out
                                Toast.makeText(EmAboutActivity.this, R.string.umeng_update_overtime, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
                break;
            case R.id.introbtn: {
                Intent intent = new Intent();
                intent.putExtra("who", PRODUCT_INTRO);
                intent.setClass(this, EmProductActivity.class);
                startActivity(intent);
                this.overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
            }
        }

    }

    /**
     * Shared by the back control and onKeyDown. The transition call comes right after finish so
     * the closing uses the forward animations instead of the default ones.
     */
    private void goBack() {
        finish();
        this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
    }

    private void simulateKeyStroke(int KeyCode) {
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyCode);
        injectKeyEvent(key);
    }

    private void injectKeyEvent(KeyEvent key) {
        dispatchKeyEvent(key);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.back_btn:
                ImageView iv = (ImageView) findViewById(R.id.back_btnIB);
                // Only up and down change the image; other actions such as moves keep the current
                // background.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    iv.setBackgroundResource(R.drawable.btn_backbg_up);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setBackgroundResource(R.drawable.btn_backbg_down);
                }
                break;
        }
        return false;
    }

    /**
     * HOME launches the home screen and marks the app as running in the background. Every other
     * key, not only BACK, goes through goBack, and returning true consumes all keys so none reach
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            EmMainActivity.runInBackGround = true;
        } else {
            goBack();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // On return, removes the notification with id 0 and clears the background flag that
        // onKeyDown sets.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(0);
        EmMainActivity.runInBackGround = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request code, the child's result code is handed on unchanged to this
        // screen's caller, and this screen closes without the custom animation.
        setResult(resultCode);// 事件一同向后，不需要判断
        finish();// 隐藏退出， 只返回state
    }
}
