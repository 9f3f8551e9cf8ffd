package com.pelvevik.mobile.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonNode;
import com.pelvevik.mobile.call.EmCallManager;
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
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetMonitorReceiver;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;
import com.pelvevik.sip263.sip.Me95040;
import com.alnedex.api.SipProfile;
import com.umeng.fb.UMFeedbackService;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.RosterEntry;

public class EmMainActivity extends FragmentActivity implements
 View.OnKeyListener, EmCompanyNameInterface,
 Runnable, EmGroupStateInterface, TextWatcher, EmLoginResultInterface,
 EmNetStatusInterface,
 EmSessionInterface, EmMailInterface, EmMultChatInterface,
 EmChatInterface,  EMGroupInterface,
  AdapterView.OnItemClickListener, View.OnClickListener,
 View.OnTouchListener,
 GestureDetector.OnGestureListener, View.OnFocusChangeListener,
 AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener,
 EmPresenceInterface, ISimpleDialogListener,
 ISimpleDialogCancelListener {
  public enum PAGEMODE {
    DEPARTMENT, LATEST, GROUP, UNION, FRIENDGROUP, MOBILE;
  }

  private static final String TAG = EmMainActivity.class.getSimpleName();

  private ScrollView svMore = null;

  private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;

  public static IndividualSetting.IndividualState state;


  public PendingIntent alarmpi;

  public static String ownjid;


  public static HashMap<String, PersonNode> mapNode = new HashMap<String, PersonNode>();

  public static String name;
  public static String sign;


  /**
   * 接收消息队列
   */

  HandleMessageThread msgThread;

  public static Handler uiHandler;



  public static EmMainActivity instance = null;


  public static boolean isPersonalAccount;



  public static String acctQueryUrl;


  public static List<HashMap<String, Object>> items;

  public static EmContactAdapter listItemallAdapter;

  public static EmContactAdapter listItemsessionAdapter;

  public static Node maintree;

  public static Node mainunion;

  public static Collection<RosterEntry> rosterEntries = null;


  public static List<HashMap<String, Object>> personInfoMap =null;


  public static List<String> friendJidList =new ArrayList<String>();


  public static HashMap<String,PersonInfo> mapRoster=new HashMap<String,PersonInfo>();

  public static boolean isselimage = false;

  public static boolean isEditing = false;

  Dialog logoffDialog;

  GestureDetector mGestureDetector;

  WindowManager mWindowManager;

  TextView tvFriendDialog;

  TextView tvMobileDialog;


  /**
   * A single click handler serves every clickable view. Request codes used with
   * startActivityForResult here are 30, 5, 6, 0, 19 and 12, and results are told apart by these
   * codes.
   */
  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.top:
        ListView lvCall = EmCallManager.getInstance(this).mListView;
        if (lvCall != null) {
          lvCall.setSelection(0);
        }
        break;
      case R.id.rl_contact:
        if (ipage == PAGEMODE.FRIENDGROUP) {

          ListView lvTemp = (ListView) findViewById(R.id.lv_friend);

          lvTemp.setSelection(0);
        } else if (ipage == PAGEMODE.MOBILE) {
          ListView lvTemp = (ListView) findViewById(R.id.lv_mobile);
          lvTemp.setSelection(0);
        }

        break;
      case R.id.deletesearch:
      case R.id.ib_friend_del:
      case R.id.ib_mobile_del:
        EditText et = (EditText) findViewById(R.id.editsearch);
        et.setText("");
        break;
      case R.id.ib_add_contact:

        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);


        startActivityForResult(intent, 30);


        break;

      case R.id.tabsessiontitle:
        ListView lvsession = (ListView) findViewById(R.id.listsession);
        lvsession.setSelection(0);
        break;
      case R.id.selectallesession_btn:
        Button selectAllButton = (Button) findViewById(R.id.selectallesession_btn);

        // The button label doubles as the toggle state. When it reads "select all", every session
        // gets selected; otherwise all are cleared.
        if (selectAllButton.getText().equals(getString(R.string.select_all))) {
          selectAllSession(true);

        } else {
          selectAllSession(false);
        }
        updateSessionEditButton();
        break;
      case R.id.delete_session_btn:

        showDialog(6);

        break;

      case R.id.rl_more_title:
        svMore = (ScrollView) findViewById(R.id.sv_more);
        svMore.scrollTo(0, 0);
        break;
      case R.id.myeditphoto:
      case R.id.myediticon:


        if (!isselimage) {
          Intent intentImg = new Intent();
          intentImg.setClass(this, EmImageSelectorActivity.class);
          startActivityForResult(intentImg, 5);

        }

        break;
      case R.id.mysign:
        Intent intentSign = new Intent();
        intentSign.setClass(this, EmSignActivity.class);
        intentSign.putExtra("sign", sign);

        startActivityForResult(intentSign, 6);


        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;
      case R.id.userstate:

        // Changing state needs a connection. While offline, the user is asked to log in again and
        // the usable flag is set.
        if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
          Intent intentState = new Intent();
          intentState.setClass(this, EmStateActivity.class);

          // The state passes by ordinal, so the enum order has to match on the receiving side.
          // state must be non-null here.
          intentState.putExtra("state", state.ordinal());

          startActivityForResult(intentState, 0);
          overridePendingTransition(R.anim.enter, R.anim.exit);
        } else {
          EmApplication.showusable=true;
          promptToReLogin(this);
        }
        break;
      case R.id.acctquery: {
        Intent intentQuery=new Intent(this,EmMoreItemActivity.class);
        LogTool.out(TAG, "acctQueryUrl=="+acctQueryUrl);
        intentQuery.putExtra("url", acctQueryUrl);
        intentQuery.putExtra("title",
                getResources().getString(R.string.more_acct_query));

        intentQuery.putExtra("type", "APP_PACKET");
        startActivity(intentQuery);
        break;
      }
      case R.id.isave:
        Intent intentSave = new Intent();
        intentSave.setClass(this, EmSaveActivity.class);
        startActivity(intentSave);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;

      case R.id.inotify:
        Intent intentNotify = new Intent();
        intentNotify.setClass(this, EmNotifyActivity.class);
        startActivity(intentNotify);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;


      case R.id.ilanguage:
        Intent intentLanguage = new Intent();
        intentLanguage.setClass(this, EmLanguageActivity.class);
        startActivityForResult(intentLanguage, 19);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;

      // 更多应用
      case R.id.iapprecom:

        if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
          ExchangeDataService service = new ExchangeDataService();
          ExchangeViewManager manager = new ExchangeViewManager(this, service);
          manager.addView(7, null);
          overridePendingTransition(R.anim.umeng_xp_slide_in_from_bottom,
                  R.anim.more_hold_anim);
        } else {
          EmApplication.showusable=true;
          promptToReLogin(this);
        }

        break;
      case R.id.imoreback:
        UMFeedbackService.setGoBackButtonVisible();
        UMFeedbackService.openUmengFeedbackSDK(this);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;

      case R.id.more_intro:
        Intent intentIntro = new Intent();
        intentIntro.setClass(this, EmMoreItemActivity.class);

        if (isPersonalAccount) {
          intentIntro.putExtra("url", "http://help.example/STP/more/intro.html");
        } else {
          intentIntro.putExtra("url", "http://help.example/STP/qymore/intro.html");
        }
        intentIntro.putExtra("title", getString(R.string.more_intro_text));
        intentIntro.putExtra("isZoomIn", true);
        
        
        startActivity(intentIntro);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;
      case R.id.aboutbtn:
        Intent intentAbout = new Intent();
        intentAbout.setClass(this, EmAboutActivity.class);

        startActivityForResult(intentAbout, 12);
        overridePendingTransition(R.anim.enter, R.anim.exit);

        break;
      case R.id.btn_more_exit:
        
        // Personal accounts confirm through a dialog with request code 0. Other accounts log off
        // at once.
        if(isPersonalAccount){
          SimpleDialogFragment.SimpleDialogBuilder builder = 
          (SimpleDialogFragment.SimpleDialogBuilder) ((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment
                  .createBuilder(this, getSupportFragmentManager())
                  .setTitle(R.string.prompt)
                  .setMessage(R.string.logoff_tip)
                  .setPositiveButtonText(R.string.ok)
                  .setNegativeButtonText(R.string.cancel)).setRequestCode(0);
          builder.show();
        }else{
          logoff();
        }
        

        break;
      case R.id.btncancel:
        cancelSearch();
        break;

      case R.id.session_message_info_item_container:
      case R.id.session_message_info_refrsh_imagebutton:
        relogin();
        break;


      case R.id.back_btnRL:
        cancelSessionEdit();
        break;

      // Enter edit mode: swap the edit button for back and show the edit bar. The adapter refresh
      // lets rows draw in their editing form.
      case R.id.title_edit_btnRL:
        isEditing = true;
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.title_edit_btnRL);
        rl.setVisibility(View.INVISIBLE);
        rl = (RelativeLayout) findViewById(R.id.back_btnRL);
        rl.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) findViewById(R.id.editsessionRL);
        ll.setVisibility(View.VISIBLE);


        listItemsessionAdapter.notifyDataSetChanged();



        showCloseButton();
        break;
      default:
        break;
    }
  }



  /**
   * Leave edit mode: clear all selections and update the buttons before refreshing the list, so no
   * selection is left over when the next edit starts.
   */
  private void cancelSessionEdit() {
    isEditing = false;
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.back_btnRL);
    rl.setVisibility(View.INVISIBLE);
    LinearLayout ll = (LinearLayout) findViewById(R.id.editsessionRL);
    ll.setVisibility(View.INVISIBLE);
    showEditButton();

    selectAllSession(false);
    updateSessionEditButton();

    listItemsessionAdapter.notifyDataSetChanged();



  }

  private boolean isLogoffAction = false;

  /**
   * Ends the session and returns to PersonalLoginActivity. It stops background work, clears the
   * static contact state shared through this class, removes the overlay letter views and deletes
   * SIP accounts. Then it passes a login name for the next screen and finishes this activity. It
   * relies on listItemallAdapter, mWindowManager, name and both overlay TextViews being non-null.
   */
  private void logoff() {
    PersonalLoginActivity.isLogoff = true;
    isLogoffAction = true;

    if (items != null) {
       items.clear();
    }

   
    

    if (isEditing) {
      cancelSessionEdit();
    }
    
    // Tells the message thread to leave its loop through its exit flag. The thread is not joined
    // here.
    if (msgThread != null) {
      msgThread.exit = true;
    }

    if (alarmpi != null) {
      AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
      am.cancel(alarmpi);
    }

    if (friendJidList != null && friendJidList.size() > 0) {
      friendJidList.clear();
    }


    // Polling would otherwise keep updating roster state after the connection is gone.
    Intent rosterPollingIntent =
        new Intent(EmMainActivity.this, RosterStatePollingService.class);

    stopService(rosterPollingIntent);


    IndividualSetting setting = IndividualSetting.getInstance();


    // Refresh the list while items is already empty so it stops showing the cleared contacts.
    listItemallAdapter.notifyDataSetChanged();

    setting.setLogOffFlag(true);


    NetMonitorReceiver.needprompt = false;

    PersonalLoginActivity.isLogoff = true;

    setting.setAutologin(false);

    EmNetManager.getInstance().LogOffAndDestroyConn();
    if (rosterEntries != null) {
      rosterEntries = null;
    }
    if (mGestureDetector != null) {
      mGestureDetector = null;
    }



    if (mapNode != null) {
      mapNode.clear();

    }

    if (mapRoster != null) {
      mapRoster.clear();
    }


    if (personInfoMap != null) {
      personInfoMap.clear();
    }



    if (friendJidList != null) {
      friendJidList.clear();
    }


    if (EmBreadUnionView.namelist != null) {
      EmBreadUnionView.namelist.clear();
    }

    if (EmBreadView.namelist != null) {
      EmBreadView.namelist.clear();
    }

    // The trees are replaced with empty nodes rather than set to null. Code that reads them as
    // static fields then finds an empty node, not null.
    if (maintree != null) {
      maintree = new Node();
    }


    if (mainunion != null) {
      mainunion = new Node();
    }

  

    if (items != null) {
      items.clear();
    }

    

    // Both views must still be attached. WindowManager.removeView throws if a view was never added
    // or was already removed, so a second logoff would fail here.
    this.mWindowManager.removeView(tvFriendDialog);
    this.mWindowManager.removeView(tvMobileDialog);


    // Removes every stored SIP account so none stays registered for the next user.
    getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);

    Me95040.getInstance(this).onDestory();

    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("action", "logoff");

    ownjid = EmNetManager.jid;


    // The pattern tests one character at a time, so a match means that character is an ASCII
    // letter.
    final Pattern letterPattern= Pattern.compile("[a-zA-Z]+");
    // If the saved jid starts with a letter, it is replaced by the jid the net manager reports,
    // and EmNetManager.jid is updated too. All the bind checks below use the result.
    if(!TextUtils.isEmpty(ownjid)){

      Matcher matcher= letterPattern.matcher(String.valueOf(ownjid.charAt(0)));

      if(matcher.matches()){
        ownjid=EmNetManager.getInstance().getUserJid();
        EmNetManager.jid=ownjid;
      }
    }
    
    // Choose the login name that the login screen is given, and that is saved as the default, from
    // the shape of name and from what is bound to ownjid. Throws if name is null; the else branch
    // also throws on an empty name because it reads charAt(0).
    if (name.contains("@")) {
      if (setting.isBindEmail(ownjid)) {

        bundle.putString("loginname", name.replace('@', '#'));
        setting.setDefaultUserName(name.replace('@', '#'));
      } else if (setting.isBindPhone(ownjid)) {

        bundle.putString("loginname", setting.getMobile(ownjid));
        setting.setDefaultUserName(setting.getMobile(ownjid));
      } else {

        bundle.putString("loginname", setting.getPCloud(ownjid));
        setting.setDefaultUserName(setting.getPCloud(ownjid));
      }
    } else {

      boolean isYID=false;


      // A name whose first character is an ASCII letter and which is not a mobile number counts as
      // an ID, and it is kept as typed.
      Matcher matcher= letterPattern.matcher(String.valueOf(name.charAt(0)));


      if(!NumberUtils.isMobileNO(name)&&matcher.matches()){
        isYID=true;
      }

      if(setting.isBindPhone(ownjid)||isYID){
        bundle.putString("loginname", name);
        setting.setDefaultUserName(name);
      }else if(setting.isBindEmail(ownjid)){
        // The bundle gets the email with '#' in place of '@', but the stored default keeps the
        // '@'. The two values differ.
        bundle.putString("loginname", setting.getAcctEmail(ownjid).replace('@', '#'));
        setting.setDefaultUserName(setting.getAcctEmail(ownjid));
      }else{
        bundle.putString("loginname", setting.getPCloud(ownjid));
        setting.setDefaultUserName(setting.getPCloud(ownjid));
      }


    }

    // Both jid forms get an empty default password: one built from the name with '#' in place of
    // '@', and ownjid as resolved above.
    IndividualSetting
    .getInstance()
    .setDefaultPassword(
        "",
        name.replace('@', '#') + "@im.example");
    IndividualSetting
    .getInstance()
    .setDefaultPassword(
        "",
        ownjid);
    
    intent.putExtras(bundle);
    intent.setClass(EmMainActivity.this, PersonalLoginActivity.class);




    if (logoffDialog != null && logoffDialog.isShowing()) {
      logoffDialog.dismiss();
      logoffDialog = null;
    }


    // The flag is cleared before the login activity starts, so it is true only while the teardown
    // above runs.
    isLogoffAction = false;

    this.startActivity(intent);
    this.finish();



    // The statics are cleared after finish() so that later static callers see no live activity or
    // handler. Callers must check for null.
    uiHandler = null;

    instance = null;

  }





}
