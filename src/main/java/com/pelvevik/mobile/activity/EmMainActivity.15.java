package com.pelvevik.mobile.activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.NotificationMail;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.dao.EmWebViewOperator;
import com.pelvevik.mobile.dao.LatestDao;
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
import com.pelvevik.mobile.packet.EmCompanyName;
import com.pelvevik.mobile.service.DownloadService2;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.NotificationUtils;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;

/*
 * 主界面,设置框架
 *
 */

public class EmMainActivity extends FragmentActivity implements View.OnKeyListener, EmCompanyNameInterface, Runnable, EmGroupStateInterface, TextWatcher, EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface, EmMailInterface, EmMultChatInterface, EmChatInterface, EMGroupInterface, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, EmPresenceInterface, ISimpleDialogListener, ISimpleDialogCancelListener {

    public static String acctQueryUrl;

    public static String balanceUrl;

    public static String basemailUrl;

    public static String bindId;

    public static String bindUrl;

    public static String chargeUrl;

    public static String conferenceUrl;

    public static String detailUrl;

    public static String globalUrl;

    public static boolean isPersonalAccount;

    public static String mailUrl;

    public static String sessionKey;

    public static EmMainActivity instance = null;

    public static boolean isEditing = false;

    public static IndividualSetting.IndividualState state;

    private int mailnum = 0;

    private static final String TAG = EmMainActivity.class.getSimpleName();

    public static Handler uiHandler;

    public static EmContactAdapter listItemsessionAdapter;

    public enum TABMODE {CONTACT, SESSION, MAIL, MORE, CALL}

    ;

    public static String name;//昵称

    private static LatestDao latestDao;

    public static String ownjid = null;

    private TABMODE iTabMode = TABMODE.SESSION;

    static View session_listview_header_container = null;

    HandleMessageThread msgThread;

    public static Map<String, NotificationMail> mapMailNotify = new HashMap<String, NotificationMail>();//key:邮件发送方

    public static int mailnotifycode = 30000;

    private String downLoadAttachUrl;

    void ChangeMessageInfo() {
        session_listview_header_container.setVisibility(View.VISIBLE);
        session_listview_header_container.invalidate();
        final ListView lvsession = (ListView) findViewById(R.id.listsession);
        lvsession.setSelection(0);
        lvsession.clearFocus();
        lvsession.post(new Runnable() {
            @Override
            public void run() {
                lvsession.setSelection(0);
            }
        });
        listItemsessionAdapter.notifyDataSetChanged();
        lvsession.invalidate();

        TextView message_textview = (TextView) session_listview_header_container.findViewById(R.id.session_message_info_textview);
        String info_text = getString(R.string.connectfailwithoutprompt).toString();
        message_textview.setText(info_text);

        ProgressBar pbSessionLoading = (ProgressBar) instance.findViewById(R.id.session_loading_progressbar);
        if (pbSessionLoading.getVisibility() == View.VISIBLE)
            pbSessionLoading.setVisibility(View.GONE);

        TextView sessionTextView = (TextView) findViewById(R.id.idsession);
        sessionTextView.setText(getString(R.string.session_not_connected).toString());
        sessionTextView.invalidate();
    }

    /**
     * 提示重新连接
     *
     */
    public static void promptToReLogin(FragmentActivity activity) {

        ConnectivityManager conManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isAvailable()) {// 网络已连接

            ((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager()).setTitle(R.string.warnoffline)
                    .setMessage(R.string.account_out_error).setPositiveButtonText(R.string.relogin)
                    .setNegativeButtonText(R.string.returnremainlogoff)
                    .setRequestCode(263))
                    .show();
        } else {//网络未连接
            Toast.makeText(activity, R.string.connectfailwithoutprompt, Toast.LENGTH_SHORT).show();
        }
    }

    public static void relogin() {

        if (EmMainActivity.instance != null) {
            ConnectivityManager conManager = (ConnectivityManager) EmApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable()) {//网络已连接

                android.os.Message sendmsg = new android.os.Message();
                sendmsg.what = 4885;
                if (null != uiHandler) {
                    uiHandler.sendMessage(sendmsg);
                }

                ReloginThread rosterThread = new ReloginThread();
                Thread thread = new Thread(rosterThread);
                thread.start();

            } else {//网络未连接
                Toast.makeText(EmApplication.mContext, R.string.netinterrupttooffline, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //此线程重新登录
    public static class ReloginThread implements Runnable {
        @Override
        public void run() {
            if (!((EmNetManager.getInstance()).logining)) {//如果没正在登录
                IndividualSetting set = IndividualSetting.getInstance();
                String servce = set.getServAddr();
                int servport = set.getServPort();
                (EmNetManager.getInstance()).setServSetting(servce, servport);
                (EmNetManager.getInstance()).setServerce("263em.com");
                (EmNetManager.getInstance()).setLoginInfo(set.getDefaultUserName(), pwd, "gloox2008");
                (EmNetManager.getInstance()).setLoginInterface(instance);
                (EmNetManager.getInstance()).Login();
            }
        }
    }

    public void updateonlinstate() {
        state = (EmNetManager.getInstance()).getOnlineState();

        if ((EmNetManager.getInstance()).getOnlineState() != IndividualSetting.IndividualState.OFFLINE && msgThread == null) {// 循环接受消息
            msgThread = new HandleMessageThread();
            Thread t = new Thread(msgThread);
            t.start();
        }

        if (EmApplication.showusable) {
            EmApplication.showusable = false;
        }

        if (NetUtils.enableNetwork(this)) {// 网络

            (EmNetManager.getInstance()).sendUserPresence();

            if (TextUtils.isEmpty(basemailUrl)) {// 查询共用配置
                try {
                    EmCompanyName emsaas = (EmNetManager.getInstance())
                            .getCompanyName();
                    if (emsaas != null) {
                        basemailUrl = emsaas.getMailUrl();
                        balanceUrl = emsaas.getBalanceUrl();
                        bindUrl = emsaas.getBindUrl();
                        chargeUrl = emsaas.getChargeUrl();
                        globalUrl = emsaas.getGlobalUrl();
                        detailUrl = emsaas.getDetailUrl();
                        acctQueryUrl = emsaas.getAcctQueryUrl();
                        conferenceUrl = emsaas.getConferenceUrl();
                        String mailurl = basemailUrl;
                        String balanceurl = balanceUrl;
                        String acctqryurl = acctQueryUrl;
                        String binurl = bindUrl;
                        String chrgurl = chargeUrl;
                        String globalurl = globalUrl;
                        String detailurl = detailUrl;
                        IndividualSetting.getInstance().setBaseMailUrl(mailurl);
                        IndividualSetting.getInstance().setBalanceUrl(balanceurl);
                        IndividualSetting.getInstance().setAcctQueryUrl(
                                acctqryurl);
                        IndividualSetting.getInstance().setBindUrl(binurl);
                        IndividualSetting.getInstance().setChargeUrl(chrgurl);
                        IndividualSetting.getInstance().setGlobalUrl(
                                globalurl);
                        IndividualSetting.getInstance().setDetailUrl(
                                detailurl);
                        IndividualSetting.getInstance().setCompanyName(
                                emsaas.getCompanyName());
                    }
                } catch (Exception e) {
                }

            }

            if (!IndividualSetting.getInstance().getAlone(ownjid)) {// 不是独立版，请求连接门户
                (EmNetManager.getInstance()).getUnReadMailCount(this);
                (EmNetManager.getInstance()).getMailSession(this);
            }

        } else {// 无网络

            Collection<LatestRecord> dblatestitems = latestDao
                    .getDBLatestItems((EmNetManager.getInstance())
                            .getUserJid());

            for (LatestRecord one : dblatestitems) {// 如果无网络， 从数据库中拉取相应的最新消息到listItemSessionAdapter中
                AddLatestRecord(one, false);
            }
        }

        updateOwnVCard();

    }

    @Override
    public void HandleUnReadMailCount(int count) {
        LogTool.d(TAG, "HandleUnReadMailCount   count=" + count);
        mailnum = count;
        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 276;
        uiHandler.sendMessage(sendmsg);
    }

    @Override
    public void HandlePushMail(String subject, String from) {
        mailnum++;
        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 276;
        uiHandler.sendMessage(sendmsg);

        showEmail();

        WebView wv = (WebView) findViewById(R.id.emmail);

        if (wv.getUrl().contains("mailIndexAction_mobileMailList.do")) {// mailList
            android.os.Message sendmsg1 = new android.os.Message();
            sendmsg1.what = 289;
            uiHandler.sendMessage(sendmsg1);
        }

        if (!isAppOnForeground()) {// 应用不在前台

            NotificationMail mail = mapMailNotify.get(from);
            if (mail == null) {
                mail = new NotificationMail();

                PersonInfo pin = getPerson(from.replace('@','#') + "@263em.com");
                String fromname = pin != null ? pin.getName() : from;

                mail.fromname = fromname;
                mail.subject = subject;
                mail.mailcount = 1;
                mail.notifycode = mailnotifycode;
            } else {//前面已经有邮件通知
                mail.subject = subject;
                mail.mailcount++;
            }

            mapMailNotify.put(from, mail);
            NotificationUtils.getInstance().AddNotificationMail(this, mapMailNotify, mail);
        }
    }

    @Override
    public void HandleSessionResult(String sessionKey, String bindId) {
        String[] jids = (EmNetManager.getInstance()).getUserJid().split("@");
        String jid = jids[0].replace("#", "@");

        if (isPersonalAccount) {// 普通版登录
            mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s", basemailUrl,
                    IndividualSetting.getInstance().getAcctEmail((EmNetManager.getInstance()).getUserJid()),
                    sessionKey, bindId);
        } else {
            mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s", basemailUrl, jid, sessionKey, bindId);
        }

        EmMainActivity.sessionKey = sessionKey;
        EmMainActivity.bindId = bindId;
        EmWebViewOperator.createIntance(this, name);// 创建对象的实例
        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 277;
        uiHandler.sendMessage(sendmsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (iTabMode == TABMODE.CONTACT) {

            LinearLayout llSearch = (LinearLayout) findViewById(R.id.layoutsearch);
            if (llSearch.getVisibility() != View.VISIBLE) {
                Intent intent = new Intent();
                intent.setClass(EmMainActivity.this, EmContactMenuActivity.class);
                startActivityForResult(intent, 7);
            }
        } else if (iTabMode == TABMODE.SESSION) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmSessionMenuActivity.class);
            startActivityForResult(intent, 8);
        } else if (iTabMode == TABMODE.MAIL) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmMailMenuActivity.class);
            startActivityForResult(intent, 9);
        } else if (iTabMode == TABMODE.MORE) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmMoreMenuActivity.class);
            startActivityForResult(intent, 10);
        } else if (iTabMode == TABMODE.CALL) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmMoreMenuActivity.class);
            startActivityForResult(intent, 10);
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(EmMainActivity.this);
        switch (id) {
            case 1:// 已是最新版本
                builder.setMessage(getString(R.string.alreadylatest));
                builder.setTitle(R.string.softupdate);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);

                break;


            case 2: // 登录失败对话框
                builder.setMessage(getString(R.string.loginfailreason));
                builder.setTitle(R.string.loginfail);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 3:
                builder.setMessage(getString(R.string.netinterrupttooffline));
                builder.setTitle(R.string.netinterrupt);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 4:// 登录成功对话框
                builder.setMessage(getString(R.string.loginsuccessthen));
                builder.setTitle(R.string.loginsuccess);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 5:// 冲突离线对话框
                builder.setMessage(getString(R.string.warnconflict));
                builder.setTitle(R.string.warnoffline);

                builder.setPositiveButton(R.string.relogin,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                relogin();
                            }
                        });

                builder.setNegativeButton(R.string.returnremainlogoff,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                state = IndividualSetting.IndividualState.OFFLINE;
                                (EmNetManager.getInstance()).setOnlineState(state);
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 6:
                // 关闭所有信息

                ((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment.createBuilder(EmMainActivity.this, getSupportFragmentManager()).setTitle(R.string.closeallsession)
                        .setMessage(R.string.warnsession).setPositiveButtonText(R.string.ok)
                        .setNegativeButtonText(R.string.cancel)
                        .setRequestCode(51))
                        .show();
                break;

            case 7://下载附件提示框

                builder.setMessage(getString(R.string.downloadattach));
                builder.setTitle(getString(R.string.confirmdownloadattach));

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(EmMainActivity.this, DownloadService2.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("url", downLoadAttachUrl);
                                intent.putExtras(bundle);
                                startService(intent);
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {

            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView ada, View view, int index,
                                   long longIndex) {
        boolean bListItem = true;
        if (!EmMainActivity.isEditing) {// 没有编辑，长按显示菜单
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putLong("index", longIndex);
            intent.putExtras(bundle);
            intent.setClass(EmMainActivity.this, EmSessionOptionActivity.class);
            startActivityForResult(intent, 1);
            bListItem = false;
        }
        return bListItem;
    }

}
