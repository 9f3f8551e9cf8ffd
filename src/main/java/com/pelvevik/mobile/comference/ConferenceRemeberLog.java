/*
 * Lists the members of one recorded conference. The conference is identified by the time extra,
 * and size is shown in the title. A CursorLoader queries DBProvider.CONFERENCEPERSONLOG_URI for
 * rows matching the signed-in user's jid and that time. onLoadFinished and onLoaderReset swap the
 * cursor into ConferenceMemeberAdapter. The shared layout's right button, launch area and
 * empty-log view are hidden, and the left button closes the screen.
 */
package com.pelvevik.mobile.comference;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.comference.adapter.ConferenceMemeberAdapter;
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;

public class ConferenceRemeberLog extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{
	private static final String TAG  = ConferenceRemeberLog.class.getSimpleName();
	public static final String KEY_TIME = "time";
	public static final String KEY_SIZE = "size";
	Cursor mCursor;
	ConferenceMemeberAdapter adapter;
	ListView mList;
	Button left;
	ImageView right;
	TextView center;
	View emptyView;
	String time,size;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.time = getIntent().getStringExtra(KEY_TIME);
		this.size = getIntent().getStringExtra(KEY_SIZE);
		LogTool.out(TAG, "time="+time);
		// finish() returns normally, so the layout, views and loader below are still set up in
		// this call.
		if(time==null){
			finish();
		}
		setContentView(R.layout.conferece_layout);
		initView();
		setListener();
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	private void initView(){
		center = (TextView)findViewById(R.id.center);
		View top =  findViewById(R.id.top);
		left =  (Button)top.findViewById(R.id.left);
		right = (ImageView)top.findViewById(R.id.right);
		right.setVisibility(View.GONE);
		View launch_parent = findViewById(R.id.launch_parent);
		launch_parent.setVisibility(View.GONE);
		mList = (ListView)this.findViewById(R.id.list_call_log);
		// mCursor is null here; the real cursor arrives later through onLoadFinished.
		adapter = new ConferenceMemeberAdapter(getApplicationContext(), mCursor);
		mList.setAdapter(adapter);
		findViewById(R.id.nocall_log_textview_ll).setVisibility(View.GONE);
		String title = getResources().getString(R.string.conference_memeber_title);
		// Example: size "3" gives the title plus "(3)". A missing size extra concatenates as
		// "(null)".
		title+="("+size+")";
		center.setText(title);
	}
	private void setListener(){
		left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.left:
			finish();
			break;
		}
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = ConferencePerson.CALLLOG_SELECTION_BY_TIME;
		// The argument order matches the selection: the jid first, then the time.
		String[] selectionArgs = {EmNetManager.getInstance().getUserJid(),time};
		// Four columns are fetched and no sort order is given, so rows come back in the provider's
		// default order.
		CursorLoader cursorLoader = new CursorLoader(getApplicationContext(),
				DBProvider.CONFERENCEPERSONLOG_URI,
				new String[] { ConferencePerson.PERSON_JID,
						ConferencePerson.PERSON_NAME,
						ConferencePerson.PERSON_NUMBER,
						ConferencePerson.TYPE}, selection, selectionArgs,
						null);
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (adapter != null) {
			adapter.swapCursor(cursor);
		}
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			// The adapter lets go of the cursor when the loader resets it.
			adapter.swapCursor(null);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportLoaderManager().destroyLoader(0);
	}
}
