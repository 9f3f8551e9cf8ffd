package com.pelvevik.mobile.activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.inter.Call95040AccountListener;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.adapter.EmFriendAdapter;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.dao.DepartmentDao;
import com.pelvevik.mobile.dao.DepartmentMainDao;
import com.pelvevik.mobile.dao.GroupDao;
import com.pelvevik.mobile.dao.LatestDao;
import com.pelvevik.mobile.dao.RosterDao;
import com.pelvevik.mobile.dao.SessionDao;
import com.pelvevik.mobile.dao.UnionRosterDao;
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
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.Constant;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.pelvevik.sip263.sip.Call95040Manager;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.RosterEntry;

/**
 * Main screen holding the session, contact, mail, call and more tabs. Most state is static (lists,
 * adapters, DAOs, handlers) so other classes can reach it through the class or through instance,
 * which is set only once the roster is present.
 */
public class EmMainActivity extends FragmentActivity implements View.OnKeyListener, EmCompanyNameInterface, Runnable,
        EmGroupStateInterface, TextWatcher, EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface,
        EmMailInterface, EmMultChatInterface, EmChatInterface, EMGroupInterface, AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
        View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, EmPresenceInterface,ISimpleDialogListener,
        ISimpleDialogCancelListener {

    static public enum PAGEMODE {DEPARTMENT, LATEST, GROUP, UNION, FRIENDGROUP, MOBILE};

    public static boolean isPersonalAccount;
    public static String serviceJid;;
    public static String pwd;
    public static String name;
    public static String ownjid, ownjidFCall;
    public static EmMainActivity instance = null;

    public static Handler uiHandler;
    public static List<HashMap<String, Object>> items;
    public static List<HashMap<String, Object>> itemslatest;
    public static List<HashMap<String, Object>> itemsgroup;
    public static List<HashMap<String, Object>> itemsunion;
    public static List<HashMap<String, Object>> itemsseesion;
    public static List<HashMap<String, Object>> itemssearch;
    public static List<HashMap<String, Object>> personInfoMap;
    private static LatestDao latestDao;
    public static String mailUrl;
    public static Handler handler;
    public static RosterDao rosterDao;
    public static DepartmentDao departmentDao;
    private static DepartmentMainDao departmentMainDao;
    public static EmFriendAdapter emFriendAdapter;
    public static EmContactAdapter listItemallAdapter;
    public static EmContactAdapter listItemlatestAdapter;
    public static EmContactAdapter listItemgroupAdapter;
    public static EmContactAdapter listItemunionAdapter;
    public static EmContactAdapter listItemsessionAdapter;
    public static EmContactAdapter listItemsearchAdapter;

    private static UnionRosterDao unionRosterDao;
    public static Collection<RosterEntry> rosterEntries = null;
    public String SMSCODE;

    public static IndividualSetting.IndividualState state;


    private FrameLayout m_tabCall;
    private RelativeLayout m_tabSession;
    private RelativeLayout m_tabcontact;
    private ScrollView m_tabMail;
    private RelativeLayout m_tabMore;

    private int mailnum = 0;
    private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;

    //线程
    HandleMessageThread msgThread;
    //自定义进度条（无限）
    ProgressDialog progressDialog;

    LayoutInflater mInflater;
    WindowManager mWindowManager;
    WindowManager.LayoutParams mLayoutParams;
    ActivityManager mActivityManager;
    private ChatHistoryDao chatHistoryDao;
    private SessionDao sessionDao;
    private GroupDao groupDao;

    int screenWidth;

    GestureDetector mGestureDetector;

    private static final String TAG = EmMainActivity.class.getSimpleName();

    public static int newsession = 0;

    static ListView lvFriend = null;

    static boolean isFistInstall = true;

    ViewGroup mView = null;

    private ScrollView svMore = null;

    ViewGroup guojihaoma;
    ViewGroup yuntongxunhaoma;
    ViewGroup duanxinhaoma;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity only runs in personal-account mode: a stored false is flipped to true and
        // written back, so every later isPersonalAccount check here sees true.
        isPersonalAccount = IndividualSetting.getInstance(this).isPersonalAccount();
        if(!isPersonalAccount){
            isPersonalAccount = true;
            IndividualSetting.getInstance().setPersonalAccount(true);
        }
        serviceJid = getString(R.string.personal_service_jid);

        // initHandle runs before super.onCreate and before the rest of the setup. uiHandler is
        // first used further down (messages 276 and 277 and the account callbacks), so it has to
        // exist by then.
        initHandle();
        fitScreen();

        screenWidth = DensityUtil.getScreen(this)[0];
        // On screens wider than 600 px the shared fling threshold is raised to 330. The value is
        // static in Constant, so it stays changed for every later reader in the process.
        if (screenWidth > 600) {
            Constant.EmMainActivityConstant.FLING_MIN_DISTANCE = 330;
        }

        progressDialog = new ProgressDialog(this);

        // requestWindowFeature(FEATURE_NO_TITLE) must come before any content view is set, or the
        // platform throws; setTheme likewise only takes effect before views are inflated.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.CustomLightTheme);
        handler = new Handler();

        mWindowManager = (WindowManager) this.getSystemService("window");
        mActivityManager = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        mInflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.alpha = 0.99f;
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.x = 20;
        mLayoutParams.y = 0;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The float_msg view is prepared with TYPE_PHONE and FLAG_NOT_FOCUSABLE so it can sit
        // above other windows without taking key focus. It starts GONE, and this activity handles
        // its touches.
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

        mView = (ViewGroup) mInflater.inflate(R.layout.float_msg, null);
        mView.setOnTouchListener(this);
        mView.setVisibility(View.GONE);

        svMore = (ScrollView) findViewById(R.id.sv_more);

        //此代码用来自动更新提示
        UmengUpdateAgent.update(this);

        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);


        UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
            @Override
            public void OnDownloadEnd(int result) {
                Toast.makeText(EmMainActivity.this, "APK更新 : " + result, Toast.LENGTH_SHORT).show();
            }
        });

        // name and pwd are static and only overwritten when the launching intent carries extras.
        // Without extras, values from an earlier launch remain.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString("name");
            pwd = bundle.getString("pwd");
        }
        ownjid = EmNetManager.getInstance().getUserJid();
        // ownjidFCall starts as a copy of ownjid, so later changes to one do not follow the other.
        ownjidFCall = ownjid;
        latestDao = new LatestDao(this);
        groupDao = new GroupDao(this);
        rosterDao = new RosterDao(this);
        sessionDao = new SessionDao(this);
        chatHistoryDao = new ChatHistoryDao(this);
        departmentDao = new DepartmentDao(this);
        departmentMainDao = new DepartmentMainDao(this);
        unionRosterDao = new UnionRosterDao(this);

        // A null rosterEntries means the roster was never loaded in this process. The user is sent
        // to PersonalMobileActivity and this activity finishes without building any UI. The else
        // branch relies on the roster being present.
        if (rosterEntries == null) {
            Intent pIntent = new Intent();
            if (isPersonalAccount) {
                pIntent.setClass(this, PersonalMobileActivity.class);
            }
            startActivity(pIntent);
            this.finish();
        } else {
            // refresh is expected to assign the tab containers; they are used right after it and
            // would be null otherwise.
            refresh();
            m_tabSession.setVisibility(RelativeLayout.VISIBLE);//显示会话界面
            m_tabcontact.setVisibility(RelativeLayout.INVISIBLE);
            m_tabMail.setVisibility(RelativeLayout.INVISIBLE);
            m_tabMore.setVisibility(RelativeLayout.INVISIBLE);
            m_tabCall.setVisibility(FrameLayout.INVISIBLE);

            TextView tvsessionnum = (TextView) findViewById(R.id.sessiontextnum);
            tvsessionnum.setVisibility(TextView.INVISIBLE);

            LinearLayout lbk = (LinearLayout) findViewById(R.id.menubk);
            lbk.setVisibility(TextView.VISIBLE);

            RelativeLayout rlbk = (RelativeLayout) findViewById(R.id.contactsearch);
            rlbk.setVisibility(TextView.VISIBLE);

            // These two buttons may be absent in some layouts, hence the null checks. The views
            // used below are dereferenced without checks and must exist in the layout.
            RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.title_edit_btnRL);
            if (rlbk1 != null) {
                rlbk1.setOnClickListener(this);
                rlbk1.setOnTouchListener(this);
            }
            RelativeLayout rlbk2 = (RelativeLayout) findViewById(R.id.back_btnRL);
            if (rlbk2 != null) {
                rlbk2.setOnClickListener(this);
                rlbk2.setOnTouchListener(this);
            }


            LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
            ll.setVisibility(TextView.INVISIBLE);

            ListView lvsearch = (ListView) findViewById(R.id.listsearch);
            TextView tv = (TextView) findViewById(R.id.nonesearch);
            lvsearch.setEmptyView(tv);

            ImageButton ib = (ImageButton) findViewById(R.id.deletesearch);
            ib.setOnTouchListener(this);
            ib.setOnClickListener(this);

            //根据各种界面分辨率动态调整搜索界面删除按钮的位置
            int[] density = DensityUtil.getScreen(this);
            if (density[0] == 540) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(35, 35);
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.btncancel);
                lp.setMargins(-60, 18, 410, 0);
                ib.setLayoutParams(lp);
            } else if (density[0] == 800 && density[1] == 1205) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(40, 40);
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.btncancel);
                lp.setMargins(-97, 32, 410, 0);
                ib.setLayoutParams(lp);
                RelativeLayout rl_topsearch = (RelativeLayout) findViewById(R.id.topsearch);
                // The search bar height is 2/16 of the width; for example, 800 * 2 / 16 = 100 px.
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(density[0], density[0] * 2 / 16);
                lp2.setMargins(0, 0, 0, 0);
                rl_topsearch.setLayoutParams(lp2);
                RelativeLayout rl_search = (RelativeLayout) findViewById(R.id.rl_search);
                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(460, 100);
                lp3.setMargins(90, 30, 0, 0);
                rl_search.setLayoutParams(lp3);
                EditText et = (EditText) findViewById(R.id.editsearch);
                et.setTextSize(23);
                Button bt = (Button) findViewById(R.id.btncancel);
                RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(90, 70);
                lp4.setMargins(700, 17, 20, 0);
                bt.setLayoutParams(lp4);
                bt.setTextSize(22);
            } else if (density[0] > 700) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(40, 40);
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.btncancel);
                lp.setMargins(-80, 25, 410, 0);
                ib.setLayoutParams(lp);
            }

            EmSystemFunction.init(this);

            newsession = 0;
            mGestureDetector = new GestureDetector(this);
            EmNetManager.getInstance().setDefaultChatInterface(this);
            EmNetManager.getInstance().setDefaultMultChatInterface(this);
            EmNetManager.getInstance().addPresenceList(this);

            EmNetManager.getInstance().setNetStatusInterface(this);

            ChatContentUtil.context = this;

            matchContacts();

            boolean isMatchContacts = IndividualSetting
                    .getInstance(getApplicationContext()).getMatchContacts();
            // Matching against phone contacts needs network access. In that case sendMobileList
            // runs on its own thread; otherwise roster handling is queued on the shared pool.
            if (isPersonalAccount && isMatchContacts
                    && NetUtils.enableNetwork(this)) {
                new Thread(sendMobileList).start();
            } else {
                ThreadPoolManager.getInstance().addTask(
                        new HandleRosterThread());
            }

            // instance is published before the item lists and adapters below are created, so code
            // reaching the static lists through it can run while they are still null.
            instance = this;
            items = new ArrayList<HashMap<String, Object>>();
            itemslatest = new ArrayList<HashMap<String, Object>>();
            itemsgroup = new ArrayList<HashMap<String, Object>>();
            itemsunion = new ArrayList<HashMap<String, Object>>();
            itemsseesion = new ArrayList<HashMap<String, Object>>();
            itemssearch = new ArrayList<HashMap<String, Object>>();
            personInfoMap = new ArrayList<HashMap<String, Object>>();

            ListView lv = (ListView) findViewById(R.id.listall);
            ListView lvunion = (ListView) findViewById(R.id.listunion);
            ListView lvlatest = (ListView) findViewById(R.id.listlatest);
            ListView lvgroup = (ListView) findViewById(R.id.listgroup);
            ListView lvsession = (ListView) findViewById(R.id.listsession);
            ListView lvsearch1 = (ListView) findViewById(R.id.listsearch);
            lvFriend = (ListView) findViewById(R.id.lv_friend);

            RelativeLayout viewTip = (RelativeLayout) findViewById(R.id.ll_friend_empty);
            viewTip.setOnTouchListener(this);
            viewTip.setLongClickable(true);
            lvFriend.setEmptyView(viewTip);

            // Each list view gets its own adapter over its own static list. Code that changes
            // these lists must notify the matching adapter.
            listItemsessionAdapter = new EmContactAdapter(this, itemsseesion, lvsession);
            lvsession.setAdapter(listItemsessionAdapter);
            lvsession.setSelection(0);
            lvsession.invalidate();

            listItemallAdapter = new EmContactAdapter(this, items, lv);
            lv.setAdapter(listItemallAdapter);
            listItemlatestAdapter = new EmContactAdapter(this, itemslatest, lvlatest);
            lvlatest.setAdapter(listItemlatestAdapter);
            listItemgroupAdapter = new EmContactAdapter(this, itemsgroup, lvgroup);
            lvgroup.setAdapter(listItemgroupAdapter);
            listItemunionAdapter = new EmContactAdapter(this, itemsunion, lvunion);
            lvunion.setAdapter(listItemunionAdapter);
            listItemsearchAdapter = new EmContactAdapter(this, itemssearch, lvsearch1);
            lvsearch1.setAdapter(listItemsearchAdapter);

            emFriendAdapter = new EmFriendAdapter(this, personInfoMap);
            lvFriend.setAdapter(emFriendAdapter);

            lvsearch1.setOnItemClickListener(this);

            lvgroup.setOnItemClickListener(this);
            lvunion.setOnItemClickListener(this);
            lvlatest.setOnItemClickListener(this);
            lv.setOnItemClickListener(this);

            lvsession.setOnItemClickListener(this);
            lvFriend.setOnItemClickListener(this);

            // The message thread is started only when online. Offline, the branch at 410 loads the
            // mail URL and posts message 277, but only if getAlone(ownjid) is false.
            if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
                msgThread = new HandleMessageThread();
                new Thread(msgThread).start();
            }


            // 获取群组状态
            EmNetManager.getInstance().setDefaultGroupStateInterface(this);
            if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE
                    && !IndividualSetting.getInstance().getAlone(ownjid)) {
                // 获取邮箱登录页面url
                mailUrl = IndividualSetting.getInstance().getBaseMailUrl();
                // 更新邮箱信息
                android.os.Message sendmsg = new android.os.Message();
                sendmsg.what = 277;
                uiHandler.sendMessage(sendmsg);
            }
            setCurrentFriends(null);

            updateMobileContacts();


            if (EmApplication.showusable) {
                showDialog(4);
                EmApplication.showusable = false;
            }

            if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
                EmNetManager.getInstance().sendUserPresence();
                if (!IndividualSetting.getInstance().getAlone(ownjid)) {
                    EmNetManager.getInstance().getUnReadMailCount(this);
                    EmNetManager.getInstance().getMailSession(this);
                }
            } else {
                // Offline, the recent list is filled from the local database instead of the
                // server. The false argument is passed on to AddLatestRecord.
                List<LatestRecord> latests = latestDao
                        .getDBLatestItems(ownjid);
                for (LatestRecord one : latests) {
                    AddLatestRecord(one, false);
                }
            }

            new Thread(new ReadSession()).start();

            if (state == IndividualSetting.IndividualState.OFFLINE) {
                ChangeMessageInfo();
            }

            if (isFistInstall) {
                ImageButton imageButton = (ImageButton) findViewById(R.id.menusession);
                if (imageButton != null)
                    imageButton.setBackgroundResource(R.drawable.menusession_down);
            }

            mailnum = IndividualSetting.getInstance().getMailnum();

            // Message 276 is posted only after mailnum is read from settings, so its handler sees
            // the stored mail count.
            android.os.Message sendmsg = new android.os.Message();
            sendmsg.what = 276;
            uiHandler.sendMessage(sendmsg);

            //获取国际号码

            ContentValues values = new ContentValues();
            // The current user jid is inserted into the provider before EmCallManager.init, so the
            // call layer can find it.
            values.put("jid", EmNetManager.getInstance().getUserJid());
            getContentResolver().insert(DBProvider.CALL95040JID_URI, values);
            EmCallManager.getInstance(this).init();

            String zaiXianName = ownjid;
            // A '#' at index 0 is ignored, because only an index greater than 0 counts. For
            // example, "abc#x" gives "abc".
            if (ownjid.indexOf("#") > 0) {
                zaiXianName = ownjid.substring(0, ownjid.indexOf("#"));
            }

            // This local name hides the static EmMainActivity.name. Both are logged, and the local
            // display name is what goes to the call service.
            String name = getPersonName(ownjid);

            LogTool.out(TAG, "displayName=" + name + ",ownjid=" + ownjid + ",name=" + EmMainActivity.name);
            // initMore must run before the account callbacks fire: they dereference guojihaoma,
            // yuntongxunhaoma and duanxinhaoma, which are assigned elsewhere and not in this
            // method.
            initMore();

            // 国际
            Call95040Manager.getInstance().initCall95040Service(name, ownjid, EmNetManager.getInstance().getUserJidWithoutDomain(),
                    new Call95040AccountListener() {

                        @Override
                        public void on95040AccountVaild4Internal(final boolean isvaild) {
                            // These callbacks can come from outside the UI thread, so view updates
                            // are posted to uiHandler.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView ifStartGj = (TextView) guojihaoma.findViewById(R.id.ifstart);
                                    if (isvaild) {
                                        ifStartGj.setText(getResources().getString(R.string.is_open));
                                    } else {
                                        ifStartGj.setText(getResources().getString(R.string.no_open));
                                    }
                                }
                            });

                        }

                        @Override
                        public void on95040AccountVaild(final boolean isvaild) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView ifStartGj = (TextView) yuntongxunhaoma.findViewById(R.id.ifstart);
                                    if (isvaild) {
                                        ifStartGj.setText(getResources().getString(R.string.is_open));
                                    } else {
                                        ifStartGj.setText(getResources().getString(R.string.no_open));
                                    }
                                }
                            });

                        }

                        @Override
                        public void on95040AccountSmsCode(final String smsCode) {

                            // SMS code results are dropped while offline.
                            if (state != IndividualSetting.IndividualState.OFFLINE) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //更新码号管理状态栏的状态，反映是否已开通
                                        TextView ifStart = (TextView) duanxinhaoma.findViewById(R.id.ifstart);

                                        // A null code means the service is not open. An empty code
                                        // still counts as open and falls back to the locally saved
                                        // number.
                                        if (smsCode == null) {
                                            ifStart.setText(getResources().getString(R.string.no_open));
                                        } else {
                                            IndividualSetting set = IndividualSetting.getInstance();
                                            ifStart.setText(getResources().getString(R.string.is_open));

                                            if (!TextUtils.isEmpty(smsCode)) {
                                                set.set263SmsNumber(smsCode);
                                                SMSCODE = smsCode;
                                            } else {
                                                //从本地获取码号
                                                SMSCODE = set.get263SmsNumber();
                                            }
                                            // EmNetManager.jid is replaced by the user jid when
                                            // its first character is a letter. The mobile lookup
                                            // below uses the possibly updated value.
                                            Pattern pattern = Pattern.compile("[a-zA-Z]+");
                                            if (!TextUtils.isEmpty(EmNetManager.jid)) {
                                                Matcher match = pattern.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
                                                if (match.matches()) {
                                                    EmNetManager.jid = EmNetManager.getInstance().getUserJid();
                                                }
                                            }

                                            String mobile = set.getMobile(EmNetManager.jid);

                                            /******针对码号中包含手机号的情况进行解析******/
                                            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(SMSCODE) &&
                                                    SMSCODE.contains(mobile)) {
                                                // When the code contains the user's mobile number,
                                                // it is rebuilt as the fixed prefix plus that mobile
                                                // and saved. For example, mobile 13800000000 gives
                                                // "1069026313800000000".
                                                SMSCODE = "10690263" + mobile;
                                                // 保存码号
                                                set.set263SmsNumber(SMSCODE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });

            updateOwnVCard();

            // Always true here, because isPersonalAccount was forced on at the top; ipage was
            // already FRIENDGROUP by its initializer.
            if (isPersonalAccount) {
                ipage = PAGEMODE.FRIENDGROUP;
            }

            // InitThread is started last, after listeners, adapters and the call service are set
            // up.
            InitThread initThread = new InitThread();
            new Thread(initThread).start();
        }
    }
}
