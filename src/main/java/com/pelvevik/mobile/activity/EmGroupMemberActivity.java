/*
 * Shows the members of either a group (when the launching extras carry "gid") or a multi-user chat
 * room (otherwise, from the "jid" extra and a "UNIONITEMLIST" parcelable list) as list rows with a
 * "(online/total)" header. onCreate and onNewIntent each build the first list and install a
 * uiHandler whose handleMessage rebuilds the rows, from EmMainActivity.getGroup(gid) in group mode
 * or from jidslist in room mode. Presence changes, group member count changes, room join/leave
 * events (memberStatus) and onResume never touch the list directly; each posts message 0 to that
 * handler. itemsgroup is the list the EmContactAdapter was given, so every rebuild clears and
 * refills it in place. Tapping another member asks for confirmation through EmPromptActivity, and
 * onActivityResult then opens a person chat, reusing an existing session record when one matches.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity.RECORDTYPE;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.GroupInfo.Member;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonInfo.STATETYPE;
import com.pelvevik.mobile.bean.UnionItem;
import com.pelvevik.mobile.inter.EmMultChatInterface;
import com.pelvevik.mobile.inter.EmPresenceInterface;
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.NameComparator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class EmGroupMemberActivity extends Activity implements EmGroupMemberStateInterface,EmMultChatInterface,EmPresenceInterface,OnItemClickListener,OnClickListener,OnTouchListener{

	/**
	 * Assigned only inside the extras branch of onCreate or onNewIntent, and replaced whenever a
	 * new group or room is loaded; every refresh path posts message 0 to it.
	 */
	Handler uiHandler;
	/**
	 * A non-null gid selects group mode; jid is the room address used in room mode and the key for
	 * registering and unregistering the multi-chat listener.
	 */
	String gid,jid;
	/**
	 * Holds the member picked in onItemClick until onActivityResult, because the confirmation runs
	 * in another activity.
	 */
	String privatejid;
	/**
	 * sum and online are reset to 0 before each rebuild; sum counts every member seen, online only
	 * ONLINE, AWAY, BUSY and SMSONLINE.
	 */
	int sum = 0;
	int online = 0;
	ListView lvgroup;
	/**
	 * Backing list of the adapter; each row is a map with keys such as "deparmentname",
	 * "personjid" and "departmentstateImage".
	 */
	List<HashMap<String, Object>> itemsgroup = new ArrayList<HashMap<String, Object>>();
	EmContactAdapter listGroupAdapter;
	/**
	 * Static, so the values are shared by every instance of this activity; only the scroll
	 * listener reads them.
	 */
	private static int totalPage = 0; 
	private static int pageSize = 20;
	/**
	 * Inflated with no parent so it stays detached until the scroll listener adds it to the list.
	 */
	private View footer;
	/**
	 * Room participants; memberStatus mutates it and the room-mode handler reads it, both while
	 * holding its own lock.
	 */
	ArrayList<UnionItem> jidslist;
	List<HashMap<String, Object>> currentItemsGroup=new ArrayList<HashMap<String,Object>>();
	private static int nowPage = 1;
	/**
	 * Gate for the scroll listener; the worker thread it starts sets this to false.
	 */
	private boolean isFinish = true;
	
	/**
	 * Builds the list once for the mode the extras select, then installs the handler that repeats
	 * the same build on every refresh.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupmember);

		lvgroup = (ListView) this.findViewById(R.id.listgroupmember);
		lvgroup.setOnItemClickListener(this);

		// The adapter keeps a reference to itemsgroup, so later in-place edits followed by
		// notifyDataSetChanged are enough to redraw.
		listGroupAdapter = new EmContactAdapter(this, itemsgroup,lvgroup);
		
		footer = LayoutInflater.from(this).inflate(R.layout.footer, null);
		
		lvgroup.setAdapter(listGroupAdapter);

		String title = null;
		TextView tv = (TextView) findViewById(R.id.groupmember);
		
		// Separate lists so online members can be placed before offline ones after sorting.
		List<HashMap<String, Object>> itemsOnline = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> itemsOffline = new ArrayList<HashMap<String, Object>>();

		// Registered before any branch, so presence callbacks reach HandlePresenceChanged in both
		// group and room mode.
		EmNetManager.getInstance().addPresenceList(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			gid= bundle.getString("gid");
			if(gid!=null)
			{
				// Publishes this instance as the group chat's member-count listener, so count
				// changes arrive through GroupMemberCountChanged.
				EmGroupChatActivity.groupmembercountinterface = this;
				title = this.getString(R.string.groupmember);
				GroupInfo info = EmMainActivity.getGroup(gid);
				
				// Collects the member jids once so the same list can feed both the polling service
				// and the row build below.
				List<String> groupMemberList = new ArrayList<String>();
				for(Member groupMember : info.getMemberList())
				{
					groupMemberList.add(groupMember.getJid());
				}
				EmMainActivity.isSessionRL=false;
				// RosterStatePollingService.jidList is assigned before startService, so the list
				// is already in place when the start request is delivered.
				Intent rosterStateIntent=new Intent(EmGroupMemberActivity.this, RosterStatePollingService.class);
				RosterStatePollingService.jidList = groupMemberList;
				startService(rosterStateIntent);
				
				for (String s:groupMemberList) {
					PersonInfo pinfo = EmMainActivity.getPerson(s);
					// Each row marks itself as type 2 and a group member, and "contextjid" carries
					// the group id the row belongs to.
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("deparmentname", pinfo.getName());
					item.put("deparmentnum", pinfo.getSign());
					item.put("personjid",pinfo.getJid());
					item.put("departmentnextImage", R.drawable.next_up);
					item.put("type",2);
					item.put("groupmember", true);
					item.put("contextjid", gid);
					// State picks both the icon and the section: for members ONLINE, BUSY and
					// OFFLINE, online ends at 2, sum at 3, and the header reads "(2/3)".
					if (pinfo.getState() == STATETYPE.OFFLINE) {
						item.put("departmentstateImage",
								R.drawable.offline);
						itemsOffline.add(item);
					} else if (pinfo.getState() == STATETYPE.ONLINE) {
						item.put("departmentstateImage",
								R.drawable.online);
						online++;
						itemsOnline.add(item);
					} else if (pinfo.getState() == STATETYPE.AWAY) {
						item.put("departmentstateImage",
								R.drawable.away);
						online++;
						itemsOnline.add(item);
					} else if (pinfo.getState() == STATETYPE.BUSY) {
						item.put("departmentstateImage",
								R.drawable.busy);
						online++;
						itemsOnline.add(item);
					} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
						item.put("departmentstateImage",
								R.drawable.smsonline);
						online++;
						itemsOnline.add(item);
					}
					// Counted even when the state matches none of the five branches, in which case
					// the member gets no row but still raises the total.
					sum++;
				}
				//在线成员在前，各自按名称排序
				NameComparator comp = new NameComparator();
				Collections.sort(itemsOnline, comp);
				Collections.sort(itemsOffline, comp);
				itemsgroup.addAll(itemsOnline);
				itemsgroup.addAll(itemsOffline);
				// Group-mode refresh: rereads the group each time, so both membership changes and
				// member states are picked up.
				uiHandler = new Handler()
				{
					public void handleMessage(android.os.Message msg)
					{
						GroupInfo info = EmMainActivity.getGroup(gid);
						// When the group can no longer be found, the listeners are dropped and the
						// current rows are left untouched.
						if(info!=null)
						{
							// Counters restart at zero so the header reflects only this pass.
							online = 0;
							sum = 0;
							List<HashMap<String, Object>> itemsOnline = new ArrayList<HashMap<String, Object>>();
							List<HashMap<String, Object>> itemsOffline = new ArrayList<HashMap<String, Object>>();
							for(Member member : info.getMemberList())
							{
								PersonInfo pinfo = EmMainActivity.getPerson(member.getJid());
								HashMap<String, Object> item = new HashMap<String, Object>();
								
								item.put("deparmentname", pinfo.getName());
								item.put("deparmentnum", pinfo.getSign());
								item.put("personjid", pinfo.getJid());
								item.put("departmentnextImage", R.drawable.next_up);
								item.put("type",2);
								item.put("groupmember", true);
								item.put("contextjid", gid);
								
								
								if (pinfo.getState() == STATETYPE.OFFLINE) {
									item.put("departmentstateImage",
											R.drawable.offline);
									itemsOffline.add(item);
								} else if (pinfo.getState() == STATETYPE.ONLINE) {
									item.put("departmentstateImage",
											R.drawable.online);
									online++;
									itemsOnline.add(item);
								} else if (pinfo.getState() == STATETYPE.AWAY) {
									item.put("departmentstateImage",
											R.drawable.away);
									online++;
									itemsOnline.add(item);
								} else if (pinfo.getState() == STATETYPE.BUSY) {
									item.put("departmentstateImage",
											R.drawable.busy);
									online++;
									itemsOnline.add(item);
								} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
									item.put("departmentstateImage",
											R.drawable.smsonline);
									online++;
									itemsOnline.add(item);
								}
								sum++;
							}
							
							// Cleared only after the new sections are built, so the visible list
							// is replaced in one step before notifyDataSetChanged.
							itemsgroup.clear();
							//在线成员在前，各自按名称排序
							NameComparator comp = new NameComparator();
							Collections.sort(itemsOnline, comp);
							Collections.sort(itemsOffline, comp);
							itemsgroup.addAll(itemsOnline);
							itemsgroup.addAll(itemsOffline);
							TextView tv = (TextView) findViewById(R.id.groupmembernum);
							String num = String.format("(%d/%d)", online,
									sum);
							tv.setText(num);
							listGroupAdapter.notifyDataSetChanged();
							super.handleMessage(msg);
						}
						else
						{
							// Same unregistering as GroupEnded, for a group that vanished between
							// events.
							EmNetManager.getInstance().removePresenceList(EmGroupMemberActivity.this);
							EmGroupChatActivity.groupmembercountinterface = null;
						}
					};
				};
			}
			else
			{
				// Room mode: the member list comes from the intent rather than from stored group
				// data.
				title = this.getString(R.string.conferencemember);
				jid = getIntent().getStringExtra("jid");
				// Registers this as the listener for that room; memberStatus is the
				// EmMultChatInterface callback implemented here.
				EmNetManager.getInstance().createMultChatInterface(jid, this);
				jidslist = getIntent().getParcelableArrayListExtra("UNIONITEMLIST");
				// A missing extra becomes an empty list so memberStatus and the handler always
				// have a list to lock and iterate.
				if (jidslist == null) {
					jidslist = new ArrayList<UnionItem>();
				}
				if (jidslist != null) {
					for (UnionItem unionItem : jidslist) {
						PersonInfo pinfo = EmMainActivity
								.getPerson(unionItem.jid);
						HashMap<String, Object> personItem = new HashMap<String, Object>();

						personItem.put("deparmentname", pinfo.getName());
						personItem.put("deparmentnum", pinfo.getSign());
						personItem.put("personjid", pinfo.getJid());
						personItem.put("departmentnextImage", R.drawable.next_up);
						personItem.put("type",2);
						personItem.put("groupmember", true);
						// In room mode "contextjid" carries the room jid instead of a group id.
						personItem.put("contextjid", jid);

						if (pinfo.getState() == STATETYPE.OFFLINE) {
							personItem.put("departmentstateImage",
									R.drawable.offline);
							itemsOffline.add(personItem);
						} else if (pinfo.getState() == STATETYPE.ONLINE) {
							personItem.put("departmentstateImage",
									R.drawable.online);
							online++;
							itemsOnline.add(personItem);
						} else if (pinfo.getState() == STATETYPE.AWAY) {
							personItem.put("departmentstateImage",
									R.drawable.away);
							online++;
							itemsOnline.add(personItem);
						} else if (pinfo.getState() == STATETYPE.BUSY) {
							personItem.put("departmentstateImage",
									R.drawable.busy);
							online++;
							itemsOnline.add(personItem);
						} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
							personItem.put("departmentstateImage",
									R.drawable.smsonline);
							online++;
							itemsOnline.add(personItem);
						}

						sum++;
					}
				}
				//在线成员在前，各自按名称排序
				NameComparator comp = new NameComparator();
				Collections.sort(itemsOnline, comp);
				Collections.sort(itemsOffline, comp);

				itemsgroup.addAll(itemsOnline);
				itemsgroup.addAll(itemsOffline);
				// Room-mode refresh: rebuilds from jidslist, which memberStatus keeps current as
				// people join and leave.
				uiHandler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						// Takes the itemsgroup lock first and the jidslist lock inside it;
						// memberStatus takes only the jidslist lock, so the two locks are never
						// held in the opposite order.
						synchronized(itemsgroup)
						{
							itemsgroup.clear();
							online = 0;
							sum = 0;
							List<HashMap<String, Object>> itemsOnline = new ArrayList<HashMap<String, Object>>();
							List<HashMap<String, Object>> itemsOffline = new ArrayList<HashMap<String, Object>>();
							if (jidslist != null)
							{
								synchronized(jidslist)
								{
									for (UnionItem one : jidslist) {
										
										PersonInfo pinfo = EmMainActivity.getPerson(one.jid);
										HashMap<String, Object> item = new HashMap<String, Object>();
		
										item.put("deparmentname", pinfo.getName());
										item.put("deparmentnum", pinfo.getSign());
										item.put("personjid", pinfo.getJid());
										item.put("departmentnextImage", R.drawable.next_up);
										item.put("type",2);
										item.put("groupmember", true);
										item.put("contextjid", jid);
		
										if (pinfo.getState() == STATETYPE.OFFLINE) {
											item.put("departmentstateImage",
													R.drawable.offline);
											itemsOffline.add(item);
										} else if (pinfo.getState() == STATETYPE.ONLINE) {
											item.put("departmentstateImage",
													R.drawable.online);
											online++;
											itemsOnline.add(item);
										} else if (pinfo.getState() == STATETYPE.AWAY) {
											item.put("departmentstateImage",
													R.drawable.away);
											online++;
											itemsOnline.add(item);
										} else if (pinfo.getState() == STATETYPE.BUSY) {
											item.put("departmentstateImage",
													R.drawable.busy);
											online++;
											itemsOnline.add(item);
										} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
											item.put("departmentstateImage",
													R.drawable.smsonline);
											online++;
											itemsOnline.add(item);
										}
		
										sum++;
									}
								}
							}
							
							NameComparator comp = new NameComparator();
							Collections.sort(itemsOnline, comp);
							Collections.sort(itemsOffline, comp);
							
							itemsgroup.addAll(itemsOnline);
							itemsgroup.addAll(itemsOffline);
							listGroupAdapter.notifyDataSetChanged();
						}
						
						// Header text is set after the lock is released, from the counters this
						// pass just computed.
						TextView tv = (TextView) findViewById(R.id.groupmembernum);
						String num = String.format("(%d/%d)", online, sum);
						tv.setText(num);
						super.handleMessage(msg);
					};
				};

			}
			
		}
		// Title comes from whichever mode ran; with no extras it stays null and the header shows
		// "(0/0)".
		tv.setText(title);
		TextView tv1 = (TextView) findViewById(R.id.groupmembernum);
		String num = String.format("(%d/%d)", online, sum);
		tv1.setText(num);

		// Touch swaps the back button's background, and a click routes through onKeyDown as a Back
		// press.
		RelativeLayout rl = null;
		rl = (RelativeLayout) findViewById(R.id.back_btn);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);
		
		listGroupAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Decides when the end of the list is reached: with firstVisibleItem 10, visibleItemCount 10
	 * and totalItemCount 20, countItem is 20, currentPage is 1 and nextPage is 2.
	 */
	private final  class MyOnScrollListener implements OnScrollListener{
		
		   public void onScrollStateChanged(AbsListView view, int scrollState) {
		       
		   }

		   public void onScroll(AbsListView view, int firstVisibleItem,
		           int visibleItemCount, int totalItemCount) {

		       int countItem = firstVisibleItem + visibleItemCount;

		       int currentPage = totalItemCount / pageSize;

		       int nextPage = currentPage + 1;

		       // Equality means the last row is on screen.
		       if (countItem  == totalItemCount) {
		           // The footer is added only when nextPage is within totalPage and no earlier
		           // load has cleared isFinish.
		           if (nextPage <= totalPage && isFinish) {

		               lvgroup.addFooterView(footer);
		               // The thread only clears isFinish, which blocks later scroll events from
		               // adding the footer again.
		               new Thread() {
		                    public void run() {

		                       isFinish = false;

		                    };
		               }.start();
		           }
		       }
		   }
		}

	/**
	 * Called through EmGroupChatActivity.groupmembercountinterface; posting to the handler moves
	 * the rebuild onto the thread whose looper the handler was created on, the main thread for
	 * onCreate.
	 */
	public void GroupMemberCountChanged()
	{
		Message sendmsg = new Message();
		sendmsg.what = 0;
		uiHandler.sendMessage(sendmsg);
	}
	
	/**
	 * Drops both listeners when the group finishes, without closing the screen.
	 */
	public void GroupEnded() {
		EmNetManager.getInstance().removePresenceList(this);
		EmGroupChatActivity.groupmembercountinterface = null;
	}

	/**
	 * roomName is not read; the resource after the first "/" is split on "::", so
	 * "room/nick::user" gives ["nick", "user"] and the member jid is "user" plus the fixed server
	 * domain suffix.
	 */
	public synchronized void memberStatus(String roomName,String jid, boolean bo,String role) {
		int index = jid.indexOf("/");
		int length = jid.length();
		// 资源部分格式为 昵称::用户名
		String[] string = jid.substring(index+1, length).split("::");
		// A leave removes the first entry with that jid; the break stops the loop right after the
		// removal, since continuing to iterate a list changed mid-loop would throw.
		if(!bo)
		{
			synchronized(jidslist)
			{
				for(UnionItem one:jidslist)
				{
					if(one.jid.equals(string[1]+"@chatserver.example"))
					{
						jidslist.remove(one);
						break;
					}
				}
			}
			
		}
		else
		{
			// A join appends a new entry with nickname and role without checking for an existing
			// one, so each join event adds a row.
			UnionItem one = new UnionItem();
			one.jid = string[1]+"@chatserver.example";
			one.nickname = string[0];
			one.role = role;
			synchronized(jidslist)
			{
				jidslist.add(one);
			}
		}
		// Either way the rows are rebuilt through the handler rather than here.
		Message sendmsg = new Message();
		sendmsg.what = 0;
		uiHandler.sendMessage(sendmsg);
	}

	/**
	 * position indexes itemsgroup directly; tapping your own row does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		privatejid = (String) itemsgroup.get(position).get("personjid");
		if(!privatejid.equals(EmNetManager.getInstance().getUserJid()))
		{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("title", this.getString(R.string.makesureprivatechat));
			bundle.putString("content", this.getString(R.string.makesurethen));
			intent.putExtras(bundle);
			intent.setClass(this, EmPromptActivity.class);
			// Request code 1 ties the confirmation answer back to onActivityResult.
			startActivityForResult(intent, 1);
		}
		
	}
	
	/**
	 * Acts only on request 1 with result 1, the confirmed private-chat prompt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data)
	{
		if(requestCode == 1)
		{
			if(resultode == 1)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("jid", privatejid);
				// Scans the shared session list while holding its lock, looking for a PERSON
				// session whose jid equals the chosen member.
				synchronized (EmMainActivity.itemsseesion) {
					for(HashMap<String,Object> mapSession:EmMainActivity.itemsseesion)
					{
						RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
						if (chattype == EmMainActivity.RECORDTYPE.PERSON) {
							String jidsession = (String) mapSession.get("jid");
							if(privatejid.equals(jidsession))
							{
								bundle.putString("jid", privatejid);
								// A session still flagged init lowers EmMainActivity.newsession by
								// one and posts message 273 to the main handler; the flag is then
								// set false so the decrement happens once per session.
								Boolean init = (Boolean) mapSession.get("init");	
								if(init)
								{
									EmMainActivity.newsession--;
									Message sendmsg = new Message();
									sendmsg.what = 273;
									EmMainActivity.uiHandler.sendMessage(sendmsg);
								}
								mapSession.put("init",false);
								intent.putExtras(bundle);
								intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
								intent.setClass(this, EmContactChatActivity.class);
								// With an existing session the chat opens with its stored chat
								// items, and return skips the fallback below.
								startActivityForResult(intent,0);
								return;
							}
						}
					}
				}
				// No matching session: the chat opens with only the jid and backtype 1.
				bundle.putInt("backtype", 1);
				intent.putExtras(bundle);
				intent.setClass(this, EmContactChatActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * The presence itself is not read; any change triggers a full rebuild through the handler.
	 */
	public void HandlePresenceChanged(Presence presence) {
		Message message = new Message();
		message.what = 0;
		uiHandler.sendMessage(message);	
	}
	
	/**
	 * Back unregisters presence, room and member-count listeners before finishing, and then still
	 * falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EmNetManager.getInstance().removePresenceList(this);
			EmNetManager.getInstance().removeMultChatInterface(jid, this);
			EmGroupChatActivity.groupmembercountinterface = null;
			finish();
		}else if (keyCode == KeyEvent.KEYCODE_HOME) {

			// Home is handled by launching the home screen and marking the app as running in the
			// background; returning true consumes the key.
			Intent home = new Intent(Intent.ACTION_MAIN);

			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);

			EmMainActivity.runInBackGround =true;

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Cancels notification id 0, clears the background flag and rebuilds, so state changes that
	 * arrived while paused show up.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		
		String service = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
		
		Message message = new Message();
		message.what = 0;
		uiHandler.sendMessage(message);
	}
	
	/**
	 * Pairs with the MobclickAgent.onResume call so the analytics session is closed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Returns early when the new extras are absent or point at the group or room already shown;
	 * otherwise resets everything and rebuilds for the new target.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if(bundle!=null)
		{
			String nowgid = bundle.getString("gid");
			if((nowgid!=null&&nowgid.equals(gid)))
			{
				return;
			}
			else
			{
				// With no gid the comparison falls to the room jid.
				if(nowgid==null)
				{	
					String nowjid = intent.getStringExtra("jid");
					if(nowjid.equals(jid))
					{
						return;
					}
				}
			}
		}
		else
		{
			return;
		}
		
		// Empties the previous room's participants before the new list replaces them.
		if (jidslist != null) {
			jidslist.clear();
		}
		// Counters and rows are reset so the new target starts from zero.
		online = 0;
		sum = 0;
		itemsgroup.clear();
		// A fresh adapter is created over the same itemsgroup list and attached to the list view.
		ListView lvgroup = (ListView) findViewById(R.id.listgroupmember);
		lvgroup.setOnItemClickListener(this);
		listGroupAdapter = new EmContactAdapter(this, itemsgroup,lvgroup);
		lvgroup.setAdapter(listGroupAdapter);
		
		String title = null;
		TextView tv = (TextView) findViewById(R.id.groupmember);

		List<HashMap<String, Object>> itemsOnline = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> itemsOffline = new ArrayList<HashMap<String, Object>>();

		EmNetManager.getInstance().addPresenceList(this);
		
		if (bundle != null) {
			gid = bundle.getString("gid");
			if(gid!=null)
			{
				// Rows built in this method carry an explicit null "departmentphotoImage" and no
				// "contextjid" key, unlike the rows from onCreate.
				EmGroupChatActivity.groupmembercountinterface = this;
				title = this.getString(R.string.groupmember);
				GroupInfo info = EmMainActivity.getGroup(gid);
				for (Member groupMember : info.getMemberList()) {

					PersonInfo pinfo = EmMainActivity
							.getPerson(groupMember.getJid());
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("departmentphotoImage", null);
					item.put("deparmentname", pinfo.getName());
					item.put("deparmentnum", pinfo.getSign());
					item.put("personjid", pinfo.getJid());
					item.put("departmentnextImage", R.drawable.next_up);
					item.put("type",2);
					item.put("groupmember", true);

					if (pinfo.getState() == STATETYPE.OFFLINE) {
						item.put("departmentstateImage", R.drawable.offline);
						itemsOffline.add(item);
					} else if (pinfo.getState() == STATETYPE.ONLINE) {
						item.put("departmentstateImage", R.drawable.online);
						online++;
						itemsOnline.add(item);
					} else if (pinfo.getState() == STATETYPE.AWAY) {
						item.put("departmentstateImage", R.drawable.away);
						online++;
						itemsOnline.add(item);
					} else if (pinfo.getState() == STATETYPE.BUSY) {
						item.put("departmentstateImage", R.drawable.busy);
						online++;
						itemsOnline.add(item);
					} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
						item.put("departmentstateImage", R.drawable.smsonline);
						online++;
						itemsOnline.add(item);
					}

					sum++;
				}
				
				//在线成员在前，各自按名称排序
				NameComparator comp = new NameComparator();
				Collections.sort(itemsOnline, comp);
				Collections.sort(itemsOffline, comp);

				itemsgroup.addAll(itemsOnline);
				itemsgroup.addAll(itemsOffline);
				// Same group-mode refresh as in onCreate, bound to the new gid.
				uiHandler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						GroupInfo info = EmMainActivity.getGroup(gid);
						if (info != null) {
							online = 0;
							sum = 0;
							List<HashMap<String, Object>> itemsOnline = new ArrayList<HashMap<String, Object>>();
							List<HashMap<String, Object>> itemsOffline = new ArrayList<HashMap<String, Object>>();
							for (Member member : info.getMemberList()) {

								PersonInfo pinfo = EmMainActivity
										.getPerson(member.getJid());
								HashMap<String, Object> item = new HashMap<String, Object>();

								item.put("departmentphotoImage", null);
								item.put("deparmentname", pinfo.getName());
								item.put("deparmentnum", pinfo.getSign());
								item.put("personjid", pinfo.getJid());
								item.put("departmentnextImage",
										R.drawable.next_up);
								item.put("type",2);
								item.put("groupmember", true);

								if (pinfo.getState() == STATETYPE.OFFLINE) {
									item.put("departmentstateImage",
											R.drawable.offline);
									itemsOffline.add(item);
								} else if (pinfo.getState() == STATETYPE.ONLINE) {
									item.put("departmentstateImage",
											R.drawable.online);
									online++;
									itemsOnline.add(item);
								} else if (pinfo.getState() == STATETYPE.AWAY) {
									item.put("departmentstateImage",
											R.drawable.away);
									online++;
									itemsOnline.add(item);
								} else if (pinfo.getState() == STATETYPE.BUSY) {
									item.put("departmentstateImage",
											R.drawable.busy);
									online++;
									itemsOnline.add(item);
								} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
									item.put("departmentstateImage",
											R.drawable.smsonline);
									online++;
									itemsOnline.add(item);
								}
								sum++;
							}
							
							itemsgroup.clear();
							//在线成员在前，各自按名称排序
							NameComparator comp = new NameComparator();
							Collections.sort(itemsOnline, comp);
							Collections.sort(itemsOffline, comp);
							itemsgroup.addAll(itemsOnline);
							itemsgroup.addAll(itemsOffline);
							TextView tv = (TextView) findViewById(R.id.groupmembernum);
							String num = String.format("(%d/%d)", online, sum);
							tv.setText(num);
							listGroupAdapter.notifyDataSetChanged();
							super.handleMessage(msg);
						} else {
							EmNetManager.getInstance().removePresenceList(
									EmGroupMemberActivity.this);
							EmGroupChatActivity.groupmembercountinterface = null;
						}
					};
				};

			}
			else
			{
				title = getString(R.string.conferencemember);
				// Unregisters the old room before jid is overwritten, so the old room stops
				// calling this instance.
				EmNetManager.getInstance().removeMultChatInterface(jid, this);
				jid = intent.getStringExtra("jid");
				EmNetManager.getInstance().createMultChatInterface(jid, this);
				jidslist = intent.getParcelableArrayListExtra(
						"UNIONITEMLIST");
				for (UnionItem unionItem : jidslist) {
					PersonInfo pinfo = EmMainActivity
							.getPerson(unionItem.jid);
					HashMap<String, Object> personItem = new HashMap<String, Object>();

					personItem.put("departmentphotoImage", null);
					personItem.put("deparmentname", pinfo.getName());
					personItem.put("deparmentnum", pinfo.getSign());
					personItem.put("personjid", pinfo.getJid());
					personItem.put("departmentnextImage", R.drawable.next_up);
					personItem.put("type",2);
					personItem.put("groupmember", true);

					if (pinfo.getState() == STATETYPE.OFFLINE) {
						personItem.put("departmentstateImage",
								R.drawable.offline);
						itemsOffline.add(personItem);
					} else if (pinfo.getState() == STATETYPE.ONLINE) {
						personItem.put("departmentstateImage",
								R.drawable.online);
						online++;
						itemsOnline.add(personItem);
					} else if (pinfo.getState() == STATETYPE.AWAY) {
						personItem.put("departmentstateImage",
								R.drawable.away);
						online++;
						itemsOnline.add(personItem);
					} else if (pinfo.getState() == STATETYPE.BUSY) {
						personItem.put("departmentstateImage",
								R.drawable.busy);
						online++;
						itemsOnline.add(personItem);
					} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
						personItem.put("departmentstateImage",
								R.drawable.smsonline);
						online++;
						itemsOnline.add(personItem);
					}

					sum++;
				}
				
				NameComparator comp = new NameComparator();
				Collections.sort(itemsOnline, comp);
				Collections.sort(itemsOffline, comp);

				itemsgroup.addAll(itemsOnline);
				itemsgroup.addAll(itemsOffline);
				// Same room-mode refresh as in onCreate, reading the newly assigned jidslist.
				uiHandler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						synchronized (itemsgroup) {
							itemsgroup.clear();
							online = 0;
							sum = 0;
							List<HashMap<String, Object>> itemsOnline = new ArrayList<HashMap<String, Object>>();
							List<HashMap<String, Object>> itemsOffline = new ArrayList<HashMap<String, Object>>();
							synchronized (jidslist) {
								for (UnionItem one : jidslist) {

									PersonInfo pinfo = EmMainActivity
											.getPerson(one.jid);
									HashMap<String, Object> item = new HashMap<String, Object>();

									item.put("departmentphotoImage", null);
									item.put("deparmentname", pinfo.getName());
									item.put("deparmentnum", pinfo.getSign());
									item.put("personjid", pinfo.getJid());
									item.put("departmentnextImage",
											R.drawable.next_up);
									item.put("type",2);
									item.put("groupmember",true);

									if (pinfo.getState() == STATETYPE.OFFLINE) {
										item.put("departmentstateImage",
												R.drawable.offline);
										itemsOffline.add(item);
									} else if (pinfo.getState() == STATETYPE.ONLINE) {
										item.put("departmentstateImage",
												R.drawable.online);
										online++;
										itemsOnline.add(item);
									} else if (pinfo.getState() == STATETYPE.AWAY) {
										item.put("departmentstateImage",
												R.drawable.away);
										online++;
										itemsOnline.add(item);
									} else if (pinfo.getState() == STATETYPE.BUSY) {
										item.put("departmentstateImage",
												R.drawable.busy);
										online++;
										itemsOnline.add(item);
									} else if (pinfo.getState() == STATETYPE.SMSONLINE) {
										item.put("departmentstateImage",
												R.drawable.smsonline);
										online++;
										itemsOnline.add(item);
									}

									sum++;
								}
							}
							

							NameComparator comp = new NameComparator();
							Collections.sort(itemsOnline, comp);
							Collections.sort(itemsOffline, comp);

							itemsgroup.addAll(itemsOnline);
							itemsgroup.addAll(itemsOffline);
							listGroupAdapter.notifyDataSetChanged();
						}
						TextView tv = (TextView) findViewById(R.id.groupmembernum);
						String num = String.format("(%d/%d)", online, sum);
						tv.setText(num);
						super.handleMessage(msg);
					};
				};

			}
		}
		// Title and header are set once more from the counters of the build just done.
		tv.setText(title);
		TextView tv1 = (TextView) findViewById(R.id.groupmembernum);
		String num = String.format("(%d/%d)", online, sum);
		tv1.setText(num);
		
		listGroupAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns false so the event is not consumed and the click still reaches onClick.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back_btn:
			ImageView iv = (ImageView) findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}

			break;

		default:
			break;
		}
		return false;
	}
	
	/**
	 * Routing the click through onKeyDown keeps button and hardware Back on the same cleanup path.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_btn:
			onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			break;
		default:
			break;
		}
	}
	
}
