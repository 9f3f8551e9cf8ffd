/*
 * Builds and shows AlertDialogs for the conference screens. The private showDialog assembles a
 * dialog from optional parts. The two public helpers fill those parts from string resources and
 * wrap the caller's Cancel and Affrim callbacks. Both helpers return a dialog that is already
 * showing.
 */
package com.pelvevik.mobile.comference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvevik.mobile.R;

public class ConferenceDialog {
    
    
    
  
    
    /**
     * Each null argument leaves its part out: a null title means no title, and a null cancelString
     * means no negative button. A listener can be null while its label is set; the button then
     * still appears. The dialog is created and shown here.
     */
    private static Dialog showDialog(Activity ac ,String messgae , String title ,  String affirmString, 
   		 android.content.DialogInterface.OnClickListener postiveListener
   		 ,String cancelString,android.content.DialogInterface.OnClickListener negativeListener , View view){
    	
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(ac);
    	if(messgae!=null){
    		builder.setMessage(messgae);
    	}
    	if(title!=null){
    	    builder.setTitle(title);
    	}
    	if(view!=null){
        	builder.setView(view);
    	}
    	
    	if(affirmString!=null){
    		builder.setPositiveButton(affirmString, postiveListener);
    	}
    	if(cancelString!=null){
    		  builder.setNegativeButton(cancelString, negativeListener);
    	}
      
        AlertDialog dialog=builder.create();
        dialog.show();
        return dialog;
    }
    
   
    
    
   
    
	
	
	
	
	
	
	/**
	 * Shows a waiting dialog that has a title, a message and only a cancel button. No positive
	 * button is added because affirmString is passed as null.
	 */
	public static Dialog showDialog4Conference(Activity ac ,final Cancel cancel){
		Resources res = ac.getResources();
		String title  =  res.getString(R.string.please_waitting);
		String message = res.getString(R.string.conference_waiting);
		String cancelString = res.getString(R.string.cancel);
		android.content.DialogInterface.OnClickListener negativeListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(cancel!=null){
					// Every caller passes null here, so Cancel implementations cannot rely on the
					// argument.
					cancel.onCancel(null);
				}
				// The dialog is dismissed whether or not a callback was supplied.
				dialog.dismiss();
			}
		};
		return showDialog(ac, message, title, null, null, cancelString, negativeListener, null);
	}
	
	/**
	 * Shows a dialog holding an EditText from conference_dialog_layout, with confirm and cancel
	 * buttons.
	 */
	public static Dialog  showAddMemeberDialog(Activity ac ,final Cancel mCancel , final Affrim mAffrim){

		Resources res = ac.getResources();
		String title  =  res.getString(R.string.add_number);
		String cancelString = res.getString(R.string.cancel);
		String affirmString = res.getString(R.string.affirm);


		ViewGroup view =   (ViewGroup) LayoutInflater.from(ac).inflate(R.layout.conference_dialog_layout, null);
		final EditText ed  = (EditText)view.findViewById(R.id.etname);
		android.content.DialogInterface.OnClickListener negativeListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mCancel!=null){
					mCancel.onCancel(null);
				}
				dialog.dismiss();
			}
		};
		android.content.DialogInterface.OnClickListener postiveListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mAffrim!=null){
					// The text is read when confirm is clicked and passed on unchecked, so an
					// empty string can reach onAffrim.
					mAffrim.onAffrim(ed.getEditableText().toString());
				}
				dialog.dismiss();
			}
		};
		return showDialog(ac, null, title, affirmString, postiveListener, cancelString, negativeListener, view);
	}








	
	/**
	 * Receives the text the user typed in the add-member dialog.
	 */
	public interface Affrim{
		void onAffrim(String zhuanyong);
	}
	/**
	 * Called when the user taps cancel in either dialog. Both callers pass null as the argument.
	 */
	public interface Cancel{
		void onCancel(String zhuanyong);
	}

}
