/*
 * Lets the user pick one of four states (online, hide, busy or offline) and returns the choice to
 * the caller. The caller passes the current index under "check". mapRes links each index to the id
 * of its check image, and nIndexCheck tracks the selection as the user taps rows. OK finishes with
 * result code 0 and the index under "check"; cancel finishes with -1.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;

import java.util.HashMap;

public class EmLoginStateActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
	
	
	/**
	 * Maps index 0 to 3 to the check image id of the online, hide, busy and offline rows, in that
	 * order.
	 */
	HashMap <Integer,Integer> mapRes;
	/**
	 * Currently selected index. It must stay within 0 to 3 because it is used as a key into
	 * mapRes.
	 */
	int nIndexCheck=0;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.loginstate);
		
		// getExtras() is null when the launching intent has no extras, so the caller must supply
		// at least one extra. A missing "check" falls back to 0, which is online.
		nIndexCheck=getIntent().getExtras().getInt("check",0);
		mapRes=new HashMap<Integer,Integer>();
		mapRes.put(0, R.id.online);
		mapRes.put(1, R.id.hide);
		mapRes.put(2, R.id.busy);
		mapRes.put(3, R.id.offline);
		int nCount=mapRes.size();
		
		// Only the row matching the initial index gets the check image; for example, check=2
		// checks busy and unchecks the other three.
		for (int index=0;index<nCount;index++){
			ImageView ivw=(ImageView)findViewById(mapRes.get(index));
			if(index==nIndexCheck){
				ivw.setImageResource(R.drawable.check);
			}
			else {
				ivw.setImageResource(R.drawable.uncheck);
			}
		}
		View vw=findViewById(R.id.layoutonline);
		vw.setOnClickListener(this);
		vw=findViewById(R.id.layouthide);
		vw.setOnClickListener(this);
		vw=findViewById(R.id.layoutbusy);
		vw.setOnClickListener(this);
		vw=findViewById(R.id.layoutoff);
		vw.setOnClickListener(this);
		vw=findViewById(R.id.btnstateok);
		vw.setOnClickListener(this);
		vw.setOnTouchListener(this);
		vw=findViewById(R.id.btnstatecancel);
		vw.setOnClickListener(this);
		vw.setOnTouchListener(this);
	}
	

	@Override
	public void onClick(View view) {
		
		// Selection takes three steps: uncheck the old row through mapRes, update nIndexCheck in
		// the switch, then check the tapped row. The steps must keep this order so the old index
		// is read before it changes.
		if(view.getId()==R.id.layoutonline||view.getId()==R.id.layouthide||view.getId()==R.id.layoutbusy||view.getId()==R.id.layoutoff){
			ImageView ivw=(ImageView)findViewById(mapRes.get(nIndexCheck));
			ivw.setImageResource(R.drawable.uncheck);
		}
		switch(view.getId()){
		case R.id.layoutonline:
			nIndexCheck=0;
			break;
		case R.id.layouthide:
			nIndexCheck=1;
			break;
		case R.id.layoutbusy:
			nIndexCheck=2;
			break;
		case R.id.layoutoff:
			nIndexCheck=3;
			break;
		case R.id.btnstateok:
		{
			Bundle bundle=new Bundle();
			bundle.putInt("check", nIndexCheck);
			Intent mIntent =new Intent();
			mIntent.putExtras(bundle);
			setResult(0, mIntent);
			finish();
			break;
		}
		case R.id.btnstatecancel:
			setResult(-1);
			finish();
			break;
		default:
			break;
		}
		if(view.getId()==R.id.layoutonline||view.getId()==R.id.layouthide||view.getId()==R.id.layoutbusy||view.getId()==R.id.layoutoff){
			RelativeLayout rl=(RelativeLayout)findViewById(view.getId());
			// Child 2 of the tapped row is taken as the check image, the same view mapRes points
			// to for that index.
			ImageView ivw=(ImageView)rl.getChildAt(2);
			ivw.setImageResource(R.drawable.check);
		}
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.btnstateok:

			// Only styles the button as pressed or released; returning false lets the click still
			// fire.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_up);
				Button bt=(Button)findViewById(R.id.btnstateok);
				bt.setTextColor(0xFF333333);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_down);
				Button bt=(Button)findViewById(R.id.btnstateok);
				bt.setTextColor(0xFFFFFFFF);
			}
			break;
			
		case R.id.btnstatecancel:
			if(event.getAction()==MotionEvent.ACTION_UP){
				view.setBackgroundResource(R.drawable.btn_up);
				Button bt=(Button)findViewById(R.id.btnstatecancel);
				bt.setTextColor(0xFF333333);
			}
			else if (event.getAction()==MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_down);
				Button bt=(Button)findViewById(R.id.btnstatecancel);
				bt.setTextColor(0xFFFFFFFF);
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bback = true;
		// The Home key starts the home screen and sets runInBackGround, which onResume below
		// clears.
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
		String service = NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		// Removes notification id 0 on every resume.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}
}
