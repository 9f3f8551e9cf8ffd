package com.pelvevik.mobile.activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.UnionItem;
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
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;
import com.pelvevik.mobile.widget.EmCheckBox;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.packet.Message;

public class EmMainActivity extends FragmentActivity implements View.OnKeyListener, EmCompanyNameInterface, Runnable,
		EmGroupStateInterface,
		TextWatcher, EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface, EmMailInterface,
		EmMultChatInterface, EmChatInterface, EMGroupInterface, AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, View.OnFocusChangeListener,
		AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener , EmPresenceInterface, ISimpleDialogListener, ISimpleDialogCancelListener{
	/**
	 * DEPARTMENT：部门  LATEST：最近联系人  GROUP：群组  UNION：大会 （会议） FRIENDGROUP：朋友圈
	 */
	public enum PAGEMODE {
		DEPARTMENT, LATEST, GROUP, UNION, FRIENDGROUP, MOBILE
	}

	/**
	 * PERSON：个人对话  GROUP：群组对话 MULT：大会
	 */
	public enum RECORDTYPE {
		PERSON, GROUP, MULT
	}

	/**
	 * DEPARTMENT：部门   CONTACT：联系人  SESSION：会话
	 */
	public enum ITEMTYPE {
		BREAD, DEPARTMENT, CONTACT, GROUP, BREADUNION, SESSION
	}


	private static final String TAG = EmMainActivity.class.getSimpleName();
	public static boolean isSessionRL = true;
	
	public static int newsession = 0;
	
	public static List<HashMap<String, Object>> items;
	public static List<HashMap<String, Object>> itemslatest;// 最近联系人
	public static List<HashMap<String, Object>> itemsgroup;
	public static List<HashMap<String, Object>> itemsunion;
	public static List<HashMap<String, Object>> itemsseesion;
	public static Node maintree;
	public static Node mainunion;
	public static HashMap<String, GroupInfo> mapGroup = new HashMap<>();
	public static Handler uiHandler;
	public static EmContactAdapter listItemsessionAdapter;
	public static List<HashMap<String, Object>> itemssearch;
	public static boolean isEditing = false;
	public static boolean isPersonalAccount;
	public static List<MobileContacts> itemcontact;
	public static List<HashMap<String, Object>> personInfoMap;
	private FrameLayout m_frame;
	private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;
	int index = 1;

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final LinearLayout llSearch = (LinearLayout) findViewById(R.id.layoutsearch);
		if (parent.getId() == R.id.listall) { // 联系人Tab
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			// The department list is walked under its own lock because other threads can rebuild
			// it; the position must still be valid for the list as it is now, or get() throws.
			synchronized (items) {
				final HashMap<String, Object> mapDeparment = items.get(position);
				final Integer type = (Integer) mapDeparment.get("type");
				if (type == ITEMTYPE.DEPARTMENT.ordinal()) {
					final Node info = (Node) mapDeparment.get("nodeinfo");
					
					this.loadChildNodes(info);

					EmMainActivity.isSessionRL = false;
					final Intent rosterStateIntent = new Intent(EmMainActivity.this,
							RosterStatePollingService.class);
					RosterStatePollingService.jidList = info.personlist;
					startService(rosterStateIntent);

					EmBreadView.namelist.add(info);
					this.setCurrentNode(info);
					
				} //end if(type == ITEMTYPE.DEPARTMENT.ordinal()) 
				else if(type == ITEMTYPE.CONTACT.ordinal()) {
					String jid = (String) mapDeparment.get("personjid");
					if(!jid.equals(EmNetManager.getInstance().getUserJid())){
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						bundle.putString("jid", jid);
						String temp = (String) mapDeparment.get("contextjid");
						bundle.putString("contextjid", temp);
						intent.putExtras(bundle);
						intent.setClass(EmMainActivity.this, EmVCardActivity.class);
						startActivity(intent);
						
					}
				}// if(type == ITEMTYPE.CONTACT.ordinal()) 
			}
		} else if (parent.getId() == R.id.listlatest) {// 最近联系人Tab

			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			final HashMap<String, Object> mapDeparment = itemslatest.get(position);

			if (((Integer) mapDeparment.get("type")) == ITEMTYPE.CONTACT.ordinal()) {
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				String jid = (String) mapDeparment.get("personjid");
				bundle.putString("jid", jid);
				// Looks for an existing one-to-one session with this contact so its cached chat
				// items go to the chat screen; with no match the chat opens with only the jid.
				synchronized (itemsseesion) {
					for (HashMap<String, Object> mapSession : itemsseesion) {
						RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
						if (chattype == RECORDTYPE.PERSON) {
							String jidsession = ((String) mapSession.get("jid"));
							Log.i("OnItemClick","jid="+jid+" jidsession="+jidsession);
							if (jid.equals(jidsession)) {
								bundle.putString("jid", jid);
								// A session still flagged "init" counts as unread in newsession;
								// it is decremented exactly once here, and the flag is cleared
								// below so a second click does not decrement again.
								if((Boolean)mapSession.get("init")== true){
									EmMainActivity.newsession--;
									android.os.Message sendmsg = new android.os.Message();
									// Message code 273 tells the UI handler to refresh the
									// new-session indicator after the count changes; every branch
									// that decrements newsession sends it.
									sendmsg.what = 273;
									uiHandler.sendMessage(sendmsg);
								}
								mapSession.put("init", false);
								intent.putExtras(bundle);
								intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
								intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
								// Request code 4 is shared by every chat screen opened from this
								// activity, so the result handler cannot tell by the code which
								// kind of chat returned.
								startActivityForResult(intent, 4);
								return;
							}
						}
					}
				}
				intent.putExtras(bundle);
				intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
				startActivityForResult(intent, 4);
			} else {
				LogTool.out(EmMainActivity.TAG, "会话");
				final String gid = (String) mapDeparment.get("gid");
				// The group is looked up by gid in the shared group map; a gid missing from the
				// map leaves info null and the next line throws.
				final GroupInfo info = EmMainActivity.mapGroup.get(gid);
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				bundle.putString("gid", info.getGroupId());
				synchronized (itemsseesion) {
					for (HashMap<String, Object> mapSession : itemsseesion) {
						RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
						if (chattype == RECORDTYPE.GROUP) {
							String jid = ((String) mapSession.get("jid"));
							// A group session jid holds the group id before the '@', e.g.
							// "1024@host" gives "1024"; it is compared with the group id of the
							// clicked row.
							String[] gids = jid.split("@");
							if (info.getGroupId().equals(gids[0])) {
								if((Boolean)mapSession.get("init")== true){
									LogTool.d(EmMainActivity.TAG, "newsession--");
									EmMainActivity.newsession--;
									android.os.Message sendmsg = new android.os.Message();
									sendmsg.what = 273;
									uiHandler.sendMessage(sendmsg);
								}else{
									LogTool.d(EmMainActivity.TAG, "newsession no --");
								}
								mapSession.put("init", false);
								intent.putExtras(bundle);
								intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
								intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
								startActivityForResult(intent, 4);
								return;
							}
						}
					}
				}
				intent.putExtras(bundle);
				intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
				startActivityForResult(intent, 4);
			}
		} else if (parent.getId() == R.id.listgroup) { // 群组Tab
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			// This local name hides the static mapGroup field for the rest of the branch.
			final HashMap<String, Object> mapGroup = itemsgroup.get(position);
			final GroupInfo info = (GroupInfo) mapGroup.get("groupinfo");
			final Intent intent = new Intent();
			final Bundle bundle = new Bundle();
			bundle.putString("gid", info.getGroupId());
			synchronized (itemsseesion) {
				for (HashMap<String, Object> mapSession : itemsseesion) {
					RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
					ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
					if (chattype == RECORDTYPE.GROUP) {
						String jid = ((String) mapSession.get("jid"));
						String[] gids = jid.split("@");
						if (info.getGroupId().equals(gids[0])) {
							if((Boolean)mapSession.get("init")== true){
								EmMainActivity.newsession--;
								android.os.Message sendmsg = new android.os.Message();
								sendmsg.what = 273;
								uiHandler.sendMessage(sendmsg);
							}
							mapSession.put("init", false);
							intent.putExtras(bundle);
							intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
							intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
							startActivityForResult(intent, 4);
							return;
						}
					}
				}
			}
			intent.putExtras(bundle);
			intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
			startActivityForResult(intent, 4);
		} else if (parent.getId() == R.id.listunion) {// 会议Tab
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			final HashMap<String, Object> mapDeparment = itemsunion.get(position);
			final Integer type = (Integer) mapDeparment.get("type");
			// Union department rows push the node onto the union breadcrumb and descend into it,
			// in the same way as the department tab.
			if (type == ITEMTYPE.DEPARTMENT.ordinal()) {
				synchronized (itemsunion) {
					final Node info = (Node) mapDeparment.get("nodeinfo");

					EmMainActivity.isSessionRL = false;
					final Intent rosterStateIntent = new Intent(EmMainActivity.this,
							RosterStatePollingService.class);
					// The polling service reads the jid list from a static field, so the list must
					// be set before startService for the service to see this node's members.
					RosterStatePollingService.jidList = info.personlist;
					startService(rosterStateIntent);
					EmBreadUnionView.namelist.add(info);
					this.setCurrentUnionNode(info);
				}

			} else if (type == ITEMTYPE.CONTACT.ordinal()) {
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				String jid = (String) mapDeparment.get("personjid");
				bundle.putString("jid", jid);
				synchronized (itemsseesion) {
					for (HashMap<String, Object> mapSession : itemsseesion) {
						RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
						if (chattype == RECORDTYPE.PERSON) {
							String jidsession = ((String) mapSession.get("jid"));
							if (jid.equals(jidsession)) {
								bundle.putString("jid", jid);
								if((Boolean)mapSession.get("init")== true){
									EmMainActivity.newsession--;
									android.os.Message sendmsg = new android.os.Message();
									sendmsg.what = 273;
									uiHandler.sendMessage(sendmsg);
								}
								mapSession.put("init", false);
								intent.putExtras(bundle);
								intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
								intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
								startActivityForResult(intent, 4);
								return;
							}
						}
					}
				}
				intent.putExtras(bundle);
				intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
				startActivityForResult(intent, 4);
			}
		} else if (parent.getId() == R.id.listsession) { // 会话列表，位置需减去列表头的个数
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}
			final ListView courseListView = (ListView) findViewById(R.id.listsession);
			int headerViewCounts = courseListView.getHeaderViewsCount();
			// The session list has header rows, so the adapter index is the click position minus
			// the header count; a click on a header gives a negative value, which is clamped to
			// the first session row.
			int i = position - headerViewCounts;
			if (i < 0) {
				i = 0;
			}

			// In edit mode a click only toggles the row's selection flag and never opens a chat.
			if (isEditing) { // 如果处于编辑状态，需要显示对话框多选按钮为可选状态
				EmCheckBox checkBox = (EmCheckBox) view.findViewById(R.id.session_checkbox);
				/*
				 * 对话记录列表与对话记录被选择标识列表相对应,对话记录被选择标识列表在默认条件下应与对话记录列表同时被初始化 
				 * 0 不可选择的记录或者没选中   1 选中的记录
				 */
				int isChoice = (Integer) EmMainActivity.itemsseesion.get(i).get("ischoice");
				Button deleteButton = (Button) findViewById(R.id.delete_session_btn);
				
				// A value of 0 means not selected, so the row is marked and the delete button is
				// shown; a value of 1 clears the mark, but the delete button is left as it was and
				// the same checkbox image is set.
				if (isChoice == 0) {// 为可选中状态
					checkBox.setImageResource(R.drawable.session_checkbox_select);
					itemsseesion.get(i).put("ischoice",1);
					
					deleteButton.setVisibility(View.VISIBLE);
				} else if (isChoice == 1) {
					checkBox.setImageResource(R.drawable.session_checkbox_select);
					itemsseesion.get(i).put("ischoice",0);
				}
				
				// The edit buttons are refreshed after each toggle and the adapter is told to
				// redraw, so the list matches the changed "ischoice" values.
				updateSessionEditButton();
				listItemsessionAdapter.notifyDataSetChanged();
			} else { // 正常状态
				synchronized(itemsseesion) {
					final HashMap<String, Object> mapSession = itemsseesion.get(i);
					RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
					ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
					if((Boolean)mapSession.get("init")== true){
						EmMainActivity.newsession--;
						android.os.Message sendmsg = new android.os.Message();
						sendmsg.what = 273;
						uiHandler.sendMessage(sendmsg);
					}
					
					// Opening a session clears its unread message count and its new flag before
					// the chat screen starts.
					mapSession.put("msgnum",0);
					mapSession.put("init", false);
	
					if (chattype == RECORDTYPE.PERSON) {
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						String jid = (String) mapSession.get("jid");
						bundle.putString("jid", jid);
						if(jid.contains("sms.263em.com")){
							bundle.putBoolean("send263SMSToContact", true);
							bundle.putString("number", jid.replace("@sms.263em.com", ""));
							bundle.putString("contact", (String) mapSession.get("sessionname"));
						}
						// Both the static flag and the extra are reset, so opening from the
						// session list never starts in send-SMS mode.
						EmContactChatActivity.is263Sms = false;
						bundle.putBoolean("isSend263SMS", false);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
						startActivityForResult(intent, 4);
						overridePendingTransition(R.anim.enter, R.anim.exit);
						
					} else if (chattype == RECORDTYPE.GROUP) {
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						String jid = (String) mapSession.get("jid");
						String[] gids = jid.split("@");
						bundle.putString("gid", gids[0]);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
						startActivityForResult(intent, 4);
					} else if (chattype == RECORDTYPE.MULT) {
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						String jid = (String) mapSession.get("jid");
						LogTool.out(EmMainActivity.TAG, "会议jid=" + jid);
						bundle.putString("jid", jid);
						// Union sessions also pass the member list and the moderator, so the union
						// chat can show its participants.
						ArrayList<UnionItem> jidslist = (ArrayList<UnionItem>) mapSession.get("unionjids");
						UnionItem moderator = (UnionItem) mapSession.get("moderator");
						bundle.putParcelable("moderator", moderator);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("UNIONITEMLIST", jidslist);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(EmMainActivity.this, EmUnionChatActivity.class);
						startActivityForResult(intent, 4);
					}
				}
			}
		} else if (parent.getId() == R.id.listsearch) {// 查询
			final HashMap<String, Object> mapSearch = itemssearch.get(position);
			final Integer type = (Integer) mapSearch.get("type");
			// In search results type 9 marks a department or union node and type 8 marks a person;
			// these numbers do not follow the ITEMTYPE ordinals.
			if (type == 9) {// 部门或大会节点
				// Choosing a node closes the search: the text is cleared, the normal header and
				// contact bar are shown again, and the search layer is hidden.
				EditText et = (EditText) findViewById(R.id.editsearch);
				et.setText("");
				et.clearFocus();
				ImageButton button = (ImageButton) findViewById(R.id.deletesearch);
				LinearLayout lbk = (LinearLayout) findViewById(R.id.menubk);
				lbk.setVisibility(View.VISIBLE);
				RelativeLayout rlbk = (RelativeLayout) findViewById(R.id.contactsearch);
				rlbk.setVisibility(View.VISIBLE);
				LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
				ll.setVisibility(View.INVISIBLE);

				final Node info = (Node) mapSearch.get("nodeinfo");
				EmMainActivity.isSessionRL = false;
				final Intent rosterStateIntent = new Intent(EmMainActivity.this,
						RosterStatePollingService.class);
				RosterStatePollingService.jidList = info.personlist;
				startService(rosterStateIntent);

				// A node whose parent is the union root belongs to the union tree; any other node
				// is handled as a department.
				if (info.father != mainunion) { // 部门
					RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.tabcontact);
					rlbk1.setVisibility(View.VISIBLE);
					ImageButton ib = (ImageButton) findViewById(R.id.tagall);
					ipage = PAGEMODE.DEPARTMENT;
					ib.setImageResource(R.drawable.tagall_down);
					ImageButton ib1 = (ImageButton) findViewById(R.id.taglatest);
					ib1.setBackgroundResource(R.drawable.taglatest_up);
					ImageButton ib2 = (ImageButton) findViewById(R.id.taggroup);
					ib2.setImageResource(R.drawable.taggroup_up);
					ImageButton ib3 = (ImageButton) findViewById(R.id.tagunion);
					ib3.setImageResource(R.drawable.tagunion_up);
					ListView lv = (ListView) findViewById(R.id.listall);
					lv.setVisibility(View.VISIBLE);
					// Frame children 1 to 3 are the other tab panes; they are hidden so only the
					// department list is visible.
					LinearLayout ll1 = (LinearLayout) m_frame.getChildAt(1);
					ll1.setVisibility(View.INVISIBLE);
					FrameLayout flFriend = (FrameLayout) m_frame.getChildAt(2);
					flFriend.setVisibility(View.INVISIBLE);
					FrameLayout flUnion = (FrameLayout) m_frame.getChildAt(3);
					flUnion.setVisibility(View.INVISIBLE);
					final List<Node> tmplist = new ArrayList<>();
					Node beginnode = info;
					// The path is climbed from the node up to the department root; the root is not
					// included, and a node that is not under maintree would never reach it and
					// would end in a null parent.
					while (beginnode != EmMainActivity.maintree) {
						tmplist.add(beginnode);
						beginnode = beginnode.father;
					}
					
					synchronized (items) {
						EmBreadView.namelist.clear();
						// The parents were collected child first, so they are added in reverse to
						// build the breadcrumb from the top level down.
						for (int index = tmplist.size() - 1; index >= 0; index--) {
							EmBreadView.namelist.add(tmplist.get(index));
						}
						this.setCurrentNode(info);
					}
				} else {// 大会
					RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.tabcontact);
					rlbk1.setVisibility(View.VISIBLE);
					ImageButton ib = (ImageButton) findViewById(R.id.tagunion);
					ipage = PAGEMODE.UNION;
					ib.setImageResource(R.drawable.tagunion_down);
					ImageButton ib1 = (ImageButton) findViewById(R.id.tagall);
					ib1.setImageResource(R.drawable.tagall_up);
					ImageButton ib2 = (ImageButton) findViewById(R.id.taglatest);
					ib2.setBackgroundResource(R.drawable.taglatest_up);
					ImageButton ib3 = (ImageButton) findViewById(R.id.taggroup);
					ib3.setImageResource(R.drawable.taggroup_up);
					ListView lv = (ListView) findViewById(R.id.listall);
					lv.setVisibility(View.INVISIBLE);
					LinearLayout ll1 = (LinearLayout) m_frame.getChildAt(1);
					ll1.setVisibility(View.INVISIBLE);
					FrameLayout flFriend = (FrameLayout) m_frame.getChildAt(2);
					flFriend.setVisibility(View.INVISIBLE);
					FrameLayout flUnion = (FrameLayout) m_frame.getChildAt(3);
					flUnion.setVisibility(View.VISIBLE);
					
					synchronized (itemsunion) {
						// Union breadcrumbs are reset to just the chosen node, without its
						// parents, unlike the department path above.
						EmBreadUnionView.namelist.clear();
						EmBreadUnionView.namelist.add(info);
						this.setCurrentUnionNode(info);
					}
				}
			} else if (type == 8) {// 个人联系人
				
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				String jid = (String) mapSearch.get("personjid");
				// A person without a jid is a local phone contact; it opens the contact item page
				// only when a contact id is present, and otherwise the click does nothing.
				if (jid == null) { // 没jid是本地联系人
					if (mapSearch.get("contactId") != null) {
						Intent mIntent = new Intent(EmMainActivity.this,EmContactItemActivity.class);
						mIntent.putExtra("contactId", (String) mapSearch.get("contactId"));
						mIntent.putExtra("contactName", (String) mapSearch.get("personname"));
						EmMainActivity.this.startActivityForResult(mIntent,29);
						overridePendingTransition(R.anim.enter, R.anim.exit);
					}
				} else {
					// Clicking your own jid opens no card.
					if(!jid.equals(EmNetManager.getInstance().getUserJid())){
						bundle.putString("jid", jid);
						intent.putExtras(bundle);
						intent.setClass(EmMainActivity.this, EmVCardActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.enter, R.anim.exit);
					}

				}
			}

		} else if (parent.getId() == R.id.lv_mobile) { // 手机通讯录：关联了jid的显示名片，未关联的显示关联号码页面
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			} else{
			MobileContacts mobileContact = itemcontact.get(position);
			// A phone contact linked to a jid shows that person's card; an unlinked one opens the
			// page for linking a number, with request code 29.
			if (!TextUtils.isEmpty(mobileContact.getJid())) {// 关联jid，有关联关系，
				Intent mIntent = new Intent(EmMainActivity.this,EmVCardActivity.class);
				mIntent.putExtra("jid", mobileContact.getJid());
				EmMainActivity.this.startActivity(mIntent);
			} else {// 显示关联号码窗口
				Intent mIntent = new Intent(EmMainActivity.this,EmContactItemActivity.class);
				mIntent.putExtra("contactId", mobileContact.getId());
				mIntent.putExtra("contactName", mobileContact.getName());
				EmMainActivity.this.startActivityForResult(mIntent,29);
			}
			overridePendingTransition(R.anim.enter, R.anim.exit);
		}
		}else if (parent.getId() == R.id.lv_friend) { // 同事页面
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}
			// For a personal account every row is a person; otherwise row 0 is the colleague-group
			// entry and only later rows map to people by the same position.
			if(isPersonalAccount || position > 0){  // 个人账户或非首行：查看这个人的详情
				HashMap<String, Object>  tempMap = personInfoMap.get(position);
				final Intent mIntent = new Intent(EmMainActivity.this,EmVCardActivity.class);
				mIntent.putExtra("jid", (String)tempMap.get("friendJid"));
				EmMainActivity.this.startActivity(mIntent);
				overridePendingTransition(R.anim.enter, R.anim.exit);
			}else{ // 非个人账户点击首行：切换到同事群页面
				this.ipage = PAGEMODE.FRIENDGROUP;
				final ListView lv = (ListView) findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				final LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE); 
				final FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				final FrameLayout fl1 = (FrameLayout) m_frame.getChildAt(3);
				fl1.setVisibility(View.INVISIBLE);
				// Frame child 5 is the colleague-group pane; it is shown while the list and the
				// other panes are hidden.
				final LinearLayout ll1 = (LinearLayout) m_frame.getChildAt(5);
				ll1.setVisibility(View.VISIBLE);


				final RelativeLayout rl = (RelativeLayout) findViewById(R.id.contactsearch);
				rl.setVisibility(View.VISIBLE);
			}
		}
	}

}
