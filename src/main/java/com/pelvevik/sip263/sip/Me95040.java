/*
 * Sets up a SIP account and service and places outgoing calls through it, held in one process-wide
 * instance. The init method saves the account to the SIP content provider and records its id in
 * Call95040Manager. It then starts the SIP service on a worker thread, runs the first-run setup
 * checks there and posts the bind to the main thread. Calls go through the bound ISipService, and
 * a call made after binding but before the binder arrives is queued in pendingCall. onDestory
 * unbinds, clears that state and broadcasts an unregister request.
 */
package com.pelvevik.sip263.sip;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.call.CallFilter;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.call.incall.CallInActivity;
import com.pelvevik.mobile.util.EmChatContent;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.alnedex.api.ISipService;
import com.alnedex.api.SipConfigManager;
import com.alnedex.api.SipManager;
import com.alnedex.api.SipProfile;
import com.alnedex.models.Filter;
import com.alnedex.ui.SipHome;
import com.alnedex.ui.account.AccountsEditList;
import com.alnedex.utils.CustomDistribution;
import com.alnedex.utils.PreferencesProviderWrapper;
import com.alnedex.utils.PreferencesWrapper;
import com.alnedex.wizards.BasePrefsWizard;
import com.alnedex.wizards.WizardUtils;
import com.alnedex.wizards.impl.BasicEM;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * sip业务逻辑类
 */
public class Me95040
{
    enum Profile
    {
        UNKOWN, ALWAYS, WIFI, NEVER
    }
    
    private ISipService service;
    PreferencesProviderWrapper prefProviderWrapper;
    private Context mContext;
    
    private static final String TAG = Me95040.class.getSimpleName();
    /**
     * Lazily created singleton with no locking; the application context of the first call is kept
     * for the life of the process.
     */
    private static Me95040 instance;
    
    /**
     * Runs the account-count check in postStartSipService at most once per instance; it is also
     * the default initFastSet reads when the setup flag is missing.
     */
    private boolean hasTriedOnceActivateAcc = false;
    
    public static Me95040 getInstance(Context pContext)
    {
        if (instance == null)
        {
            instance = new Me95040(pContext);
        }
        return instance;
    }
    
    private Me95040(Context pContext)
    {
        mContext = pContext.getApplicationContext();
    }
    
    private Me95040()
    {
        
    }
    
    /**
     * A null nickName becomes "263sip"; a null or empty name or password returns before any
     * setting, account or service is touched.
     */
    public void init(String nickName, String name, String pswd)
    {
        if (nickName == null)
        {
            nickName = "263sip";
        }
        if (name == null || "".equalsIgnoreCase(name) || pswd == null || "".equalsIgnoreCase(pswd))
        {
            return;
        }
        
        initFastSet();
        
        // 保存帐号信息到db
        saveAccount(nickName, name, pswd);
        
        // 初始化完毕后，开启sip 服务
        startSipService();
        
    }
    
    /**
     * The flag always ends up true: if the stored value, or hasTriedOnceActivateAcc when it is
     * missing, reads false, it is written as true.
     */
    public void initFastSet()
    {
        
        // 判断当前版本是否需要自动初始化
        if (!SipConfigManager.getPreferenceBooleanValue(mContext, "has_already_setup",
                Boolean.valueOf(hasTriedOnceActivateAcc)))
        {
            // 自动初始化
            SipConfigManager.setPreferenceBooleanValue(mContext, "has_already_setup", true);
        }
        
    }
    
    private void saveAccount(String nickName, String name, String pswd)
    {
        SipProfile account = new SipProfile();
        boolean needRestart = false;
        PreferencesWrapper prefs = new PreferencesWrapper(mContext);
        BasicEM w = new BasicEM();
        
        // buildAccount fills the profile from the credentials, and the wizard is then forced to
        // "BASIC" whatever the builder set.
        account = w.buildAccount(account, nickName, name, pswd);
        account.wizard = "BASIC";
        
        // Saving account
        if (account.id == -1L)
        {
            // Set default for this account creation
            prefs.startEditing();
            // Default parameters are written as one batch between startEditing and endEditing.
            w.setDefaultParams(prefs);
            prefs.endEditing();
            
            Uri uri = mContext.getContentResolver().insert(SipProfile.ACCOUNT_URI,
                    account.getDbContentValues());
            // parseId takes the trailing numeric segment of the returned URI, so a URI ending in
            // /7 gives id 7, which is then narrowed to int for the manager and the filters.
            account.id = ContentUris.parseId(uri);
            // 保存用户账号id
            Call95040Manager.getInstance().setAccountId((int) account.id);
            
            // Also add filters for incoming calls
            List<Filter> filters = w.getDefaultFilters(account);
            if (filters != null)
            {
                for (Filter filter : filters)
                {
                    // Each default filter is tied to the new account id before insertion, so
                    // incoming calls are matched against this account.
                    filter.account = (int) account.id;
                    mContext.getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
                }
            }
            
            // needRestart is taken only when a new account is inserted; the update branch never
            // sends the restart broadcast.
            needRestart = w.needRestart();
            
        }
        else
        {
            // Set default for this account creation
            prefs.startEditing();
            w.setDefaultParams(prefs);
            prefs.endEditing();
            
            // The existing row is addressed by appending its id to the base account URI.
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                    account.getDbContentValues(), null, null);
        }
        
        // 账号可能更新了,rego
        if (needRestart)
        {
            Intent intent = new Intent("com.alnedex.service.ACTION_SIP_REQUEST_RESTART");
            mContext.sendBroadcast(intent);
        }
    }
    
    /**
     * Raises the voice-call stream to its maximum with the system volume UI shown, and logs the
     * maximum and the previous level.
     */
    private void initVoice(Context pContext)
    {
        AudioManager mAudioManager;
        // 获取音量管理器
        mAudioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
        // 获取最大音量值
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // 获取当前音量值
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // 设置最大音量
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max,
                AudioManager.FLAG_SHOW_UI);
        LogTool.out("VIOCE_CALL", "max : " + max + "current : " + current);
    }
    
    /**
     * sip service 绑定后的回调
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        // Wraps the binder in the AIDL proxy, then runs any queued call once and clears it, so the
        // queued call now finds service set.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            service = ISipService.Stub.asInterface(binder);
            if (pendingCall != null)
            {
                pendingCall.run();
                pendingCall = null;
            }
        }
        
        // serviceBinded stays true here, so calls made after a disconnect are queued until the
        // service reconnects.
        public void onServiceDisconnected(ComponentName className)
        {
            service = null;
        }
    };
    
    /**
     * Static, so it is shared by every instance rather than tied to this one.
     */
    private static boolean serviceBinded = false;
    /** A call placed while bound but before the binder arrived; placed on connection. */
    private Runnable pendingCall;
    /**
     * Bound to the main looper, so the bind always runs on the main thread whichever thread posts
     * it.
     */
    Handler mHandler = new Handler(android.os.Looper.getMainLooper());
    
    /**
     * 创建并启动sip服务
     */
    private void startSipService()
    {
        // The worker thread starts the service and runs the setup checks off the caller's thread;
        // binding is posted back through mHandler to the main thread.
        Thread t = new Thread("StartSip")
        {
            @Override
            public void run()
            {

                Intent serviceIntent = new Intent("com.alnedex.service.SipService");
                // Restricting the intent to this app's own package makes it explicit, which newer
                // Android versions require for starting or binding services.
                serviceIntent.setPackage(mContext.getPackageName());
                serviceIntent.putExtra("outgoing_activity", 
                        new ComponentName(EmChatContent.context, SipHome.class));
                // Start service
                mContext.startService(serviceIntent);

                // Runs on the worker thread after startService; even when it returns early to show
                // the setup screen, the bind below is still posted.
                postStartSipService();
                
                // 绑定sip服务
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mContext.bindService(new Intent("com.alnedex.service.SipService").setPackage(mContext.getPackageName()), connection,
                                Context.BIND_AUTO_CREATE);
                        // Set as soon as bindService is called, before onServiceConnected fires;
                        // a call made before the binder arrives waits in pendingCall.
                        serviceBinded = true;
                    }
                });
                
            }
        };
        t.start();
    }
    
    /**
     * sip 启动后
     */
    private void postStartSipService()
    {
        LogTool.out(TAG, "postStartSipService()");
        
        prefProviderWrapper = new PreferencesProviderWrapper(mContext);
        // Chooses between sending the user to the fast settings screen and silently marking setup
        // as done.
        if (CustomDistribution.showFirstSettingScreen())
        {
            
            // Determine if we need to start-up initial dialog
            if (!prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false))
            {
                LogTool.out(TAG, "postStartSipService()  没有完成设置");
                Intent prefsIntent = new Intent("com.alnedex.ui.action.PREFS_FAST");
                // NEW_TASK is needed because the activity is started from a non-activity context.
                prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(prefsIntent);
                // Returning here skips the account check and leaves hasTriedOnceActivateAcc false,
                // so a later start checks again.
                return;
            }
            
        }
        else
        {
            boolean needReset = !prefProviderWrapper.getPreferenceBooleanValue(
                    "has_already_setup", false);
            prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
            if (needReset)
            {
                // Defaults are reset only on the run where the flag was found false, as it is set
                // to true just before.
                prefProviderWrapper.resetAllDefaultValues();
            }
        }
        if (!hasTriedOnceActivateAcc)
        {
            
            // 获取账号数量
            Cursor c = mContext.getContentResolver().query(SipProfile.ACCOUNT_URI,
                    new String[] { "id" }, null, null, null);
            int nbrOfAccounts = 0;
            if (c != null)
            {
                nbrOfAccounts = c.getCount();
                c.close();
            }
            
            // 没有账号时打开账号设置界面
            if (nbrOfAccounts == 0)
            {
                LogTool.out(TAG, "postStartSipService()  没有帐号");
                Intent accountWizIntent = null;
                
                accountWizIntent = new Intent(mContext, AccountsEditList.class);
                
                // A distribution-specific wizard, when one exists, replaces the account list with
                // BasePrefsWizard opened on that wizard's id.
                final WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
                if (distribWizard != null)
                {
                    accountWizIntent = new Intent(mContext, BasePrefsWizard.class);
                    accountWizIntent.putExtra("wizard", distribWizard.id);
                }
                
                if (accountWizIntent != null)
                {
                    accountWizIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    EmChatContent.context.startActivity(accountWizIntent);
                    hasTriedOnceActivateAcc = true;
                }
            }
            else
            {
                LogTool.out(TAG, "有帐号");
            }
            
            hasTriedOnceActivateAcc = true;
        }
    }
    
    public void unbindService()
    {
        
    }
    
    /**
     * 发起呼叫并进入通话界面
     * 
     * @param number 被叫号码
     * @param name 被叫名称
     */
    public void call(String number, String name)
    {
        // When offline only a toast is shown: no call is placed and no call screen opens.
        if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE)
        {
            Toast.makeText(mContext, R.string.netcannotuse, Toast.LENGTH_SHORT).show();
        }
        else
        {
            IndividualSetting.getInstance().setCalling(true);
            // Type 1 dials directly over SIP; any other value asks the server to call back for the
            // number.
            if (EmCallManager.CALL_95040_TYPE == 1)
            {
                makeCall(number);
            }
            else
            {
                // 使用服务器回拨方式
                EmNetManager.getInstance().getCall95040ForAuth(EmMainActivity.name, number,
                        new Handler());
            }
            // 拨号同时，进入拨打界面
            Intent mIntent = new Intent(mContext, CallInActivity.class);
            // The call screen opens in both branches; NEW_TASK is required because mContext is the
            // application context.
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Both extras are set only when name is non-null, so call("123", null) opens the
            // screen with no number either.
            if (name != null)
            {
                mIntent.putExtra("name", name);
                mIntent.putExtra("number", number);
            }
            mContext.startActivity(mIntent);
        }
        
    }
    
    public void makeCall(String number)
    {
        // The analytics event is logged before the number is checked, so it fires even for an
        // empty number.
        MobclickAgent.onEvent(EmMainActivity.instance, "call_out");
        if (number != null && !number.equalsIgnoreCase(""))
        {
            // 通过限制，过滤掉号码
            number = CallFilter.filterNumber(number);
            // -1 means no account id was recorded; then the call is only logged as invalid and not
            // placed.
            int accountId = Call95040Manager.getInstance().getAccountId();
            if (accountId != -1)
            {
                placeCall(number, accountId);
            }
            else
            {
                LogTool.out(TAG, "无效账号");
            }
        }
    }
    
    public void placeCall(String target, int accountId)
    {
        Bundle b = new Bundle();
        // The currently searched person, when set, travels with the call as a serializable extra.
        if (EmCallManager.currentSearchPerson != null)
        {
            b.putSerializable("person", EmCallManager.currentSearchPerson);
        }
        placeCallWithOption(b, target, accountId);
    }
    
    private void placeCallWithOption(final Bundle b, final String target, final int accountId)
    {
        // With the service bound but not yet connected, the call is stored and replayed by
        // onServiceConnected; only the latest such call is kept. With neither a binder nor a bind,
        // nothing is placed.
        if (service == null && serviceBinded)
        {
            pendingCall = new Runnable()
            {
                public void run()
                {
                    placeCallWithOption(b, target, accountId);
                }
            };
        }
        if (service != null)
        {
            try
            {
                service.makeCallWithOptions(target, accountId, b);
            }
            catch (RemoteException e)
            {
                LogTool.out(TAG, "异常");
                e.printStackTrace();
            }
        }
    }
    
    public void onDestory()
    {
        LogTool.out(TAG, "onDestory()");
        // 解绑sip服务
        if (connection != null && serviceBinded)
        {
            try
            {
                mContext.unbindService(connection);
            }
            catch (Exception e)
            {
                LogTool.out("unbindService", e.toString());
            }
            serviceBinded = false;
            // Clearing pendingCall prevents a queued call from firing on a later connection.
            pendingCall = null;
        }
        // Resets the call type so later calls take the no-account path until it is set again.
        EmCallManager.CALL_95040_TYPE = EmCallManager.CALL_95040_TYPE_NO_ACCOUNT;
        // The unregister broadcast is sent whether or not the service was bound.
        Intent intent = new Intent("com.alnedex.service.ACTION_OUTGOING_UNREGISTER");
        intent.putExtra("outgoing_activity",
                new ComponentName(mContext, SipHome.class));
        mContext.sendBroadcast(intent);
    }
    
}
