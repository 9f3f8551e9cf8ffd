/*
 * Groups fixed keys and codes into nested holder classes: preference key strings and a file-style
 * name, handler message codes, dialog and validation codes, list item types, gesture thresholds
 * and an action string. Codes are distinct only within one nested class, so values such as 257
 * recur across classes and should be compared only against codes of the same class. Two fields are
 * non-final statics that any code can change at run time.
 */
package com.pelvevik.mobile.util;

public class Constant {
  /**
   * String keys whose stored text often differs in case or spelling from the field name, so
   * callers should use the constant rather than a retyped literal.
   */
  public static class IndividualSettingConstant {
    public static final String AVATOR = "Avator";
    public static final String SIGN = "Sign";
    public static final String LANGUAGE = "Language";
    public static final String PWD = "Pwd";
    public static final String VERSION = "Version";
    public static final String SERVADDR = "Servaddr";
    /**
     * The stored key ends in a 6, so it does not equal the plain text "needwipe".
     */
    public static final String NEEDWIPE = "needwipe6";
    public static final String BINDURL = "bindurl";
    public static final String BASEMAILURL = "basemailurl";
    public static final String GLOBALURL = "globalurl";
    public static final String DETAILURL = "detailurl";
    public static final String SMSNUMBER = "smsnumber";
    public static final String NUMBER = "number";
    public static final String ACCTQUERYURL = "acctqueryurl";
    public static final String ISFIRSTLOGIN = "isfirstlogin";
    public static final String QUICKCREATE = "quickcreate";
    public static final String BALANCEURL = "balanceurl";
    public static final String DEFAULTREQUEST = "defaultrequest";
    /**
     * The field name says year but the key string is "currentmonth"; stored data is found by the
     * key string, not the field name.
     */
    public static final String CURRENTYEAR = "currentmonth";
    public static final String CURRENTDATE = "currentdate";
    public static final String CHARGEURL = "chargeurl";
    public static final String NEEDSERIARY = "needseriary";
    public static final String STATE = "State";
    public static final String SERVPORT = "Servport";
    public static final String USERNAME = "Username";
    /**
     * The stored key is "RosterstoreCache", not a form of the field name.
     */
    public static final String ROSTER = "RosterstoreCache";
    public static final String ROSTERVERSION = "rosterversion";
    public static final String ISSAMEROSTERVERSION = "issamerosterversion";
    public static final String COMPANYNAME = "Companyname";
    public static final String USERTYPE = "UserType";
    public static final String ROSTERREFRESH = "rosterrefresh";
    public static final String CONTACTREFRESH = "Contactrefresh";
    public static final String AUTOLOG = "Autolog";
    public static final String REMPWD = "Rempwd";
    public static final String MSGSHAKE = "Msgshake";
    public static final String MAILSHAKE = "Mailshake";
    public static final String SHAKE = "shake";
    public static final String MSGVOICE = "Msgvoice";
    public static final String MAILVOICE = "Mailvoice";
    public static final String VOICE = "voice";
    public static final String UPDATETREE = "Updatetree";
    public static final String GROUPMSG = "Groupmsg";
    public static final String PROMPT = "Prompt";
    public static final String BREADTIP = "Breadtip";
    public static final String UPBREADTIP = "UpBreadtip";
    public static final String PUSHMSG = "Pushmsg";
    public static final String MAILNUM = "mailnum";
    /**
     * Unlike its neighbours this value ends in ".pre", a file-style name rather than a single
     * setting key.
     */
    public static final String PREFERENCES_EM_CONFIG = "PrefenceEmConfig.pre";
    public static final String LOGOFFFLAG = "logoffflag";// 是否是退出登录
    public static final String ALLOWORIENTATION = "alloworientation";
  }

  // EmMainActivity.java
  public static class EmMainActivityConstant {
    public static final int LISTUPDATE             = 257;
    public static final int PHOTODATE              = 258;
    public static final int UNIONUPDATE            = 259;
    public static final int GROUPUPDATE            = 260;
    public static final int LISTREFRESH            = 261;
    public static final int LISTCREAT              = 262;
    public static final int GROUPFRESH             = 263;
    public static final int FRIENDFRESH            = 264;
    public static final int NEWSESSION             = 265;
    public static final int REFRESHNODE            = 272;
    public static final int NEWSESSIONNUM          = 273;
    public static final int LATESTLISTUPDATE       = 274;
    public static final int LATESTLISTREFRESH      = 275;
    public static final int MAILREFRESH            = 276;
    public static final int SHOWWEB                = 277;
    public static final int REFRESHSIGN            = 278;
    public static final int STATECHANGE            = 279;
    public static final int CONTACTLISTIMAGEUPDATE = 280;
    public static final int SEARCHTEXTCHANGE       = 281;
    public static final int CHANGETOMAIL           = 290;
    public static final int SHOWSTATE              = 291;
    public static final int BEGINRECONNECTION      = 292;
    public static final int ENDRECONNECTION        = 293;
    public static final int RESTORESESSION         = 294;
    public static final int DELETESESSION          = 295;
    public static final int ADDMESSAGETOSESSION    = 296;
    public static final int MEMBERSTATUS           = 297;

    /**
     * These two fill the gap between 281 and 290 and are declared out of numeric order.
     */
    public static final int REFRESHSEARCH          = 288;
    public static final int REFRESHWEBVIEW         = 289;

    public static final int ADDLATESTITEM          = 306;
    public static final int MAILLOAD               = 307;
    public static final int SESSIONCREATING        = 308;
    public static final int SESSIONCREATED         = 309;
    public static final int UPDATENAME             = 310;
    public static final int SESSIONFRESH           = 311;
    public static final int MOBILECONTACTLOAD      = 312;
    public static final int MOBILECONTACTITEM      = 313;

    /**
     * Not final, so any code can change this fling threshold for every later reader.
     */
    public static int       FLING_MIN_DISTANCE     = 200;
    public static final int FLING_MIN_Y_DISTANCE   = 50;
    public static final int FLING_MIN_VELOCITY     = 0;

    public static final int REFRESHSESSIONIMG      = 304;
    public static final int FRIENDFRESHIMG         = 305;
    public static final int FRIENDCREAT            = 320;
    public static final int GROUPGET               = 321;

    /*handler msg*/
    public static final int  MAININDIVIDUALPWD      = 4873;
    /**
     * 4873 and 4880 to 4889 form a second range far above the 257 to 321 codes, so the two groups
     * cannot collide.
     */
    public static final int  CHANGESTATE            = 4883;
    public static final int  LOGOFF                 = 4880;
    public static final int  SHOWSOFTINPUT          = 4881;
    public static final int  SHOWSESSION            = 4882;
    public static final int  SHOWUNCONNECTED        = 4884;
    public static final int  SHOWLOGINING           = 4885;
    public static final int  CONTACTMATCHOVERTIME   = 4886;
    public static final int  CANCELSEARCH           = 4887;
    public static final int  CLOSESESSION           = 4888;
    public static final int  SHOWLOGINCONFLICT      = 4889;
  }

  // EmMobileActivity.java
  public static class EmMobileActivityConstant {
    /**
     * These repeat values from EmMainActivityConstant, so a handler receiving both kinds could not
     * tell them apart by value.
     */
    public static final int UPDATEOVER             = 257;
    public static final int UPDATESHOW             = 258;
    public static final int UPDATEFILESUCCESS      = 259;
    public static final int UPDATEFILEFAIL         = 260;
    public static final int UPDATEFAIL             = 261;
    public static final int KEEPCONNECTIONALIVE    = 262;
  }

  // EmVCardActivity.java
  public static class EmVCardActivityConstant {
    /**
     * 528 lies outside the numeric ranges used by the other activity classes.
     */
    public static final int CARDUPDATE             = 528;
  }

  // EmContactChatView.java
  public static class EmContactChatViewConstant {
    public static final int REFRESHCHATLIST        = 257;
    /**
     * A distance threshold rather than a message code; its value 50 equals FLING_MIN_Y_DISTANCE,
     * but the two fields are independent.
     */
    public static final int TOUCH_SLOP             = 50;
  }

  public static class Gloab {
    /**
     * Action string; the sender and the receiver must use this exact text for the two to match.
     */
    public static final String APPEXIT="com.pelvevik.mobile.action.exitapp";
    public static final String SAMEPICVER="samepicver";
    /**
     * Mutable process-wide flag that starts false; any code can set it, and it keeps its value
     * until changed.
     */
    public static boolean EnContactChatActivity_isClickEmail=false;
  }

  public static class DownloadServiceConstant {
    /**
     * Numbered from 1, so 0 is never one of these codes.
     */
    public static final int UPDATEFILESUCCESS      = 1;
    public static final int UPDATEFILEFAIL         = 2;
    public static final int UPDATENOTICATION       = 3;
  }

  // EmContactAdapter.java
  public static class EmContactAdapterConstant {
    /**
     * Item type codes 4096 to 4101, consecutive and clear of every other numeric range in this
     * file.
     */
    public static final int ITEMTYPE               = 4096;
    public static final int ITEMFIRST              = 4097;
    public static final int ITEMGROUPMEMBER        = 4098;
    public static final int ITEMROLETYPE           = 4099;
    public static final int ITEMCHATLAST           = 4100;
    public static final int ITEMPROMPT             = 4101;
  }

  public static class EmLoginActivityConstant {
    /**
     * Validation results: 0 means both fields pass, the username errors are 1 and 2 and the
     * password errors 256 and 272, so a username code and a password code never share a value.
     */
    public static final int ERROR_MESSAGE_USERNAME_IS_NULL    = 1;
    public static final int ERROR_MESSAGE_USERNAME_IS_INVALID = 2;
    public static final int ERROR_MESSAGE_PASSWORD_IS_NULL    = 256;
    public static final int ERROR_MESSAGE_PASSWORD_IS_INVALID = 272;
    public static final int VALID_USERANME_AND_PASSWORD       = 0;

    /**
     * Dialog ids 1 to 4 reuse values of the validation codes above; they belong to a separate set
     * and must not be compared with those codes.
     */
    public static final int DIALOG_ID_EXIT_DIALOG             = 1;
    public static final int DIALOG_ID_LOGIN_FAIL              = 2;
    public static final int DIALOG_ID_SOFT_UPDATE_NETCANNOTUSE = 3;
    public static final int DIALOG_ID_LOGIN_OFFLINE_FAIL       = 4;

  }

  public static class EmImageSelectorActivityConstant {
    /**
     * MIME type pattern matching any image subtype.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";
  }

  public static class EmLoginLoadingActivityConstant {
    /**
     * Shares the value 4 with DIALOG_ID_LOGIN_OFFLINE_FAIL, so compare it only within its own
     * class.
     */
    public static final int ROSTERVERSIONOVER             = 4;
  }
  public static class EmLoadingRosterActivityConstant {
    public static final String TAG             = "EmLoadingRosterActivity";
  }

}
