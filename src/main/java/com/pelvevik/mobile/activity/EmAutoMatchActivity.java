/*
 * Controls an on/off setting for matching contacts, stored through IndividualSetting. The checkbox
 * starts from the stored value. Turning it off writes false at once. Turning it on also writes
 * false first and then shows a confirmation dialog, and only a positive answer while online checks
 * the box, writes true and sets result 1. Results from a request with code 1 update the shared
 * online state on EmMainActivity and show a matching dialog.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * Implements the dialog listener interfaces so the SimpleDialogFragment shown in confirmMatch
 * reports its buttons back to this activity.
 */
public class EmAutoMatchActivity extends FragmentActivity implements OnClickListener, OnTouchListener, ISimpleDialogListener, ISimpleDialogCancelListener {
    RelativeLayout rlOff;
    CheckBox mCheckBox;
    Button back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.CustomLightTheme);
        setContentView(R.layout.em_more_automatch_layout);
        initView();
        setListener();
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


    private void initView() {
        rlOff = (RelativeLayout) findViewById(R.id.rl_off_on);
        mCheckBox = (CheckBox) findViewById(R.id.off_on);
        back = (Button) findViewById(R.id.back);
        // The checkbox mirrors the stored value once, at creation; later changes come only from
        // confirmMatch and the dialog callbacks.
        boolean ifMatchContacts = IndividualSetting.getInstance().getMatchContacts();
        if (ifMatchContacts) {
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }
    }

    private void setListener() {
        mCheckBox.setClickable(true);
        mCheckBox.setOnClickListener(this);
        rlOff.setOnClickListener(this);
        back.setOnClickListener(this);
        back.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                goBack();
                break;
            // A row click does not toggle the box, so its state is the one from before the click:
            // checked means turn off, unchecked means ask to turn on.
            case R.id.rl_off_on:
                confirmMatch(mCheckBox.isChecked());
                break;
            // A click on the box toggles it before onClick runs, so the negation restores the
            // prior state. For example, an unchecked box reads true here, the argument becomes
            // false, and the dialog opens, the same as a row click.
            case R.id.off_on:
                confirmMatch(!mCheckBox.isChecked());
                break;
            default:
                break;
        }
    }

    private void goBack() {
        finish();
        this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.back:
                Button ib = (Button) findViewById(R.id.back);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ib.setBackgroundResource(R.drawable.btn_backbg_up);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ib.setBackgroundResource(R.drawable.btn_backbg_down);
                }
                break;
        }
        return false;
    }

    protected void confirmMatch(boolean isAutoMatch) {

        // Writes false before anything else, so refusing or cancelling the dialog leaves the
        // setting off; only onPositiveButtonClicked writes true.
        IndividualSetting.getInstance(getApplicationContext()).setMatchContacts(false);//写入设置
        // The caller sees RESULT_OK unless a later positive answer replaces it with 1.
        setResult(RESULT_OK);// 事件一同向后

        if (!isAutoMatch) {
            SimpleDialogFragment.SimpleDialogBuilder builder = null;
            builder = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setTitle(R.string.auto_match_contacts)
                    .setMessage(R.string.more_auto_match_address)
                    .setPositiveButtonText(R.string.dialog_agree)
                    .setNegativeButtonText(R.string.dialog_refuse)
                    .setRequestCode(0);
            builder.show();

        } else {
            mCheckBox.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes above 0 mean success. Code 2 asks EmMainActivity to refresh its online
        // state itself, while any other positive code copies the network manager's state and posts
        // message 291 to its ui handler. Codes -1, -2 and -3 mark the state OFFLINE with different
        // dialogs; 0 and other codes do nothing.
        if (requestCode == 1) {
            if (resultCode > 0) {
                AlertUtils.showNetSuccessDialog(EmAutoMatchActivity.this);
                if (resultCode == 2) {
                    EmMainActivity.instance.updateonlinstate();
                } else {
                    EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
                    Message sendmsg = new Message();
                    sendmsg.what = 291;// 更新首页状态
                    EmMainActivity.uiHandler.sendMessage(sendmsg);
                }
            } else if (resultCode == -1) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
                AlertUtils.showNetFailDialog(EmAutoMatchActivity.this);
            } else if (resultCode == -2) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
                AlertUtils.showConnectionDialog(EmAutoMatchActivity.this, R.string.loginfail, R.string.loginfailreason);
            } else if (resultCode == -3) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
                AlertUtils.showConnectionDialog(EmAutoMatchActivity.this, R.string.netinterrupt, R.string.getdatafailed);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME and BACK are consumed; other keys go to the default handler and keep their normal
        // behaviour.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            EmMainActivity.runInBackGround = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;

    }


    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Code 263 only reconnects and leaves the setting and checkbox alone.
        if (requestCode == 263) {// 抢夺焦点
            EmMainActivity.reConnect(); // 重连
            return;
        }
        // When offline, the user is asked to log in again and the box and setting stay off.
        // Otherwise the setting is turned on and result 1 goes back to the caller.
        if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {// 离线时提示重新登录
            EmMainActivity.promptToReLogin(EmAutoMatchActivity.this);
        } else {
            mCheckBox.setChecked(true);
            IndividualSetting.getInstance().setMatchContacts(true);//写入设置
            setResult(1);
        }

    }

    @Override
    public void onCancelled(int requestCode) {
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Refusing unchecks the box, undoing the toggle from a direct box click; the stored value
        // is already false from confirmMatch.
        if (requestCode != 263) {
            mCheckBox.setChecked(false);
        }
    }
}
