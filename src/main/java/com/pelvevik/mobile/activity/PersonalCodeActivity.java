/*
 * Shows the phone number a verification code was sent to and takes a six-digit code. The code is
 * then used either to bind that phone to the current account or to register and log in with it.
 * Network work runs on pool threads or a plain thread, and each reports back by posting numbered
 * messages to uiHandler, which does all the view work. After registration succeeds, the
 * credentials are stored and a login starts through EmNetManager. Its HandleLogin and
 * HandleRosterInfo callbacks post further messages that pick the next screen. The fields
 * responses, regInfo, errorCode and isVerifyNoTimeout are written by worker threads and read by
 * the handler; a delayed message 5 reports a timeout unless a reply cleared isVerifyNoTimeout
 * first.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.RegisterInfo;
import com.pelvevik.mobile.inter.EmAccountInterface;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmRosterInterface;
import com.pelvevik.mobile.packet.EmCompanyName;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.SocketClient;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.pelvevik.mobile.util.TimeCountDown;
import com.pelvevik.mobile.util.XMLParserUtils;
import com.pelvevik.mobile.util.NetUtils;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * @ClassName: PersonalCodeActivity
 * @Description: 验证码验证界面
 */

public class PersonalCodeActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener,TextWatcher,
             EmAccountInterface, EmLoginResultInterface, EmRosterInterface,ISimpleDialogListener, ISimpleDialogCancelListener{

	/**
	 * Message codes posted by HandleLogin and HandleRosterInfo; they must stay distinct from the
	 * literal codes 1 to 7 that uiHandler also dispatches on.
	 */
	protected static final int LOGINWITHINFO = 326;
	public static final int PHONE_USER_REGISTER = 1028;
	protected static final int SHOWLOGINFAIL = 324;
	protected static final int SHOWPWDWRONG = 325;

	private TextView tvPhoneNo = null;
	private EditText etCode = null;
	//下一步
	private Button btnNext = null;
	
	private Button btnSendAgain = null;
	private ImageButton ibDel = null;
	private String phoneNo = null;
	/**
	 * Prefix put before the number in tvPhoneNo; the send-again branch recovers the number from
	 * that label by searching for its first '1', so the prefix must not contain a '1'.
	 */
	private String countryCode = "+86  ";
	private TextView tvSendCodeAgain = null;
	private String code = null;
	/**
	 * Replaced by each countDown() call; the back key and message 6 cancel and revert it while
	 * btnSendAgain is not clickable.
	 */
	private TimeCountDown countDown = null;
	
	private EmNetManager emNetManager = null;
	/**
	 * Read from the extras; "ACCT" makes the back key send who 2305, and any non-empty value sends
	 * a successful bind to PersonalAcctManagerActivity instead of the main or product screen.
	 */
	private String whoBind = "";
	/**
	 * Read from the extras, 0 when absent; 769 or 1025 switches the verify type to 260 and the
	 * resend operator to "findpass", and skips storing the account id after verification.
	 */
	private int who = 0;
	/**
	 * When true, the next button binds the phone instead of registering, and the login callback is
	 * cleared in setView.
	 */
	private boolean isBindPhone = false;
	/**
	 * Request type passed to RegisterThread; it stays 258 unless who is 769 or 1025, and the
	 * change then lasts for the rest of the activity.
	 */
	private int type = 258;
	/**
	 * Set false by HandleLogin on a failed login; together with isSendAgain it makes the next
	 * button retry the login with stored credentials rather than verify the code again.
	 */
	private boolean isLoginSuccess = true;
	private boolean isSendAgain = false;
	 public static final int MORE_ACCT_BIND_PHONE = 4642;
	 /**
	  * Checked by message 5 thirty seconds after a request: true means no reply came, so the
	  * timeout toast shows. Workers clear it when a reply arrives, and message 5 clears it after
	  * one toast so later queued timeouts stay silent.
	  */
	 private boolean isVerifyNoTimeout = true;
	 /**
	  * Login name, taken from the extras, then replaced by the mobile number from the registration
	  * reply or the retry path; startLogin and HandleRosterInfo use it.
	  */
	 private String name = null;
	 private int domainType = 0;
	 /**
	  * Per-user folders under external storage, created in HandleLogin once the login succeeds.
	  */
	 private File headFile;
     private File imageFile;
     private File emailFile;
	
	@Override
	protected int getLayoutId(){
		return R.layout.personal_code;
	}
	
	@Override
	protected void findView(){
		tvPhoneNo = (TextView) findViewId(R.id.tv_phoneNo);
		etCode = (EditText) findViewId(R.id.et_personal_code);
		btnNext = (Button) findViewId(R.id.btn_code_next);
		// An empty or absent extra falls back to the stored default number, which then feeds the
		// label, the requests and the countdown.
		phoneNo = getIntent().getStringExtra("phoneNo");
		
		if (TextUtils.isEmpty(phoneNo)) {
		    phoneNo = IndividualSetting.getInstance().getDefaultNumber();
		}
		btnSendAgain = (Button) findViewId(R.id.btn_send_code_again);
		tvSendCodeAgain = (TextView) findViewId(R.id.tv_send_code_again);
		ibDel = (ImageButton) findViewId(R.id.ib_personal_del);
		
		// Views for the login button's text and progress state; the fields are declared just
		// below.
		tvNext  = (TextView) findViewId(R.id.logintext);
		tvLogining = (TextView) findViewId(R.id.loginingtext);
		pbLogin = (ProgressBar) findViewId(R.id.loginprogressbar);
	}
	
	ProgressBar pbLogin = null;
	TextView tvNext =null ;
	TextView tvLogining = null;
	
	@Override
	protected void setView(){
		// afterTextChanged posts message 1 on every edit, which shows the delete button only while
		// the field has text.
		etCode.addTextChangedListener(this);
		btnNext.setOnClickListener(this);
		btnSendAgain.setOnClickListener(this);
		ibDel.setOnClickListener(this);
		ibDel.setOnTouchListener(this);
		EmNetManager.getInstance().setLoginInterface(this);
		tvNext.setVisibility(View.VISIBLE);
		tvLogining.setVisibility(View.INVISIBLE);
		pbLogin.setVisibility(View.INVISIBLE);
		
		
		
		// setFlags replaces all paint flags, which drops anti-aliasing; the next line turns it
		// back on.
		tvSendCodeAgain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvSendCodeAgain.getPaint().setAntiAlias(true);
		
		// The label reads as the country prefix, two spaces, then the number.
		tvPhoneNo.setText(countryCode + phoneNo);
		emNetManager = EmNetManager.getInstance();
		
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so who keeps its default when the extra is
		// absent.
		if(bundle != null && bundle.getInt("who") != 0){
			who = bundle.getInt("who");
		}
		if(bundle != null && bundle.getBoolean("isBindPhone")){
			this.isBindPhone = true;
			// In binding mode no login callback is wanted, so the one set above is removed again.
			EmNetManager.getInstance().setLoginInterface(null);
		}
		if(bundle != null && !TextUtils.isEmpty(bundle.getString("whoBind"))){
			this.whoBind = bundle.getString("whoBind");
		}
		if(bundle != null){
		    if(!TextUtils.isEmpty(bundle.getString("name"))){
		        this.name = bundle.getString("name");
		    }
		    // The key is spelled "Domaintype", and the same key carries the value on to the next
		    // screen in message 7.
		    if(bundle.getInt("Domaintype") != 0){
		        this.domainType = bundle.getInt("Domaintype");
		    }
		}
		// A code was sent before this screen opened, so the 60-second resend countdown starts at
		// once.
		countDown();
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.ib_personal_del:
			etCode.setText("");
			etCode.requestFocus();
			break;
		case R.id.btn_code_next:
			code = etCode.getText().toString();
			String tip = "";
			// The code is rejected when empty, or unless it is exactly six characters taken from
			// digits and underscore: "123456" passes, while "12345" fails on length and "12a456"
			// fails the pattern.
			if (TextUtils.isEmpty(code)) {
				tip = getString(R.string.personal_input_code_tip);
			} else if (!(code.matches("^[0-9_]+$")) || code.length() != 6) {
				tip = getString(R.string.personal_error_code_tip);
			}
			
			if (!TextUtils.isEmpty(tip)) {
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				// Existing text is selected so that typing replaces it.
				if(!TextUtils.isEmpty(code)){
					etCode.selectAll();
				}
				etCode.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				// Toggles the soft keyboard so the user can correct the code at once.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			} else{
		        if(!NetUtils.enableNetwork(this)){
		        	Toast.makeText(this, R.string.netcannotuse, Toast.LENGTH_SHORT).show();
		        	return ;
		        }
		        
			    // Retry path: a login failed after a resend, so the code is not verified again,
			    // and the stored mobile and password for the jid are used to log in.
			    if(!isLoginSuccess && isSendAgain){
			        // a jid starting with a letter is replaced by the user jid
			        String jid = EmNetManager.jid;
                    Pattern pattern = Pattern.compile("[a-zA-Z]+");
				  if (!TextUtils.isEmpty(jid) ) {
					Matcher matcher = pattern.matcher(String.valueOf(jid.charAt(0)));
					if(matcher.matches()){
						jid = emNetManager.getUserJid();
						EmNetManager.jid = jid;
					}
				  }
			        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
			        // name and the static pwd are loaded from settings, the password keyed by the
			        // mobile number mapped from the jid.
			        name = instance.getMobile(jid);
			        pwd = instance.getPhonePwd(instance.getMobile(jid));
			        startLogin();
			        return ;
			    }
			    
			    // Arms the 30-second timeout (message 5); the waiting dialog is dismissed by
			    // messages 2 to 7, whichever comes first.
			    uiHandler.sendEmptyMessageDelayed(5, 30000);
				pbVerify = showWaitingDialog(R.string.verify_code);
				if(isBindPhone){
					// The bind result comes back through isBindSuccess as message 7.
					ThreadPoolManager.getInstance().addTask(new MobileBindThread(phoneNo,  code));
				} else{
					if (who == 769 || who == 1025){
						this.type = 260;
					}
					// RegisterThread answers with message 2 on failure or message 6 on success.
					ThreadPoolManager.getInstance().addTask(new RegisterThread(this.type, phoneNo, code));
				}
			}
			
			break;
		case R.id.btn_send_code_again:
		    if(!NetUtils.enableNetwork(this)){
                Toast.makeText(this, R.string.netcannotuse, Toast.LENGTH_SHORT).show();
                return ;
            }
			String tempCode = etCode.getText().toString();
			if (!TextUtils.isEmpty(tempCode)) {
				etCode.selectAll();
			}
			etCode.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			
			// Re-arms the timeout flag so the new 30-second timeout can report a missing reply.
			isVerifyNoTimeout = true;
			uiHandler.sendEmptyMessageDelayed(5, 30000);
			// Marks that a code was resent, which enables the retry-login path of the next button.
			isSendAgain = true;
			if(isBindPhone){
				// The bind branch restarts the countdown right away; the register branch restarts
				// it only when message 4 confirms the server sent the code.
				ThreadPoolManager.getInstance().addTask(new BindMobileThread(phoneNo));
				countDown();
			}else{
				String operator = "register";
				if (who == 769 || who == 1025){
					operator = "findpass";
				}
	
				// Takes the label text from its first '1'; the prefix has no '1', so a number
				// starting with 1 comes out whole. This local shadows the field of the same name.
				String phoneNo = tvPhoneNo.getText().toString().substring(tvPhoneNo.getText().toString().indexOf("1"));
				// SendCodeThread posts message 3 when the number already has an account and
				// message 4 when the code was sent.
				ThreadPoolManager.getInstance().addTask(new SendCodeThread(257, phoneNo, operator));
			}
			
			break;
		default:
		    
			break;
		}
		
	}
	
	@Override
	public void afterTextChanged(Editable s){
		// Posts to uiHandler instead of changing the view directly, so the delete button is
		// updated in the handler's message order.
		Message message = Message.obtain();
		message.what = 1;
		if(uiHandler !=null){
			uiHandler.sendMessage(message);
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after){
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count){
		
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages from worker
	 * threads are handled on the main thread, where views may be touched.
	 */
	Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 1){
				if(TextUtils.isEmpty(etCode.getText().toString())){
					ibDel.setVisibility(View.INVISIBLE);
				} else{
					ibDel.setVisibility(View.VISIBLE);
				}
			} else if(msg.what == 2){
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				Bundle data = (Bundle) msg.obj;
				int msgTip = data.getInt("msgTip");
				Toast.makeText(PersonalCodeActivity.this, msgTip, Toast.LENGTH_SHORT).show();
				etCode.selectAll();
				etCode.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			} else if(msg.what == 3){
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				Bundle data = (Bundle) msg.obj;
				int msgTip = data.getInt("msgTip");
				String tempPhoneNo = data.getString("loginId");
				Toast.makeText(PersonalCodeActivity.this, msgTip, Toast.LENGTH_LONG).show();

				Intent intentPwd = new Intent(PersonalCodeActivity.this, PersonalPwdActivity.class);
				intentPwd.putExtra("loginId", tempPhoneNo);
				startActivity(intentPwd);
				PersonalCodeActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
				finish();
			} else if(msg.what == 4){
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				countDown();
				
			} else if(msg.what == 5){
				if(isVerifyNoTimeout){
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					
					Toast.makeText(PersonalCodeActivity.this, R.string.verify_phone_fail, Toast.LENGTH_SHORT ).show();
					
					isVerifyNoTimeout = false;
				}
				
			}	 else if(msg.what == SHOWLOGINFAIL){
				
				// Skips the dialog when the activity is already finishing; pbDialog is the
				// progress dialog made in startLogin.
				if (isFinishing()) {
                    return;
                }
				
				pbDialog.dismiss();
				
				SimpleDialogFragment
                .createBuilder(PersonalCodeActivity.this, getSupportFragmentManager())
                .setTitle(R.string.dialog_login_tip)
                .setMessage(R.string.dialog_login_fail)
                .setPositiveButtonText(R.string.ok)
                .show();
				
			}  else if(msg.what == SHOWPWDWRONG){
				
				pbDialog.dismiss();

				SimpleDialogFragment
                .createBuilder(PersonalCodeActivity.this, getSupportFragmentManager())
                .setTitle(R.string.dialog_login_tip)
                .setMessage(R.string.dialog_login_wrong_info)
                .setPositiveButtonText(R.string.ok)
                .show();
			}  
			 else if(msg.what == LOGINWITHINFO){
				
			    pbDialog.dismiss();
			    MobclickAgent.onEvent(PersonalCodeActivity.this, "login"); 
				EmMainActivity.isLoginAction = true;
				Bundle bundle = msg.getData();
				Intent intentMain = new Intent();
				intentMain.putExtras(bundle);
				Intent intent = null;
				
				IndividualSetting setting = IndividualSetting.getInstance();
				String tempJid = EmNetManager.jid;
				 Pattern pattern = Pattern.compile("[a-zA-Z]+");
				 if (!TextUtils.isEmpty(tempJid) ) {
						Matcher matcher = pattern.matcher(String.valueOf(tempJid.charAt(0)));
						if(matcher.matches()){
							tempJid = emNetManager.getUserJid();
							EmNetManager.jid = tempJid;
						}
				 }
				
				// An account without stored setup goes to PersonalAccountSetActivity with who
				// 1027; otherwise it goes straight to EmMainActivity.
				if(!setting.isAccountSet(tempJid)){
					MobclickAgent.onEvent(PersonalCodeActivity.this, "register");
					intent = new Intent(PersonalCodeActivity.this, PersonalAccountSetActivity.class);
					intent.putExtra("who", 1027);
				} else{
					intent = new Intent(PersonalCodeActivity.this, EmMainActivity.class);
				}
				intent.putExtras(bundle);
				startActivity(intent);
				finish();

			} else if(msg.what == 6){
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				if(!btnSendAgain.isClickable()){
					countDown.cancel();
					countDown.revert();
				}
				startLogin();
			} else if (msg.what == 7) {
				isVerifyNoTimeout = false;
				String tip = getString(R.string.pwd_set_fail);
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				Bundle data = (Bundle) msg.obj;
				String result = data.getString("result");
				if ("result".equals(result)) {
					MobclickAgent.onEvent(PersonalCodeActivity.this, "bind_phone");
					tip = getString(R.string.pwd_set_success);
					
					IndividualSetting set = IndividualSetting.getInstance(EmApplication.mContext);
					String jid = EmNetManager.getInstance().getUserJid();
					EmMainActivity.updatePersonPhone(jid, phoneNo);
					set.setIsBindPhone(jid);
					set.setMobile(jid, phoneNo);
					Intent intent = new Intent();
					// With no whoBind, the product screen shows unless it was already shown and
					// the version code has not grown: stored 5 and current 6 gives the product
					// screen with all tips cleared. If reading the version fails, newVersion stays
					// 0.
					if(TextUtils.isEmpty(whoBind)){
						boolean isProductShow = set.isProductShow();
						int oldVersion =set.getAppVersion();
						int newVersion = 0 ;
						try {
							newVersion = getVersionCode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(isProductShow && newVersion <= oldVersion){
							intent.setClass(PersonalCodeActivity.this, EmMainActivity.class);
						}else{
							set.clearAllTip(jid);
							intent.setClass(PersonalCodeActivity.this, EmProductActivity.class);
						}
						if(!TextUtils.isEmpty(name)){
							intent.putExtra("name", name);
						}
						if(domainType != 0){
							intent.putExtra("Domaintype", domainType);
						}
						startActivity(intent);
						PersonalCodeActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
					} else {
						Intent intent1 = new Intent(PersonalCodeActivity.this, PersonalAcctManagerActivity.class);
						startActivity(intent1);
						PersonalCodeActivity.this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
					}
				
					finish();
				} else {
					Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				}
			}
			
			
			super.handleMessage(msg);
		}
	};
	/**
	 * TimeCountDown.btn and nowPhoneNo are static, so the countdown state is shared beyond this
	 * instance; it runs 60000 ms in 1000 ms ticks.
	 */
	public void countDown(){
		TimeCountDown.btn = btnSendAgain;
		countDown = new TimeCountDown(60 * 1000, 1000);
		countDown.start();
		TimeCountDown.nowPhoneNo = phoneNo;
	}
	
	DialogFragment pbDialog = null;
	/**
	 * Called from the next button and from message 6, both on the main thread, where the progress
	 * dialog is shown with request code 1. It sets the server address and port from settings, the
	 * service, and the name, pwd and resource for the login. It registers this activity for login
	 * and roster callbacks, then runs the blocking Login on a new thread.
	 */
	public void startLogin(){
		pbDialog = ((ProgressDialogFragment.ProgressDialogBuilder) ProgressDialogFragment.createBuilder(PersonalCodeActivity.this, getSupportFragmentManager()).setMessage(getString(R.string.loginloading) + "      ").setRequestCode(1)).show();
	
		// log in to the network
		IndividualSetting set = IndividualSetting.getInstance(this.getApplicationContext());
		EmNetManager.getInstance().setServSetting(set.getServAddr(), set.getServPort());
		EmNetManager.getInstance().setServerce("chatserver.example");
		EmNetManager.getInstance().setLoginInfo(name, pwd, "gloox2008");

		EmNetManager.getInstance().setLoginInterface(this);
		EmNetManager.getInstance().setRosterInterface(this);
		
		Thread thread = new Thread(new LoginThread());
		thread.start();
	}
	
	class LoginThread implements Runnable{

		public LoginThread(){
		}

		@Override
		public void run(){
			// Blocks until the login finishes; results arrive through HandleLogin and then
			// HandleRosterInfo.
			EmNetManager.getInstance().Login();
		}
	}
	
	/**
	 * Sends the code with the chosen type through SocketClient and parses responses[1]. A null
	 * reply gives errorCode -1, and -5 means a wrong code; each negative value posts message 2
	 * with a matching tip. A zero or positive value stores the password, sets name and pwd and
	 * posts message 6 one second later.
	 */
	class RegisterThread implements  Runnable{
		int type ;
		String phoneNo;
		String code;
		public RegisterThread(int type, String phoneNo, String code){
			this.type = type;
			this.phoneNo = phoneNo;
			this.code = code;
		}
		@Override
		public void run(){
			responses = SocketClient.getInstance().sendAndGetReply(type, phoneNo, code);
			// A reply cancels the pending timeout toast; a null reply sets the flag back to true
			// so the timeout still reports.
			isVerifyNoTimeout = false;
			if(responses == null){
				isVerifyNoTimeout = true;
				errorCode = -1;
			}else{
				regInfo = XMLParserUtils.getInstance().getAccountInfo(responses[1]);
				errorCode = Integer.parseInt(regInfo.getCode());
			}

			if (errorCode == -5) {
				int msgTip = R.string.personal_error_code;
				Bundle bundle = new Bundle();
				bundle.putInt("msgTip", msgTip);
				Message message = uiHandler.obtainMessage(2, bundle);
				uiHandler.sendMessage(message);
			} else if (errorCode < 0) {
				int msgTip = R.string.personal_register_fail;
				Bundle bundle = new Bundle();
				bundle.putInt("msgTip", msgTip);
				Message message = uiHandler.obtainMessage(2, bundle);
				uiHandler.sendMessage(message);
			} else {
				instance.setPhonePwd(regInfo.getMobileNo(), regInfo.getPassword());
				// The account id, cloud data, bind flag and mobile are stored only outside the 769
				// and 1025 flows, and only when the reply has an account id.
				if(who != 769 && who != 1025){
					String accountId = regInfo.getAccountId();
					if(!TextUtils.isEmpty(accountId)){
						// The jid is the account id joined to the fixed chat server domain, the
						// same domain startLogin uses.
						String jid = accountId + "@chatserver.example";
						instance.setPCloud(jid, regInfo.getpCloud());
						instance.setAccountId(phoneNo, accountId);
						instance.setIsBindPhone(jid);
						instance.setMobile(jid, phoneNo);
					}
				}
				
				EmLoginLoadingActivity.isCodeLogin = true;
				String mobileNo = regInfo.getMobileNo();
				String pwd = regInfo.getPassword();
				PersonalCodeActivity.this.name = mobileNo;
				// pwd is static, so it is shared with every instance and later read by startLogin
				// and HandleRosterInfo.
				PersonalCodeActivity.pwd = pwd;
				uiHandler.sendEmptyMessageDelayed(6, 1000);
			}
		
		}
		
	}
	class MobileBindThread implements Runnable{
		String code;
		String phoneNo;
		public MobileBindThread(String phoneNo, String code){
			this.phoneNo = phoneNo;
			this.code = code;
		}

		@Override
		public void run(){
			// Passes this activity as the callback, so the outcome returns through isBindSuccess.
			EmNetManager.getInstance().bindAccount(PersonalCodeActivity.this, 1, true, "mobile", code, phoneNo);
		}
		
	}
	
	String[] responses = null;
	RegisterInfo regInfo = null;
	/**
	 * Requests a new code with action 257. A null reply leaves the timeout armed. An error reply
	 * with code -6 posts message 3, and other error codes post nothing, so the timeout reports
	 * them. A non-error reply clears the timeout flag and posts message 4 one second later.
	 */
	class SendCodeThread implements Runnable{
		int action;
		String phoneNo;
		String operator;

		public SendCodeThread(int action, String phoneNo, String operator){
			this.action = action;
			this.phoneNo = phoneNo;
			this.operator = operator;
		}

		@Override
		public void run(){
			responses = SocketClient.getInstance().sendAndGetReply(257, phoneNo, operator);
			if(responses == null){
				isVerifyNoTimeout = true;
				return;
			}
			regInfo = XMLParserUtils.getInstance().getCodeInfo(responses[1]);
			errorCode = Integer.parseInt(regInfo.getCode());
			
			if("error".equals(regInfo.getResponseType())){
				if(errorCode == -6){
					int msgTip = R.string.personal_user_has_exist;
					
					Bundle bundle = new Bundle();
					bundle.putInt("msgTip", msgTip);
					bundle.putString("loginId", phoneNo);
					Message message = uiHandler.obtainMessage(3, bundle);
					uiHandler.sendMessage(message);
				}
			}else {
			    isVerifyNoTimeout = false;
			    uiHandler.sendEmptyMessageDelayed(4, 1000);
			}
		}
		
	}
	class BindMobileThread implements Runnable{
		String phoneNo;

		public BindMobileThread(String phoneNo){
			this.phoneNo = phoneNo;
		}

		@Override
		public void run(){
			 // Requests a new bind code; the timeout flag is cleared once the call returns,
			 // whatever its result.
			 EmNetManager.getInstance().getBindCode(phoneNo);
			 isVerifyNoTimeout = false;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(PersonalCodeActivity.this, PersonalRegisterPhoneActivity.class);
			if(!btnSendAgain.isClickable()){
				intent.putExtra("isCountDown", true);
				countDown.cancel();
				countDown.revert();
			}
			if(!TextUtils.isEmpty(whoBind) && whoBind.equals("ACCT")){
				intent.putExtra("who", 2305);
			} else{
				intent.putExtra("who", IndividualSetting.getInstance().getDefaultRequest());
			}
			intent.putExtra("phoneNo", phoneNo);
			startActivity(intent);
			PersonalCodeActivity.this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			PersonalCodeActivity.this.finish();
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void HandleLogin(int ret, String msg) { 
		EmNetManager.getInstance().setLoginInterface(null);
		EmNetManager.getInstance().logining = false;
		EmNetManager.connecting = false;
		if (ret == 0) 
		{
			EmNetManager.getInstance().setOnlineState(IndividualSetting.IndividualState.ONLINE);
			
			String jid = EmNetManager.jid;
			 Pattern pattern = Pattern.compile("[a-zA-Z]+");
			 if (!TextUtils.isEmpty(jid) ) {
					Matcher matcher = pattern.matcher(String.valueOf(jid.charAt(0)));
					if(matcher.matches()){
						jid = emNetManager.getUserJid();
						EmNetManager.jid = jid;
					}
			 }
			 headFile = new File(Environment.getExternalStorageDirectory(), ".263EM/"+jid+"/head");
             imageFile = new File(Environment.getExternalStorageDirectory(), ".263EM/"+jid+"/images");
             emailFile = new File(Environment.getExternalStorageDirectory(), ".263EM/"+jid+"/email");
             // mkdirs also creates any missing parent folders.
             if(!headFile.exists()){
                 headFile.mkdirs();
             }
             if(!imageFile.exists()){
                 imageFile.mkdirs();
             }
             if(!emailFile.exists()){
                 emailFile.mkdirs();
             }
			 IndividualSetting.getInstance().setState(IndividualSetting.IndividualState.ONLINE, jid);
			 }
		else if (ret == -1) 
		{
			isLoginSuccess = false;
			Message sendmsg = new Message();
			sendmsg.what = SHOWLOGINFAIL;
			uiHandler.sendMessage(sendmsg);
		}
		else if (ret == -2) 
		{
			isLoginSuccess = false;
			Message sendmsg = new Message();
			sendmsg.what = SHOWPWDWRONG;
			uiHandler.sendMessage(sendmsg);
		}
	}
	/**
	 * Shared by all instances of this class; set by the retry path and RegisterThread.
	 */
	private static String pwd = null;

	/**
	 * 用于呈现正在验证验证码
	 */
	Dialog pbVerify;

	/**
	 * Settings obtained while the activity is constructed, with the activity as context.
	 */
	IndividualSetting instance = IndividualSetting.getInstance(this);

	/**
	 * Written by RegisterThread and SendCodeThread; negative values mean failure.
	 */
	int errorCode;
	
	@Override
	public boolean isBindSuccess(String result){
		if(uiHandler != null){
			Bundle data = new Bundle();
			data.putString("result", result);
			Message message = uiHandler.obtainMessage(7, data);
			uiHandler.sendMessage(message);
		}
		return true;
	}					
	
	@Override
	public boolean onTouch(View v, MotionEvent event){
		switch (v.getId()) {
			case R.id.ib_personal_del:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ibDel.setBackgroundResource(R.drawable.delete_up);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ibDel.setBackgroundResource(R.drawable.delete_down);
				}
				break;
		}
		return false;
	} 
	
	/** 
     * 获取版本号 versionCode
     * @return versionCode
     * @throws Exception 
     */
    private int getVersionCode() throws Exception {
        // The caller catches the exception thrown when the package cannot be found and keeps 0.
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        return packInfo.versionCode;
    }
	
	@Override
	public void HandleRosterInfo(Roster roster, Collection<RosterEntry> rosters) {
		EmMainActivity.rosterEntries = rosters;
		if(EmMainActivity.rosterEntries != null){
		    EmNetManager.getInstance().sendUserPresence();
		}
		String tempJid = EmNetManager.jid;
		 Pattern pattern = Pattern.compile("[a-zA-Z]+");
		 if (!TextUtils.isEmpty(tempJid) ) {
				Matcher matcher = pattern.matcher(String.valueOf(tempJid.charAt(0)));
				if(matcher.matches()){
					tempJid = emNetManager.getUserJid();
					EmNetManager.jid =  tempJid;
				}
		 }
		 IndividualSetting set = IndividualSetting.getInstance();
		 set.setDefaultUserName(name);
		 // The password is saved under two keys: the name with '@' replaced by '#' plus the chat
		 // domain ("a@b" gives "a#b@" then the domain), and the normalized jid.
		 set.setDefaultPassword(pwd, name.replace('@', '#') + "@chatserver.example");
		 set.setDefaultPassword(pwd, tempJid);
		 if (who == 1025) {
			 set.setYIDPwd(tempJid, "");
		 }
		
		// quickhandle is false when a roster arrived; otherwise it comes from the stored setting.
		boolean quickhandle = false ;
		if(rosters != null){
		    quickhandle = false ;
		}else{
		     quickhandle = set.getQuickHandle();
		}
		// Unregistered so that later roster updates do not repeat the navigation.
		EmNetManager.getInstance().setRosterInterface(null);
		Bundle bundle = new Bundle();
		bundle.putBoolean("quickhandle", quickhandle);
		// Company details are fetched only with a network. Their URLs are copied into static
		// fields of EmMainActivity and into settings, and any exception is ignored, so the login
		// goes on without them.
		if(NetUtils.enableNetwork(this)){
		    try {
		        EmCompanyName emsaas = EmNetManager.getInstance().getCompanyName();
	            if(emsaas!=null){
	                bundle.putInt("Domaintype", emsaas.getDomaintype());
	                bundle.putString("Companyname", emsaas.getCompanyName());
	                EmMainActivity.basemailUrl = emsaas.getMailUrl();
	                EmMainActivity.balanceUrl = emsaas.getBalanceUrl();
	                EmMainActivity.bindUrl = emsaas.getBindUrl();
	                EmMainActivity.chargeUrl = emsaas.getChargeUrl();
	                EmMainActivity.globalUrl =emsaas.getGlobalUrl();
	                EmMainActivity.detailUrl =emsaas.getDetailUrl();
	                EmMainActivity.acctQueryUrl = emsaas.getAcctQueryUrl();
	                EmMainActivity.conferenceUrl = emsaas.getConferenceUrl();
	                IndividualSetting.getInstance().setBaseMailUrl(EmMainActivity.basemailUrl);
                    IndividualSetting.getInstance().setBalanceUrl(EmMainActivity.balanceUrl);
                    IndividualSetting.getInstance().setAcctQueryUrl(EmMainActivity.acctQueryUrl);
                    IndividualSetting.getInstance().setBindUrl(EmMainActivity.bindUrl);
                    IndividualSetting.getInstance().setChargeUrl(EmMainActivity.chargeUrl);
                    IndividualSetting.getInstance().setGlobalUrl(EmMainActivity.globalUrl);
                    IndividualSetting.getInstance().setDetailUrl(EmMainActivity.detailUrl);
                    IndividualSetting.getInstance().setCompanyName(emsaas.getCompanyName());

	            }
	         
            } catch (Exception e) {
            }
		}
		// The bundle becomes the extras of the next screen chosen in the LOGINWITHINFO branch.
		bundle.putString("name", name);
		bundle.putString("pwd", pwd);
		Message sendmsg = new Message();
		sendmsg.what = LOGINWITHINFO;
		sendmsg.setData(bundle);
		uiHandler.sendMessage(sendmsg);
	}

	/**
	 * Dialog callbacks required by the listener interfaces; the login progress dialog (request
	 * code 1) needs no action on its buttons or cancel.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onCancelled(int requestCode) {
	}
}
