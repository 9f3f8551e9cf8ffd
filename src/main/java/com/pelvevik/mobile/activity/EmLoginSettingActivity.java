/*
 * Shows and edits the server address, server port and voice flag kept in the IndividualSetting
 * singleton. onCreate fills the rows from the stored values. Tapping the address or port row opens
 * an edit screen through startActivityForResult, and onActivityResult writes the returned value to
 * both the row text and the setting. The restore button opens a confirmation dialog whose OK
 * button calls resoreSetting to put back built-in values. The touch handlers only swap pressed and
 * released images and return false, so the click handlers still run.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

public class EmLoginSettingActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {


	/**
	 * Request codes come from the ordinals, so ADDR is 0, PORT is 1 and RESTORE is 2. Reordering
	 * the constants changes both the codes sent and the codes matched in onActivityResult.
	 */
	enum REQUESTTYPE {ADDR,PORT,RESTORE};
	/**
	 * Passed to showDialog and matched in onCreateDialog to build the restore confirmation.
	 */
	private static final int RESORE_SERVER_SETTING_DIALOG_ID = 1;
	RelativeLayout m_newMsg;
	RelativeLayout m_save;
	RelativeLayout m_apn;
	RelativeLayout m_addr;
	RelativeLayout m_port;
	/**
	 * Mirrors the stored voice flag. It is loaded in onCreate, flipped on each tap of the newMsg
	 * row, then written back.
	 */
	boolean bNewMsg=true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.loginsetting);

		// Each row gets both listeners: the touch listener swaps its arrow image and the click
		// listener performs the action.
		m_newMsg=(RelativeLayout)findViewById(R.id.newMsg);
		m_newMsg.setClickable(true);
		m_newMsg.setOnClickListener(this);
		m_newMsg.setOnTouchListener(this);
		
		
		m_save=(RelativeLayout)findViewById(R.id.savesetting);
		m_save.setClickable(true);
		m_save.setOnClickListener(this);
		m_save.setOnTouchListener(this);
		
		
		
		m_apn=(RelativeLayout)findViewById(R.id.apnsetting);
		m_apn.setClickable(true);
		m_apn.setOnClickListener(this);
		m_apn.setOnTouchListener(this);
		
		
		
		m_addr=(RelativeLayout)findViewById(R.id.layoutaddr);
		m_addr.setClickable(true);
		m_addr.setOnClickListener(this);
		m_addr.setOnTouchListener(this);
		
		
		
		m_port=(RelativeLayout)findViewById(R.id.layoutport);
		m_port.setClickable(true);
		m_port.setOnClickListener(this);
		m_port.setOnTouchListener(this);
		
		
        Button btn=(Button)findViewById(R.id.btnRestore);
        btn.setOnTouchListener(this);
        btn.setOnClickListener(this);
        
		IndividualSetting set=IndividualSetting.getInstance(this);
		TextView tv=(TextView)findViewById(R.id.serveraddr);
		tv.setText(set.getServAddr());
		
		TextView tv1=(TextView)findViewById(R.id.serverport);
		tv1.setText(Integer.toString((int)set.getServPort()));
		
		ImageView iv = (ImageView) findViewById(R.id.statearrow);
	    bNewMsg = set.getVoice();
		// checkbox_down marks the flag as on and checkbox_up as off; onClick uses the same
		// mapping.
		if( bNewMsg )
		{
			iv.setImageResource(R.drawable.checkbox_down);
		}
		else
		{
			iv.setImageResource(R.drawable.checkbox_up);
		}		

	}

	@Override
	public void onClick(View view) {
		Intent intentaddr;
		switch (view.getId()) {
		
		case R.id.newMsg:
			// The new value is saved at once, so this toggle has no separate confirm step.
			bNewMsg = !bNewMsg;
			ImageView ivMsg = (ImageView) findViewById(R.id.statearrow);

			if( bNewMsg )
			{
				ivMsg.setImageResource(R.drawable.checkbox_down);
			}
			else
			{
				ivMsg.setImageResource(R.drawable.checkbox_up);
			}
			
			IndividualSetting.getInstance(this).setVoice(bNewMsg);
			break;
			
		case R.id.savesetting:
		Intent intentSave=new Intent();
		intentSave.setClass(this, EmSaveActivity.class);
		startActivity(intentSave);
		
		
			break;
			
		case R.id.apnsetting:
	
		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			
			break;

		case R.id.layoutaddr:
			// Child 1 of the row is taken as its value text, and the current address is passed to
			// the edit screen under "addr". This relies on the order of children in the layout.
			TextView tv=(TextView)m_addr.getChildAt(1);
			String str=tv.getText().toString();
			intentaddr=new Intent();
			intentaddr.setClass(this,EmServAddrChgActivity.class);
			intentaddr.putExtra("addr", str);
			this.startActivityForResult(intentaddr, REQUESTTYPE.ADDR.ordinal());
			break;
			
		case R.id.layoutport:
			// As with the address row, child 1 holds the port text, which is sent as a string
			// under "port"; the result comes back as a long.
			TextView tvport=(TextView)m_port.getChildAt(1);
			String strport=tvport.getText().toString();
			intentaddr=new Intent();
			intentaddr.setClass(this,EmServPortChgActivity.class);
			intentaddr.putExtra("port", strport);
			this.startActivityForResult(intentaddr, REQUESTTYPE.PORT.ordinal());
			break;

		case R.id.btnRestore:
		   // showDialog builds the dialog through onCreateDialog on first use and reuses it
		   // afterwards for the same id.
		   showDialog(RESORE_SERVER_SETTING_DIALOG_ID);
			
			break;
			
		default:
			break;
		}

	}

	/**
	 * Only the visual state changes here. Returning false leaves the event unconsumed, so the view
	 * still produces its click.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.savesetting:
			ImageView ivSaveSetting = (ImageView) m_save.getChildAt(1);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivSaveSetting.setImageResource(R.drawable.arrowright_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivSaveSetting.setImageResource(R.drawable.arrowright_down);
			}
			break;
			
		case R.id.apnsetting:
			ImageView ivApnSetting = (ImageView) m_apn.getChildAt(1);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivApnSetting.setImageResource(R.drawable.arrowright_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivApnSetting.setImageResource(R.drawable.arrowright_down);
			}
			break;
			
		case R.id.layoutaddr:
			// For the address and port rows the arrow is child 2, because child 1 holds the value
			// text.
			ImageView ivaddr = (ImageView) m_addr.getChildAt(2);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivaddr.setImageResource(R.drawable.arrowright_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivaddr.setImageResource(R.drawable.arrowright_down);
			}
			break;
			
		case R.id.layoutport:
			ImageView ivport = (ImageView) m_port.getChildAt(2);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivport.setImageResource(R.drawable.arrowright_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivport.setImageResource(R.drawable.arrowright_down);
			}
			break;
		case R.id.btnRestore:

			if (event.getAction() == MotionEvent.ACTION_UP) {
				// When pressed, the restore button shows the dark background with white text; when
				// released, it returns to the light background with dark text.
				view.setBackgroundResource(R.drawable.btn_left_up);
				((Button) findViewById(R.id.btnRestore)).setTextColor(0xFF333333);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_left_down);
				((Button) findViewById(R.id.btnRestore)).setTextColor(0xFFFFFFFF);
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		// A positive result code is required. Activity.RESULT_OK is -1 and RESULT_CANCELED is 0,
		// so the edit screens must return a positive custom code for the value to be applied. In
		// that case data must carry extras, or getExtras() returns null.
		if(requestCode==REQUESTTYPE.ADDR.ordinal()&&resultode>0)
		{
			String strAddr=data.getExtras().getString("addr");
			TextView tv=(TextView)m_addr.getChildAt(1);
			tv.setText(strAddr);
			IndividualSetting.getInstance(this).setServAddr(strAddr);
		}
		else if(requestCode==REQUESTTYPE.PORT.ordinal()&&resultode>0)
		{
			long Port=data.getExtras().getLong("port");
			TextView tv=(TextView)m_port.getChildAt(1);
			// A port of zero or less is shown as an empty field but is still stored as is; for
			// example, 0 clears the text and saves 0.
			if(Port>0)
			{
				tv.setText(String.valueOf(Port));
			}
			else {
				tv.setText("");
			}
			IndividualSetting.getInstance(this).setServPort(Port);
		}
		else if(requestCode==REQUESTTYPE.RESTORE.ordinal()&&resultode==1)
		{
			resoreSetting();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bback = true;
		// The Home key launches the home screen itself and sets the shared runInBackGround flag,
		// which onResume clears again. Other keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else {
			bback = super.onKeyDown(keyCode, event);
		}
		return bback;
	}		

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume here and onPause in onPause bracket the screen's visible time for
		// the analytics session, so the two calls must stay paired.
		MobclickAgent.onResume(this);
		String service = NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		// Clears the notification with id 0 and marks the app as in the foreground each time this
		// screen becomes visible.
		nm.cancel(0);	
		EmMainActivity.runInBackGround = false;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Writes the fixed default address and port to the settings, then refreshes both value views
	 * from the settings so the display shows what was stored.
	 */
	private void resoreSetting(){
		
			IndividualSetting set=IndividualSetting.getInstance(this);
			set.setServAddr("link.im.example");
			set.setServPort(5222);
			TextView tv=(TextView)findViewById(R.id.serveraddr);
			tv.setText(set.getServAddr());
			
			TextView tv1=(TextView)findViewById(R.id.serverport);
			tv1.setText(Integer.toString((int)set.getServPort()));
				
	}

	@Override
	   protected Dialog onCreateDialog(int id) {
	      Dialog dialog = null;
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      
		   switch(id) 
		   {	
		     case RESORE_SERVER_SETTING_DIALOG_ID:
		    	 // Only the restore id builds a dialog; any other id returns null.
		    	 builder.setMessage(getString(R.string.makesurerestoreoldset));
		    	 builder.setTitle(R.string.restoreoldset);
		    	 builder.setPositiveButton(R.string.ok,
		    			 new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss(); 
								// The dialog is dismissed before the reset, and the reset both
								// stores and displays the defaults.
								resoreSetting();
							}
		    			 });
		    	 
		    	 builder.setNegativeButton(R.string.cancel, 
		    			 new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel only closes the dialog and leaves the settings unchanged.
								dialog.dismiss();
							}
		    			 });
		    	 
		    	 dialog = builder.create();
		    	 break;
		     default:
		    	 break;
		   }
	      
	      return dialog;
		} 

}
