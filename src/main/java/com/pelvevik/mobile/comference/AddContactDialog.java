/*
 * Runs a small activity where the user types a phone number to add to the conference list. Tapping
 * add starts a loader that does the work on a background thread. The loader checks the number's
 * format, rejects a number already in EmConferenceMainUI.list, and looks the number up through
 * EmMainActivity.instance. It then appends a new ConferencePerson to that shared static list and
 * returns a message string. onLoadFinished shows the message as a toast. On success it closes the
 * activity with the ADD_CONFERENCE result code, so the caller can reread the list.
 */
package com.pelvevik.mobile.comference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NumberUtils;

import java.util.Iterator;

public class AddContactDialog extends FragmentActivity implements LoaderManager.LoaderCallbacks<String>{
	private static final  String TAG = AddContactDialog.class.getSimpleName();
	public static final int ADD_CONFERENCE = 1;
	public static final int DELETE_CONFERENCE = 2;
	EditText  mEditText;
	Loader mLoader;
	private Handler mHandler = new Handler();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_contact_dialog_layout);
		mEditText = (EditText)this.findViewById(R.id.phone);
		mEditText.requestFocus();
		// The keyboard is requested 50 milliseconds after focus is set, through the Handler,
		// rather than directly inside onCreate.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager)getApplicationContext()
	                      .getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.showSoftInput(mEditText,0);
			}
		}, 50);
	}
	
	/**
	 * The first tap uses initLoader and later taps use restartLoader. initLoader would reuse the
	 * existing id-0 loader without calling onCreateLoader again, so the newly typed number would
	 * never be read.
	 */
	public  void add(View v){
		if(mLoader==null){
		mLoader =  getSupportLoaderManager().initLoader(0, null, this);
		}else{
		getSupportLoaderManager().restartLoader(0, null, this);
		}
	}
	
	/**
	 * Cancelling finishes without calling setResult, so the caller gets no ADD_CONFERENCE code.
	 */
	public  void delete(View v){
		//取消
		Toast.makeText(getApplicationContext(),"取消",Toast.LENGTH_SHORT).show();
		finish();
	}


	
	
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared so that add() cannot treat a destroyed loader as still present.
		mLoader = null;
		getSupportLoaderManager().destroyLoader(0);
	};


	

	/**
	 * The class is static and receives the application context, so it keeps no reference to the
	 * activity. The number is captured once, when onCreateLoader builds it.
	 */
	private static class MyAsyncTaskLoader extends AsyncTaskLoader<String>{
		private static final String TAG = MyAsyncTaskLoader.class.getSimpleName();
		String number = null;
		public MyAsyncTaskLoader(Context context,String number) {
			super(context);
			this.number= number;
		}

		@Override
		public void deliverResult(String data) {
			super.deliverResult(data);
		}

		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			// Stopping cancels any load in flight, and starting below always forces a fresh load,
			// so no cached result is redelivered.
			this.cancelLoad();
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			this.forceLoad();
		}

		@Override
		public String loadInBackground() {
			LogTool.out(TAG, "loadInBackground()");
			String result = execute();
			return result;
		}
		
		/**
		 * Returns one of three resource strings. A badly formatted number returns the error
		 * message. A number equal to an existing entry's phone number returns the repeat message
		 * and adds nothing. Otherwise an entry is added and the success message is returned.
		 */
		private String execute() {
			if (NumberUtils.isMobileNO(number)) {
				// This runs on the loader's worker thread, yet it reads and appends to the static
				// list shared with the conference UI.
				Iterator<ConferencePerson> iterator = EmConferenceMainUI.list
						.iterator();
				while (iterator.hasNext()) {
					ConferencePerson conferencePerson = iterator.next();
					if (number.equals(conferencePerson.getPhoneNumber())) {
						return EmMainActivity.instance.getResources().getString(R.string.phone_number_repeat);
					}
				}
				SearchPerson searchPerson = EmMainActivity.instance.search(number);
				ConferencePerson conferencePerson = new ConferencePerson();
				if (searchPerson == null) {
					// With no search hit, the person gets the placeholder name and has no jid. Its
					// type also stays null.
					conferencePerson.setName("未知");
				} else {
					conferencePerson.setJid(searchPerson.getJid());
					conferencePerson.setName(searchPerson.getName());
					// A non-empty jid takes priority and makes the person TYPE_ORGANIZATION. A
					// non-empty contact id alone gives TYPE_MOBILE. If neither is set, the type
					// remains null.
					if (searchPerson.getJid()!=null && !"".equals(searchPerson.getJid())) {
						conferencePerson.setType(ConferencePerson.TYPE_ORGANIZATION);
					}else if(searchPerson.getContactId()!=null && !"".equals(searchPerson.getContactId())){
						conferencePerson.setType(ConferencePerson.TYPE_MOBILE);
					}
				}
				conferencePerson.setPhoneNumber(number);
				EmConferenceMainUI.list.add(conferencePerson);
				return EmMainActivity.instance.getResources().getString(R.string.add_success);
			} else {
				return  EmMainActivity.instance.getResources().getString(R.string.phone_number_error);
			}

		}
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		LogTool.out(TAG, "onCreateLoader");
		Button bt  = (Button)this.findViewById(R.id.addBt);
		bt.setText("添加号码中...");
		bt.setEnabled(false);
		return new MyAsyncTaskLoader(getApplicationContext(), mEditText.getEditableText().toString());
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String result) {
		LogTool.out(TAG, "onLoadFinished");
		Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
		Button bt  = (Button)this.findViewById(R.id.addBt);
		// The button is re-enabled for every result, so the user can retry after an error or
		// repeat message.
		bt.setEnabled(true);
		bt.setText(getResources().getString(R.string.add));
		// Only a result containing 成功 counts as success. Any other message leaves the dialog open
		// for correction.
		if(result.contains("成功")){
			this.setResult(ADD_CONFERENCE);
			finish();	
		}
	
		
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
		LogTool.out(TAG, "onLoaderReset()");
	}
}
