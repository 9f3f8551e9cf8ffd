package com.pelvevik.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.UnionItem;
import com.pelvevik.mobile.dao.EmWebViewOperator;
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
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class EmMainActivity extends FragmentActivity implements
		View.OnKeyListener,EmCompanyNameInterface,Runnable,EmGroupStateInterface,TextWatcher,
		EmLoginResultInterface,EmNetStatusInterface,EmSessionInterface,EmMailInterface,     
        EmMultChatInterface,EmChatInterface,EMGroupInterface,AdapterView.OnItemClickListener,View.OnClickListener,View.OnTouchListener,
        GestureDetector.OnGestureListener,View.OnFocusChangeListener,AdapterView.OnItemLongClickListener,RadioGroup.OnCheckedChangeListener,EmPresenceInterface,
        ISimpleDialogListener,ISimpleDialogCancelListener
{

  

    public static String name ;
    public static String bindId;
    public static String ownjid;
    public static String mailUrl;
    public static String sessionKey;
    public static boolean isSearching = false;
    public static Handler uiHandler;

    public static String basemailUrl;
    public static boolean isPersonalAccount=false;
    public static int newsession = 0;

    public static List<HashMap<String, Object>> itemslatest;    //最近通信人列表
    public static EmContactAdapter listItemlatestAdapter;       //最近通信人listitem适配器

    public static List<HashMap<String, Object>> itemsseesion;    //最近会话列表
    public static EmContactAdapter listItemsessionAdapter;       //最近会话listitem适配器


    public static HashMap<String,GroupInfo> mapGroup = new HashMap<String, GroupInfo>(); 

    int screenWidth;
    private SessionDao sessionDao;
    int index = 1;
    private ScrollView svMail = null;

    public enum ITEMTYPE {
        BREAD,
        DEPARTMENT,
        CONTACT,
        GROUP,
        BREADUNION,
        SESSION
    }

    public enum RECORDTYPE {
        PERSON,
        GROUP,
        MULT
    }
    
    
    /*
     * 刷新主界面
     */
    public void RefreshMain(){

        if (com.pelvevik.sip263.sip.NetUtils.enableNetwork(getApplicationContext( ))){
            EmNetManager.getInstance().getMailSession(new EmSessionInterface() {
                @Override
                public void HandleSessionResult(String sessionKey, String bindId) {
                    // The jid is split at the first '@' only. A '#' in the user part is then
                    // turned back into '@' to form the mail user name.
                    String[] jids = EmNetManager.jid.split("@",2);
                    String jid = jids[0].replace("#", "@");  
                    if(isPersonalAccount){
                    	// Personal accounts fall back to the base URL from IndividualSetting when
                    	// none is set or when it still holds the default host.
                    	if(TextUtils.isEmpty(basemailUrl)||basemailUrl.equals("http://m0.mail.example/")){
                    		basemailUrl = IndividualSetting.getInstance().getBaseMailUrl();
                    	}
                       	mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s",basemailUrl,IndividualSetting.getInstance().getAcctEmail(EmNetManager.jid),sessionKey,bindId);
                    }else{
                    
                       	 mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s", basemailUrl,jid,sessionKey,bindId);
                   }
                    // The key and bind id are stored in static fields only after mailUrl is built,
                    // so both hold values from the same session.
                    EmMainActivity.sessionKey = sessionKey;
                    EmMainActivity.bindId = bindId;
                    EmWebViewOperator.createIntance(EmMainActivity.this,name);
                    // The mail session result arrives through a callback, so all view work is
                    // posted to uiHandler to run on the main thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            showEmail();
                            WebView wv = (WebView) EmMainActivity.this.findViewById(R.id.emmail);
                            wv.requestFocus();
                            svMail.scrollTo(0, 0);
                            wv.loadUrl(mailUrl);
                            ImageView iv = (ImageView) EmMainActivity.this.findViewById(R.id.iv_load_bar);
                            iv.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams params = iv.getLayoutParams();
                            params.width = 0 ;
                            iv.setLayoutParams(params);
                            wv.setWebChromeClient(new WebChromeClient() {
                                @Override
                                public void onProgressChanged(WebView view,
                                        int newProgress) {
                                    super.onProgressChanged(view, newProgress);
                                    ImageView iv = (ImageView) EmMainActivity.this.findViewById(R.id.iv_load_bar);
                                    ViewGroup.LayoutParams params = iv.getLayoutParams();
                                    // Bar width scales linearly with load progress. With a 720 px
                                    // screen and progress 40, the bar is 720 * 40 / 100 = 288 px.
                                    // Multiplying before dividing keeps integer division from
                                    // rounding every value below 100 down to zero.
                                    int showlength = screenWidth * newProgress / 100;
                                    params.width = showlength ;
                                    iv.setLayoutParams(params);
                                    // At 100 the bar is shrunk back to zero width and hidden, so
                                    // the next load starts from an empty bar.
                                    if (newProgress == 100)
                                    {
                                        params = iv.getLayoutParams();
                                        params.width = 0 ;
                                        iv.setLayoutParams(params);
                                        iv.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }
    /*
     * 通知群成员状态
     * @see com.pelvevik.mobile.inter.EmGroupStateInterface#memberStatus(java.lang.String, java.lang.String, boolean, java.lang.String)
     */
    public void memberStatus (String room,String member,boolean state,String role){
        // This may be called off the UI thread. The arguments travel in a Bundle to uiHandler,
        // which runs uimemberStatus with what 297.
        Bundle bundle = new Bundle();
        bundle.putString("room", room);
        bundle.putString("member", member);
        bundle.putBoolean("state", state);
        bundle.putString("role", role);
        Message sendmsg = new Message();
        sendmsg.what = 297;
        sendmsg.setData(bundle);
        uiHandler.sendMessage(sendmsg);
    }
    /**
     * The member string must look like "peer/nick::user". The text before '/' picks the conference
     * session. After '/', the part before "::" is the display name and the part after is the user
     * part of the member jid.
     */
    void uimemberStatus (String room,String member,boolean state,String role){
        LogTool.out("MULT", "uimemberStatus() :room="+ room+",member="+ member+
                ",state="+state+",role="+role);
        HashMap<String, Object> mapSession = null;
        // Every read and change of itemsseesion is made while holding its lock, because the
        // session list is shared through static fields.
        synchronized (itemsseesion)
        {
        	ChatItem item = new ChatItem();
        	int index=member.indexOf("/");
        	String peerjid = member.substring(0, index);
        	int length=member.length();
        	String chatfulljid=member.substring(index+1, length);
        	String[] jids = chatfulljid.split("::");
        	item.chatjid=String.format("%s@im.example", jids[1]);
        	item.name=jids[0];

        	List<ChatItem> chatitems = null;
        	HashMap<String, Object> mapKey = null;
        	for (HashMap<String, Object> mapOne:itemsseesion)
        	{                                 
        		String jid = (String)mapOne.get("jid");
        		if (jid.equals(peerjid))
        		{
        			chatitems = (List<ChatItem>)mapOne.get("chatitems");
        			mapKey = mapOne;
        			break;
        		}
        	}
        	UnionItem jiditem = new UnionItem();
        	jiditem.jid=item.chatjid;
        	jiditem.role=role;
        	jiditem.nickname=jids[0];
        	List<UnionItem> jiditems;
        	// A conference seen for the first time gets a new session map. Its member list starts
        	// with this user's own entry, and the new-session counter goes up with a what 273
        	// message so the count shown can refresh.
        	if (mapKey == null)
        	{
        		mapSession = new HashMap<String, Object>();
        		mapSession.put("membernum", 0);
        		mapSession.put("init", true);
        		mapSession.put("new", false);
        		jiditems = new ArrayList<UnionItem>();
        		UnionItem ownitem = new UnionItem();
        		ownitem.jid = EmNetManager.getInstance().getUserJid();   
        		ownitem.nickname = getPersonName(ownitem.jid);    
        		jiditems.add(ownitem);
        		newsession++;
                Message sendmsg = new Message();
                sendmsg.what = 273;
                uiHandler.sendMessage(sendmsg);
        	}  else{
        		mapSession = mapKey;
        		jiditems=(List<UnionItem>)mapSession.get("unionjids");
        		// An existing session still flagged "new" is marked as started. It counts toward
        		// newsession only once, because "new" is cleared here.
        		if(mapSession.get("new")!=null&&(Boolean)mapSession.get("new"))
        		{
        			mapSession.put("init", true);
        			mapSession.put("new", false);
        			newsession++;
                    Message sendmsg = new Message();
                    sendmsg.what = 273;
                    uiHandler.sendMessage(sendmsg);
        		}

        	}
        	// Only a member whose role is exactly "moderator" replaces the stored moderator. Other
        	// roles leave it unchanged.
        	if(role!=null&&role.equals("moderator"))
        	{               
        		mapSession.put("moderator", jiditem);
        		
        	}
        	Calendar c = Calendar.getInstance();
        	String showtime = ChatContentUtil.getCurrentShowTime(null, c, true);
        	item.c = c;

        	// The member count defaults to 0 when absent. A leave always subtracts one, even if
        	// the member was not in the list.
        	int num = 0;
        	if(mapSession.get("membernum")!=null)
        		num= (Integer) mapSession.get("membernum");
        	
        	if(state){//join
        		num=num+1;
        		jiditems.add(jiditem);
        		item.promote=String.format("%s%s", item.name,getString(R.string.joinconference).toString());
        	}else{
        		num=num-1;
        		int count=0;
        		// The member is matched by jid and only the first match is removed. The loop stops
        		// right after the removal, so the list is never changed while iteration goes on.
        		if(jiditems!=null){
	          		for(UnionItem oneitem:jiditems){
	          			if(oneitem.jid.equals(jiditem.jid)){
	          				jiditems.remove(count);
	          				break;
	          			}
	          			count++;
	          		}
        		}
        		item.promote=String.format("%s%s", item.name,getString(R.string.leaveconference).toString());
        	}	
        	mapSession.put("membernum", num);  
        	mapSession.put("unionjids", jiditems);
        	item.jid = peerjid;
        	item.type = RECORDTYPE.MULT;
        	// Only a session map with no chat history yet gets the full set of keys and is
        	// inserted at the top, capped in size and saved. Later events just append a chat item
        	// to the existing list.
        	if (chatitems == null)
        	{
        		mapSession.put("date", showtime);
                item.type = RECORDTYPE.MULT;
                String str = getString(R.string.conference).toString();
                mapSession.put("sessionname", str);           
                mapSession.put("type", ITEMTYPE.SESSION.ordinal());
                mapSession.put("jid", peerjid);
                mapSession.put("chattype", item.type);
                mapSession.put("msgnum", num);
                chatitems = new ArrayList<ChatItem>();
                mapSession.put("chatitems", chatitems);
                mapSession.put("ischoice", 0);
                mapSession.put("role",item.role);
                mapSession.put("chatjid",item.chatjid);
                itemsseesion.add(0,mapSession);
                showEditButton();
                keepItemsSession50();
                sessionDao.addSessionItem(mapSession, ownjid);
        	}        	
        	chatitems.add(item);
        	listItemsessionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves a matching recent contact or group to the top, or creates a new entry for it. It runs
     * on the UI thread through uiHandler.
     */
    void uiAddLatestRecord(int chattype, String jid){
        synchronized (itemslatest)
        {
            for (HashMap<String, Object> mapItem : itemslatest)
            {
                int infotype = -1;
                // For a person, the status icon is refreshed on every item visited before the type
                // check, from the person's current state. If the person is unknown, the whole call
                // returns without any change.
                if (chattype == RECORDTYPE.PERSON.ordinal())
                {
                    infotype = ITEMTYPE.CONTACT.ordinal();
                    PersonInfo pinfo = getPerson(jid);
                    if (pinfo == null)
                        return;
                    if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE){
                        mapItem.put("sessionstateImage", R.drawable.offline);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE){
                        mapItem.put("sessionstateImage", R.drawable.online);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY){
                        mapItem.put("sessionstateImage", R.drawable.away);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY){
                        mapItem.put("sessionstateImage", R.drawable.busy);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE){
                    	mapItem.put("sessionstateImage", R.drawable.smsonline);}
                }
                else
                    infotype = ITEMTYPE.GROUP.ordinal();
                int type = (Integer)mapItem.get("type");
                String id = null;
                if (type == ITEMTYPE.CONTACT.ordinal())
                    id = (String)mapItem.get("personjid");
                else if (ITEMTYPE.GROUP.ordinal() == type)
                {
                    String gid = (String)mapItem.get("gid");
                    GroupInfo group = mapGroup.get(gid);
                    if (group != null)
                        id = group.getGroupId();
                }
                if (infotype != type)
                    continue;
                if (jid.equals(id))
                {
                    // Removing and returning right away, without going on with the for-each loop,
                    // keeps the iterator from throwing on the changed list.
                    itemslatest.remove(mapItem);
                    itemslatest.add(0,mapItem);
                    listItemlatestAdapter.notifyDataSetChanged();
                    return;
                }
            }
            HashMap<String, Object> mapDeparment = new HashMap<String, Object>();
            if (chattype == RECORDTYPE.PERSON.ordinal())
            {
                PersonInfo pinfo = getPerson(jid);
                if (pinfo == null)
                    return;
                mapDeparment.put("type", ITEMTYPE.CONTACT.ordinal());
                mapDeparment.put("deparmentname", pinfo.getName());
                if(pinfo.getSign()!=null){
                	mapDeparment.put("deparmentnum", pinfo.getSign());
                }
                mapDeparment.put("personjid", pinfo.getJid());
                
                if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE){
                    mapDeparment.put("sessionstateImage", R.drawable.offline);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE){
                    mapDeparment.put("sessionstateImage", R.drawable.online);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY){
                    mapDeparment.put("sessionstateImage", R.drawable.away);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY){
                    mapDeparment.put("sessionstateImage", R.drawable.busy);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE){
                	mapDeparment.put("sessionstateImage", R.drawable.smsonline);}
              
            }
            else if (chattype == RECORDTYPE.GROUP.ordinal())
            {
                GroupInfo group = mapGroup.get(jid);
                if (group == null)
                    return;
                mapDeparment.put("type", ITEMTYPE.GROUP.ordinal());
                mapDeparment.put("number", String.format("(%d)", group.sum));
                mapDeparment.put("name", group.getName());
                mapDeparment.put("sign", group.getPublicText());
                mapDeparment.put("gid", jid);
            }
            itemslatest.add(0,mapDeparment);
            // The list is cut back toward 20 entries after each insert at the front.
            if (itemslatest.size()>20)
            {
                int length = itemslatest.size();
                for (int i = 20;i < length; i++)
                    itemslatest.remove(i);
            }
            listItemlatestAdapter.notifyDataSetChanged();
        }
    }
    /*
     * 最近通信人列表新增或更新一条记录
     */
    public static void AddLatestRecord(LatestRecord info,boolean baddtohistory)
    {
        Bundle bundle =new Bundle();
        bundle.putInt("type", info.type.ordinal());
        bundle.putString("id", info.id);
        bundle.putBoolean("save", baddtohistory);

        Message sendmsg = new Message();
        sendmsg.what = 306;
        sendmsg.setData(bundle);
        uiHandler.sendMessage(sendmsg);
    }

    /**
     * Clears the query, hides the soft keyboard and both search layouts, and resets isSearching.
     */
    private void cancelSearch(){
        ((EditText) findViewById(R.id.editsearch)).setText("");
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);    //总是隐藏软键盘

        isSearching = false;
        LinearLayout layoutsearch = (LinearLayout) findViewById(R.id.layoutsearch);
        layoutsearch.setVisibility(View.INVISIBLE);

        RelativeLayout rltop = (RelativeLayout) findViewById(R.id.topsearch);
        rltop.setVisibility(View.INVISIBLE);
    }

    /**
     * The item is removed only when the delete animation ends. Position is the index at the time
     * of the swipe and is read again under the lock.
     */
    private void removeListItem(View v, final int position) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.session_item_del);
        animation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationStart(Animation animation) {                                                                 
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                synchronized (itemsseesion)
                {
                	HashMap<String, Object> mapSessionhere=itemsseesion.get(position);
                	  HashMap<String, Object> mapSession=mapSessionhere;
                      RECORDTYPE chattype= (RECORDTYPE) mapSessionhere.get("chattype");
                      List<ChatItem> chatitems=(ArrayList<ChatItem>)mapSessionhere.get("chatitems");
                      // A session that was counted as started lowers newsession and posts what
                      // 273, so the counter stays matched to the sessions that raised it.
                      boolean init=(Boolean)mapSession.get("init");
                      if (init)
                      {
                          newsession--;
                          Message sendmsg = new Message();
                          sendmsg.what = 273;
                          uiHandler.sendMessage(sendmsg);
                      }
                      mapSession.put("init", false);  
                      // A conference is left on the network before its row is removed.
                      if(chattype== RECORDTYPE.MULT){
                    	  String  jid=(String)mapSessionhere.get("jid");
                    	  EmNetManager.getInstance().DestroyMultChat(jid);
                      }
                    itemsseesion.remove(position);
                    listItemsessionAdapter.notifyDataSetChanged();
                    showEditButton();
                    // Only person and group sessions are deleted from the store.
                    if(chattype!= RECORDTYPE.MULT){
                	  String  jid=(String)mapSession.get("jid");
                	  sessionDao.deleteSessionItem(jid, ownjid);
                    }
                    
                  }
                animation.cancel();
            }
        });
        v.startAnimation(animation);        
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    
}
