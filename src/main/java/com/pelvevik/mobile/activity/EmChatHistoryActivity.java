/*
 * Shows the stored message history of one conversation, as a single chat when the "type" extra is
 * 0 and as a group chat otherwise, in pages of 40 with first, previous, next, last and delete
 * buttons. onCreate reads every record for the "jid" extra from ChatHistoryDao once. Each page is
 * then rebuilt by slicing that list and turning each record, plus any time separator from
 * addShowTime, into a HashMap row that ContactChatAdapter renders from contactchatitems. Page
 * buttons only move currentpage and post an empty message to uiHandler, which redraws the label,
 * button colours, enablebtns flags and rows. A delete confirmed through a dialog clears the stored
 * history, latest entry and session, and the result intent reports the deletion when the screen is
 * left.
 */
package com.pelvevik.mobile.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.ContactChatAdapter;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.dao.LatestDao;
import com.pelvevik.mobile.dao.SessionDao;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.widget.EmContactChatView;
import com.pelvevik.mobile.widget.EmContactChatView.ITEMRECORD;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 单聊群聊消息历史记录
 */
public class EmChatHistoryActivity extends FragmentActivity implements
		OnItemLongClickListener, OnClickListener, OnTouchListener,ISimpleDialogListener,ISimpleDialogCancelListener{

	// 会话类型：0为单聊，否则为群聊
	int type;

	/**
	 * Message code that makes uiHandler only notify the adapter without rebuilding the page; any
	 * other what value, including the default 0 used by the page buttons, triggers a full rebuild.
	 */
	private static final int REFRESH_CHAT_LIST = 6;
	/**
	 * Total number of pages, the ceiling of records / pagesize; 0 means there is no history or it
	 * has just been deleted.
	 */
	int count = 0;
	/**
	 * Zero-based index of the page shown; the button handlers keep it within 0..count-1.
	 */
	int currentpage = 0;

	/**
	 * Records per page; for example 85 records give pages 0..2, covering indices 0-39, 40-79 and
	 * 80-84.
	 */
	final int pagesize = 40;
	EmContactChatView chatview;

	// 获取消息分页的信息
	List<ITEMRECORD> listChatItems; // 获取消息列表

	/**
	 * Adapter bound to contactchatitems; every change to that list must be followed by
	 * notifyDataSetChanged on the main thread so the ListView picks it up.
	 */
	ContactChatAdapter listItemchatAdapter; // 获取消息列表Adapter

	/**
	 * Enabled state of the five bottom buttons in the order first, previous, next, last, delete.
	 * onClick acts and onTouch gives press feedback only when the matching flag is true, and each
	 * flag is set together with the text colour of its label.
	 */
	boolean[] enablebtns = new boolean[5];
	/**
	 * Records on the current page; when built with subList it is a view backed by listChatItems.
	 */
	List<ITEMRECORD> listCurrentChatItems;
	/**
	 * Time of the last record that produced a separator row; addShowTime passes it to
	 * ChatContentUtil and replaces it each time a separator is added.
	 */
	Calendar lasttime = null;
	/**
	 * Tells ChatContentUtil that the next record is the first on the page; it is reset to true
	 * before each page is built and cleared once a separator is added.
	 */
	boolean first = true;

	/**
	 * Contact or group id from the launching intent; it is used for loading, for the name in the
	 * delete prompt, for deletion and in the result extras.
	 */
	String jid;

	Handler uiHandler; // 聊天界面主线程
	private ChatHistoryDao chatHistoryDao;
	private LatestDao latestDao;
	private SessionDao sessionDao;

	/**
	 * Row models shown by the list; each map carries a "type" key plus content keys, and the list
	 * is cleared and refilled on every page change.
	 */
	List<HashMap<String, Object>> contactchatitems = new ArrayList<HashMap<String, Object>>(); // 消息区的一堆Item

	private RelativeLayout rlChatHistoryTitle;
	/**
	 * Set once a delete has run and returned in the result intent, so the caller can tell the
	 * history was removed.
	 */
	private boolean isDelChatHistory = false;

	// 构建分时间项的item
	void addShowTime(Calendar c) {
		// Asks ChatContentUtil whether a separator row should come before a record at time c; null
		// means no separator, so the method returns without touching first or lasttime.
		String createtime = ChatContentUtil.getCurrentShowTime(lasttime, c, first);
		if (createtime == null) {
			return;
		} else {
			first = false;
			lasttime = c;
		}

		// The separator is a row of type 7 whose content is the text returned above; callers
		// invoke this before adding the record's own row, so the separator comes first.
		HashMap<String, Object> mappromtp = new HashMap<String, Object>();
		mappromtp.put("type", 7);
		mappromtp.put("content", createtime);

		// Every add to contactchatitems in this class is made while holding a lock on the list
		// itself.
		synchronized (contactchatitems) {
			contactchatitems.add(mappromtp);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The theme and the no-title feature are applied before setContentView, because Android
		// rejects window features that are requested after content is set.
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.chathistory);
		// Keeps the soft keyboard from showing when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Each DAO is built with this activity as its context and serves both loading the history
		// and, on delete, removing the conversation's rows.
		chatHistoryDao = new ChatHistoryDao(EmChatHistoryActivity.this);
		latestDao = new LatestDao(EmChatHistoryActivity.this);
		sessionDao = new SessionDao(EmChatHistoryActivity.this);

		// Page label in the form "(current/total)"; it is held in tv because onCreate fills or
		// hides it further down.
		TextView tv = (TextView) (this.findViewById(R.id.chathistorynum));
		rlChatHistoryTitle = (RelativeLayout) this
				.findViewById(R.id.rl_chathistory_title);
		// The title bar gets both listeners: a click scrolls to the top of the page, and onTouch
		// returns false so the click is still delivered.
		rlChatHistoryTitle.setOnClickListener(this);
		rlChatHistoryTitle.setOnTouchListener(this);

		// 获取传递的数据
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras jid stays null and type stays 0, so the lookup below runs as a single
		// chat with a null id.
		if (bundle != null) {
			jid = bundle.getString("jid");
			type = bundle.getInt("type");
		}

		// 所有的按钮是否可用的状态都被初始化
		for (int i = 0; i <= 4; i++) {
			// All five buttons start enabled; the code below then disables first and previous, and
			// more when there is only one page or none.
			enablebtns[i] = true;
		}

		ImageButton button = (ImageButton) (this
				.findViewById(R.id.firstpagebtn));
		ImageButton button1 = (ImageButton) (this
				.findViewById(R.id.prepagebtn));
		ImageButton button2 = (ImageButton) (this
				.findViewById(R.id.nextpagebtn));
		ImageButton button3 = (ImageButton) (this
				.findViewById(R.id.lastpagebtn));
		ImageButton button4 = (ImageButton) (this
				.findViewById(R.id.deletepagebtn));
		
		// 处理按钮的宽度(实现大于320屏幕的自适应)
		int screenWidth = EmSystemFunction.getWidthPixs();
		// Splits the width into five equal columns; for example a 720-pixel screen gives 144-pixel
		// containers. Widths of 320 or less, and exactly 480, keep the XML layout.
		int btnWidth = screenWidth / 5;
		if (screenWidth > 320 && screenWidth != 480) {
			RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.firstpagebtnRL);
			// Each new LayoutParams replaces the XML one, so the RIGHT_OF rules added below are
			// what chain the five containers from left to right.
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(btnWidth, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			rl.setLayoutParams(parms);
			
			RelativeLayout rl1 = (RelativeLayout) this.findViewById(R.id.prepagebtnRL);
			RelativeLayout.LayoutParams parms1 = new RelativeLayout.LayoutParams(btnWidth, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			parms1.addRule(RelativeLayout.RIGHT_OF, R.id.firstpagebtnRL);
			rl1.setLayoutParams(parms1);
			
			RelativeLayout rl2 = (RelativeLayout) this.findViewById(R.id.nextpagebtnRL);
			RelativeLayout.LayoutParams parms2 = new RelativeLayout.LayoutParams(btnWidth, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			parms2.addRule(RelativeLayout.RIGHT_OF, R.id.prepagebtnRL);
			rl2.setLayoutParams(parms2);
			
			RelativeLayout rl3 = (RelativeLayout) this.findViewById(R.id.lastpagebtnRL);
			RelativeLayout.LayoutParams parms3 = new RelativeLayout.LayoutParams(btnWidth, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			parms3.addRule(RelativeLayout.RIGHT_OF, R.id.nextpagebtnRL);
			rl3.setLayoutParams(parms3);
			
			RelativeLayout rl4 = (RelativeLayout) this.findViewById(R.id.deletepagebtnRL);
			RelativeLayout.LayoutParams parms4 = new RelativeLayout.LayoutParams(btnWidth, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			parms4.addRule(RelativeLayout.RIGHT_OF, R.id.lastpagebtnRL);
			rl4.setLayoutParams(parms4);
		}
		
		// Clicks and touches are handled on the containers rather than the image buttons, and
		// back_btn is wired the same way.
		RelativeLayout rl = (RelativeLayout) this
				.findViewById(R.id.firstpagebtnRL);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);

		rl = (RelativeLayout) this.findViewById(R.id.prepagebtnRL);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);

		rl = (RelativeLayout) this.findViewById(R.id.nextpagebtnRL);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);

		rl = (RelativeLayout) this.findViewById(R.id.lastpagebtnRL);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);

		rl = (RelativeLayout) this.findViewById(R.id.deletepagebtnRL);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);

		rl = (RelativeLayout) this.findViewById(R.id.back_btn);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);

		// A single chat is read by contact id and any other type by group id; the whole history is
		// held in memory and paged from this list.
		if (type == 0) {
			listChatItems = chatHistoryDao.getChatHistoryByJid(jid);
		} else {
			listChatItems = chatHistoryDao.getChatHistoryByGid(jid);
		}

		// 获取消息列表
		ListView lvchat = (ListView) this.findViewById(R.id.chatlist);
		// A long press on a row opens the copy screen with that row's text.
		lvchat.setOnItemLongClickListener(this);

		listItemchatAdapter = new ContactChatAdapter(
				EmChatHistoryActivity.this, contactchatitems);
		// 生成一堆消息列表
		lvchat.setAdapter(listItemchatAdapter);

		// 初始化事件
		uiHandler = new Handler() {
			// Runs on the main thread and rebuilds the page for currentpage from listChatItems, so
			// senders only set currentpage and count before posting.
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == REFRESH_CHAT_LIST) {
					listItemchatAdapter.notifyDataSetChanged();
					return;
				}
				// Cleared first so that a new page never mixes with the old one; when count is 0
				// the list stays empty.
				contactchatitems.clear();
				// 如果总页数大于0
				if (count > 0) {
					TextView tv = (TextView) (EmChatHistoryActivity.this
							.findViewById(R.id.chathistorynum));
					// For example, currentpage 1 of 3 shows "(2/3)".
					String pageText = String.format("(%d/%d)", (currentpage + 1), count);
					tv.setText(pageText);

					// 如果是第一页
					if (currentpage == 0) {
						// First page: first and previous are shown disabled, while next and last
						// are enabled only when there is more than one page.
						RelativeLayout layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.firstpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						TextView tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.firstpagetext);
						// In this class 1690748614 is always paired with a disabled button and
						// -3750202 with an enabled one.
						tvbtn.setTextColor(1690748614);
						enablebtns[0] = false;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.prepagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.prepagetext);
						tvbtn.setTextColor(1690748614);
						enablebtns[1] = false;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.nextpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.nextpagetext);
						tvbtn.setTextColor(count > 1 ? -3750202 : 1690748614);
						enablebtns[2] = count > 1;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.lastpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.lastpagetext);
						tvbtn.setTextColor(count > 1 ? -3750202 : 1690748614);
						enablebtns[3] = count > 1;
					} else if (currentpage == (count - 1)) { // 如果是最后一页
						// Last page of several: first and previous are enabled, next and last
						// disabled. A single page never reaches here because the branch above
						// catches it.
						RelativeLayout layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.firstpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						TextView tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.firstpagetext);
						tvbtn.setTextColor(-3750202);
						enablebtns[0] = true;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.prepagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.prepagetext);
						tvbtn.setTextColor(-3750202);
						enablebtns[1] = true;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.nextpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.nextpagetext);
						tvbtn.setTextColor(1690748614);
						enablebtns[2] = false;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.lastpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.lastpagetext);
						tvbtn.setTextColor(1690748614);
						enablebtns[3] = false;
					} else { // 如果中间页
						// A middle page enables all four navigation buttons.
						RelativeLayout layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.firstpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						TextView tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.firstpagetext);
						tvbtn.setTextColor(-3750202);
						enablebtns[0] = true;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.prepagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.prepagetext);
						tvbtn.setTextColor(-3750202);
						enablebtns[1] = true;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.nextpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.nextpagetext);
						tvbtn.setTextColor(-3750202);
						enablebtns[2] = true;

						layout = (RelativeLayout) EmChatHistoryActivity.this
								.findViewById(R.id.lastpagebtnRL);
						layout.setVisibility(View.VISIBLE);
						tvbtn = (TextView) EmChatHistoryActivity.this
								.findViewById(R.id.lastpagetext);
						tvbtn.setTextColor(-3750202);
						enablebtns[3] = true;
					}
					// Takes a full page when records remain beyond it, otherwise runs to the end.
					// For example, with 85 records on page 2, 85 > 120 is false, so subList(80,
					// 85) gives 5 rows.
					if (listChatItems.size() > ((currentpage + 1) * pagesize)) {
						listCurrentChatItems = listChatItems.subList(
								(currentpage) * pagesize, (currentpage + 1)
										* pagesize);
					} else {
						listCurrentChatItems = listChatItems.subList(
								(currentpage) * pagesize, listChatItems.size());
					}
					// Reset so that addShowTime treats the first record of every page as first,
					// even though lasttime still holds the previous page's value.
					first = true;

					for (ITEMRECORD item : listCurrentChatItems) {
						addShowTime(item.c);
						HashMap<String, Object> mapChat = new HashMap<String, Object>();
						// Text that ChatContentUtil.ContainsGUID accepts becomes an image row:
						// type 8 with "bitmap" for role ordinal 1, or type 9 with "sentBitmap"
						// otherwise, both null here. Any other text becomes a type 6 row.
						if (ChatContentUtil.ContainsGUID(item.text)) {
							if (item.role.ordinal() == 1) {
								mapChat.put("type", 8);
								mapChat.put("bitmap", null);
							} else {
								mapChat.put("type", 9);
								mapChat.put("sentBitmap", null);
							}
						} else {
							mapChat.put("type", 6);
						}
						mapChat.put("contentType", item.contenttype);
						mapChat.put("jid", item.chatjid);
						// A single chat passes the role ordinal unchanged. In a group chat, role
						// ordinal 1 is mapped to roletype 2 and its text is prefixed with the
						// sender name and " : ", which onItemLongClick strips again.
						if (type == 0) {
							mapChat.put("roletype", item.role.ordinal());
							mapChat.put("content", item.text);
						} else {
							if (item.role.ordinal() == 1) {
								mapChat.put("roletype", 2);
								mapChat.put("content", item.somebody + " : "
										+ item.text);
							} else {
								mapChat.put("roletype", item.role.ordinal());
								mapChat.put("content", item.text);
							}
						}
						mapChat.put("imagebytes", null);

						synchronized (contactchatitems) {
							contactchatitems.add(mapChat);
						}
					}
					// Flags the final row with "last". With count > 0 and currentpage at most
					// count-1, the slice holds at least one record, so the list is not empty here.
					HashMap<String, Object> mapLastChat = contactchatitems
							.get(contactchatitems.size() - 1);
					mapLastChat.put("last", true);
					listItemchatAdapter.notifyDataSetChanged();

					ListView lvchat = (ListView) findViewById(R.id.chatlist);
					// Scrolls to the bottom row of the page.
					lvchat.setSelection(contactchatitems.size() - 1);
				} else { // 当前没有一条消息
					// No history: the label is hidden and delete is disabled, while the navigation
					// flags keep their current values.
					TextView tv = (TextView) EmChatHistoryActivity.this
							.findViewById(R.id.chathistorynum);
					tv.setText("");
					tv.setVisibility(View.GONE);
					RelativeLayout layout = (RelativeLayout) EmChatHistoryActivity.this
							.findViewById(R.id.deletepagebtnRL);
					TextView tvbtn = (TextView) EmChatHistoryActivity.this
							.findViewById(R.id.deletepagetext);
					tvbtn.setTextColor(1690748614);
					enablebtns[4] = false;
				}
				super.handleMessage(msg);
			}

		};

		// 首页和上一页按钮不可用
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.firstpagebtnRL);
		// This starting state matches page 0; the handler message posted below then recomputes
		// every flag for the last page.
		TextView tvbtn = (TextView) this
				.findViewById(R.id.firstpagetext);
		tvbtn.setTextColor(1690748614);
		enablebtns[0] = false;

		layout = (RelativeLayout) this.findViewById(R.id.prepagebtnRL);
		tvbtn = (TextView) this.findViewById(R.id.prepagetext);
		tvbtn.setTextColor(1690748614);
		enablebtns[1] = false;

		if (listChatItems.size() > 0) {
			// 页脚显示 (当前页码/总页数)
			if (listChatItems.size() % pagesize == 0) {
				// Ceiling division: 80 records give 80/40 = 2 pages, and 81 give 81/40 + 1 = 3.
				count = listChatItems.size() / pagesize;
			} else {
				count = listChatItems.size() / pagesize + 1;
			}
			// 如果总页数只有一页
			if (count == 1) {
				// 下一页和最后一页按钮不可用
				layout = (RelativeLayout) this
						.findViewById(R.id.nextpagebtnRL);
				// With a single page, next and last are disabled as well; otherwise they keep the
				// true value set earlier.
				tvbtn = (TextView) this.findViewById(R.id.nextpagetext);
				tvbtn.setTextColor(1690748614);
				enablebtns[2] = false;

				layout = (RelativeLayout) this
						.findViewById(R.id.lastpagebtnRL);
				tvbtn = (TextView) this.findViewById(R.id.lastpagetext);
				tvbtn.setTextColor(1690748614);
				enablebtns[3] = false;
			}
			// 添加显示页脚
			String pageText = String.format("(%d/%d)", (currentpage + 1), count);
			// The label reads "(1/count)" at this point because currentpage is still 0.
			tv.setText(pageText);

			// 获取的聊天记录完整
			if (listChatItems.size() < pagesize) {
				// Fewer than 40 records use the whole list; 40 or more start with the first 40.
				listCurrentChatItems = listChatItems;
			} else { // 将获取的聊天记录分页
				listCurrentChatItems = listChatItems.subList(0, pagesize);
			}
			first = true;
			// Same row building as in handleMessage, applied here to the first page.
			for (ITEMRECORD item : listCurrentChatItems) {
				addShowTime(item.c);
				HashMap<String, Object> mapChat = new HashMap<String, Object>();
				if (ChatContentUtil.ContainsGUID(item.text)) {
					if (item.role.ordinal() == 1) {
						mapChat.put("type", 8);
						mapChat.put("bitmap", null);
					} else {
						mapChat.put("type", 9);
						mapChat.put("sentBitmap", null);
					}
				} else {
					mapChat.put("type", 6);
				}

				mapChat.put("contentType", item.contenttype);
				mapChat.put("jid", item.chatjid);
				if (type == 0) {
					mapChat.put("roletype", item.role.ordinal());
					mapChat.put("content", item.text);
				} else {
					if (item.role.ordinal() == 1) {
						mapChat.put("roletype", 2);
						mapChat.put("content", item.somebody + " : "
								+ item.text);
					} else {
						mapChat.put("roletype", item.role.ordinal());
						mapChat.put("content", item.text);
					}
				}
				mapChat.put("imagebytes", null);

				synchronized (contactchatitems) {
					contactchatitems.add(mapChat);
				}
			}
			HashMap<String, Object> mapLastChat = contactchatitems
					.get(contactchatitems.size() - 1);
			mapLastChat.put("last", true);
			listItemchatAdapter.notifyDataSetChanged();

			// 跳转到消息列表的最后一条消息
			lvchat.setSelection(contactchatitems.size() - 1);

			// 当前为最后一页
			currentpage = count - 1;

			// 在消息处理界面处理数据
			Message message = new Message();
			// Posted rather than run now: after onCreate returns, the handler clears these page-0
			// rows and shows the last page, since currentpage was already set to count - 1 above.
			uiHandler.sendMessage(message);
		} else {
			// 其余按钮都不可用
			layout = (RelativeLayout) this.findViewById(R.id.nextpagebtnRL);
			// With no records every button is disabled and the page label is hidden; no handler
			// message is sent.
			tvbtn = (TextView) this.findViewById(R.id.nextpagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[2] = false;

			layout = (RelativeLayout) this.findViewById(R.id.lastpagebtnRL);
			tvbtn = (TextView) this.findViewById(R.id.lastpagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[3] = false;

			layout = (RelativeLayout) this.findViewById(R.id.deletepagebtnRL);
			tvbtn = (TextView) this.findViewById(R.id.deletepagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[4] = false;

			tv.setText("");
			tv.setVisibility(View.GONE);
		}
	}

	// 消息历史记录页面各项按钮的单击事件绑定
	@Override
	public void onClick(View view) {
		// Each page and delete case acts only when its enablebtns flag is set, so disabled buttons
		// ignore clicks.
		switch (view.getId()) {
		case R.id.back_btn:
			// The back button returns RESULT_CANCELED with jid and isDelChatHistory, the same
			// result the hardware back key sets.
			Intent intentDel = new Intent();
			intentDel.putExtra("jid", jid);
			intentDel.putExtra("isDelChatHistory", isDelChatHistory);
			setResult(RESULT_CANCELED, intentDel);
			goBack();
			break;
		case R.id.rl_chathistory_title:
			// 点击标题项，消息列表跳转到首页
			ListView lvchat = (ListView) (findViewById(R.id.chatlist));
			// Moves to the top row of the current page only; the page itself does not change.
			lvchat.setSelection(0);
			break;
		case R.id.firstpagebtnRL: // 聊天记录首页
			if (enablebtns[0]) {
				currentpage = 0;
				Message message = new Message();
				uiHandler.sendMessage(message);
			}
			break;
		case R.id.prepagebtnRL: // 聊天记录上一页
			if (enablebtns[1]) {
				// Clamped at 0 in addition to the flag check, which is false on the first page.
				currentpage--;
				if (currentpage < 0) {
					currentpage = 0;
				}
				Message message = new Message();
				uiHandler.sendMessage(message);
			}

			break;
		case R.id.nextpagebtnRL: // 聊天记录下一页
			if (enablebtns[2]) {
				currentpage++;
				// Clamped to the last page index; with count 3 and currentpage 2 it stays at 2.
				if (currentpage >= (count - 1)) {
					currentpage = count - 1;
				}
				Message message = new Message();
				uiHandler.sendMessage(message);
			}

			break;
		case R.id.lastpagebtnRL: // 聊天记录最后一页
			if (enablebtns[3]) {
				currentpage = count - 1;
				Message message = new Message();
				uiHandler.sendMessage(message);
			}

			break;
		case R.id.deletepagebtnRL: // 删除聊天记录按钮
			if (enablebtns[4]) // 确定删除聊天记录
			{
				// The prompt is the contact or group name from EmMainActivity placed between two
				// resource strings. Deletion runs only when the positive button is pressed, which
				// arrives with request code 7.
				String name=null;
				if (type == 0) {
					name = EmMainActivity.getPersonName(jid);
				} else {
					name = EmMainActivity.getGroupName(jid);
				}
				String promptcontent = this
						.getString(R.string.makesuredeletehistorybegin)
						.toString()
						+ name
						+ this.getString(R.string.makesuredeletehistoryend)
								.toString();
				SimpleDialogFragment.createBuilder(this,
						getSupportFragmentManager())
						.setTitle(R.string.deleteprompt)
						.setMessage(promptcontent)
						.setPositiveButtonText(R.string.ok)
						.setNegativeButtonText(R.string.cancel)
						.setRequestCode(7).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the screen and uses the forward enter and exit animations in place of the default
	 * transition.
	 */
	private void goBack() {
		finish();

		// 退出动画
		EmChatHistoryActivity.this.overridePendingTransition(R.anim.forward_enter,R.anim.forward_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A second delete path: request code 0 with result code 1 runs the same deletion and reset
		// as onPositiveButtonClicked.
		if (0 == requestCode) {
			if (1 == resultCode) {
				chatHistoryDao.delDatabaseItemByJid(jid,type);
				isDelChatHistory = true;
				String ownerid = EmNetManager.getInstance().getUserJid();
				String tempJid = type == 1 ? jid + "@group." + ownerid.substring(ownerid.indexOf("@") + 1) : jid;
				latestDao.delLatestItem(jid);
				sessionDao.deleteSessionItem(tempJid, ownerid);
				// Resets paging and empties the rows so no stale page remains, then disables all
				// five buttons and hides the label; listChatItems is not reloaded.
				count = 0;
				currentpage = 0;
				contactchatitems.clear();
				listItemchatAdapter.notifyDataSetChanged();

				RelativeLayout layout = (RelativeLayout) this
						.findViewById(R.id.firstpagebtnRL);
				TextView tvbtn = (TextView) this.findViewById(R.id.firstpagetext);
				tvbtn.setTextColor(1690748614);
				enablebtns[0] = false;

				layout = (RelativeLayout) this.findViewById(R.id.prepagebtnRL);
				tvbtn = (TextView) this.findViewById(R.id.prepagetext);
				tvbtn.setTextColor(1690748614);
				enablebtns[1] = false;

				layout = (RelativeLayout) this.findViewById(R.id.nextpagebtnRL);
				tvbtn = (TextView) this.findViewById(R.id.nextpagetext);
				tvbtn.setTextColor(1690748614);
				enablebtns[2] = false;

				layout = (RelativeLayout) this.findViewById(R.id.lastpagebtnRL);
				tvbtn = (TextView) this.findViewById(R.id.lastpagetext);
				tvbtn.setTextColor(1690748614);
				enablebtns[3] = false;

				layout = (RelativeLayout) this.findViewById(R.id.deletepagebtnRL);
				tvbtn = (TextView) this.findViewById(R.id.deletepagetext);
				tvbtn.setTextColor(1690748614);
				enablebtns[4] = false;

				TextView tv = (TextView) (this.findViewById(R.id.chathistorynum));
				tv.setText("");
				tv.setVisibility(View.GONE);
			}
		}
	}

	// 设置顶部栏控件、底部栏控件按下时背景发生变化
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Press feedback: back swaps its image, and enabled page buttons switch background on down
		// and up, while disabled ones stay unchanged.
		switch (view.getId()) {
		case R.id.back_btn:
			ImageView iv = (ImageView) this.findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setImageResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setImageResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.firstpagebtnRL:

			if (enablebtns[0]) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// -13421773 is set on release and -14369789 on press for every enabled bottom
					// button.
					view.setBackgroundColor(-13421773);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundColor(-14369789);
				}
			}
			break;
		case R.id.prepagebtnRL:
			if (enablebtns[1]) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundColor(-13421773);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundColor(-14369789);
				}
			}
			break;
		case R.id.nextpagebtnRL:
			if (enablebtns[2]) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundColor(-13421773);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundColor(-14369789);
				}

			}
			break;
		case R.id.lastpagebtnRL:
			if (enablebtns[3]) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundColor(-13421773);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundColor(-14369789);
				}

			}
			break;
		case R.id.deletepagebtnRL:

			if (enablebtns[4]) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setBackgroundColor(-13421773);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundColor(-14369789);
				}

			}
			break;
		default:
			break;
		}

		// Returning false leaves the event unconsumed, so onClick still fires.
		return false;
	}

	// 长按弹出复制等操作
	@Override
	public boolean onItemLongClick(AdapterView adapterview, View view,
			int position, long id) {
		// Position indexes contactchatitems directly because no header rows are added here;
		// separator rows of type 7 also carry content, so a long press on one copies its time
		// text.
		String copytext = ((String) contactchatitems.get(position).get(
				"content"));
		// Cuts at the first " : " in any row, single-chat text included; for example "Tom : hi"
		// has offset 3, so substring(5) keeps " hi".
		int offset = copytext.indexOf(" : ");
		int length = copytext.length();
		if (offset != -1) {
			copytext = copytext.substring(offset + 2, length);
		}

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("copytext", copytext);
		intent.putExtras(bundle);
		intent.setClass(EmChatHistoryActivity.this, EmCopyActivity.class);
		// EmCopyActivity receives the text under the "copytext" key.
		startActivity(intent);

		return true;
	}

	// 按下返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 后台运行程序按钮
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 后台运行应用程序
			Intent home = new Intent(Intent.ACTION_MAIN);
			// HOME opens the launcher and marks the app as running in the background; returning
			// true consumes the key.
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);

			// 当前程序(应用程序和广播)是否在后台运行的标志
			EmMainActivity.runInBackGround = true;

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK sets the same result as the back button and finishes with the same animation,
			// then passes the key on to the superclass.
			Intent intent = new Intent();
			intent.putExtra("jid", jid);
			intent.putExtra("isDelChatHistory", isDelChatHistory);
			setResult(RESULT_CANCELED, intent);
			EmChatHistoryActivity.this.finish();

			// 退出动画
			EmChatHistoryActivity.this.overridePendingTransition(R.anim.forward_enter,R.anim.forward_exit);
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 友盟与应用相关的统计 */
	@Override
	protected void onResume() {
		super.onResume();

		// 友盟活动的统计
		MobclickAgent.onResume(this);

		// 启动此Activity，去掉状态栏图标
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 0 and clears the background flag that the HOME key
		// handler sets.
		nm.cancel(0);

		// 当前程序(应用程序和广播)是否在后台运行的标志
		EmMainActivity.runInBackGround = false;
	}

	@Override
	protected void onPause() {
		// Paired with MobclickAgent.onResume so each visit to this screen is counted.
		super.onPause();

		// 友盟活动的统计
		MobclickAgent.onPause(this);
	}

	/**
	 * Declining the dialog leaves the history and buttons untouched.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only the delete dialog, request code 7, is handled.
		if(requestCode==7)
		{
			// Removes the history rows for this id and type, then the latest-list entry keyed by
			// the bare id, then the session keyed by tempJid and the owner.
			chatHistoryDao.delDatabaseItemByJid(jid,type);
			isDelChatHistory = true;
			String ownerid = EmNetManager.getInstance().getUserJid();
			String tempJid = type == 1 ? jid + "@group." + ownerid.substring(ownerid.indexOf("@") + 1) : jid;
			latestDao.delLatestItem(jid);
			sessionDao.deleteSessionItem(tempJid,
					ownerid);
			count = 0;
			currentpage = 0;

			contactchatitems.clear();
			listItemchatAdapter.notifyDataSetChanged();

			RelativeLayout layout = (RelativeLayout) this
					.findViewById(R.id.firstpagebtnRL);
			TextView tvbtn = (TextView) this
					.findViewById(R.id.firstpagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[0] = false;

			layout = (RelativeLayout) this
					.findViewById(R.id.prepagebtnRL);
			tvbtn = (TextView) this
					.findViewById(R.id.prepagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[1] = false;

			layout = (RelativeLayout) this
					.findViewById(R.id.nextpagebtnRL);
			tvbtn = (TextView) this
					.findViewById(R.id.nextpagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[2] = false;

			layout = (RelativeLayout) this
					.findViewById(R.id.lastpagebtnRL);
			tvbtn = (TextView) this
					.findViewById(R.id.lastpagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[3] = false;

			layout = (RelativeLayout) this
					.findViewById(R.id.deletepagebtnRL);
			tvbtn = (TextView) this
					.findViewById(R.id.deletepagetext);
			tvbtn.setTextColor(1690748614);
			enablebtns[4] = false;

			TextView tv = (TextView) (this
					.findViewById(R.id.chathistorynum));
			tv.setText("");
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Dismissing the dialog without choosing changes nothing.
	 */
	@Override
	public void onCancelled(int requestCode) {
	}
}
