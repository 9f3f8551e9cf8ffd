package com.pelvevik.mobile.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.NotificationInfo;
import com.pelvevik.mobile.dao.SessionDao;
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
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.widget.EmCheckBox;
import com.alnedex.service.SipNotifications;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EmMainActivity extends FragmentActivity implements
        View.OnKeyListener, EmCompanyNameInterface, Runnable,
		EmGroupStateInterface, TextWatcher,
		EmLoginResultInterface,
		EmNetStatusInterface,
		EmSessionInterface, EmMailInterface,
		EmMultChatInterface, EmChatInterface,
		EMGroupInterface, AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener,
		GestureDetector.OnGestureListener,
		View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener,
		EmPresenceInterface,
		ISimpleDialogListener, ISimpleDialogCancelListener {

	public static Handler uiHandler;
	public static IndividualSetting.IndividualState state;

	public static List<HashMap<String, Object>> itemsseesion = null;

	public static EmContactAdapter listItemsessionAdapter;

	private CALLSTATE callState;

	private boolean canBacktoVCard = false;
	private boolean canBacktoContactChat = false;
	public static String ownjid;
	static View session_listview_header_container = null;

	private SessionDao sessionDao;

	/**
	 * true from onStop until the next onResume.
	 */
	public static boolean runInBackGround = false;

	public enum TABMODE {
		CONTACT, SESSION, MAIL, MORE, CALL
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * On each return to the foreground, all notifications are cancelled, the background flag is
	 * cleared, and the pending notification map is emptied before the session header is refreshed
	 * to show the current online state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		runInBackGround = false;
		mapNotify.clear();
		state = EmNetManager.getInstance().getOnlineState();
		// Online: the "not connected" header is hidden only if it is currently visible, and the
		// list is scrolled past it by selecting row 1.
		if (state != IndividualSetting.IndividualState.OFFLINE) {
			if (session_listview_header_container != null && session_listview_header_container.getVisibility() == View.VISIBLE) {
				session_listview_header_container.setVisibility(View.GONE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) this.findViewById(R.id.listsession);
				lvsession.setSelection(1);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				ProgressBar pbSessionLoading = (ProgressBar)instance
						.findViewById(R.id.session_loading_progressbar);
				if(pbSessionLoading.getVisibility() == View.VISIBLE){
					pbSessionLoading.setVisibility(View.GONE);
				}
				TextView sessionTextView = (TextView) findViewById(R.id.idsession);
				sessionTextView.setText(getString(R.string.main_session).toString());
			}
		} else {
			session_listview_header_container.setVisibility(View.VISIBLE);
			session_listview_header_container.invalidate();
			ListView lvsession = (ListView) this
					.findViewById(R.id.listsession);
			lvsession.setSelection(0);
			listItemsessionAdapter.notifyDataSetChanged();
			lvsession.invalidate();

			TextView message_textview = (TextView) session_listview_header_container
					.findViewById(R.id.session_message_info_textview);
			message_textview.setText(getString(
					R.string.connectfailwithoutprompt).toString());
			ProgressBar pbSessionLoading = (ProgressBar)instance
					.findViewById(R.id.session_loading_progressbar);
			if(pbSessionLoading.getVisibility() == View.VISIBLE){
				pbSessionLoading.setVisibility(View.GONE);
			}
			
			TextView sessionTextView = (TextView) findViewById(R.id.idsession);
			sessionTextView.setText(getString(R.string.session_not_connected).toString());
			sessionTextView.invalidate();

			if (NetUtils.enableNetwork(getApplicationContext())) {
				HandleCurrentNetAvailable(true);
			}
		}
		// Runs last so that a pending forward-to-mail request overrides whatever tab was visible
		// before.
		handleMailTab();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		runInBackGround = true;
	}

	/**
	 * Not read by any method in this class.
	 */
	int index = 1;

	private void handleMailTab() {
	// 接收到转发至Mail消息后处理Mail tab逻辑
		if (Constant.Gloab.EnContactChatActivity_isClickEmail) {
			// The global flag is consumed here, so a later resume does not switch to the mail tab
			// again.
			Constant.Gloab.EnContactChatActivity_isClickEmail = false;
			ImageButton ib = (ImageButton) findViewById(R.id.menumail);
			iTabMode = TABMODE.MAIL;
			ib.setBackgroundResource(R.drawable.menumail_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			m_contactsearch.setVisibility(View.GONE);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.GONE);
			m_tabMail.setVisibility(View.VISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabCall.setVisibility(View.INVISIBLE);
			RelativeLayout contactPhotoRL = (RelativeLayout) this
					.findViewById(R.id.rl_contact);
			contactPhotoRL.setVisibility(View.GONE);
		}
	}

	private RelativeLayout m_contactsearch;
	private RelativeLayout m_tabcontact;
	private RelativeLayout m_tabSession;
	private FrameLayout m_tabCall;
	private ScrollView m_tabMail;
	private RelativeLayout m_tabMore;
	private TABMODE iTabMode = TABMODE.SESSION;

	/**
	 * Reacts to the "tab" extra of a re-delivered intent. 3 switches to the mail tab, and 4
	 * switches to the call tab and resets the missed-call counter. An intent without extras is
	 * ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundleintent = intent.getExtras();
		if (null == bundleintent) {
			return;
		}
		if (bundleintent!= null && bundleintent.getInt("tab", 0) == 3)
		{
            iTabMode =TABMODE.MAIL;
            ChangeTabMode(iTabMode);  
		}
		else
		if(bundleintent!=null&& bundleintent.getInt("tab", 0) == 4){
		    iTabMode =TABMODE.CALL;
		     SipNotifications.missedcallnum=0;
		     ChangeTabMode(iTabMode); 
		}
		
		 // Runs after the tab switch above, so tab 3 both selects the mail tab and posts messages
		 // 307, 290 and 289. getInt returns 0 when the key is absent, so type is never null here.
		 Integer type = bundleintent.getInt("tab");
		if (type != null && type == 2) {
			EditText edit = (EditText) this.findViewById(R.id.editsearch);
			edit.setText("");
			String service = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) instance.getSystemService(service);
			// Mail notifications use ids from 30000 up to mailnotifycode inclusive. When
			// mailnotifycode is still 30000, only id 30000 is cancelled.
			for (int i = 30000; i <= mailnotifycode; i++) {
				nm.cancel(i);
			}
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 290;
			uiHandler.sendMessage(sendmsg);
		} else if (type != null && type == 3) {
			EditText edit = (EditText) this.findViewById(R.id.editsearch);
			edit.setText("");
			// A missing "fromWhere" reads as 0, which enables the return path to the contact chat.
			// Any other value enables the return path to the vCard.
			Integer fromWhere = bundleintent.getInt("fromWhere");
			if (fromWhere == 0)
				canBacktoContactChat = true;
			else
				canBacktoVCard = true;
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 307;
			uiHandler.sendMessage(sendmsg);
			android.os.Message sendmsg1 = new android.os.Message();
			sendmsg1.what = 290;
			uiHandler.sendMessage(sendmsg1);
			android.os.Message sendmsg2 = new android.os.Message();
			sendmsg2.what = 289;
			uiHandler.sendMessage(sendmsg2);
		}
	}

	@Override
	public void getCompanyName(String companyname) {
		IndividualSetting.getInstance().setCompanyName(companyname);
	}

	/*
	 * handle tab switch
	 */
	void ChangeTabMode(TABMODE mode) {
		if (mode != TABMODE.CONTACT)
			m_contactsearch.setVisibility(View.GONE);
		if (mode == TABMODE.CONTACT) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menucontact);
			iTabMode = TABMODE.CONTACT;
			imageButton.setBackgroundResource(R.drawable.menucontact_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 258;
			// The contact tab posts message 258 to the UI handler each time it is selected.
			uiHandler.sendMessage(sendmsg);
			m_tabcontact.setVisibility(View.VISIBLE);
			m_tabSession.setVisibility(View.INVISIBLE);
			m_tabMail.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabCall.setVisibility(View.INVISIBLE);
		} else if (mode == TABMODE.SESSION) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menusession);
			iTabMode = TABMODE.SESSION;
			imageButton.setBackgroundResource(R.drawable.menusession_down);
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.VISIBLE);
			m_tabMail.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabCall.setVisibility(View.INVISIBLE);
		} else if (mode == TABMODE.MORE) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menumore);
			iTabMode = TABMODE.MORE;
			imageButton.setBackgroundResource(R.drawable.menumore_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.INVISIBLE);
			m_tabMail.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.VISIBLE);
			m_tabCall.setVisibility(View.VISIBLE);
		} else if (mode == TABMODE.CALL) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menucall);
			// callState is forced to NO_EXPEND just above, so the collapsed layout (dial pad
			// visible, contact list hidden) is always the one shown.
			callState=CALLSTATE.NO_EXPEND;
			iTabMode = TABMODE.CALL;
			if(callState==CALLSTATE.NO_EXPEND)
			{
					imageButton.setBackgroundResource(R.drawable.tab_unfold);
					findViewById(R.id.call_contact).setVisibility(View.INVISIBLE);
					findViewById(R.id.call_dialpad).setVisibility(View.VISIBLE);
			}
		
			 ImageButton imageButton1 = (ImageButton) this
						.findViewById(R.id.menucontact);
				// The contact and session buttons are null-checked here, unlike in the other
				// branches.
				if(imageButton1!=null)
					imageButton1.setBackgroundResource(R.drawable.menucontact_up);
				
				 ImageButton imageButton2 = (ImageButton) this
							.findViewById(R.id.menusession);
				if(imageButton2!=null)
					 imageButton2.setBackgroundResource(R.drawable.menusession_up);
			
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			LinearLayout ll =(LinearLayout)findViewById(R.id.menubk);
			ll.setVisibility(View.VISIBLE);
			m_contactsearch.setVisibility(View.GONE);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.GONE);
			m_tabMail.setVisibility(View.GONE);
			m_tabMore.setVisibility(View.GONE);
			m_tabCall.setVisibility(View.VISIBLE);
		} else {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menumail);
			iTabMode = TABMODE.MAIL;
			imageButton.setBackgroundResource(R.drawable.menumail_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid))
				((ImageButton) findViewById(R.id.menumore))
						.setBackgroundResource(R.drawable.menumore_up);
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabMail.setVisibility(View.VISIBLE);
			m_tabCall.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * In edit mode both the edit button and the empty-list placeholder are hidden. Otherwise
	 * exactly one of them is shown, depending on whether any sessions exist.
	 */
	void showEditButton() {
		RelativeLayout edit_button_rl = (RelativeLayout) this.findViewById(R.id.title_edit_btnRL);
		LinearLayout no_session_layout = (LinearLayout) this.findViewById(R.id.no_session_layout);
		if (isEditing == false) {
			if (itemsseesion.size() > 0) {
				edit_button_rl.setVisibility(View.VISIBLE);
				no_session_layout.setVisibility(View.INVISIBLE);
			} else {
				edit_button_rl.setVisibility(View.INVISIBLE);
				no_session_layout.setVisibility(View.VISIBLE);
			}
		} else {
			edit_button_rl.setVisibility(View.INVISIBLE);
			no_session_layout.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The select-all button is enabled only when there is at least one session to select.
	 */
	public void showCloseButton() {
		Button bt = (Button) this.findViewById(R.id.selectallesession_btn);
		if(itemsseesion.size() > 0)
		{
			bt.setEnabled(true);
		}else {
			bt.setEnabled(false);
		}
	}
	public void normalCloseButton(){
		Button bt = (Button) this.findViewById(R.id.selectallesession_btn);
		bt.setEnabled(true);
		bt.getBackground().setAlpha(255);
		bt.invalidate();
	}

	/**
	 * Caps the session list at 50 entries: every row from index 50 onward is dropped from the list
	 * and from the session store for ownjid. Example: 53 rows lose indices 50, 51 and 52, leaving
	 * 50.
	 */
	void keepItemsSession50() {
		if (itemsseesion.size() > 50) {
			int index = 50;
			for (int i = index; i < itemsseesion.size(); i++) {
				HashMap<String, Object> mapItem = itemsseesion.get(i);
				// Removing at i shifts the next row down into slot i, so the i-- below makes the
				// loop look at the same index again instead of skipping a row.
				itemsseesion.remove(i);
				sessionDao.deleteSessionItem((String) mapItem.get("jid"), ownjid);
				i--;
			}
		}
	}
	/**
	 * 如果有选中选项，则让全部删除按钮处于可用状态，否则删除按钮处于不可用状态
	 */
	public void updateSessionEditButton(){
		if (itemsseesion.size() > 0) {
			boolean isSelectAll = true;
			boolean isSelected = false;
			Button selectAllButton = (Button) this.findViewById(R.id.selectallesession_btn);
			Button deleteButton = (Button) this.findViewById(R.id.delete_session_btn);
			for (int index = 0; index < itemsseesion.size(); index++) {
				HashMap<String, Object> mapSession = itemsseesion.get(index);
				int isChoice = (Integer) mapSession.get("ischoice");
				if (isChoice == 0) {
					isSelectAll = false;
				}else {
					isSelected = true;
				}
			}
			if (isSelectAll) {
				selectAllButton.setText(R.string.unselect_all);
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				selectAllButton.setText(R.string.select_all);
				deleteButton.setVisibility(View.VISIBLE);
			}
			if (isSelected) {
				deleteButton.setBackgroundResource(R.drawable.edit_operate_all_btn_up);
				deleteButton.setEnabled(true);
				deleteButton.setTextColor(Color.WHITE);		
			}else {
				deleteButton.setBackgroundResource(R.drawable.edit_operate_all_btn_up);
				deleteButton.setEnabled(false);
				deleteButton.setTextColor(Color.GRAY);		
			}
		}
	}	
	 /**
	  * Sets "ischoice" to 1 or 0 on every data row. Header views come before the data rows in the
	  * ListView, so the data index is the list position minus the header count.
	  */
	 void selectAllSession(boolean selectAll) {
			if (itemsseesion.size() > 0) {
				ListView lvsession = (ListView) EmMainActivity.this.findViewById(R.id.listsession);
				int count = 0;
				int tempHeaderViewCounts = lvsession.getHeaderViewsCount();
				if (itemsseesion != null && itemsseesion.size() > 0) {
					count = itemsseesion.size() + tempHeaderViewCounts;
				}
				if (count > 0) {
					for (int i = tempHeaderViewCounts; i < count; i++) {
						View view = lvsession.getChildAt(i);
						// rows scrolled out of sight have no child view
						if (view != null) {
							EmCheckBox chb = (EmCheckBox) view.findViewById(R.id.session_checkbox);
							chb.setImageResource(R.drawable.session_checkbox_select);
						}
							// The data flag is updated even when no visible view exists for the
							// row, so rows off screen still change state.
							if (selectAll) {
								itemsseesion.get(i - tempHeaderViewCounts).put("ischoice", 1);
							}else {
								itemsseesion.get(i - tempHeaderViewCounts).put("ischoice", 0);
							}
					}
				}
				listItemsessionAdapter.notifyDataSetChanged();
			}			
		}

	/**
	 * Empties all sessions at once. It holds the itemsseesion lock for the whole reset so the list
	 * is not cleared while it is being iterated, destroys every multi-user chat, zeroes
	 * newsession, and deletes all stored sessions for ownjid.
	 */
	void closeSession() {
		synchronized (itemsseesion) {
			newsession = 0;
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 273;
			uiHandler.sendMessage(sendmsg);
			Iterator<HashMap<String, Object>> iterator = itemsseesion.iterator();
			while (iterator.hasNext()) {
				HashMap<String, Object> mapSession = iterator.next();
				RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
				if (chattype == RECORDTYPE.MULT) {
					String jid = (String) mapSession.get("jid");
					EmNetManager.getInstance().DestroyMultChat(jid);
				}
			}
			// Must come after the iteration above, because clearing first would leave no MULT rows
			// whose chats need destroying.
			itemsseesion.clear();
			isEditing = false;
			RelativeLayout rl = (RelativeLayout) this
					.findViewById(R.id.back_btnRL);
			rl.setVisibility(View.INVISIBLE);
			LinearLayout ll = (LinearLayout) this
					.findViewById(R.id.editsessionRL);
			ll.setVisibility(View.INVISIBLE);
			showEditButton();
			listItemsessionAdapter.notifyDataSetChanged();
			sessionDao.deleteAllSessionItems(ownjid);

		}
	}

	/**
	 * Deletes every row whose "ischoice" is 1, then clears the choice flag on the rows that remain
	 * and leaves edit mode. Each row must carry an Integer "ischoice", a Boolean "init" and a
	 * RECORDTYPE "chattype", or the unboxing casts throw.
	 */
	void deleteSelectedSession() {
		for (int i = 0; i < itemsseesion.size(); i++) {
			HashMap<String, Object> mapSessionhere = itemsseesion.get(i);
			int ischoice = (Integer) mapSessionhere.get("ischoice");
			if (ischoice == 1) {
				HashMap<String, Object> mapSession = mapSessionhere;
				RECORDTYPE chattype = (RECORDTYPE) mapSessionhere.get("chattype");
				boolean init = (Boolean) mapSession.get("init");
				// A row still marked "init" is counted in newsession, so deleting it lowers that
				// count and posts message 273 to the UI handler.
				if (init) {
					newsession--;
					android.os.Message sendmsg = new android.os.Message();
					sendmsg.what = 273;
					uiHandler.sendMessage(sendmsg);
				}
				mapSession.put("init", false);
				// Multi-user chats are torn down through the net manager, while only the other
				// record types are deleted from the session store below.
				if (chattype == RECORDTYPE.MULT) {
					String jid = (String) mapSessionhere.get("jid");
					EmNetManager.getInstance().DestroyMultChat(jid);
				}
				// Same shift as in keepItemsSession50: after remove(i), the i-- keeps the row that
				// moves into slot i from being skipped.
				itemsseesion.remove(i);
				i--;
				if (chattype != RECORDTYPE.MULT) {
					String jid = (String) mapSession.get("jid");
					sessionDao.deleteSessionItem(jid, ownjid);
				}
			}
		}
		// Puts every surviving row back to unselected (0) so the next edit pass starts clean.
		for (int i = 0; i < itemsseesion.size(); i++) {
			HashMap<String, Object> mapSessionhere = itemsseesion.get(i);
			mapSessionhere.remove("ischoice");
			mapSessionhere.put("ischoice", 0);
		}
		isEditing = false;
		RelativeLayout rl = (RelativeLayout) this
				.findViewById(R.id.back_btnRL);
		rl.setVisibility(View.INVISIBLE);
		LinearLayout ll = (LinearLayout) this
				.findViewById(R.id.editsessionRL);
		ll.setVisibility(View.INVISIBLE);

		showEditButton();
		listItemsessionAdapter.notifyDataSetChanged();
	}
	/**
	 * Keyed notification records, emptied whenever the activity resumes.
	 */
	public static Map<String, NotificationInfo> mapNotify = new HashMap<String, NotificationInfo>();
	/**
	 * The highest mail notification id handed out. onNewIntent cancels every id from 30000 up to
	 * this value.
	 */
	public static int mailnotifycode = 30000;
	public static boolean isEditing = false;
	public enum CALLSTATE{
		EXPEND,
		NO_EXPEND
	}
	public enum RECORDTYPE {
		PERSON, GROUP, MULT
	}

	/**
	 * Count of sessions still marked "init". Each change is announced to the UI handler with
	 * message 273.
	 */
	public static int newsession = 0;

	public static EmMainActivity instance = null;

}
