/*
 * Shows one group's settings: its name, its public notice and a checkbox for whether that group's
 * messages are received. onCreate reads the group id from the intent extras and fills the views
 * from the cached GroupInfo. When online, it also asks EmNetManager for the group config and
 * registers this activity as the group's state listener. Network callbacks store the new name or
 * notice in fields and post to uiHandler, which redraws both views. Being kicked or the group
 * ending opens a warning with request code 2, and that result removes the group from caches and
 * storage and closes the screen.
 */
package com.pelvevik.mobile.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.dao.GroupDao;
import com.pelvevik.mobile.inter.EMGroupInterface;
import com.pelvevik.mobile.inter.EmGroupStateInterface;
import com.pelvevik.mobile.packet.EMGroup;
import com.pelvevik.mobile.packet.EmRecvMsgSet;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.Iterator;

/**
 * @description: 群组设置界面
 **/
public class EmGroupSetActivity extends FragmentActivity 
implements EmGroupStateInterface,View.OnClickListener,View.OnTouchListener,EMGroupInterface,ISimpleDialogListener{
	private static final String TAG=EmGroupSetActivity.class.getSimpleName();
	/**
	 * Group id taken from the "gid" extra. It keys the cache lookups, the network requests and the
	 * listener registration, so the launching intent must carry it.
	 */
	String gid;
	/**
	 * Current on/off state of the receive checkbox. The image and the option sent to the server
	 * are derived from it at every toggle.
	 */
	boolean recv;
	// 群名字
	String title;
	/**
	 * Latest name and notice from network callbacks. uiHandler reads both when it redraws.
	 */
	String groupName,notify;
	private com.pelvevik.mobile.dao.GroupDao groupDao;
	Handler uiHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupset);
		groupDao=new GroupDao(this);
		Bundle gidbundle=this.getIntent().getExtras();
		gid=gidbundle.getString("gid");
		GroupInfo info = EmMainActivity.getGroup(gid);
		title = info.getName();
		String publicText = info.getPublicText();
		String signHead=getString(R.string.grouppublic);
		// An empty or missing notice hides the notice view, and the receive row's top margin is
		// set to 63 dp to fill the gap.
		if(publicText!=null && !publicText.equalsIgnoreCase("")){
			LogTool.d(TAG, "publicText="+publicText);
			((TextView)findViewById(R.id.publish_txt)).setText(new StringBuilder(signHead).append(publicText).toString());
		}else{
			findViewById(R.id.publish_txt).setVisibility(View.GONE);
			//隐藏群描述后调整recvgroup的上边距
			RelativeLayout.LayoutParams rl=(RelativeLayout.LayoutParams) findViewById(R.id.recvgroup).getLayoutParams();
			rl.setMargins(0, DensityUtil.dip2px(this, 63), 0, 0);
		}
	
		TextView tv = (TextView) findViewById(R.id.groupname);
		tv.setText(title);
		RelativeLayout recvmsgset = (RelativeLayout)findViewById(R.id.recvgroup);
		recvmsgset.setClickable(true);
		recvmsgset.setOnClickListener(this);
		
		String rcvmsgset = info.getRcvMsgSet();
		ImageView img = (ImageView) findViewById(R.id.imgrecvgroupmsg);
		// The checkbox starts checked only if the group option is null or "OPT_RECV_AND_SHOW" and
		// the global group-message switch is on. For example, "OPT_RECV_AND_SHOW" with the global
		// switch off starts unchecked.
		if((rcvmsgset==null || rcvmsgset.equals("OPT_RECV_AND_SHOW")) && IndividualSetting.getInstance().getGroupMsg())
		{
			recv = true;
			img.setImageResource(R.drawable.checkbox_down);
		}else
		{
			recv = false;
			img.setImageResource(R.drawable.checkbox_up);
		}
		// Offline, no config is requested and no listener is registered, so the screen shows only
		// cached data.
		if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
			EmNetManager.getInstance().getGroupConfig(gid, this);
			EmNetManager.getInstance().setGroupStateInterface(gid, this);
		}
		// 用来更新ui界面
		uiHandler = new Handler() {
			// Ignores msg.what and redraws both the name and the notice, prefixed by the
			// group-public string, from the fields.
			public void handleMessage(Message msg) {
				TextView tv = (TextView) findViewById(R.id.groupname);
				tv.setText(title);
				TextView tv1=(TextView) findViewById(R.id.publish_txt);
				tv1.setText(new StringBuilder(getString(R.string.grouppublic)).append(notify).toString());
				super.handleMessage(msg);
			}
		};
		
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.back_btn);
		rl_back.setOnClickListener(this);
		rl_back.setOnTouchListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			// Runs the Back branch of onKeyDown for its notifications and listener removal before
			// finishing.
			onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			finish();
			break;
		case R.id.recvgroup:
			if(EmNetManager.getInstance().getOnlineState()==IndividualSetting.IndividualState.OFFLINE)
			{
				EmMainActivity.promptToReLogin(this);
				return ;
			}
			//全局设置为不接收且当前也不接收时，跳到设置确认界面
			if(! IndividualSetting.getInstance().getGroupMsg() && !recv)
			{
				Intent intent = new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("title", getString(R.string.openrecvallgroupmsg));
				bundle.putString("content", getString(R.string.openrecvallgroupmsgthen));
				intent.putExtras(bundle);
				intent.setClass(this, EmPromptActivity.class);
				startActivityForResult(intent, 3);
				return ;
			}
			// Toggle: flip recv, send the matching option to the server, mirror it in the cached
			// GroupInfo, then update the image. Example: recv true becomes false, which sends
			// "OPT_RECV_NO_SHOW" and shows checkbox_up.
			recv = !recv;
			String userJid=EmNetManager.getInstance().getUserJid();
			String name=EmMainActivity.getPersonName(userJid);
			EmRecvMsgSet msgset = null;
			if(recv)
			{
				msgset = new EmRecvMsgSet(userJid, name, gid, "OPT_RECV_AND_SHOW");
			}else {
				msgset = new EmRecvMsgSet(userJid, name, gid, "OPT_RECV_NO_SHOW");			
			}
			EmNetManager.getInstance().setMsgRecvSet(msgset);
			//更新群列表信息缓存
			GroupInfo info = EmMainActivity.getGroup(gid);
			if(recv)
			{
				info.setRcvMsgSet("OPT_RECV_AND_SHOW");
			}else {
				info.setRcvMsgSet("OPT_RECV_NO_SHOW");
			}
			// Putting the GroupInfo back under gid keeps EmMainActivity.mapGroup consistent with
			// the option just sent.
			EmMainActivity.mapGroup.put(gid, info);
			
			ImageView img = (ImageView) findViewById(R.id.imgrecvgroupmsg);
			if(recv)
			{
				img.setImageResource(R.drawable.checkbox_down);
			}else{
				img.setImageResource(R.drawable.checkbox_up);
			}	
			break;
		}
		
	}
	@Override
	public void GetGroupListInfo(EMGroup info) {
		// Called by EmNetManager with the group config. It stores the notice and name and lets
		// uiHandler apply them.
		notify = info.getPublicText();
		title = info.getGroupName();
		Message message=new Message();
		message.what=0;
		uiHandler.sendMessage(message);
	}
	@Override
	public void ChangeNickName(String gid, String jid, String newnickname) {		
	}
	@Override
	public void ChangeGroupName(String gid, String groupname) {
		// Name and notice changes take the same path: store the new value in a field, then post
		// message 0 so uiHandler redraws.
		title = groupname;
		Message message=new Message();
		message.what=0;
		uiHandler.sendMessage(message);
	}
	@Override
	public void ChangeGroupPublic(String gid, String grouppublic) {
		notify = grouppublic;
		Message message=new Message();
		message.what=0;
		uiHandler.sendMessage(message);
	}
	@Override
	public void DoTicked(String groupname) {
		String from = gid + "@group.chatserver.example";
		// Being kicked and the group ending both unregister this listener and show EmWarnActivity,
		// with text formed by the group's display name followed by the matching string. Request
		// code 2 routes the result to the cleanup in onActivityResult.
		EmNetManager.getInstance().delGroupStateInterface(gid);	
		String showname = EmMainActivity.getGroupName(groupname);
		String show = String.format("%s%s", showname,getString(R.string.groupticked));
		Bundle bundle = new Bundle();
		bundle.putString("title",getString(R.string.groupprompt));
		bundle.putString("content", show);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		mIntent.setClass(this, EmWarnActivity.class);
		this.startActivityForResult(mIntent,2);
	}
	@Override
	public void NewMemberJoinGroup(String gid, String jid, String nickname, String role) {
	}
	@Override
	public void MemberLeaveGroup(String gid, String jid) {	
	}
	@Override
	public void DoEnd(String groupname) {
		String from = gid + "@group.chatserver.example";
		EmNetManager.getInstance().delGroupStateInterface(gid);	
		String showname = EmMainActivity.getGroupName(groupname);
		String show = String.format("%s%s", showname,getString(R.string.groupended));
		Bundle bundle = new Bundle();
		bundle.putString("title",getString(R.string.groupprompt));
		bundle.putString("content", show);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		mIntent.setClass(this, EmWarnActivity.class);
		this.startActivityForResult(mIntent,2);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ishandle;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			EmMainActivity.runInBackGround= true;
			ishandle = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back posts messages 263 and 275 to EmMainActivity.uiHandler and removes this group's
			// state listener before the default handling runs.
			Message msg = new Message();
			msg.what = 263;
			EmMainActivity.uiHandler.sendMessage(msg);
			
			//消息页面刷新
			Message msgout = new Message();
			msgout.what = 275;
			EmMainActivity.uiHandler.sendMessage(msgout);
			
			EmNetManager.getInstance().delGroupStateInterface(gid);
			
			ishandle = super.onKeyDown(keyCode, event); // 是否执行Activity默认的按键处理
		} else {
			ishandle = super.onKeyDown(keyCode, event); // 是否执行Activity默认的按键处理
		}
		return ishandle;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		// Request code 1: a positive result refreshes the online state, fetches the group config
		// again and shows the success dialog. -1 and -2 mark EmMainActivity offline and report the
		// failure. Other results change nothing.
		if (requestCode == 1) {
			if (resultode > 0) {
				EmMainActivity.instance.updateonlinstate();
				EmNetManager.getInstance().getGroupConfig(gid, this);
				AlertUtils.showNetSuccessDialog(EmGroupSetActivity.this);
			} else if (resultode == -1) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(EmGroupSetActivity.this);
			} else if (resultode == -2) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.loginfail)
						.toString());
				bundle.putString("content", getString(R.string.loginfailreason)
						.toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);
			}
		} else if (requestCode == 2) {
			// Request code 2 runs whatever the result. It removes gid from the cache and from
			// GroupDao, posts messages 260, 295 (with "deljid") and 274 (with "groupname") to
			// EmMainActivity.uiHandler, and then finishes.
			Iterator<String> it = EmMainActivity.mapGroup.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals(gid))
				{
					EmMainActivity.mapGroup.remove(key);
					// The break right after remove stops iterating over the key set that was just
					// modified.
					break;
				}
			}
			//群组数据取出后删除该条数据
			groupDao.delGroupInfoByGid(gid);
			Message msg = new Message();
			msg.what = 260;
			EmMainActivity.uiHandler.sendMessage(msg);
			Bundle  b  = new Bundle();
			b.putString("deljid", gid);
			Message msgout = new Message();
			msgout.setData(b);
			msgout.what = 295;
			EmMainActivity.uiHandler.sendMessage(msgout);
			// 消息页面处理
			Bundle bundle = new Bundle();
			bundle.putString("groupname", gid);
			Message recvMsg = new Message();
			recvMsg.setData(bundle);
			recvMsg.what = 274;
			EmMainActivity.uiHandler.sendMessage(recvMsg);
			finish();
		} else if(requestCode == 3 && resultode == 1){
			// Confirmation from the prompt: the global switch is turned on both locally and on the
			// server, then the same toggle as in onClick runs. Since recv was false, the result is
			// always "OPT_RECV_AND_SHOW".
			if(! IndividualSetting.getInstance().getGroupMsg())
			{
				IndividualSetting.getInstance().setGroupMsg(true);
				EmNetManager.getInstance().setAllGroupMsgRecv(true);
			}		
			recv = !recv;
			String userJid=EmNetManager.getInstance().getUserJid();
			String name=EmMainActivity.getPersonName(userJid);
			EmRecvMsgSet msgset = null;
			if(recv)
			{
				msgset = new EmRecvMsgSet(userJid, name, gid, "OPT_RECV_AND_SHOW");
			}else {
				msgset = new EmRecvMsgSet(userJid, name, gid, "OPT_RECV_NO_SHOW");			
			}
			EmNetManager.getInstance().setMsgRecvSet(msgset);
			//更新群列表信息缓存
			GroupInfo info = EmMainActivity.getGroup(gid);
			if(recv)
			{
				info.setRcvMsgSet("OPT_RECV_AND_SHOW");
			}else {
				info.setRcvMsgSet("OPT_RECV_NO_SHOW");
			}
			EmMainActivity.mapGroup.put(gid, info);	
			
			ImageView img = (ImageView) findViewById(R.id.imgrecvgroupmsg);
			if(recv)
			{
				img.setImageResource(R.drawable.checkbox_down);
			}else{
				img.setImageResource(R.drawable.checkbox_up);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Coming to the foreground cancels notification id 0 and clears
		// EmMainActivity.runInBackGround, which Home set in onKeyDown.
		NotificationManager  manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
		manager.cancel(0);
		EmMainActivity.runInBackGround = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the back button swaps its image on down and up. Returning false lets its click
		// listener still run.
		switch(v.getId()){
		case R.id.back_btn:
			ImageView ib_back = (ImageView) findViewById(R.id.back_btnIB);
			if(event.getAction()==MotionEvent.ACTION_UP){
				ib_back.setBackgroundResource(R.drawable.btn_backbg_up);
			}else if(event.getAction()==MotionEvent.ACTION_DOWN){
				ib_back.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		return false;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The positive button of an inmite simple dialog triggers a reconnect, and the negative
		// button does nothing.
		EmMainActivity.reConnect();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}
}
