package com.pelvevik.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.call.TextSearchUtil;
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
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.sip263.sip.GetCall95040BalanceIQ;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Main screen activity; it registers itself as the listener for many view, network, chat and
 * dialog callbacks. The static roster fields below are shared process-wide, so any instance or
 * class reading them sees the same lists.
 */
public class EmMainActivity extends FragmentActivity implements View.OnKeyListener,
            EmCompanyNameInterface,Runnable,
		EmGroupStateInterface,TextWatcher,EmLoginResultInterface,EmNetStatusInterface,
		EmSessionInterface,EmMailInterface,EmMultChatInterface, EmChatInterface,EMGroupInterface,
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener ,View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
		RadioGroup.OnCheckedChangeListener,EmPresenceInterface,ISimpleDialogListener, ISimpleDialogCancelListener
		{
	/**
	 * Roster lookups in search and searchForRemote only run once this is true; until then they go
	 * straight to the phone's contacts.
	 */
	public static boolean isRosterRefreshEnd=false;
	public static List<String> friendJidList = new ArrayList<String>();
	public static HashMap<String,PersonInfo> mapRoster = new HashMap<String,PersonInfo>();
	public static Handler uiHandler;

	private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;
	private boolean isRefreshContacts = false;
	private RelativeLayout m_contactsearch;
	private ScrollView m_tabMail;
	private FrameLayout m_frame;

	ViewGroup balance;
	ViewGroup recharge;
	ViewGroup yuntongxunhaoma;
	ViewGroup guojihaoma;
	ViewGroup duanxinhaoma;
	ViewGroup userstate;
	ViewGroup accountManage;
	ViewGroup automatchcontacts;
	ViewGroup callforward;
	
	public static boolean isPersonalAccount;
	public static IndividualSetting.IndividualState state;
	public  enum PAGEMODE
	{
		DEPARTMENT,
		LATEST,
		GROUP,
		UNION,
		FRIENDGROUP,
		MOBILE,
	}
	@Override
	public void onCheckedChanged( RadioGroup rg , int checkedId)
	{
		// Whitespace-only search text is cleared before the page switches, so a page never opens
		// with a blank filter.
		EditText editsearch = (EditText)findViewById(R.id.editsearch);
		final String content = editsearch.getText().toString();
		if(TextUtils.isEmpty(content.trim()))
			editsearch.setText("");
		editsearch.clearFocus();
		ImageButton add_contact = (ImageButton)findViewById(R.id.ib_add_contact);
		RadioButton rb = (RadioButton)findViewById(checkedId);
		final String tag = rb.getText().toString();
		// Pages are chosen by comparing the radio button's label with string resources, so
		// renaming a label string changes which branch runs.
		if((getString(R.string.org).equals(tag)) == true){
			ipage=PAGEMODE.DEPARTMENT;
			m_contactsearch.setVisibility(View.VISIBLE);
			ListView listView = (ListView)findViewById(R.id.listall);
			listView.setVisibility(View.VISIBLE);
			// m_frame's children are addressed by position (1, 2, 3, 5), and the casts assume
			// those exact layout types at those indexes. Reordering the layout breaks these casts.
			LinearLayout linearlayout = (LinearLayout)m_frame.getChildAt(1);
			linearlayout.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout1 = (LinearLayout)m_frame.getChildAt(5);
			linearlayout1.setVisibility(View.INVISIBLE);
			FrameLayout framelayout = (FrameLayout)m_frame.getChildAt(2);
			framelayout.setVisibility(View.INVISIBLE);
			FrameLayout framelayout1 = (FrameLayout)m_frame.getChildAt(3);
			framelayout1.setVisibility(View.INVISIBLE);
			RelativeLayout relativelayout = (RelativeLayout)findViewById(R.id.contactsearch);
			relativelayout.setVisibility(View.VISIBLE);
			add_contact.setVisibility(View.INVISIBLE);
		}else if((getString(R.string.friend).equals(tag)) == true){
			ipage=PAGEMODE.FRIENDGROUP;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			m_contactsearch.setVisibility(View.GONE);
			
			ListView listView = (ListView)findViewById(R.id.listall);
			listView.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout = (LinearLayout)m_frame.getChildAt(1);
			linearlayout.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout1 = (LinearLayout)m_frame.getChildAt(5);
			linearlayout1.setVisibility(View.INVISIBLE);
			FrameLayout framelayout = (FrameLayout)m_frame.getChildAt(2);
			framelayout.setVisibility(View.VISIBLE);
			RelativeLayout relativelayout = (RelativeLayout)findViewById(R.id.contactsearch);
			relativelayout.setVisibility(View.VISIBLE);
			FrameLayout framelayout1 = (FrameLayout)m_frame.getChildAt(3);
			framelayout1.setVisibility(View.INVISIBLE);
			add_contact.setVisibility(View.INVISIBLE);
		}else if((getString(R.string.mobile).equals(tag)) == true){
			ipage=PAGEMODE.MOBILE;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			m_contactsearch.setVisibility(View.VISIBLE);
			ListView listView = (ListView)findViewById(R.id.listall);
			listView.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout = (LinearLayout)m_frame.getChildAt(1);
			linearlayout.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout1 = (LinearLayout)m_frame.getChildAt(5);
			linearlayout1.setVisibility(View.INVISIBLE);
			FrameLayout framelayout = (FrameLayout)m_frame.getChildAt(2);
			framelayout.setVisibility(View.INVISIBLE);
			RelativeLayout relativelayout = (RelativeLayout)findViewById(R.id.contactsearch);
			relativelayout.setVisibility(View.VISIBLE);
			FrameLayout framelayout1 = (FrameLayout)m_frame.getChildAt(3);
			framelayout1.setVisibility(View.VISIBLE);
			add_contact.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// The call manager is shut down before the superclass teardown so call resources are
		// released while the activity is still valid.
		EmCallManager.getInstance(this).onDestory();
		super.onDestroy();
	}
	/**
	 * 通过手机号返回人员名称
	 * @param mobile
	 */
	public SearchPerson search(String mobile){

		//手机号查找通讯录
		SearchPerson person=null;
		// Numbers shorter than 8 characters skip both the roster and the phone-contacts lookup and
		// fall through to the unknown-contact result.
		if(mobile!=null&&mobile.length()>=8){
			if(isRosterRefreshEnd && mapRoster!=null&& mapRoster.keySet().size()>0 )
			{
	            Iterator<String> iter = mapRoster.keySet().iterator();
	            while(iter.hasNext())
	            {
	                String key = iter.next();
	                PersonInfo info = mapRoster.get(key);
	                if(info.getMobile()==null)continue;
	                // Prefix match: the roster number must start with the given number. For
	                // example, "13800001111" matches a query of "1380000111" but not "38000011".
	                // The first match in map iteration order wins, and that order is unspecified.
	                if(info.getMobile().indexOf(mobile)==0)
	                {
	                    person=new SearchPerson();
	                    person.setJid(key);
	                    person.setMobile(info.getMobile());
	                    String name = info.getName();
	                	// For non-personal accounts the unit is appended, as in "Name-Unit". An
	                	// empty unit falls back to the department string.
	                	if(!isPersonalAccount) {
	                        String corganame=info.getUnit();
	                        if(corganame==null||corganame.length()==0)
	                        	corganame = getString(R.string.department).toString();
	                        name+="-"+corganame;
	                	}
	                    person.setName(name);
	                    break;
	                }
	            }
	        }
			if(person==null){
				person= TextSearchUtil.searchPersonFromMobileContact(this, mobile);
			}
		}
		// Never returns null. For a null mobile the result is an empty SearchPerson; otherwise it
		// is named "<mobile>-<unknown contact>".
		if(person==null){
			person=new SearchPerson();
			if(mobile!=null){
				person.setMobile(mobile);
				person.setName(mobile+"-"+getString(R.string.unkown_contact));
			}
		}
		return person;
	}
	/**
	 * 通过手机号返回人员远程查询名称
	 * @param mobile
	 */
	public com.pelvevik.mobile.api.SearchPerson searchForRemote(String mobile){
		//手机号查找通讯录

		com.pelvevik.mobile.api.SearchPerson person=null;
		// Unlike search, there is no null check here, so a null mobile throws.
		if(mobile.length()>=8){
			if(isRosterRefreshEnd && mapRoster!=null&& mapRoster.keySet().size()>0 )
			{
	            Iterator<String> iter = mapRoster.keySet().iterator();
	            while(iter.hasNext())
	            {
	                String key = iter.next();
	                PersonInfo info = mapRoster.get(key);
	                if(info.getMobile()==null)continue;
	                if(info.getMobile().indexOf(mobile)==0)
	                {
	                    person=new com.pelvevik.mobile.api.SearchPerson();
	                    person.setJid(key);
	                    person.setMobile(info.getMobile());
	                    person.setName(info.getName());
	                    break;
	                }
	            }
	        }
			if(person==null){
				String personname= TextSearchUtil.searchFromMobileContact(this, mobile);
				if(!TextUtils.isEmpty(personname)){
					person=new com.pelvevik.mobile.api.SearchPerson();
					// Only the text before the first '-' is kept. "Name-Unit" becomes "Name", and
					// a leading '-' leaves an empty name.
					if(personname.contains("-"))
						{
						personname=personname.substring(0,personname.indexOf('-'));//去掉横杠后的部分
						}
					person.setName(personname);
					person.setMobile(mobile);
				}
			}
		}
		// The fallback uses the bare number as the name, with no unknown-contact suffix.
		if(person==null){
			person=new com.pelvevik.mobile.api.SearchPerson();
				person.setMobile(mobile);
				person.setName(mobile);
		}
		return person;
	}
	private void initMore()
	{
		
		balance = (ViewGroup)findViewById(R.id.balance);
		recharge = (ViewGroup)findViewById(R.id.recharge);
		yuntongxunhaoma = (ViewGroup)findViewById(R.id.yuntongxunhaoma);
		guojihaoma = (ViewGroup)findViewById(R.id.guojihaoma);
		duanxinhaoma = (ViewGroup)findViewById(R.id.duanxinhaoma);
		userstate = (ViewGroup)findViewById(R.id.userstate);
		accountManage = (ViewGroup)findViewById(R.id.accountmanage);
		automatchcontacts = (ViewGroup)findViewById(R.id.automatchcontacts);
		callforward = (ViewGroup)findViewById(R.id.call_forward);
		balance.setOnClickListener(mOnClickListener);
		recharge.setOnClickListener(mOnClickListener);
		yuntongxunhaoma.setOnClickListener(mOnClickListener);
		guojihaoma.setOnClickListener(mOnClickListener);
		duanxinhaoma.setOnClickListener(mOnClickListener);
		userstate.setOnClickListener(mOnClickListener);
		accountManage.setOnClickListener(mOnClickListener);
		automatchcontacts.setOnClickListener(mOnClickListener);
		callforward.setOnClickListener(mOnClickListener);
		// Shows the saved auto-match setting as open or not open.
		boolean ifAutomatchcontacts = IndividualSetting.getInstance(getApplicationContext()).getMatchContacts();
		if (ifAutomatchcontacts) {
			((TextView) automatchcontacts.findViewById(R.id.ifstart)).setText(getResources().getString(R.string.is_open));
		}
		else {
			((TextView) automatchcontacts.findViewById(R.id.ifstart)).setText(getResources().getString(R.string.no_open));
		}
		// Non-personal accounts hide the billing and account entries; user state and call
		// forwarding stay visible.
		if (!isPersonalAccount) {
			balance.setVisibility(View.GONE);
			recharge.setVisibility(View.GONE);
			yuntongxunhaoma.setVisibility(View.GONE);
			guojihaoma.setVisibility(View.GONE);
			duanxinhaoma.setVisibility(View.GONE);
			accountManage.setVisibility(View.GONE);
			automatchcontacts.setVisibility(View.GONE);
		}
	}

	private void queryBalance() {
		// No balance query is made while offline, so the displayed value is left unchanged.
		if(state!=IndividualSetting.IndividualState.OFFLINE){
			EmNetManager.getInstance().queryBalance(new GetCall95040BalanceIQ.GetCall95040BalanceUIListener(){
                public void onGetCall95040BalanceUIListener(String sortName,final String BLANCE,String MSG){
                	//返回余额
                	if (!TextUtils.isEmpty(BLANCE)) {
                		// The listener may run off the UI thread, so text updates are posted
                		// through uiHandler, which must already be set. An empty balance is shown
                		// as "0.00".
                		uiHandler.post(new Runnable() {
							public void run() {
								((TextView) balance.findViewById(R.id.balance_number)).setText(BLANCE);
							}
						});
					}
					else {
						uiHandler.post(new Runnable() {
							public void run() {
								((TextView) balance.findViewById(R.id.balance_number)).setText("0.00");
							}
						});
					}
                }
			});
		}
	}

	private void matchContacts() {
		// The consent dialog is shown only once, to personal, online accounts, until a choice has
		// been stored.
		if (isPersonalAccount && state!=IndividualSetting.IndividualState.OFFLINE){
			boolean pre = IndividualSetting.getInstance(getApplicationContext()).hasSetMatchContacts();
			if (!pre) {
				SimpleDialogFragment.SimpleDialogBuilder builder =
						(SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
								.setTitle(R.string.auto_match_contacts)
								.setMessage(R.string.auto_match_contacts_detail)
								.setPositiveButtonText(R.string.dialog_agree)
								.setNegativeButtonText(R.string.dialog_refuse)
								.setRequestCode(3);
				// The dialog cannot be cancelled, so the user must agree or refuse.
				builder.setCancelable(false).show();
			}
		}
	}

	private void refreshContacts() {
		// Refresh state is read from EmNetManager, not the static state field used by queryBalance
		// and matchContacts.
		if (EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.OFFLINE) {
			isRefreshContacts = true;
			// The friend list is emptied before reloading so the loading screen rebuilds it from
			// scratch.
			if(EmMainActivity.friendJidList!=null && EmMainActivity.friendJidList.size()>0)
				EmMainActivity.friendJidList.clear();
			IndividualSetting.getInstance(EmNetManager.context).setRosterRefresh(true,EmNetManager.getInstance().getUserJid());
			Bundle bundle = new Bundle();
			// type 1 and request code 11 tell EmLoginLoadingActivity, and the later result
			// handling, that this is a roster refresh.
			bundle.putInt("type",1);
			bundle.putBoolean("personal",isPersonalAccount);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			mIntent.setClass(this,EmLoginLoadingActivity.class);
			startActivityForResult(mIntent, 11);
		}else{
			// When offline, the flag is set before the relogin prompt appears.
			EmApplication.showusable=true;
			promptToReLogin(this);
		}
	}
	private void showWarnDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.call_forward_prompt_detail));
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// Tapping outside the dialog dismisses it just as the confirm button does.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * 根据是否绑定邮箱切换邮箱页显示
	 */
	private void showEmail(){
		//是否绑定邮箱
		if(isPersonalAccount){
			// The email binding is looked up for the current jid. Without an address the "no mail"
			// view shows on a light grey background.
			String acct_email= IndividualSetting.getInstance().getAcctEmail(EmNetManager.jid);
			if(TextUtils.isEmpty(acct_email)){
				m_tabMail.setBackgroundColor(0xfff0f0f0);
				findViewById(R.id.no_mail).setVisibility(View.VISIBLE);
				findViewById(R.id.fl_email).setVisibility(View.GONE);
			}else
			{
				// With an address bound, the email frame shows on white and the "no mail" view is
				// removed from the layout.
				m_tabMail.setBackgroundColor(Color.WHITE);
				findViewById(R.id.no_mail).setVisibility(View.GONE);
				findViewById(R.id.fl_email).setVisibility(View.VISIBLE);
			}
		}
	}

}
