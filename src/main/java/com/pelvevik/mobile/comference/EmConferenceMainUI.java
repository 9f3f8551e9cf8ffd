/*
 * Builds and runs a phone conference from a member list kept in the static list field, which the
 * adapter and every handler share. On creation the list is filled from saved member log rows for
 * the "time" extra, or with the compere from ConferenceUtils.initCompere; the top-right menu then
 * adds members by typed number or through EmConferenceChooseUI. Pressing the launch control starts
 * two background jobs: one fetches a session, authenticates and sends the launch request, and the
 * other writes the conference and member log rows. After a successful launch a ConferenceMsgTimer
 * polls the conference status and moves the launch control through its states. The finish click
 * and onDestroy each send the end request for the current sessionId.
 */
package com.pelvevik.mobile.comference;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.comference.adapter.ConferenceAdpater;
import com.pelvevik.mobile.comference.bean.MsgConference;
import com.pelvevik.mobile.comference.bean.Result;
import com.pelvevik.mobile.comference.bean.VerifyConference;
import com.pelvevik.mobile.comference.net.IFUtils;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.util.AsynCallBack;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.MyToast;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.pelvevik.mobile.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 构建语音电话会议
 */
public class EmConferenceMainUI extends Activity implements View.OnClickListener, AbsListView.OnScrollListener
{

	/**
	 * Log tag passed to every LogTool.out call in this class.
	 */
	private static final String TAG = EmConferenceMainUI.class.getSimpleName();
	/** 左侧按钮 */
	Button left;
	/** 右侧按钮 */
	View right;
	/** 会议人员列表 */
	ListView list_call_log;
	/** 启动 */
	ConferenceTextView launch;
	/** 启动控件父布局 */
	View launchParent;
	/** 空布局 */
	View emptyView;
	/** 所有会议成员 */
	public static List<ConferencePerson> list;
	/** 记录滚动列表状态 */
	public static int scrollState;

	/** 弹出框 */
	PopupWindow menuWindow;
	View layout;
	View mCloseBtn, mClose;

	LayoutInflater inflater;
	/**
	 * Both values arrive in the session callback inside launchConference, which runs on a pool
	 * thread, and are then passed straight to the authentication request.
	 */
	String mBindId;
	String mSessionKey;

	/** 会议结果开始或者结束那个对话框 */
	Dialog conferenceDialog;

	ConferenceAdpater mConferenceAdpater;

	/**
	 * Status poller for the latest successful launch; it is stopped on a "-1" message, before a
	 * new one starts, and in onDestroy.
	 */
	private ConferenceMsgTimer timer;

	/**
	 * Taken from the authentication reply; if authentication returns null it keeps its earlier
	 * value, which is null before the first launch. The launch, finish and polling requests all
	 * use it.
	 */
	private String sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// finish() only schedules the close, so the layout, listeners and data below are still set
		// up before the activity goes away.
		if (!EmMainActivity.isRosterRefreshEnd)
		{
			MyToast.show(getApplicationContext(), R.string.searchRosterTip);
			finish();
		}
		setContentView(R.layout.conferece_layout);
		initView();
		setListener();
		// Replaces the static list, so the adapter and all handlers work on this one instance;
		// onDestroy sets it back to null.
		list = new ArrayList<ConferencePerson>();
		mConferenceAdpater = new ConferenceAdpater(getApplicationContext(), list);
		list_call_log.setAdapter(mConferenceAdpater);
		initData();
	}

	/**
	 * 当别的地方读取本地或者手动选人以后，需要刷新数据
	 */
	private void refreshData()
	{
		// After onDestroy has nulled the static list, a fresh list and adapter are built before
		// any people are appended.
		if (list == null)
		{
			list = new ArrayList<ConferencePerson>();
			mConferenceAdpater = new ConferenceAdpater(getApplicationContext(), list);
			list_call_log.setAdapter(mConferenceAdpater);
		}
		List<ConferencePerson> conferencePersonHasChecked = EmConferenceChooseUI.conferencePersonHasChecked;
		if (conferencePersonHasChecked != null && conferencePersonHasChecked.size() != 0)
		{
			// The checked people are appended in their given order, with no comparison against
			// members already listed.
			list.addAll(conferencePersonHasChecked);
			mConferenceAdpater.notifyDataSetChanged();
		}
	}

	private void initData()
	{
		// A "time" extra selects saved member rows for the current user with that exact time
		// string, the value recordConferencePerson writes; without it the list starts with the
		// compere, or stays empty if initCompere returns null.
		String time = getIntent().getStringExtra("time");
		if (time != null)
		{
			String selection = "jid=? and time=?";
			String[] selectionArgs =
				{ EmNetManager.getInstance().getUserJid(), time };
			Cursor mCursor = getContentResolver().query(
				DBProvider.CONFERENCEPERSONLOG_URI,
				new String[]
				{ "person_jid", "person_name",
						"person_number", "type" }, selection,
				selectionArgs,
				null);
			cursor2List(mCursor);
		} else
		{
			ConferencePerson compere = ConferenceUtils.initCompere();
			if (compere != null)
			{
				list.add(compere);
			}
		}
		mConferenceAdpater.notifyDataSetChanged();
	}

	private void cursor2List(Cursor mCursor)
	{
		// Each row becomes one ConferencePerson in row order; the type column is read as an int.
		while (mCursor.moveToNext())
		{
			String jid = mCursor.getString(mCursor.getColumnIndex("person_jid"));
			String name = mCursor.getString(mCursor.getColumnIndex("person_name"));
			String number = mCursor.getString(mCursor.getColumnIndex("person_number"));
			Integer type = mCursor.getInt(mCursor.getColumnIndex("type"));
			ConferencePerson conferencePerson = new ConferencePerson();
			conferencePerson.setJid(jid);
			conferencePerson.setName(name);
			conferencePerson.setPhoneNumber(number);
			conferencePerson.setType(type);
			list.add(conferencePerson);
		}
	}

	private void initView()
	{
		left = (Button) findViewById(R.id.left);
		// -1 as a colour int is 0xFFFFFFFF, opaque white.
		left.setTextColor(-1);
		right = findViewById(R.id.right);

		list_call_log = (ListView) findViewById(R.id.list_call_log);
		launch = (ConferenceTextView) findViewById(R.id.launch);
		launchParent = findViewById(R.id.launch_parent);

		emptyView = (View) findViewById(R.id.nocall_log_textview_ll);
		emptyView.findViewById(R.id.nocall_log_textview).setBackgroundResource(R.drawable.no_call_record);
		// The list view shows this layout whenever the adapter has no rows.
		list_call_log.setEmptyView(emptyView);
	}

	ConferenceDialog.Cancel conferenceCancel = new ConferenceDialog.Cancel()
	{

		@Override
		public void onCancel(String value)
		{
			// The cancelled value is ignored; only the launch control goes back to state 0.
			launch.setState(0);
		}
	};

	private void setListener()
	{
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		list_call_log.setOnScrollListener(this);

		// Forwards clicks on the surrounding area to the launch control, so the whole block
		// responds like the control.
		launchParent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//将点击事件传递给启动控件
				launch.performClick();
			}
		});

		/* 启动控件状态颜色的回调函数 */
		ConferenceTextView.ConferenceStateColor conferenceStateColor = new ConferenceTextView.ConferenceStateColor()
		{

			@Override
			public void onRed()
			{
				// The three colour callbacks swap only the parent background, keeping the area
				// around the control in step with the colour the control reports.
				launchParent.setBackgroundResource(R.drawable.conference_close_selector);
			}

			@Override
			public void onGreen()
			{
				launchParent.setBackgroundResource(R.drawable.conference_launch_selector);
			}

			@Override
			public void onGray()
			{
				launchParent.setBackgroundResource(R.drawable.conference_enable);
			}
		};

		launch.setConferenceStateColor(conferenceStateColor);

		launch.setBegainListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty or null list stops here with a toast, before any network or database
				// work starts.
				if (list == null || list.size() == 0)
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_conference_memeber), Toast.LENGTH_SHORT).show();
					return;
				}
				AsynCallBack asynCallBack = new AsynCallBack()
				{
					// onPreExecute is called from launchConference on a pool thread, so the UI
					// changes are posted to mHandler, which runs them on the main thread.
					@Override
					public void onPreExecute(String value)
					{
						/* 当发出请求的时候，改变启动按钮状态，同时弹出会议对话框 */
						mHandler.post(new Runnable()
						{

							@Override
							public void run()
							{
								launch.setState(4);
								// The dialog is kept in a field so the failure branch below and
								// the status "1" branch of the poller can dismiss it later.
								conferenceDialog = ConferenceDialog.showDialog4Conference(EmConferenceMainUI.this, null);
							}
						});
					}

					@Override
					public void onPostExecute(final String value)
					{
						/* 发出异常提示 */
						mHandler.post(new Runnable()
						{

							@Override
							public void run()
							{
								// Any message other than the success literal is shown as a toast,
								// resets the control to state 0 and closes the dialog; only
								// success starts status polling.
								if (!value.equals("成功"))
								{
									Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
									launch.setState(0);
									if (conferenceDialog != null && conferenceDialog.isShowing())
									{
										conferenceDialog.dismiss();
									}
								}else {
									getConferenceMsgByTimer();
								}
							}
						});
					}
				};
				// The launch and the log writing run on separate threads, so nothing orders them;
				// both read the same static list.
				ThreadPoolManager.getInstance().addTask(new Runnable()
				{
					@Override
					public void run()
					{
						launchConference(asynCallBack, list);
					}
				});
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						recordConferenceLog(list);
					}
				}).start();
			}
		});

		/* 结束的回调函数 */
		launch.setFinishListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				LogTool.out(TAG, "launch.setFinishListener");
				// State 5 is set at once, but the return to state 0 comes only from the poller
				// when it receives the "-1" message.
				launch.setState(5);
				ThreadPoolManager.getInstance().addTask(new Runnable()
				{
					@Override
					public void run()
					{
						IFUtils.getInstance().finish4Conference("1102", sessionId);
					}
				});
			}
		});

		// The control starts in state 0 and is made non-clickable; clicks reach it through
		// launchParent's performClick.
		launch.setState(0);
		launch.setClickable(false);
	}

	/**
	 * Created on the main thread as a field, so posted runnables run there; any message it handles
	 * only refreshes the adapter.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mConferenceAdpater.notifyDataSetChanged();
		}
	};

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		case R.id.left:
			this.finish();
			break;
		case R.id.right:
			this.btnmainright(null);
			break;
		}
	}

	/**
	 * 响应右侧按钮点击事件
	 */
	public void btnmainright(View v)
	{
		Intent intent = new Intent(getApplicationContext(), MainTopRightDialog.class);
		// Request code 0 marks the menu result, which onActivityResult maps to the manual-entry
		// dialog (1) or the choose screen (2).
		startActivityForResult(intent, 0);
	}

	ConferenceDialog.Affrim addMemeberAffrim = new ConferenceDialog.Affrim()
	{
		@Override
		public void onAffrim(String value)
		{
			// execute returns a message string in every case, so the toast always reports the
			// outcome, whether added, duplicate or invalid.
			String result = execute(value);
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			mConferenceAdpater.notifyDataSetChanged();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		//判断请求代码 可以判断数据来源
		if (requestCode == 0)
		{
			// Under request 0 the menu result chooses the next step; under request 1 the choose
			// screen's result 1 only redraws the list, while 2 appends its checked people through
			// refreshData.
			if (resultCode == 1)
			{
				/* 手动添加 */
				ConferenceDialog.showAddMemeberDialog(EmConferenceMainUI.this, null, addMemeberAffrim);
			} else if (resultCode == 2)
			{
				/* 手动选择成员 */
				Intent mIntent = new Intent(getApplicationContext(), EmConferenceChooseUI.class);
				startActivityForResult(mIntent, 1);
			}
		} else if (requestCode == 1)
		{
			if (resultCode == 1)
			{
				/* 手动选择成员后的结果 */
				mConferenceAdpater.notifyDataSetChanged();
			} else if (resultCode == 2)
			{
				refreshData();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int curscrollState)
	{
		LogTool.out(TAG, "scrollState=" + curscrollState);
		// Stored in a static field that code outside this activity can read; when scrolling stops,
		// a message makes the adapter redraw.
		scrollState = curscrollState;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			mHandler.sendMessage(new Message());
		}
	}

	/**
	 * Required by OnScrollListener; scroll positions are not used.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	/**
	 * 手动结束
	 */
	private void launchOffConference()
	{
		// The end request goes out on a new thread only when an id exists; because onDestroy calls
		// this, leaving the screen ends a running conference.
		if (EmConferenceMainUI.this.sessionId != null && this.sessionId != null)
		{
			/* 主动调用结束会议 */
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					IFUtils.getInstance().finish4Conference("1102", EmConferenceMainUI.this.sessionId);
				}
			}).start();
		}
	}

	public void launchConference(AsynCallBack asynCallBack, List<ConferencePerson> list)
	{
		// Runs on the calling pool thread: onPreExecute first, then a session request for
		// "APP_PHONEMEETING", whose callback does all further network calls in order.
		asynCallBack.onPreExecute(null);
		EmNetManager.getInstance().getSession(new EmSessionInterface()
		{
			@Override
			public void HandleSessionResult(String sessionKey, String mBindId)
			{
				String userName = EmNetManager.getInstance().getUserJidWithoutDomain();
				LogTool.out(TAG, "name=" + userName + ",bindId=" + mBindId);
				mSessionKey = sessionKey;
				EmConferenceMainUI.this.mBindId = mBindId;
				VerifyConference verifyConference = IFUtils.getInstance().authentication4Conference("1116", userName, mSessionKey, EmConferenceMainUI.this.mBindId);
				if (verifyConference != null)
				{
					sessionId = verifyConference.getSessionId();
					LogTool.out(TAG, "sessionId=" + sessionId);
				}
				String content = null;
				if (sessionId != null)
				{
					// Member content is built only when authentication produced a session id;
					// otherwise the launch request below is sent with null content.
					content = ConferenceUtils.produceContent4Conference(list);
					LogTool.out(TAG, "content=" + content);
				}
				Result result = IFUtils.getInstance().launch4Conference("1101", sessionId, content);
				if (asynCallBack != null)
				{
					// The reply's message text is what onPostExecute compares with the success
					// literal.
					asynCallBack.onPostExecute(result.getMsg());
				}
			}
		}, "APP_PHONEMEETING");
	}

	public void getConferenceMsgByTimer()
	{
		ConferenceMsgTimer.Notify mNotify = new ConferenceMsgTimer.Notify()
		{
			@Override
			public void refresh(MsgConference msg)
			{
				// A null poll result is ignored. Status "2" sets state 1, "1" sets state 2 and
				// closes the dialog, and "0" and "4" are only logged. With no conference object, a
				// "-1" message sets state 0 and stops the timer.
				if (msg == null)
				{
					return;
				}
				MsgConference.Conference conference = msg.getConference();
				if (conference != null)
				{
					String status = conference.getStatus();
					if (status != null)
					{
						LogTool.out(TAG, "status=" + status);
						if (String.valueOf(status).equals("2"))
						{
							LogTool.out(TAG, "会议发起中");
							launch.setState(1);
						} else if (String.valueOf(status).equals("1"))
						{
							LogTool.out(TAG, "会议开始");
							launch.setState(2);
							if (conferenceDialog != null && conferenceDialog.isShowing())
							{
								conferenceDialog.dismiss();
							}
						} else if (String.valueOf(status).equals("0"))
						{
							LogTool.out(TAG, "会议结束");
						} else if (String.valueOf(status).equals("4"))
						{
							LogTool.out(TAG, "会议结束中");
						}
					} else
					{
						LogTool.out(TAG, "status==null");
					}
				} else
				{
					String conferenceString = msg.getConferenceMsg();
					/*************** 会议结束 **********/
					if (conferenceString != null && conferenceString.equals("-1"))
					{
						LogTool.out(TAG, "会议结束");
						launch.setState(0);
						if (timer != null)
						{
							timer.stop();
						}
					}
					LogTool.out(TAG, "conference==null , conferenceString=" + conferenceString);
				}
			}
		};
		// Each call creates and starts a new timer; one still polling an earlier launch stops first.
		if (timer != null) timer.stop();
		// The timer is given the sessionId as it stands now, after the successful launch reply.
		timer = new ConferenceMsgTimer(mNotify, sessionId);
		timer.start();
	}

	private void showDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(EmConferenceMainUI.this);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Both buttons only dismiss the dialog; no action follows either choice.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		CustomDialog mCustomDialog = builder.create();
		mCustomDialog.show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Polling stops first, then the end request is sent, and the static list is cleared last
		// so the next instance or refreshData starts from a new list.
		if (timer != null)
		{
			timer.stop();
		}
		launchOffConference();
		list = null;
	}

	/**
	 * 记录会议日志
	 * 
	 * @param list
	 *            会议成员列表，第一个成员作为发起人记录
	 */
	private void recordConferenceLog(List<ConferencePerson> list)
	{
		// One timestamp is written to the conference row and to every member row, so all rows of
		// one launch share the same time string.
		long time = System.currentTimeMillis();
		if (list == null || list.size() == 0)
		{
			return;
		}
		// The first member is recorded as the backer; recordConferencePerson runs first so the
		// member description is ready for the same row.
		ConferencePerson conferencePerson = list.get(0);
		/* 此处需要记录日志 */
		if (conferencePerson != null)
		{
			String describe = recordConferencePerson(list, time);
			String jid = conferencePerson.getJid();
			String name = conferencePerson.getName();
			String number = conferencePerson.getPhoneNumber();
			ContentValues values = new ContentValues();
			values.put("jid", EmNetManager.getInstance().getUserJid());
			values.put("backer_jid", jid);
			values.put("backer_name", name);
			values.put("backer_number", number);
			values.put("conference_size", list.size());
			values.put("conference_memeber_describe", describe);
			values.put("time", time + "");
			LogTool.out(TAG, "ConferenceLog.CONFERENCE_MEMEBER_DESCRIBE=" + describe);
			getApplicationContext().getContentResolver().insert(DBProvider.CONFERENCELOG_URI, values);
		}
	}

	/**
	 * 记录会议成员日志
	 * 
	 * @param list
	 *            会议成员列表
	 * @return 会议成员的描述信息
	 */
	private String recordConferencePerson(List<ConferencePerson> list, long time)
	{
		// The first name is always added; later names, each joined with "、", are added while the
		// text is at most 10 characters long before the append. With filtered names of 4
		// characters, "AAAA" (4) takes "、BBBB" to reach 9, which still allows "、CCCC" (14), and
		// any further names are dropped.
		StringBuffer memeberDescribe = new StringBuffer();
		// The array has one slot per member, filled in list order and sent in one bulkInsert call.
		ContentValues[] values = new ContentValues[list.size()];
		int i = 0;
		for (ConferencePerson conferencePerson : list)
		{
			ContentValues value = new ContentValues();
			value.put("jid", EmNetManager.getInstance().getUserJid());
			value.put("person_jid", conferencePerson.getJid());
			value.put("person_name", conferencePerson.getName());
			value.put("person_number", conferencePerson.getPhoneNumber());
			value.put("time", time + "");
			value.put("type", conferencePerson.getType());
			/* 拼装群成员的描述信息 */
			if (memeberDescribe.length() == 0)
			{
				memeberDescribe.append(ConferenceUtils.filterName(conferencePerson.getName()));
			} else if (memeberDescribe.length() <= 10)
			{
				memeberDescribe.append("、" + ConferenceUtils.filterName(conferencePerson.getName()));
			}
			values[i] = value;
			i++;
		}
		getApplicationContext().getContentResolver().bulkInsert(DBProvider.CONFERENCEPERSONLOG_URI, values);
		return memeberDescribe.toString();
	}

	/**
	 * 将手动输入的号码添加到会议成员
	 * 
	 * @param phoneNumber
	 * @return 返回添加信息
	 */
	private String execute(String phoneNumber)
	{
		// A number must pass NumberUtils.isMobileNO; an exact string match with any listed
		// member's phone number rejects it as a duplicate.
		if (phoneNumber != null && NumberUtils.isMobileNO(phoneNumber))
		{
			for (ConferencePerson conferencePerson : list)
			{
				if (phoneNumber.equals(conferencePerson.getPhoneNumber()))
				{
					/* 添加失败，该号码重复 */
					return EmMainActivity.instance.getResources().getString(R.string.phone_number_repeat);
				}
			}
			/* 该号码合法，将输入添加到会议成员当中 */
			SearchPerson searchPerson = EmMainActivity.instance.search(phoneNumber);
			ConferencePerson conferencePerson = new ConferencePerson();
			// With no search match the member has only the name "未知" and the number. A match with
			// a non-empty jid gets type 0; otherwise a non-empty contact id gets type 1, and with
			// neither the type is left unset.
			if (searchPerson == null)
			{
				conferencePerson.setName("未知");
			} else
			{
				conferencePerson.setJid(searchPerson.getJid());
				conferencePerson.setName(searchPerson.getName());
				if (searchPerson.getJid() != null && !"".equals(searchPerson.getJid()))
				{
					conferencePerson.setType(0);
				} else if (searchPerson.getContactId() != null && !"".equals(searchPerson.getContactId()))
				{
					conferencePerson.setType(1);
				}
			}
			conferencePerson.setPhoneNumber(phoneNumber);
			list.add(conferencePerson);
			return EmMainActivity.instance.getResources().getString(R.string.add_success);
		}
		/* 该号码不合法 */
		return EmMainActivity.instance.getResources().getString(R.string.phone_number_error);
	}

	/**
	 * 朝外呼叫成员
	 */
	private Result outCall4Conference(List<ConferencePerson> list)
	{
		// Returns null unless a poller exists and the launch control is in state 2, which the
		// poller sets on status "1".
		if (timer == null || launch.getState() != 2)
		{
			return null;
		}
		String content = null;
		if (sessionId != null)
		{
			// Out-call content comes from produceContent4ConferenceOutCall; without a session id
			// the request below is still sent, with null content.
			content = ConferenceUtils.produceContent4ConferenceOutCall(list);
			LogTool.out(TAG, "content=" + content);
		} else
		{
			LogTool.out(TAG, "sessionId=null");
		}
		Result result = IFUtils.getInstance().launch4Conference("1101", sessionId, content);
		return result;
	}
}
