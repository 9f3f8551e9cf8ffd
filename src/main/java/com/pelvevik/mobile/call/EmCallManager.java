/*
 * Drives the dial screen: a keypad that fills a digits field, contact lookup while typing, call
 * placement through Me95040, and three call-log tabs (all, missed, conference) fed by
 * CursorLoaders. One instance is created by getInstance with the first activity passed in, then
 * wired by init, which binds views, sets listeners and checks the first tab. Each tab selects
 * loader id 0, 1 or 2 and records it in currentId, so onLoadFinished can route each cursor to the
 * right adapter. afterTextChanged stores the number, contact name and jid that placeCall and the
 * message button use later. It also resizes the digits font with widths measured in
 * onGlobalLayout. insert writes one finished SIP call into the call-log provider that the loaders
 * read.
 */
package com.pelvevik.mobile.call;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.adapter.CallLogAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.call.dialpad.DialerCallBar;
import com.pelvevik.mobile.call.dialpad.Dialpad;
import com.pelvevik.mobile.call.dialpad.DigitsEditText;
import com.pelvevik.mobile.comference.EmConferenceMainUI;
import com.pelvevik.mobile.comference.adapter.ConferenceLogAdpter;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.sip263.sip.Me95040;
import com.alnedex.api.SipCallSession;
import com.alnedex.models.CallerInfo;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.LinkedList;
import java.util.List;

public class EmCallManager implements Dialpad.OnDialKeyListener, DialerCallBar.OnDialActionListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, TextWatcher,
		View.OnClickListener, AdapterView.OnItemLongClickListener, ViewTreeObserver.OnGlobalLayoutListener,
		LoaderManager.LoaderCallbacks<Cursor>, ISimpleDialogListener,
		ISimpleDialogCancelListener {
	/**
	 * Page-mode values kept in nowPageMode: PMALL for the all tab, PMMISSED for the missed tab;
	 * the conference tab leaves nowPageMode unchanged.
	 */
	public static final int PMALL = 17;
	public static final int PMMISSED = 18;
	/**
	 * Set just before a call is placed, by placeCall and by a log-row tap that finds a matching
	 * person.
	 */
	public static SearchPerson currentSearchPerson;
	private static EmCallManager instance;
	public static int CALL_95040_TYPE = 0;
	public static final int CALL_95040_TYPE_NO_ACCOUNT = 0;
	public static final int CALL_95040_TYPE_HAS_ACCOUNT = 1;
	private static final int NOTIFY = 0;
	private static final String TAG = EmCallManager.class.getSimpleName();
	/**
	 * Current pixel text size of the digits field; fitFontStyle shrinks it and resets it to
	 * defautSize for short input.
	 */
	private int trySize;
	private int minTextSize;
	/**
	 * Size at which 14 digits fill availableWidth, computed once in onGlobalLayout.
	 */
	private int defautSize;
	/**
	 * Inner width of the digits field, excluding its left and right padding.
	 */
	private int availableWidth;

	public static int nowPageMode = PMALL;
	/**
	 * These three fields hold the result of the latest afterTextChanged; placeCall and
	 * SwitchToConversationActivity read them.
	 */
	private String number = "";
	private String contactName = "";
	private String jid = "";

	private FragmentActivity mActivity;
	/**
	 * Row holder of the last long-pressed log entry; deleteRecord reads its id.
	 */
	CallLogAdapter.ViewHolder holder = null;
	CallLogContentObserver callLogContentObserver;
	DialerCallBar callBar;
	Cursor mCursor;
	TextView callContactName;
	Dialpad dialPad;
	DigitsEditText digits;
	public RadioGroup mRadioGroup;
	public ListView mListView;
	Uri uri;
	ListView mConferenceListView;
	Cursor mConferenceCursor;
	CallLogAdapter callLogAdapter;
	ConferenceLogAdpter conferenceLogAdapter;
	ImageButton sendMessage;
	List<MobileContacts> contacts;

	/**
	 * Off-screen Paint used only to measure text widths for font sizing.
	 */
	private Paint testPaint = new Paint();

	/**
	 * Lazy and unsynchronized; once an instance exists, ac is ignored until onDestory clears it.
	 */
	public static EmCallManager getInstance(FragmentActivity ac) {
		if (instance == null) {
			instance = new EmCallManager(ac);
		}
		return instance;
	}

	/**
	 * Only stores the activity and creates the observer; views are bound later in init.
	 */
	private EmCallManager(FragmentActivity ac) {
		this.mActivity = ac;
		callLogContentObserver = new CallLogContentObserver();
	}

	/**
	 * Must run after the activity's layout is set, since initView uses findViewById. Checking the
	 * first radio button after setListener fires onCheckedChanged, which starts loader 0.
	 * changeCursor ignores results while callLogAdapter is still null. The second setChecked does
	 * nothing because the button is already checked.
	 */
	public void init() {
		initView(mActivity);
		fitScreen(mActivity);
		setListener();
		((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
		callLogAdapter = new CallLogAdapter(mActivity, mCursor);
		mListView.setAdapter(callLogAdapter);
		mConferenceListView.setAdapter(conferenceLogAdapter = new ConferenceLogAdpter(mActivity, null));
		((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
	}

	/**
	 * The digits field is disabled so only the keypad edits it. The call-add button stays disabled
	 * and the send button hidden until text exists. Each list shows its empty view when it has no
	 * rows.
	 */
	private void initView(Activity ac) {
		sendMessage = (ImageButton) ac.findViewById(R.id.send_message);
		sendMessage.setVisibility(View.INVISIBLE);
		digits = (DigitsEditText) ac.findViewById(R.id.digitsText);
		digits.setEnabled(false);
		dialPad = (Dialpad) ac.findViewById(R.id.dialPad);
		callContactName = (TextView) ac.findViewById(R.id.call_contact_name);
		callBar = (DialerCallBar) ac.findViewById(R.id.dialerCallBar);
		callBar.findViewById(R.id.dial_call_add).setEnabled(false);
		mListView = (ListView) ac.findViewById(R.id.list_call_log);
		mRadioGroup = (RadioGroup) ac.findViewById(R.id.call_radio_group);
		mConferenceListView = (ListView) ac
				.findViewById(R.id.conference_list_call_log);
		View emptyCallLog = mActivity.findViewById(R.id.nocall_log_textview);
		emptyCallLog.findViewById(R.id.indicate).setVisibility(View.GONE);
		mListView.setEmptyView(emptyCallLog);
		View emptyConferenceLog = mActivity
				.findViewById(R.id.nocall_log_conference);
		mConferenceListView.setEmptyView(emptyConferenceLog);
		emptyConferenceLog.setOnClickListener(this);
	}

	/**
	 * Offsets the tab group by one fifth of the first value from DensityUtil.getScreen plus 10 px,
	 * for example 1080 gives 216 + 10 = 226.
	 */
	private void fitScreen(Activity ac) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRadioGroup
				.getLayoutParams();
		int[] dens = DensityUtil.getScreen(ac);
		int margin = (dens[0] / 5);
		lp.setMargins(margin + 10, 0, 0, 0);
	}

	private void setListener() {
		LogTool.out(TAG, "setListener()");
		sendMessage.setOnClickListener(this);
		dialPad.setOnDialKeyListener(this);
		digits.addTextChangedListener(this);
		digits.getViewTreeObserver().addOnGlobalLayoutListener(this);
		callBar.setOnDialActionListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Destroys the other call-log loader so only one of ids 0 and 1 is alive. For id 2 nothing is
	 * destroyed, so the conference loader can coexist with a call-log loader. initLoader reuses an
	 * existing loader with the same id.
	 */
	private void initLoader(int id) {
		if (id == 0) {
			mActivity.getSupportLoaderManager().destroyLoader(1);
		} else if (id == 1) {
			mActivity.getSupportLoaderManager().destroyLoader(0);
		}

		mActivity.getSupportLoaderManager().initLoader(id, null, this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.quanbu:
			nowPageMode = PMALL;
			((ViewGroup) mListView.getParent()).setVisibility(View.VISIBLE);
			((ViewGroup) mConferenceListView.getParent())
					.setVisibility(View.INVISIBLE);
			currentId = 0;
			initLoader(0);
			break;

		case R.id.weijie:
			nowPageMode = PMMISSED;
			((ViewGroup) mListView.getParent()).setVisibility(View.VISIBLE);
			((ViewGroup) mConferenceListView.getParent())
					.setVisibility(View.INVISIBLE);
			currentId = 1;
			initLoader(1);
			break;

		case R.id.huiyi:
			((ViewGroup) mListView.getParent()).setVisibility(View.INVISIBLE);
			((ViewGroup) mConferenceListView.getParent()).setVisibility(View.VISIBLE);
			currentId = 2;
			initLoader(2);
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
			EmApplication.showusable = true;
			EmMainActivity.promptToReLogin(EmMainActivity.instance);
		} else {
			CallLogAdapter.ViewHolder holder = (CallLogAdapter.ViewHolder) view
					.getTag();
			CallLogAdapter.MobileHolder mobileHolder = (CallLogAdapter.MobileHolder) holder.tag
					.getTag();
			String number = mobileHolder.number;
			if (number != null && !"".equalsIgnoreCase(number)) {
				SearchPerson searchPerson = EmMainActivity.instance
						.search(number);

				String name = null;

				if (searchPerson != null) {
					currentSearchPerson = searchPerson;
					name = searchPerson.getName();
				}

				if (name != null) {
					Me95040.getInstance(mActivity).call(number, name);
				} else {
					Me95040.getInstance(mActivity).call(number, number);
				}
			}
		}
	}

	@Override
	public void placeCall() {
		String number = digits.getText().toString();
		if (number != null && !"".equalsIgnoreCase(number)) {
			SearchPerson searchPerson = new SearchPerson();
			searchPerson.setJid(jid);
			searchPerson.setMobile(number);

			if (contactName == null || contactName.equals("")) {
				searchPerson.setName(number);
			} else {
				searchPerson.setName(contactName);
			}

			currentSearchPerson = searchPerson;
			String name = null;

			if (searchPerson != null) {
				name = searchPerson.getName();
			}

			if (name != null) {
				Me95040.getInstance(mActivity).call(number, name);
			} else {
				Me95040.getInstance(mActivity).call(number, number);
			}
			digits.setText("");
		}
	}

	@Override
	public void placeEditContact() {

		Intent intent = new Intent(Intent.ACTION_INSERT,
				ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, digits.getText().toString());
		mActivity.startActivityForResult(intent, 30);
	}

	@Override
	public void deleteChar() {
		if (digits != null) {
			StringBuilder sb = new StringBuilder(digits.getText());
			String s = "";
			if (sb != null && sb.length() > 0) {
				s = sb.substring(0, sb.length() - 1);
			}

			digits.setText(s);
		}
	}

	@Override
	public void deleteAll() {
		// Clearing the Editable also triggers afterTextChanged with empty text.
		digits.getText().clear();
	}

	@Override
	public void onTrigger(int keyCode, int dialTone) {
		keyPressed(keyCode);
	}

	/**
	 * KeyEvent.getNumber maps the key code to its character, for example KEYCODE_5 to '5' and
	 * KEYCODE_POUND to '#'. The whole text is rebuilt with that character appended.
	 */
	private void keyPressed(int keyCode) {
		if (digits != null) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			char nbr = event.getNumber();
			StringBuilder sb = new StringBuilder(digits.getText());
			sb.append(nbr);
			digits.setText(sb.toString());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s == null || s.toString().length() == 0) {
			callBar.findViewById(R.id.dial_call_add).setEnabled(false);
		} else {
			callBar.findViewById(R.id.dial_call_add).setEnabled(true);
		}

		if (s != null && s.toString().length() > 0) {
			sendMessage.setVisibility(View.VISIBLE);
			fitFontStyle(s.toString());

		} else {
			sendMessage.setVisibility(View.GONE);
		}

		String name = "";
		if (s.toString().length() >= 8) {
			EmMainActivity mActivity = (EmMainActivity) this.mActivity;
			SearchPerson searchPerson = EmMainActivity.instance
					.search(s.toString());
			if (searchPerson != null && searchPerson.getName() != null) {
				callBar.findViewById(R.id.dial_call_add).setEnabled(false);

				name = searchPerson.getName();
				callContactName.setText(name);
				number = s.toString();
				contactName = name;
				jid = searchPerson.getJid();
				return;
			}
			contactName = TextSearchUtil.beginSearch(EmMainActivity.itemcontact,this.mActivity, s.toString());
			LogTool.out(TAG, "name=" + name);
			callContactName.setText(contactName);

		} else {
			callContactName.setText("");
			contactName = "";
		}
		number = s.toString();

		jid = "";
		return;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Requeries mCursor when it is still open; called from the content observer.
	 */
	private void refreshData() {
		LogTool.out(TAG, "refreshData()");
		if (!mCursor.isClosed()) {
			mCursor.requery();
		}
	}

	/**
	 * Queues a query for missed calls (call_state 0) of EmMainActivity.ownjidFCall, newest first.
	 * It then wakes the worker waiting on requests. notifyAll needs the requests lock held here.
	 */
	private void addRequest() {
		synchronized (requests) {
			requests.add(new QueryRequest() {

				@Override
				public Cursor onQuery() {
					return mActivity.getContentResolver().query(
							uri,
							null,
							"call_state=? and jid=?",
							new String[] {
									"0",
									EmMainActivity.ownjidFCall },
							"time desc");
				}
			});
			requests.notifyAll();
		}
	}

	/**
	 * Setting done ends the worker loop, and interrupt wakes it from its timed wait. Clearing
	 * instance makes the next getInstance build a new manager with the activity passed then.
	 */
	public void onDestory() {
		done = true;
		if (queryHandler != null) {
			queryHandler.interrupt();
		}

		if (mCursor != null) {
			mCursor.unregisterContentObserver(callLogContentObserver);
			mCursor.close();
		}

		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Records a call with the current time, not callStart. The name comes from CallerInfo resolved
	 * from the remote SIP contact. call_type is 1 for incoming and 0 for outgoing, so an outgoing
	 * call is stored as type 0, state 1.
	 */
	public void insert(Context context, SipCallSession callInfo) {

		String remoteContact = callInfo.getRemoteContact();
		Uri uri = DBProvider.CALL95040LOG_ID_URI_BASE;
		ContentValues valuse = new ContentValues();
		CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(context,
				remoteContact);
		// The current user's jid tags each row; every call-log loader filters on it.
		valuse.put("jid", EmNetManager.getInstance().getUserJid());
		valuse.put("name", callerInfo.name);
		valuse.put("number", remoteContact);
		valuse.put("time", System.currentTimeMillis());
		int callType, callState;

		long callStart = callInfo.callStart;
		if (callInfo.isIncoming()) {
			// An answered incoming call has a start time; otherwise status code 603 marks it declined
			// and any other code marks it missed (state 0, which the missed tab lists and the log
			// shows in red).
			if (callStart > 0) {
				callType = 1;
				callState = 1;
			} else {
				if (callInfo.getLastStatusCode() == 603) {
					callType = 1;
					callState = 1;
				} else {
					callType = 1;
					callState = 0;
				}
			}
		} else {
			callType = 0;
			callState = 1;
		}

		valuse.put("call_type", callType);
		valuse.put("call_state", callState);
		mActivity.getContentResolver().insert(uri, valuse);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.send_message:
			String number = digits.getText().toString();
			if (number != null && number.length() > 0) {
				SwitchToConversationActivity(number);
			}
			break;
		case R.id.nocall_log_conference:
			mActivity.startActivity(new Intent(mActivity, EmConferenceMainUI.class));
			break;
		}
	}

	/**
	 * Wraps the number in single quotes before matching it against roster phone numbers. A matched
	 * jid opens that chat with isSend263SMS set. Otherwise it passes the typed contact name, or
	 * the unknown-contact string, with the number.
	 */
	private void SwitchToConversationActivity(String number) {
		Intent intent = new Intent(mActivity, EmContactChatActivity.class);
		Bundle bundle = new Bundle();

		String jid = EmDBOperator.getInstance().matchRosterItemByCellPhones(
				"'" + number + "'");

		if (jid != null) {
			bundle.putString("jid", jid);
			bundle.putString("des_mobilenumber", number);
			bundle.putBoolean("isSend263SMS", true);
		} else {

			bundle.putBoolean("send263SMSToContact", true);
			String contact = null;
			if (contactName != null && contactName.length() > 0) {
				contact = contactName;
			} else {
				contact = mActivity.getString(R.string.unkown_contact);
			}

			bundle.putString("contact", contact);
			bundle.putString("number", number);
		}

		intent.putExtras(bundle);

		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		holder = (CallLogAdapter.ViewHolder) view.getTag();
		SimpleDialogFragment.createBuilder(EmMainActivity.instance,
				EmMainActivity.instance.getSupportFragmentManager())
				.setTitle(R.string.calllog_delete_title)
				.setMessage(R.string.calllog_delete_message)
				.setPositiveButtonText(R.string.delete)
				.setNegativeButtonText(R.string.cancel).setRequestCode(7)
				.show();
		return true;
	}

	/**
	 * Its Handler binds to the thread that builds the manager, so onChange and refreshData run on
	 * that thread.
	 */
	class CallLogContentObserver extends ContentObserver {

		public CallLogContentObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshData();
		}
	}

	/**
	 * Ignored while the adapter does not exist yet.
	 */
	public void changeCursor(Cursor data) {
		if (callLogAdapter != null) {
			LogTool.out(TAG, "changeCursor");
			callLogAdapter.changeCursor(data);
		}
	}

	/**
	 * Loader id of the visible tab: 0 all calls, 1 missed, 2 conference.
	 */
	private int currentId = 0;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = "";
		String[] selectionArgs = null;
		if (id == 0) {
			selection = "jid=?";
			selectionArgs = new String[] { EmNetManager.getInstance()
					.getUserJid() };
		} else if (id == 1) {
			selection = "call_state=? and jid=?";
			selectionArgs = new String[] {
					"0",
					EmNetManager.getInstance().getUserJid() };
		}

		if (id == 2) {
			return new CursorLoader(mActivity, DBProvider.CONFERENCELOG_URI, null, "jid=?",
					new String[] { EmNetManager.getInstance().getUserJid() }, "time desc");
		}
		CursorLoader cursorLoader = new CursorLoader(mActivity,
				DBProvider.CALL95040LOG_ID_URI_BASE, new String[] { "_id",
						"jid",
						"number",
						"name",
						"time",
						"call_type",
						"call_state" }, selection,
				selectionArgs, "time desc");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 2) {
			conferenceLogAdapter.changeCursor(cursor);
		} else if (loader.getId() == currentId) {
			changeCursor(cursor);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		LogTool.out(TAG, "onLoaderReset()");
		changeCursor(null);
	}

	/**
	 * For 15 to 23 characters it lowers trySize one pixel at a time until the measured text fits
	 * availableWidth, for example 40 px measuring 520 in a 500 px field shrinks until the width is
	 * at most 500. At 14 or fewer it restores defautSize. At 24 or more the size stays unchanged.
	 * trySize never grows within 15 to 23, so deleting digits keeps the smaller size until the
	 * length drops to 14.
	 */
	private void fitFontStyle(String s) {
		if (s.length() > 14 && s.length() < 24) {
			testPaint.setTextSize(trySize);
			while (s.length() <= 24 && testPaint.measureText(s) > availableWidth) {
				trySize--;
				testPaint.setTextSize(trySize);
			}
			digits.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		} else if (s.length() <= 14) {
			trySize = defautSize;
			digits.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
		LogTool.out(TAG, "trySize=" + trySize);
	}

	/**
	 * Created on the constructing thread; the worker posts adapter updates through it.
	 */
	Handler mHandler = new Handler();
	/**
	 * Pending queries, guarded by the list's own monitor; addRequest produces them and
	 * queryHandler consumes them.
	 */
	LinkedList<QueryRequest> requests = new LinkedList<QueryRequest>();
	/**
	 * The worker loop runs only while this is false; onDestory sets it to true.
	 */
	boolean done = true;

	/**
	 * Takes queued requests one at a time and closes the previous result cursor before each new
	 * query. Once the queue is empty after a query, it posts the latest cursor to callLogAdapter.
	 * It then waits up to one second or until notified. Queries run while holding the requests
	 * lock, so addRequest blocks until a running query ends.
	 */
	Thread queryHandler = new Thread(new Runnable() {
		@Override
		public void run() {
			Cursor mCursor = null;
			boolean needNotify = false;
			while (!done) {
				LogTool.out(TAG, "run");
				synchronized (requests) {
					QueryRequest request = null;
					if (requests != null && requests.size() > 0) {
						LogTool.out(TAG, "requests!=null requests.removeFirst()");
						request = requests.removeFirst();
					} else {
						if (needNotify) {
							LogTool.out(TAG, "needNotify==true");
							needNotify = false;

							// A final copy is needed for the posted Runnable, since the loop
							// reassigns mCursor.
							final Cursor fCursor = mCursor;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									LogTool.out(TAG, "刷新");
									callLogAdapter.changeCursor(fCursor);
								}
							});
						}

						try {
							requests.wait(1000l);
						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
						}
					}
					if (done) {
						break;
					}
					if (request != null) {

						if (mCursor != null) {
							mCursor.close();
						}
						LogTool.out(TAG, "request.onQuery()");
						mCursor = request.onQuery();
						needNotify = true;
					}

				}
			}

		}
	});

	@Override
	public void onGlobalLayout() {
		availableWidth = digits.getWidth() - digits.getPaddingLeft()
				- digits.getPaddingRight();
		int fontSize = 20;
		testPaint.setTextSize(fontSize);
		float measureSize = testPaint.measureText("12345678901234");
		defautSize = (int) ((availableWidth * fontSize) / measureSize);

		minTextSize = (int) (defautSize - 10);

		digits.setTextSize(TypedValue.COMPLEX_UNIT_PX, defautSize);

		digits.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		LogTool.out(TAG, "availableWidth=" + availableWidth + ",measureSize="
				+ measureSize + ",defautSize=" + defautSize);
	}

	/**
	 * A deferred cursor query that the worker thread runs.
	 */
	interface QueryRequest {
		public Cursor onQuery();
	}

	/**
	 * Deletes the long-pressed row by its _id and shows a toast if the provider throws; it does
	 * nothing when no row was long-pressed.
	 */
	public void deleteRecord() {
		if (holder != null) {
			int id = holder.id;
			Uri uri = DBProvider.CALL95040LOG_ID_URI_BASE;
			try {
				mActivity.getContentResolver().delete(uri, "_id=?",
						new String[] { id + "" });
			} catch (Exception e) {
				Toast.makeText(mActivity, R.string.calllog_delete_fail, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * These dialog callbacks take no action in this class.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {

	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {

	}

	@Override
	public void onCancelled(int requestCode) {

	}
}
