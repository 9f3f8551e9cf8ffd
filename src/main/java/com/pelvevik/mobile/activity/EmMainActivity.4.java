package com.pelvevik.mobile.activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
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
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.widget.SideBarFriend;
import com.pelvevik.mobile.widget.SideBarMobile;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.HashMap;
import java.util.List;

public class EmMainActivity extends FragmentActivity implements View.OnKeyListener, EmCompanyNameInterface, Runnable,
        EmGroupStateInterface, TextWatcher, EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface,
        EmMailInterface, EmMultChatInterface, EmChatInterface, EMGroupInterface, AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, View.OnFocusChangeListener,
        AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, EmPresenceInterface,
        ISimpleDialogListener, ISimpleDialogCancelListener {

    public static List<HashMap<String, Object>> itemsseesion;
    static ListView lvFriend = null;

    static View session_listview_header_container = null;

    ListView lvMobile = null;
    SideBarMobile sbMobile = null;
    private Handler reconnecthandler = new Handler();

    private FrameLayout m_tabCall;

    private RelativeLayout m_tabMore;

    /* 搜索按钮 */
    private RelativeLayout m_contactsearch;

    private RelativeLayout m_tabcontact;
    private RelativeLayout m_tabSession;
    private ScrollView m_tabMail;
    public static EmContactAdapter listItemsessionAdapter;


    ViewGroup userstate;

    private SessionDao sessionDao;
    public static int newsession = 0;
    private ScrollView svMail = null;

    public static String ownjid;

    static View session_lit_view_header_view = null;

    public static boolean isPersonalAccount;

    public static Handler uiHandler;
    private FrameLayout m_frame;
    WindowManager mWindowManager;

    public static RelativeLayout rlTop;
    public static RelativeLayout rlNav;
    private ImageView ivPhotoDark = null;

    int screenWidth;
    View vMsg;
    TextView tvMsg;
    public static IndividualSetting.IndividualState state;

    static View groupView = null;
    static SideBarFriend sbFriend = null;
    TextView tvFriendDialog;
    TextView tvMobileDialog;

    public enum RECORDTYPE {
        PERSON, GROUP, MULT
    }


    /**
     * 根据选择进行刷新屏幕
     */
    void refresh() {
        setContentView(R.layout.main);

        rlNav = (RelativeLayout) findViewById(R.id.rl_contact);
        rlNav.setOnClickListener(this);
        rlNav.setOnTouchListener(this);
        rlTop = (RelativeLayout) findViewById(R.id.top);
        rlTop.setOnClickListener(this);
        rlTop.setOnTouchListener(this);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        m_contactsearch = (RelativeLayout) findViewById(R.id.contactsearch);
        m_tabcontact = (RelativeLayout) findViewById(R.id.tabcontact);
        m_tabSession = (RelativeLayout) findViewById(R.id.tabsession);
        m_tabMail = (ScrollView) findViewById(R.id.sv_mail);
        m_tabMore = (RelativeLayout) findViewById(R.id.tabmore);
        m_tabCall = (FrameLayout) findViewById(R.id.tabcall);

        // 计算搜索框的大小
        int[] screen = DensityUtil.getScreen(this);
        int width = screen[0];
        int height = (width * 2) / 15;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        params.addRule(RelativeLayout.BELOW, R.id.rl_contact);
        m_contactsearch.setLayoutParams(params);
        // 设置搜索框点击事件
        m_contactsearch.setOnTouchListener(this);
        m_contactsearch.setOnClickListener(this);

        svMail = (ScrollView) findViewById(R.id.sv_mail);

        // 初始化按钮点击事件
        RelativeLayout btnrl = (RelativeLayout) findViewById(R.id.aboutbtn);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.isave);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.inotify);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.more_intro);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.imoreback);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.ilanguage);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.iapprecom);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.acctquery);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.userstate);
        if (isPersonalAccount)
            btnrl.setBackgroundResource(R.drawable.more_option_up);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        ImageButton imbtn = (ImageButton) findViewById(R.id.myediticon);
        imbtn.setOnTouchListener(this);
        imbtn.setOnClickListener(this);

        imbtn = (ImageButton) findViewById(R.id.myeditphoto);
        imbtn.setOnTouchListener(this);
        imbtn.setOnClickListener(this);

        ivPhotoDark = (ImageView) findViewById(R.id.iv_photo_dark);

        btnrl = (RelativeLayout) findViewById(R.id.tabsessiontitle);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnClickListener(this);
        }

        TextView tvSign = (TextView) findViewById(R.id.mysign);
        tvSign.setOnTouchListener(this);
        tvSign.setClickable(true);
        tvSign.setOnClickListener(this);

        m_frame = (FrameLayout) findViewById(R.id.frameLayout);


        // 隐藏消息图标
        if (!IndividualSetting.getInstance().getAlone(ownjid)) {
            TextView tvMailNum = (TextView) findViewById(R.id.mailtextnum);
            tvMailNum.setVisibility(View.INVISIBLE);
        }

        // 初始化通讯录
        ListView lv = (ListView) findViewById(R.id.listall);
        final LinearLayout emptyAll = (LinearLayout) findViewById(R.id.empty);
        lv.setOnTouchListener(this);
        if (isPersonalAccount) {
            lv.setVisibility(View.GONE);
            emptyAll.setVisibility(View.GONE);
            emptyAll.getChildAt(0).setVisibility(View.GONE);
            emptyAll.getChildAt(1).setVisibility(View.GONE);
            findViewById(R.id.rb_org).setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            RadioButton rbFriend = (RadioButton) findViewById(R.id.rb_friend);
            rbFriend.setChecked(true);
            rbFriend.setBackgroundResource(R.drawable.tab_org_selector);
            ListView lvFriend = (ListView) findViewById(R.id.listall);
            lvFriend.setOnTouchListener(this);
            lvFriend.setLongClickable(true);
            lvFriend.setVisibility(View.VISIBLE);
            ((FrameLayout) m_frame.getChildAt(2)).setVisibility(View.VISIBLE);
        } else {
            lv.setEmptyView(emptyAll);
            lv.setVisibility(View.VISIBLE);
            ((FrameLayout) m_frame.getChildAt(2)).setVisibility(View.INVISIBLE);
        }
        LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
        ll.setOnTouchListener(this);
        ll.setVisibility(View.INVISIBLE);

        ListView lvunion = (ListView) findViewById(R.id.listunion);
        lvunion.setOnTouchListener(this);
        lvunion.setVisibility(View.INVISIBLE);

        ListView lvlatest = (ListView) findViewById(R.id.listlatest);
        TextView tv = (TextView) findViewById(R.id.nonelatest);
        lvlatest.setEmptyView(tv);
        lvlatest.setOnTouchListener(this);

        ListView lvsession = (ListView) findViewById(R.id.listsession);
        lvsession.setOnItemLongClickListener(this);
        groupView = LayoutInflater.from(this).inflate(R.layout.list_group, null);
        session_lit_view_header_view = LayoutInflater.from(this).inflate(R.layout.session_header_layout, null);
        lvsession.addHeaderView(session_lit_view_header_view, null, true);
        session_listview_header_container = session_lit_view_header_view.findViewById(R.id.session_message_info_item_container);
        ImageButton refreshButton = (ImageButton) session_lit_view_header_view.findViewById(R.id.session_message_info_refrsh_imagebutton);
        session_listview_header_container.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        session_listview_header_container.setVisibility(View.GONE);
        lvsession.setSelection(0);
        lvsession.invalidate();
        session_listview_header_container.invalidate();

        // 通讯录大分组
        FrameLayout flContact = (FrameLayout) findViewById(R.id.frameLayout);
        flContact.setOnTouchListener(this);

        state = EmNetManager.getInstance().getOnlineState();
        TextView tvState = (TextView) findViewById(R.id.ifonline);

        switch (state.ordinal()) {
            case 0:
            case 2:
                tvState.setText(R.string.online);
                break;
            case 1:
                tvState.setText(R.string.hide);
                break;
            case 3:
                tvState.setText(R.string.offline);
                break;
            default:
                break;
        }

        RadioGroup rgContact = (RadioGroup) findViewById(R.id.rg_contact);
        if (rgContact != null)
            rgContact.setOnCheckedChangeListener(this);

        // 初始化底部按钮
        ImageButton ib = (ImageButton) findViewById(R.id.tagall);
        ib.setImageResource(R.drawable.tagall_down);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.ib_add_contact);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.taggroup);
        ib.setImageResource(R.drawable.taggroup_up);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.tagunion);
        ib.setImageResource(R.drawable.tagunion_up);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.menucontact);
        ib.setBackgroundResource(R.drawable.menucontact_up);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.menucall);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.menusession);
        if (ib != null) {
            ib.setBackgroundResource(R.drawable.menusession_down);
            ib.setOnTouchListener(this);
            ib.setOnClickListener(this);
        }

        if (!IndividualSetting.getInstance().getAlone(ownjid)) {
            ib = (ImageButton) findViewById(R.id.menumail);
            if (ib != null) {
                ib.setBackgroundResource(R.drawable.menumail_up);
                ib.setOnTouchListener(this);
                ib.setOnClickListener(this);
            }
        }


        ib = (ImageButton) findViewById(R.id.menumore);
        if (ib != null) {
            ib.setBackgroundResource(R.drawable.menumore_up);
            ib.setOnTouchListener(this);
            ib.setOnClickListener(this);
        }

        Button ibphoto = (Button) findViewById(R.id.selectallesession_btn);
        if (ibphoto != null) {
            ibphoto.setOnClickListener(this);
            ibphoto.setOnTouchListener(this);
        }
        ibphoto = (Button) findViewById(R.id.delete_session_btn);
        if (ibphoto != null) {
            ibphoto.setOnClickListener(this);
            ibphoto.setOnTouchListener(this);
        }

        ibphoto = (Button) findViewById(R.id.btn_more_exit);
        if (ibphoto != null) {
            ibphoto.setOnClickListener(this);
            ibphoto.setOnTouchListener(this);
        }
        ibphoto = (Button) findViewById(R.id.btncancel);
        ibphoto.setOnClickListener(this);

        EditText et = (EditText) findViewById(R.id.editsearch);
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(this);
        et.setOnKeyListener(this);

        sbFriend = (SideBarFriend) findViewById(R.id.sb_friend);
        tvFriendDialog = (TextView) LayoutInflater.from(this).inflate(R.layout.list_friend_position, null);
        tvFriendDialog.setVisibility(View.INVISIBLE);

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        try {
            mWindowManager.addView(tvFriendDialog, lp);
        } catch (Exception ignored) {
        }

        sbFriend.setTextView(tvFriendDialog);

        // find init the mobile view
        lvMobile = (ListView) findViewById(R.id.lv_mobile);
        lvMobile.setOnTouchListener(this);
        lvMobile.setLongClickable(true);
        sbMobile = (SideBarMobile) findViewById(R.id.sb_mobile);

        LinearLayout llMobileEmpty = (LinearLayout) findViewById(R.id.ll_mobile_empty);
        llMobileEmpty.setOnTouchListener(this);
        llMobileEmpty.setLongClickable(true);
        lvMobile.setEmptyView(llMobileEmpty);

        lvMobile.setOnItemClickListener(this);

        RelativeLayout btnrl10 = (RelativeLayout) findViewById(R.id.rl_more_title);
        btnrl10.setClickable(true);
        btnrl10.setOnClickListener(this);

        tvMobileDialog = (TextView) LayoutInflater.from(this).inflate(R.layout.list_mobile_position, null);
        tvMobileDialog.setVisibility(View.INVISIBLE);

        mWindowManager.addView(tvMobileDialog, lp);

        sbMobile.setTextView(tvMobileDialog);

        vMsg = this.getLayoutInflater().inflate(R.layout.newmsg, null);
        tvMsg = (TextView) vMsg.findViewById(R.id.tv_msg);


        FrameLayout flCallLog = (FrameLayout) findViewById(R.id.list_call_log_fl);
        flCallLog.setOnTouchListener(this);
        flCallLog.setLongClickable(true);

        // 初始化邮箱
        WebView wv = (WebView) findViewById(R.id.emmail);
        WebSettings web = wv.getSettings();
        web.setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                svMail.scrollTo(0, 0);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ImageView iv = (ImageView) findViewById(R.id.iv_load_bar);
                iv.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                params.width = 0;
                iv.setLayoutParams(params);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ImageView iv = (ImageView) findViewById(R.id.iv_load_bar);
                iv.setVisibility(View.GONE);

                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(EmMainActivity.this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieSyncManager.sync();
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                ImageView iv = (ImageView) findViewById(R.id.iv_load_bar);
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                int showlength = (screenWidth * newProgress) / 100;
                params.width = showlength;
                iv.setLayoutParams(params);
            }
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        EditText et = (EditText) findViewById(R.id.editsearch);
        if (v.equals(et)) {
            int action = event.getKeyCode();
            if (action == KeyEvent.KEYCODE_BACK) {
                String content = et.getText().toString();
                if (content == null || content.trim().equals("")) {
                    et.setText("");
                }
                et.clearFocus();
            }
        }

        return false;
    }

    @Override
    public void run() {
        android.os.Message message = new android.os.Message();
        message.what = 292;
        uiHandler.sendMessage(message);
        if (reconnecthandler != null) {
            reconnecthandler.postDelayed(this, 100);
        }
    }

    /**
     * 删除会话记录
     *
     * @param deljid
     */
    void deletesession(String deljid) {
        synchronized (itemsseesion) {
            int i = 0;
            for (HashMap<String, Object> mapOne : itemsseesion) {
                String tempjid = (String) mapOne
                        .get("jid");
                if (tempjid.split("@")[0].equals(deljid)) {
                    Boolean init = (Boolean) mapOne.get("init");
                    if (init) {
                        newsession--;
                        android.os.Message sendmsg = new android.os.Message();
                        sendmsg.what = 273;
                        uiHandler.sendMessage(sendmsg);
                    }
                    itemsseesion.remove(i);
                    listItemsessionAdapter.notifyDataSetChanged();
                    showEditButton();
                    break;
                }
                i++;
            }
        }
    }

    /**
     * 取消会话新消息状态
     *
     * @param jid
     * @param type
     */
    void restoresession(String jid, int type) {
        synchronized (itemsseesion) {
            for (HashMap<String, Object> mapSession : itemsseesion) {
                RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
                String exampleJid = (String) mapSession.get("jid");
                if (chattype.ordinal() == type) {
                    if (jid.equals(exampleJid)) {
                        Boolean init = (Boolean) mapSession
                                .get("init");
                        if (init) {
                            newsession--;
                            android.os.Message sendmsg = new android.os.Message();
                            sendmsg.what = 273;
                            uiHandler.sendMessage(sendmsg);
                        }
                        mapSession.put("init", false);
                        mapSession.put("msgnum", 0);
                        sessionDao.alterMsgnum((String) mapSession
                                        .get("jid"),
                                (String) mapSession.get("ownerid"));

                        listItemsessionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }
}
