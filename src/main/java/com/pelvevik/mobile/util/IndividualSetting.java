/*
 * Keeps per-install and per-account settings in one private SharedPreferences file, reached
 * through a singleton that is built on first use. The constructor opens the file into a static
 * handle and copies a handful of stored values into fields. Most accessors then read or write the
 * file directly. They build each key from a fixed name joined to a jid, phone number or login
 * name, so every account gets its own entry under a shared name. Many accessors first normalize
 * the shared static EmNetManager.jid and key the entry on the result, and every setter commits its
 * change at once. getInstance(Context) must run before any other call, because the file handle is
 * set only in the constructor.
 */
package com.pelvevik.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndividualSetting {
    private static final String TAG = IndividualSetting.class.getSimpleName();
    /**
     * Public prefix for the quick-handle flag. The full key is this text followed by the signed-in
     * user's jid, so other code can build the same key.
     */
    public static final String QUICKHANDLE = "Quickhandle";
    /**
     * The one shared instance. It stays null until getInstance(Context) runs.
     */
    private static IndividualSetting instance;
    
    /**
     * setState stores ordinals, so these values are persisted: ONLINE 0, HIDE 1, BUSY 2, OFFLINE
     * 3, NONELOGIN 4. Reordering the constants would change how numbers already stored are read
     * back.
     */
    public static enum IndividualState {ONLINE, HIDE, BUSY, OFFLINE, NONELOGIN};
    /**
     * Static handle to the preferences file, assigned only in the constructor. Every accessor
     * depends on the singleton having been built first.
     */
    private static SharedPreferences sp;
    
    /**
     * These fields mirror some stored values. Several getters read the file instead of the field,
     * so a field and its stored entry can hold different values.
     */
    String version;
    String avatar;
    String serveraddr;
    long serverport;
    String defaultUsername;
    String defaultPassword;
    boolean rempassword;
    boolean autologin;
    boolean voice;
    boolean shake;
    boolean groupmsg;
    IndividualState state;
    String roster;
    boolean newprompt;
    boolean isPersonalAccount;
    boolean updatetree;
    boolean quickroster;
    boolean calling;
    boolean alone;
    boolean msgvoice;
    boolean msgshake;
    boolean mailvoice;
    boolean mailshake;
    boolean breadtip;
    boolean upbreadtip;
    
    boolean quickhandle;
    
    String sign;
    Integer contactrefresh;
    Integer language;
    String companyname;
    Integer mailnum;
    
    boolean pushmsg;
    
    /**
     * Builds the singleton on the first call from EmApplication.mContext. The ctx argument is not
     * used, and later calls return the same instance.
     */
    public static IndividualSetting getInstance(final Context ctx) {
        if(IndividualSetting.instance == null){
            IndividualSetting.instance = new IndividualSetting(EmApplication.mContext);
        }
        return IndividualSetting.instance;
    }
    
    /**
     * Returns the singleton without creating it, so the result is null if getInstance(Context) has
     * never run.
     */
    public static IndividualSetting getInstance(){
        return instance;
    }
    
    public boolean isPersonalAccount(){
        // Reads the file on every call, defaulting to false, rather than using the field of the
        // same name.
        return sp.getBoolean("isPersonalAccount", false);
    }
    
    public void setPersonalAccount(boolean isPersonalAccount){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isPersonalAccount", isPersonalAccount);
        // commit writes synchronously on the calling thread, so the value has been written by the
        // time the setter returns. Every setter below follows the same edit-put-commit pattern.
        editor.commit();
    }
    
    /** 设置登录名对应的个人帐号 */
    public void setUniqueJid(String loginName, String uniqueJid){
        SharedPreferences.Editor editor = sp.edit();
        // The key is "UniqueJid:" plus the login name. getRoster and getUpdate use the mapped
        // value as a fallback id or as the preferred id.
        editor.putString("UniqueJid:" + loginName, uniqueJid);
        editor.commit();
    }
    
    /** 获取登录名对应的个人帐号 */
    public String getUniqueJid(String loginName){
        // Returns an empty string, not null, when no mapping exists, which is why callers test for
        // emptiness.
        return sp.getString("UniqueJid:" + loginName, "");
    }

    
    /** 设置accountId */
    public void setAccountId(String phoneNo, String accountId){
        SharedPreferences.Editor editor = sp.edit();
        // Keyed by phone number with an "accountId:" prefix, so each number keeps its own account
        // id.
        editor.putString("accountId:" + phoneNo, accountId);
        editor.commit();
    }
    
    /** 获取accountId */
    public String getAccountId(String phoneNo){
        return sp.getString("accountId:" + phoneNo, "");
    }
    
    /** 设置云ID密码 */
    public void setYIDPwd(String jid, String yidPwd){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("yidpwd:" + jid, yidPwd);
        editor.commit();
    }
    
    /** 获得云ID密码 */
    public String getYIDPwd(String jid){
        return sp.getString("yidpwd:" + jid, "");
    }
    
    /** 设置手机号码 */
    public void setPhoneNo(String phoneNo){
        SharedPreferences.Editor editor = sp.edit();
        // One global key, so only the most recently stored phone number is kept, whichever account
        // stored it.
        editor.putString("phoneNo", phoneNo);
        editor.commit();
    }
    
    /** 获得手机号码 */
    public String getPhoneNo(){
        return sp.getString("phoneNo", "");
    }
    
    /** 设置、更改、修改邮箱绑定时存的邮箱 */
    public void setAcctEmail(String jid, String email){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("acctEmail:" + jid, email);
        editor.commit();
    }
    
    /** 获取已保存的绑定邮箱 */
    public String getAcctEmail(String jid){
        return sp.getString("acctEmail:" + jid, "");
    }
    
    /** 是否在绑定成功后保存accountSet*/
    public void setIsAccountSet(String mobileNo){
        SharedPreferences.Editor editor = sp.edit();
        // The mobile number comes first and the suffix after, unlike the colon-prefixed keys
        // above. Only true is ever written here; the flag goes back to false only through
        // wipePreferences.
        editor.putBoolean(mobileNo + "accountSet", true);
        editor.commit();
    }
    
    /** 是否在绑定成功后保存accountSet*/
    public boolean isAccountSet(String mobileNo){
        return sp.getBoolean(mobileNo + "accountSet", false);
    }
    
    /** 是否在绑定成功后保存绑定状态*/
    public void setIsBindEmail(String jid){
        SharedPreferences.Editor editor = sp.edit();
        // This method writes true and setRelieveBindEmail writes false under the same jid-suffixed
        // key. isBindEmail reads that key with false as the default.
        editor.putBoolean(jid + "isBindEmail", true);
        editor.commit();
    }
    
    /** 解除绑定邮箱时保存绑定状态 */
    public void setRelieveBindEmail(String jid){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(jid + "isBindEmail", false);
        editor.commit();
    }
    
    /** 是否绑定邮箱 */
    public boolean isBindEmail(String jid){
        return sp.getBoolean(jid + "isBindEmail", false);
    }
    
    /** 设置跳过绑定手机 */
    public void setIsPhoneSkip(){
        SharedPreferences.Editor editor = sp.edit();
        // Global flag, separate from the per-jid key written by setIsPhoneSkip(String).
        // isPhoneSkip() reads only this global one.
        editor.putBoolean("isPhoneSkip", true);
        editor.commit();
    }
    
    /** 是否跳过绑定手机 */
    public boolean isPhoneSkip(){
        return sp.getBoolean("isPhoneSkip", false);
    }
    
    /** 设置跳过绑定邮箱时的标识 */
    public void setIsEmailSkip(String jid){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(jid + "isEmailSkip", true);
        editor.commit();
    }
    
    /** 判断邮箱绑定页面是否跳过时的标识 */
    public boolean isEmailSkip(String jid){
        return sp.getBoolean(jid + "isEmailSkip", false);
    }
    
    /** 设置跳过绑定手机时的标识 */
    public void setIsPhoneSkip(String jid){
        SharedPreferences.Editor editor = sp.edit();
        // Writes a per-jid key, distinct from the global flag written by setIsPhoneSkip().
        editor.putBoolean(jid + "isPhoneSkip", true);
        editor.commit();
    }
    
    /** 是否在绑定成功后保存绑定状态*/
    public void setIsBindPhone(String jid){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(jid + "isBindPhone", true);
        editor.commit();
    }
    
    /** 解除绑定手机时保存绑定状态 */
    public void setRelieveBindPhone(String jid){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(jid + "isBindPhone", false);
        editor.commit();
    }
    
    /** 是否绑定手机 */
    public boolean isBindPhone(String jid){
        return sp.getBoolean(jid + "isBindPhone", false);
    }
    
    /** 记录座机通话消息提示标签被提示过 */
    public void setIsCallTip(String jid){
        SharedPreferences.Editor editor = sp.edit();
        // Per-jid tip flag. clearAllTip does not reset it; that method touches only the global
        // IsCallFirstTip and IsMailFirstTip flags.
        editor.putBoolean(jid + "IsCallTip", true);
        editor.commit();
    }
    
    /** 座机通话消息提示标签是否被提示过 */
    public boolean isCallTip(String jid){
        return sp.getBoolean(jid + "IsCallTip", false);
    }
    
    /** 记录邮箱消息提示标签被提示过 */
    public void setIsMailTip(String jid){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(jid + "IsMailTip", true);
        editor.commit();
    }
    
    /** 邮箱消息提示标签是否被提示过 */
    public boolean isMailTip(String jid){
        return sp.getBoolean(jid + "IsMailTip", false);
    }
    
    /** 是否设置云id密码 */
    public void setIsSetIDPwd(String jid){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(jid + "isSetIdPwd", true);
        editor.commit();
    }
    
    /** 是否设置云id密码 */
    public boolean isSetIDPwdd(String jid){
        // The getter is spelled isSetIDPwdd but reads the same jid-suffixed key that setIsSetIDPwd
        // writes.
        return sp.getBoolean(jid + "isSetIdPwd", false);
    }
    
    /** 是否跳过设置云id密码 */
    public void setSkipPwd(String jid){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(jid + "SkipPwd", true);
        editor.commit();
    }
    
    /** 是否跳过设置云id密码 */
    public boolean isSkipPwd(String jid){
        return sp.getBoolean(jid + "SkipPwd", false);
    }
    
    /** 保存手机号对应的密码 */
    public void setPhonePwd(String phoneNo, String pwd){
        SharedPreferences.Editor editor = sp.edit();
        // The bare phone number is the key, with no prefix, so this entry shares the key space
        // with every other entry in the file.
        editor.putString(phoneNo, pwd);
        editor.commit();
    }
    
    /** 获得手机号对应的密码 */
    public String getPhonePwd(String phoneNo){
        return sp.getString(phoneNo, "");
    }
    

    
    /** 设置p云空间Url */
    public void setPCloud(String jid, String pCloud){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("pCloud:" + jid, pCloud);
        editor.commit();
    }
    
    /** 获得p云空间Url */
    public String getPCloud(String jid){
        return sp.getString("pCloud:" + jid , "");
    }
    
    /** 设置p云空间已配置 */
    public void setPCloudSet(String jid){
        SharedPreferences.Editor editor = sp.edit();
        // A separate boolean from the stored URL, so a URL can be present while this flag is still
        // false.
        editor.putBoolean("pCloudHasSet:" + jid, true);
        editor.commit();
    }
    
    /** 获得p云空间是否已配置 */
    public boolean getPCloudSet(String jid){
        return sp.getBoolean("pCloudHasSet:" + jid, false);
    }
    
    /** 设置昵称 */
    public void setNick(String jid, String nick){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("nick:" + jid, nick);
        editor.commit();
    }
    
    /** 获得昵称 */
    public String getNick(String jid){
        return sp.getString("nick:" + jid, "");
    }
    
    /** 设置户主手机号 */
    public void setMobile(String jid, String mobile){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("mobile:" + jid, mobile);
        editor.commit();
    }
    
    /** 获取户主手机号 */
    public String getMobile(String jid){
        return sp.getString("mobile:" + jid, "");
    }
    
    /** 设置引导页面已显示过 */
    public void setIsProductShow(){
        SharedPreferences.Editor editor = sp.edit();
        // The key includes a trailing colon. clearAllTip resets it to false, after which
        // isProductShow reports the guide as not shown.
        editor.putBoolean("productShow:", true);
        editor.commit();
    }
    
    /** 引导页面是否已显示过 */
    public boolean isProductShow(){
        return sp.getBoolean("productShow:", false);
    }
    
    /** 设置公司名称 */
    public void setCompanyName(String companyname){
    
        // The pattern is matched against a one-character string, so it matches only when the first
        // character of EmNetManager.jid is an ASCII letter. In that case the shared static jid is
        // overwritten with the signed-in user's jid. For example, "alice@host" is replaced, while
        // "12345@host" is kept. An empty or null jid skips the check and is used as it stands.
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        // The constructor reads the unsuffixed "Companyname" key, while this setter stores under
        // "Companyname" plus the normalized jid. The field at start-up therefore reflects only the
        // bare key.
        this.companyname = companyname;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Companyname" + EmNetManager.jid, this.companyname);
        editor.commit();
    }
    
    /** 获取公司名称 */
    public String getCompanyName(String DefaultJid){
    
        // The DefaultJid parameter is not used. The key comes from the normalized
        // EmNetManager.jid, and a fixed company name is returned when nothing is stored.
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("Companyname" + EmNetManager.jid, "DemoCorp");
    }
    
    /** 设置webmail的url */
    public void setBaseMailUrl(String basemailurl){
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        // Stored per normalized jid. Because normalization can rewrite EmNetManager.jid, this call
        // can change the key that later raw-jid accessors such as setSign and getForwardType use.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("basemailurl" + EmNetManager.jid, basemailurl);
        editor.commit();
    }
    
    /** 获取webmail的http地址 */
    public String getBaseMailUrl(){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
    
        // Returns a fixed base mail address when the per-jid key is absent.
        return sp.getString("basemailurl" + EmNetManager.jid,
                "http://m2.mail.example/");
    }
    
    /** 设置credit的url(余额查询) */
    public void setBalanceUrl(String balanceUrl){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("balanceurl" + EmNetManager.jid, balanceUrl);
        editor.commit();
    }
    
    /** 获取credit的http地址 */
    public String GetBalanceUrl(){
    
        // This getter and the account-query, bind, charge, global and detail getters below all
        // fall back to the same fixed base address. An unset entry therefore reads the same as one
        // stored with that value.
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("balanceurl" + EmNetManager.jid,
                "http://cloud.example/");
    }
    
    /** 设置云id余额查询url */
    public void setAcctQueryUrl(String acctQueryUrl){
        
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("acctqueryurl" + EmNetManager.jid, acctQueryUrl);
        editor.commit();
    }
    
    /** 获取云id余额查询url */
    public String GetAcctQueryUrl(){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("acctqueryurl" + EmNetManager.jid,
                "http://cloud.example/");
    }

    
    /** 设置credit的url(绑定) */
    public void setBindUrl(String payUrl){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        // Stores the payUrl argument under "bindurl" plus the normalized jid; GetBindUrl reads
        // that key back.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("bindurl" + EmNetManager.jid, payUrl);
        editor.commit();
    }
    
    /** 获取credit的http地址 */
    public String GetBindUrl(){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("bindurl" + EmNetManager.jid,
                "http://cloud.example/");
    }
    
    
    /**
     * 设置云id充值url
     * 
     * @param chargeUrl
     */
    public void setChargeUrl(String chargeUrl){
    
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("chargeurl" + EmNetManager.jid, chargeUrl);
        editor.commit();
    }
    
    /** 获取云id充值url */
    public String GetChargeUrl(){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("chargeurl" + EmNetManager.jid,
                "http://cloud.example/");
    }
    
    /** 设置云id套餐查询url */
    public void setGlobalUrl(String globalUrl){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("globalurl" + EmNetManager.jid, globalUrl);
        editor.commit();
    }
    
    /** 获取云id套餐查询url */
    public String GetGlobalUrl(){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("globalurl" + EmNetManager.jid,
                "http://cloud.example/");
    }
    
    /**
     * 设置详单url
     * 
     * @param detailUrl
     */
    public void setDetailUrl(String detailUrl){
    
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("detailurl" + EmNetManager.jid, detailUrl);
        editor.commit();
    }
    
    /** 获取详单url */
    public String GetDetailUrl(){
    
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("detailurl" + EmNetManager.jid,
                "http://cloud.example/");
    }

    
    /**
     * Opens the private file and assigns the static handle. The version string is fixed in code
     * and is not read from storage.
     */
    private IndividualSetting(final Context ctx){
        sp=ctx.getSharedPreferences("PrefenceEmConfig.pre",Context.MODE_PRIVATE);
        this.version = "1.5";
        // These reads use unsuffixed keys such as "Companyname", "Pwd", "Avator", "UserType" and
        // "Breadtip", while the matching setters append a jid. These fields therefore hold only
        // values stored under the bare names.
        this.companyname = sp.getString("Companyname", "DemoCorp");
        this.defaultUsername=sp.getString("Username", "");
        this.defaultPassword=sp.getString("Pwd","");
        this.alone = sp.getBoolean("UserType", false);
        this.rempassword=sp.getBoolean("Rempwd", true);
        this.autologin=sp.getBoolean("Autolog", false);
        this.groupmsg=sp.getBoolean("Groupmsg", true);
        this.msgvoice = sp.getBoolean("Msgvoice", true);
        this.msgshake = sp.getBoolean("Msgshake", true);
        this.mailvoice = sp.getBoolean("Mailvoice", true);
        this.mailshake = sp.getBoolean("Mailshake", true);
        this.breadtip = sp.getBoolean("Breadtip", true);
        this.upbreadtip = sp.getBoolean("UpBreadtip", true);
        
    
        this.roster=sp.getString("RosterstoreCache", null);
        this.updatetree = sp.getBoolean("Updatetree", false);
        // Server address and port fall back to a fixed host and port 5222 when never stored.
        // setServAddr and setServPort update both the field and the stored value.
        this.serveraddr = sp.getString("Servaddr", "link.im.example");
        this.serverport = sp.getLong("Servport", 5222);
        this.contactrefresh = sp.getInt("Contactrefresh", 1);
        this.avatar = sp.getString("Avator", null);
        this.language = sp.getInt("Language", 0);
        this.mailnum = sp.getInt("mailnum", 0);
        // Maps a stored number back to a state: 0 ONLINE, 1 HIDE, 2 BUSY, 3 OFFLINE. Any other
        // value leaves the field null. This reads the unsuffixed "State" key, while setState
        // writes "State" plus a jid.
        switch(sp.getInt("State", 0)){
            case 0:
                this.state = IndividualState.ONLINE;
                break;
            case 1:
                this.state = IndividualState.HIDE;
                break;
            case 2:
                this.state = IndividualState.BUSY;
                break;
            case 3:
                this.state = IndividualState.OFFLINE;
                break;
        }
    }
    
    public String getVersion(){
        return this.version;
    }
    
    
    
    public void setAvatar(String avatar){
        this.avatar = avatar;
        SharedPreferences.Editor editor=sp.edit();
        // Writes under "Avator" plus the signed-in user's jid, the key spelling used throughout.
        // getAvatar takes its jid from the caller and returns null when nothing is stored.
        editor.putString("Avator"+EmNetManager.getInstance().getUserJid(), this.avatar);
        editor.commit();
    }
    
    public String getAvatar(String DefaultJid){
        return sp.getString("Avator"+DefaultJid, null);
    }
    
    public void setSign(String sign){
        this.sign = sign;
        SharedPreferences.Editor editor=sp.edit();
        // Keys on the raw EmNetManager.jid without the letter check, so the key depends on
        // whichever accessor last rewrote that field.
        editor.putString("Sign"+EmNetManager.jid, sign);
        editor.commit();
    }
    
    public String getSign(String DefaultJid){
        return sp.getString("Sign"+DefaultJid, null);
    }
    
    public String getServAddr(){
        return this.serveraddr;
    }
    
    public void setServAddr(String serveraddr){
        this.serveraddr = serveraddr;
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("Servaddr", this.serveraddr);
        editor.commit();
    }
    
    public long getServPort(){
        return this.serverport;
    }
    
    public void setServPort(long serverport){
        this.serverport = serverport;
        SharedPreferences.Editor editor=sp.edit();
        editor.putLong("Servport", this.serverport);
        editor.commit();
    }
    
    public String getDefaultUserName(){
        return this.defaultUsername;
    }
    
    public void setDefaultUserName(String defaultUsername){
        this.defaultUsername = defaultUsername;
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("Username", defaultUsername);
        editor.commit();
    }
    
    public String getDefaultPassword(){
        // Reads "Pwd" plus the signed-in jid and returns null when absent. The String overload
        // below returns an empty string for the same miss.
        String jid = EmNetManager.getInstance().getUserJid();
        return sp.getString("Pwd"+jid, null);
    }
    
    public String getDefaultPassword(String jid){
        return sp.getString("Pwd"+jid, "");
    }
    
    public void setDefaultPassword(String defaultPassword, String jid){
        // A null jid returns before the field or the store changes, so no key ending in "null" is
        // created.
        if(jid==null) return;
        this.defaultPassword = defaultPassword;
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("Pwd"+jid, defaultPassword);
        editor.commit();
    }
    
    public void removeDefaultPassword(String jid){
        SharedPreferences.Editor editor=sp.edit();
        // Removes the key entirely, so both getDefaultPassword forms then return their defaults:
        // null and "" respectively.
        editor.remove("Pwd"+jid);
        editor.commit();
    }
    
    public boolean getRempassword(){
        return this.rempassword;
    }
    
    public void setRempassword(boolean rempassword){
        this.rempassword = rempassword;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Rempwd", this.rempassword);
        editor.commit();
    }
    
    public String getRoster(String DefaultJid){
    
        // Looks up the cache under the given jid first. If that is absent and a unique jid is
        // mapped to it, the lookup is retried under the unique jid. For example, with nothing
        // stored for "u1" but UniqueJid:u1 set to "p9", the value stored for "p9" is returned.
        String roster = sp.getString("RosterstoreCache"+DefaultJid, null);
        if(roster == null) {
            String uniqueJid = getUniqueJid(DefaultJid);
            if(uniqueJid!=null&&uniqueJid.length()>0) roster = sp.getString("RosterstoreCache"+uniqueJid, null);
        }
        return roster;
    }
    
    /**
     * Logs the full roster text and writes it under the signed-in jid. It then clears the field,
     * so the instance keeps no copy.
     */
    public void setRoseter(String roster){
        this.roster = roster;
        LogTool.d(TAG,"roster = " + roster);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("RosterstoreCache"+EmNetManager.getInstance().getUserJid(), this.roster);
        editor.commit();
        this.roster=null;
    }
    
    public boolean getPushMsg(){
        return sp.getBoolean("Pushmsg", true);
    }
    
    public void setPushMsg(boolean pushmsg){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Pushmsg", pushmsg);
        editor.commit();
    }
    
    public boolean getRecvGroupMsg(){
        return sp.getBoolean("Groupmsg", true);
    }
    
    public void setRecvGroupMsg(boolean recv){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Groupmsg", recv);
        editor.commit();
    }
    
    public boolean getBreadTip(){
        // Keyed by the signed-in jid with true as the default; setBreadTip writes the same key.
        String jid = EmNetManager.getInstance().getUserJid();
        return sp.getBoolean("Breadtip"+jid, true);
    }
    
    public void setBreadTip(boolean breadtip){
        String jid = EmNetManager.getInstance().getUserJid();
        this.breadtip = breadtip;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Breadtip"+jid, breadtip);
        editor.commit();
    }
    
    public boolean getUpBreadTip(String jid){
        return sp.getBoolean("UpBreadtip"+jid, true);
    }
    
    public void setUpBreadTip(boolean upbreadtip, String jid){
        this.upbreadtip = upbreadtip;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("UpBreadtip"+jid, upbreadtip);
        editor.commit();
    }
    
    public boolean getQuick(String jid) {
        // The "quickcreate" key is read per jid with false as the default. setQuick also copies
        // the value into the quickroster field.
        return sp.getBoolean("quickcreate" + jid, false);
    }
    
    public void setQuick(boolean upbreadtip, String jid){
        this.quickroster = upbreadtip;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("quickcreate"+jid, upbreadtip);
        editor.commit();
    }
    
    public void setRosterRefresh(boolean isRosterR, String jid){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("rosterrefresh"+jid, isRosterR);
        editor.commit();
    }
    
    public void setLoginTimes(String jid, int times){
        SharedPreferences.Editor editor=sp.edit();
        // The jid argument is not part of the key. One login counter is kept for all accounts, and
        // getLoginTimes defaults it to 1.
        editor.putInt("loginTime", times);
        editor.commit();
    }
    
    public int getLoginTimes(String jid){
        return sp.getInt("loginTime", 1);
    }
    
    
    public boolean getRosterRefresh(String jid){
        return sp.getBoolean("rosterrefresh"+jid, false);
    }
    
    public void setRosterVersion(String ver, String jid){
        SharedPreferences.Editor editor=sp.edit();
        editor.putString("rosterversion"+jid, ver);
        editor.commit();
    }
    
    public String getRosterVersion(String jid){
    
        // Returns "1.0" when no roster version has been stored for the jid.
        return sp.getString("rosterversion"+jid, "1.0");
    }
    
    public void setIsFirstLogin(boolean isFirstLogin, String jid){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("isfirstlogin"+jid, isFirstLogin);
        editor.commit();
    }
    
    public boolean getIsFirstLogin(String jid){
    
        // Defaults to true, so a jid counts as logging in for the first time until
        // setIsFirstLogin(false, jid) is stored.
        return sp.getBoolean("isfirstlogin"+jid, true);
    }
    
    public void setIsSameRosterVersion(boolean isSame, String jid){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("issamerosterversion"+jid, isSame);
        editor.commit();
    }
    
    public boolean getIsSameRosterVersion(String jid){
    
        return sp.getBoolean("issamerosterversion"+jid, false);
    }
    
    public void setLogOffFlag(boolean isLogOff){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("logoffflag", isLogOff);
        editor.commit();
    }
    
    public boolean getLogOffFlag(){
        return sp.getBoolean("logoffflag", false);
    }
    
    public boolean getUpdate(String ownerJid){
        // When a unique jid is mapped to ownerJid, the flag is read under the unique jid instead.
        // setUpdate must then receive that unique jid for its value to be seen here. With no
        // mapping, the owner's own key is read, defaulting to false.
        String uniqueJid = getUniqueJid(ownerJid);
        if(!TextUtils.isEmpty(uniqueJid))
            return sp.getBoolean("Updatetree" + uniqueJid, false);
        return sp.getBoolean("Updatetree" + ownerJid, false);
    }
    
    public void setUpdate(boolean updatetree, String ownerJid){
        this.updatetree = updatetree;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Updatetree" + ownerJid, updatetree);
        editor.commit();
    }
    
    public boolean getAlone(String jid){
        return sp.getBoolean("UserType"+jid, false);
    }
    
    public void setAlone(boolean alone){
        // Writes under the signed-in jid, while getAlone reads under whatever jid the caller
        // passes.
        String jid = EmNetManager.getInstance().getUserJid();
        this.alone = alone;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("UserType"+jid, alone);
        editor.commit();
    }
    
    public int getContactRefresh(){
        // Unboxes the Integer field. The constructor and setContactRefresh both assign it from an
        // int, so it is never null here.
        return this.contactrefresh;
    }
    
    public void setContactRefresh(int contactrefresh){
        this.contactrefresh = contactrefresh;
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("Contactrefresh", this.contactrefresh);
        editor.commit();
    }
    
    public int getLanguage(){
        return this.language;
    }
    
    public void setLanguage(int language){
        this.language = language;
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("Language", this.language);
        editor.commit();
    }
    
    public boolean getAutologin(){
        return this.autologin;
    }
    
    public void setAutologin(boolean autologin){
        this.autologin = autologin;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Autolog", this.autologin);
        editor.commit();
    }
    
    
    public boolean getVoice(){
        // Refreshes the field from the store and returns it, defaulting to true. getShake below
        // works the same way.
        return this.voice = sp.getBoolean("voice", true);
    }
    
    public void setVoice(boolean voice){
        this.voice = voice;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("voice", this.voice);
        editor.commit();
    }
    
    public boolean getShake(){
        return this.shake = sp.getBoolean("shake", true);
    }
    
    public void setShake(boolean shake){
        this.shake = shake;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("shake", this.shake);
        editor.commit();
    }
    
    public boolean getGroupMsg(){
        // getGroupMsg and getRecvGroupMsg read the same "Groupmsg" key with true as the default.
        // setGroupMsg also updates the field; setRecvGroupMsg writes only the store.
        return sp.getBoolean("Groupmsg", true);
    }
    
    public void setGroupMsg(boolean groupmsg){
        this.groupmsg = groupmsg;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Groupmsg", this.groupmsg);
        editor.commit();
    }
    
    public boolean getNewprompt(){
        return sp.getBoolean("Prompt", false);
    }
    
    public void setNewprompt(boolean newprompt){
        this.newprompt = newprompt;
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("Prompt", this.newprompt);
        editor.commit();
    }
    
    public IndividualState getState(String jid){
    
        String conststate = "State" + jid;
        // Uses the same mapping as the constructor, but under "State" plus the jid, and a missing
        // key gives 0, which is ONLINE. For an unmapped stored number, the field keeps and returns
        // whatever state it held before.
        switch(sp.getInt(conststate, 0)){
            case 0:
                this.state = IndividualState.ONLINE;
                break;
            case 1:
                this.state = IndividualState.HIDE;
                break;
            case 2:
                this.state = IndividualState.BUSY;
                break;
            case 3:
                this.state = IndividualState.OFFLINE;
                break;
        }
        return this.state;
    }
    
    public void setState(IndividualState state, String jid){
    
        // OFFLINE and NONELOGIN are not persisted: the method returns and the earlier stored state
        // stays. For example, setState(BUSY, j) stores 2, a later setState(OFFLINE, j) leaves 2,
        // and getState(j) returns BUSY.
        if(state == IndividualState.OFFLINE || state == IndividualState.NONELOGIN) return;
        this.state = state;
        SharedPreferences.Editor editor=sp.edit();
        String conststate = "State" + jid;
        editor.putInt(conststate, this.state.ordinal());
        editor.commit();
    }
    
    public void setNeedWipe(boolean needWipe){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("needwipe6", needWipe);
        editor.commit();
    }
    
    public boolean getNeedWipe(){
        // Defaults to true, so callers see a wipe as needed until setNeedWipe(false) has been
        // stored.
        return sp.getBoolean("needwipe6", true);
    }
    
    public void wipePreferences(){
        SharedPreferences.Editor editor = sp.edit();
        // clear removes every key in the file for all accounts, including passwords, jid mappings
        // and flags. In-memory fields keep their values until they are set again.
        editor.clear();
        editor.commit();
    }
    
    public void setNeedSeriary(boolean needSeriary){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("needseriary", needSeriary);
        editor.commit();
    }
    
    public boolean getNeedSeriary(){
        return sp.getBoolean("needseriary", true);
    }
    
    public void setAllowOrientation(boolean allowOrientation){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("alloworientation", allowOrientation);
        editor.commit();
    }
    
    public boolean getAllowOrientation(){
        return sp.getBoolean("alloworientation", false);
    }
    
    public void setTime(int month, int date){
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("currentmonth", month);
        editor.putInt("currentdate", date);
        editor.commit();
    }
    
    public int[] getTime(){
        int m = sp.getInt("currentmonth", -1);
        int d  = sp.getInt("currentdate",-1);
        // Returns {month, date}; either part is -1 if it was never stored.
        int [] ret = new int[]{m, d};
        return ret;
    }
    
    public void setLoginUseTime(){
        SharedPreferences.Editor editor=sp.edit();
        Date date = new Date();
        // Stores only the current clock time as HH:mm:ss in the default time zone, with no date
        // part. The other UseTime setters below use the same format.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        editor.putString("loginUseTime", df.format(date));
        editor.commit();
    }
    
    public String getLoginUseTime(){
        return sp.getString("loginUseTime", "");
    }
    
    public void setSessionUseTime(){
        SharedPreferences.Editor editor=sp.edit();
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        editor.putString("sessionUseTime", df.format(date));
        editor.commit();
    }
    
    public String getSessionUseTime(){
        return sp.getString("sessionUseTime", "");
    }
    
    public void setRosterUseTime(){
        SharedPreferences.Editor editor=sp.edit();
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        editor.putString("rosterUseTime", df.format(date));
        editor.commit();
    }
    
    public String getRosterUseTime(){
        return sp.getString("rosterUseTime", "");
    }
    
    public void setPresenceUseTime(){
        SharedPreferences.Editor editor=sp.edit();
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        editor.putString("presenceUseTime", df.format(date));
        editor.commit();
    }
    
    public String getPresenceUseTime(){
        return sp.getString("presenceUseTime", "");
    }
    
    public Integer getMailnum(){
        // Reads the store, not the mailnum field. setMailnum unboxes its argument, so passing null
        // throws NullPointerException.
        return sp.getInt("mailnum", 0);
    }
    
    public void setMailnum(Integer mailnum){
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("mailnum", mailnum);
        editor.commit();
    }
    
    public boolean hasSetMatchContacts(){
        // Checks for the key under getUserJid(), while getMatchContacts keys on the normalized
        // EmNetManager.jid. The two agree only when normalization yields that same jid.
        return sp.contains("matchcontacts"+EmNetManager.getInstance().getUserJid());
    }
    
    public boolean getMatchContacts(){
        
        // Unlike the URL accessors, this variant also replaces an empty or null EmNetManager.jid
        // with the signed-in jid. The key therefore does not end in an empty id whenever
        // getUserJid returns one.
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        else {
            EmNetManager.jid = EmNetManager.getInstance().getUserJid();
        }
        return sp.getBoolean("matchcontacts" + EmNetManager.jid, false);
    }
    
    public void setMatchContacts(boolean matchContacts){
        
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        else {
            EmNetManager.jid = EmNetManager.getInstance().getUserJid();
        }
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("matchcontacts" + EmNetManager.jid, matchContacts);
        editor.commit();
    }
    
    public boolean getCallForward(){
        return sp.getBoolean("callforward",true);
    }
    
    public void setCallForward(boolean callforwardSet){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("callforward",callforwardSet);
        editor.commit();
    }
    
    public String getForwardNo() {
        // Same letter check as the URL accessors, but an empty jid is kept, and an empty number is
        // returned when nothing is stored.
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        return sp.getString("forwardno" + EmNetManager.jid, "");
    }
    
    public void setForwardNo(String mobileNo) {
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("forwardno" + EmNetManager.jid, mobileNo);
        editor.commit();
    }
    
    public int getForwardType() {
        // Keys on the raw EmNetManager.jid without normalization, so the value read depends on
        // which accessor last rewrote that static field.
        return sp.getInt("forwardtype"+EmNetManager.jid,0);
    }
    
    /** 设置呼叫转移类型 */
    public void setForwardType(int type) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("forwardtype" + EmNetManager.jid, type);
        editor.commit();
    }
    
    /**
     * 自动外呼开关
     * @return true--->开启 false--->关闭
     */
    public boolean getCalling(){
        return sp.getBoolean("calling",false);
    }
    
    public void setCalling(boolean calling){
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean("calling",calling);
        editor.commit();
    }
    
    /** 记录座机通话消息提示标签被提示过 */
    public void setCallFirstTip(){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IsCallFirstTip", true);
        editor.commit();
    }
    
    /** 座机通话消息提示标签是否被提示过 */
    public boolean isCallFirstTip(){
        return sp.getBoolean("IsCallFirstTip", false);
    }
    
    /** 记录邮箱消息提示标签被提示过 */
    public void setMailFirstTip(){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IsMailFirstTip", true);
        editor.commit();
    }
    
    /** 邮箱消息提示标签是否被提示过 */
    public boolean isMailFirstTip(){
        return sp.getBoolean("IsMailFirstTip", false);
    }
    
    /** 验证码提交次数加一 */
    public void setCodeTimes(String mobileNo){
        SharedPreferences.Editor editor = sp.edit();
        // Reads the current count and writes it back plus one in the same edit. A stored 2 becomes
        // 3, and a missing count becomes 1.
        int times = getCodeTimes(mobileNo);
        editor.putInt("CodeTimes" + mobileNo, times + 1);
        editor.commit();
    }
    
    /** 获得验证码已提交的次数 */
    public int getCodeTimes(String mobileNo){
        return sp.getInt("CodeTimes" + mobileNo, 0);
    }
    
    /** 记录发送验证码的时间*/
    public void setSendCodeTime(String mobileNo, long mill){
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("SendCodeTime" + mobileNo, mill);
        editor.commit();
    }
    
    /** 重置验证码提交次数 */
    public void resetSendCode(String mobileNo){
        SharedPreferences.Editor editor = sp.edit();
        // Resets only the submission count. The time stored under SendCodeTime for the same number
        // is left as it is.
        editor.putInt("CodeTimes" + mobileNo, 0);
        editor.commit();
    }
    
    /** 返回发送验证码的时间 */
    public long getSendCodeTime(String mobileNo){
        // Returns 0 when no send time has been recorded for the number.
        return sp.getLong("SendCodeTime" + mobileNo, 0);
    }
    
    

    public void setQuickHandle(boolean quickhandle){
        this.quickhandle = quickhandle;
        SharedPreferences.Editor editor=sp.edit();
        // The key is QUICKHANDLE plus the signed-in jid; getQuickHandle reads it back with false
        // as the default.
        editor.putBoolean(QUICKHANDLE+EmNetManager.getInstance().getUserJid(), this.quickhandle);
        editor.commit();
    }
    
    public boolean getQuickHandle(){
        return sp.getBoolean(QUICKHANDLE+EmNetManager.getInstance().getUserJid(), false);
    }
    
    public void setLoginedUserJid(String loginId, String jid){
    
        SharedPreferences.Editor editor = sp.edit();
        // Maps a login id to a jid under a "LOGINID:" prefix. The getter returns an empty string
        // for an unknown id.
        editor.putString("LOGINID:" + loginId, jid);
        editor.commit();
    }
    
    public String getLoginedUserJid(String loginId){
    
        return sp.getString("LOGINID:" + loginId, "");
    }
    
    public String getDefaultNumber(){
        return sp.getString("number", "");
    }
    
    public void setDefaultNumber(String number){
    
    
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("number", number);
        editor.commit();
    }
    
    public int getDefaultRequest(){
        return sp.getInt("defaultrequest", 0);
    }
    
    public void setDefaultRequest(int request){
    
    
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("defaultrequest", request);
        editor.commit();
    }

    
    public String get263SmsNumber(){
        // Normalizes exactly as getMatchContacts does, including replacing an empty jid, then
        // reads the per-jid number with an empty default.
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        else {
            EmNetManager.jid = EmNetManager.getInstance().getUserJid();
        }
        return sp.getString("smsnumber" + EmNetManager.jid, "");
    }
    
    public void set263SmsNumber(String smsNumber){
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        if (TextUtils.isEmpty(EmNetManager.jid) == false) {
            Matcher matcher = pattern
                    .matcher(String.valueOf(EmNetManager.jid.charAt(0)));
            if (matcher.matches()) {
                EmNetManager.jid = EmNetManager.getInstance().getUserJid();
            }
        }
        else {
            EmNetManager.jid = EmNetManager.getInstance().getUserJid();
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("smsnumber" + EmNetManager.jid, smsNumber);
        editor.commit();
    }

    
    public void setAppVersion(int version){
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("AppVersion", version);
        editor.commit();
    }
    
    public int getAppVersion(){
        // Defaults to 0 when no version has been stored, so a first run reads 0.
        return sp.getInt("AppVersion", 0);
    }
    
    /** 清除所有标签状态 */
    public void clearAllTip(String jid) {
        // Ignores its jid argument and resets three global flags. Per-jid tips such as IsCallTip
        // and IsMailTip, and all other settings, are left unchanged.
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("IsMailFirstTip", false);
        editor.putBoolean("IsCallFirstTip", false);
        editor.putBoolean("productShow:", false);
        editor.commit();
    }
}
