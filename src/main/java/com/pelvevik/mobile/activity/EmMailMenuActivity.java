/*
 * Shows a four-item bottom menu that returns the picked item to the caller as a result code.
 * onCreate sizes the items to equal quarters of the screen width on most widths. onTouch swaps the
 * pressed images and onClick finishes with the item's code. The refresh item first checks the
 * online state held by EmNetManager and, when offline, asks EmMainActivity to prompt a new login
 * instead of closing. onActivityResult and the dialog listener callbacks update the shared state
 * in EmMainActivity after a login attempt or a reconnect request.
 */
package com.pelvevik.mobile.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

/**
 * Bottom menu overlay. Each item closes the screen with its own result code, 1 feedback (menuBack),
 * 2 update check (menuSearch), 3 exit, 4 refresh, and the caller acts on it.
 */
public class EmMailMenuActivity extends FragmentActivity implements View.OnClickListener,View.OnTouchListener
									,ISimpleDialogListener,ISimpleDialogCancelListener{
	
	/**
	 * Menu item rows; child 0 of each row is the icon whose image onTouch swaps.
	 */
	RelativeLayout m_back;
	RelativeLayout m_search;
	RelativeLayout m_exit;
	RelativeLayout m_fresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mailmenu);
		int nWidth=EmSystemFunction.getWidthPixs();
		int ndensityDpi=EmSystemFunction.getdensityDpi();
		// each of the four menu items takes a quarter of the screen width
		int nItemWidth=nWidth/4;
		RelativeLayout.LayoutParams paras;
	
		m_fresh=(RelativeLayout)findViewById(R.id.menuFresh);
		m_fresh.setClickable(true);
		m_fresh.setOnClickListener(this);
		m_fresh.setOnTouchListener(this);
        // The size is overridden only when the width is above 320 and not exactly 480; at other
        // widths the layout file's size is kept. Height is 77 dp converted to pixels with integer
        // maths, so at 240 dpi it is 77*240/160 = 115 px, and at a 720 px width each item is 180
        // px wide.
        if(nWidth>320&&nWidth!=480){
        	paras=new RelativeLayout.LayoutParams(nItemWidth,77*ndensityDpi/160);
        	m_fresh.setLayoutParams(paras);
        }
		
		
		m_back=(RelativeLayout)findViewById(R.id.menuBack);
		m_back.setClickable(true);
		m_back.setOnClickListener(this);
		m_back.setOnTouchListener(this);
		if(nWidth>320&&nWidth!=480){
			paras = new RelativeLayout.LayoutParams(nItemWidth,
					77*ndensityDpi/160);
			// The RIGHT_OF rules chain the items left to right as refresh, back, search, exit. New
			// layout params carry none of the layout file's rules, so each chained item must set
			// its own.
			paras.addRule(RelativeLayout.RIGHT_OF, R.id.menuFresh);
			m_back.setLayoutParams(paras);
		}
		
		m_search=(RelativeLayout)findViewById(R.id.menuSearch);
		m_search.setClickable(true);
		m_search.setOnClickListener(this);
		m_search.setOnTouchListener(this);
		if(nWidth>320&&nWidth!=480){
			paras = new RelativeLayout.LayoutParams(nItemWidth,
					77*ndensityDpi/160);
			paras.addRule(RelativeLayout.RIGHT_OF, R.id.menuBack);
			m_search.setLayoutParams(paras);
		}
		
		m_exit=(RelativeLayout)findViewById(R.id.menuexit);
		m_exit.setClickable(true);
		m_exit.setOnClickListener(this);
		m_exit.setOnTouchListener(this);
		if(nWidth>320&&nWidth!=480){
			paras = new RelativeLayout.LayoutParams(nItemWidth,
					77*ndensityDpi/160);
			paras.addRule(RelativeLayout.RIGHT_OF, R.id.menuSearch);
			m_exit.setLayoutParams(paras);
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.menuBack:
			ImageView ivBack = (ImageView) m_back.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivBack.setImageResource(R.drawable.ibackup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivBack.setImageResource(R.drawable.ibackdown);
			}
			break;
		case R.id.menuSearch:
			ImageView ivSearch = (ImageView) m_search.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivSearch.setImageResource(R.drawable.isearchup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivSearch.setImageResource(R.drawable.isearchdown);
			}
			break;
		case R.id.menuexit:
			ImageView ivExit = (ImageView) m_exit.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivExit.setImageResource(R.drawable.iexitup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivExit.setImageResource(R.drawable.iexitdown);
			}
			break;
		case R.id.menuFresh:
			ImageView ivFresh = (ImageView) m_fresh.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivFresh.setImageResource(R.drawable.ifreshmailup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivFresh.setImageResource(R.drawable.ifreshmaildown);
			}
			break;

		default:
			break;
		}
		// Returning false leaves the event for the click listener.
		return false;
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.menuBack:
			setResult(1);
			finish();
			break;
		case R.id.menuSearch:
			setResult(2);
			finish();
			break;
		case R.id.menuexit:
			setResult(3);
			finish();
			break;
		case R.id.menuFresh:
			// When offline, the menu is not closed; the relogin prompt is shown through the main
			// activity's static instance, which must be set.
			if( EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE )
			{
				EmApplication.showusable=true;
				EmMainActivity.promptToReLogin(EmMainActivity.instance);					
			}
			else
			{
				// When online, the caller handles the refresh on receiving result 4.
				setResult(4);
				finish();
			}

			break;
			
		default:
			
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		switch(requestCode)
		{
			// Handles the outcome of a login attempt. Positive codes mean success: 2 refreshes the
			// online state through the main activity, and any other positive code copies the state
			// from EmNetManager and posts message 291 to uiHandler. -1, -2 and -3 set the state to
			// OFFLINE and show the net-failure, login-failure or interrupted dialog respectively.
			// A code of 0 or below -3 changes nothing.
			case 1:
				if(resultCode>0)
				{
					AlertUtils.showNetSuccessDialog(this);
					if( resultCode == 2)
					{
						EmMainActivity.instance.updateonlinstate();
					}
					else{
						EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
						Message sendmsg = new Message();
						sendmsg.what = 291;
						EmMainActivity.uiHandler.sendMessage(sendmsg);
					}
				}
				else if( resultCode == -1)
				{
					EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
					AlertUtils.showNetFailDialog(this);
				}
				else if( resultCode == -2)
				{
					EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
					AlertUtils.showConnectionDialog(this,R.string.loginfail,R.string.loginfailreason);
				}
				else if(resultCode == -3)
				{
					EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
					AlertUtils.showConnectionDialog(this,R.string.netinterrupt,R.string.getdatafailed);
				}				
				break;
			
		default:				
				break;
		}
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bback = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
		} else {
			bback = super.onKeyDown(keyCode, event);
		}
		return bback;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		String service = NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		// Clears notification id 0 and marks the app as in the foreground on each resume.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
	
		boolean bback=false;
		// Only touches that no item consumed reach this method, and a press there closes the menu.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			finish();
			bback=true;
		}
		else {
			bback=super.onTouchEvent(event);
		}
		return bback;
	}

	@Override
	public void onCancelled(int requestCode) {

	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The positive button of a dialog asks the main activity to reconnect; the request code is
		// ignored.
		EmMainActivity.reConnect();
		
	}
}
