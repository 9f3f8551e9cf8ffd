package com.pelvevik.mobile.activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.inter.EMGroupInterface;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmCompanyNameInterface;
import com.pelvevik.mobile.inter.EmGroupStateInterface;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmMailInterface;
import com.pelvevik.mobile.inter.EmMultChatInterface;
import com.pelvevik.mobile.inter.EmNetStatusInterface;
import com.pelvevik.mobile.inter.EmPresenceInterface;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.util.Constant;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.HashMap;
import java.util.List;

public class EmMainActivity extends FragmentActivity implements View.OnKeyListener, EmCompanyNameInterface, Runnable, 
		EmGroupStateInterface, TextWatcher, EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface,
		EmMailInterface, EmMultChatInterface, EmChatInterface, EMGroupInterface, AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, 
		EmPresenceInterface, ISimpleDialogListener, ISimpleDialogCancelListener{
	
	/**
	 * These static lists also serve as the locks held while the breadcrumb stacks are popped on a
	 * right swipe.
	 */
	public static List<HashMap<String, Object>> items;
	public static List<HashMap<String, Object>> itemsunion;
	
	public enum PAGEMODE{
		DEPARTMENT,
		LATEST,
		GROUP,
		UNION,
		FRIENDGROUP,
		MOBILE
	}
	
	public enum TABMODE{
		CONTACT,
		SESSION,
		MAIL,
		MORE,
		CALL
	}
	
	private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;
	private TABMODE iTabMode = TABMODE.SESSION;
	GestureDetector mGestureDetector;
	
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
	    // On the mail tab, or while the search layout is shown, a fling is reported as consumed
	    // and never switches pages.
	    if(iTabMode == TABMODE.MAIL || ll.getVisibility() == View.VISIBLE)
	    	return true;
	    
	    ListView lvsearch = (ListView) findViewById(R.id.listsearch);
	    EditText et = (EditText)findViewById(R.id.editsearch);
	    // A visible search result list is cleared on any fling, before the direction is checked,
	    // even when no page switch follows.
	    if(lvsearch.getVisibility() == View.VISIBLE){
	    	et.setText("");
	    }
	    
	    RadioGroup rgContact = (RadioGroup) findViewById(R.id.rg_contact);
	    
	    //左滑
		if(e1.getX() - e2.getX() > Constant.EmMainActivityConstant.FLING_MIN_DISTANCE && Math.abs(velocityX) > 0){
			// Only a left swipe with a vertical offset of more than 50 switches the page
			if (((e1.getY() - e2.getY()) > 50) || ((e2.getY() - e1.getY()) > 50)) {
            	// Each swipe on the contact tab checks the other radio button, so repeated swipes
            	// alternate between the two pages.
            	if(iTabMode == TABMODE.CONTACT){
            		if(ipage == PAGEMODE.FRIENDGROUP)
        				rgContact.check(R.id.rb_mobile);
        			else if(ipage == PAGEMODE.MOBILE)
        				rgContact.check(R.id.rb_friend);
            	}
            	else if(iTabMode == TABMODE.CALL){
            		// Only these two values swap to each other's button; any other value leaves
            		// the call page unchanged.
            		if(EmCallManager.nowPageMode == 17)
            			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.weijie);
            		else if(EmCallManager.nowPageMode == 18)
            			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.quanbu);
            	}
       		 }
		}
		//右滑
	    else if(e2.getX() - e1.getX() > Constant.EmMainActivityConstant.FLING_MIN_DISTANCE && Math.abs(velocityX) > 0){
			// A right swipe in a tree page walks one level up the breadcrumb instead of switching
			// pages.
			if(ipage == PAGEMODE.DEPARTMENT){
				// Popping and reading the new top happen under one lock, so the stack cannot
				// change between the two steps.
				synchronized (items) {
					int length = EmBreadView.namelist.size();
					if(length > 0){
						EmBreadView.namelist.remove(length - 1);
					}
					else
						return result;
					
					// For example, a stack of [A, B] becomes [A] and A is current; the next swipe
					// leaves it empty and the current node is null. A further swipe returns at
					// once with no change.
					if(EmBreadView.namelist.isEmpty()){
						setCurrentNode(null);
						result = false;
					}
					else{
						length = EmBreadView.namelist.size();
						Node info = EmBreadView.namelist.get(length-1);
						setCurrentNode(info);
						result = false;
					}
				}
				
				
			}
			else if(ipage == PAGEMODE.UNION){
				// Same one-level-up rule as the department breadcrumb, applied to the union stack.
				synchronized (itemsunion) {
					int length = 0;
					if(!EmBreadUnionView.namelist.isEmpty()){
						length = EmBreadUnionView.namelist.size();
						EmBreadUnionView.namelist.remove(length - 1 );
					}
					else
						return result;
					
					if(EmBreadUnionView.namelist.isEmpty()){
						setCurrentUnionNode(null);
						result = false;
					}
					else{
						length = EmBreadUnionView.namelist.size();
						Node info = EmBreadUnionView.namelist.get(length-1);
						setCurrentUnionNode(info);
						result = false;
					}
				}
			}
			else{
				// Outside the tree pages, a right swipe toggles exactly as a left swipe does.
				if(iTabMode == TABMODE.CONTACT){
					if(ipage == PAGEMODE.FRIENDGROUP)
	    				rgContact.check(R.id.rb_mobile);
	    			else if(ipage == PAGEMODE.MOBILE)
	    				rgContact.check(R.id.rb_friend);
	            }
	            else if(iTabMode == TABMODE.CALL){
		    		if(EmCallManager.nowPageMode == 17)
		    			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.weijie);
		    		else if(EmCallManager.nowPageMode == 18)
		    			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.quanbu);
		    	}
			}
	    }
		// Every path that reaches here returns false, so only the early exits report the fling as
		// consumed.
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, and its return value is
		// ignored, so child views still receive the same events.
		mGestureDetector.onTouchEvent(ev); 
        return super.dispatchTouchEvent(ev); 
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		EditText et = (EditText)findViewById(R.id.editsearch);
		// The else branch also runs when a different view loses focus. It toggles the keyboard
		// rather than showing it, so the result depends on whether the keyboard is already open.
		if(!hasFocus && v.equals(et)){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
		else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	
}
