/*
 * Runs the screen where the user enters a mobile number, either to register, to get a code for a
 * lost password, or to bind a phone to an existing account; the incoming "who" extra picks which
 * of these it does, which hint and links it shows, and where Back leads. On Next, a pool Runnable
 * applies a daily quota of at most 20 code requests per number, calls the server, and posts a
 * numbered message to uiHandler. uiHandler dismisses the waiting dialog and either shows a toast
 * or opens the code, password or login screen. A message posted 30 seconds after each Next click
 * reports a timeout unless a reply has cleared isVerifyNoTimeout first.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.RegisterInfo;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.util.SocketClient;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.pelvevik.mobile.util.XMLParserUtils;
import com.pelvevik.mobile.util.NetUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: 手机号码注册，通过已存在的手机号找回密码、绑定已存在的手机号
 */
public class PersonalRegisterPhoneActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {
    // 密码登录
    public static final int PHONE_REG_PWD_LOGIN = 0x501;

    // 邮箱登录
    public static final int PHONE_REG_EMAIL_LOGIN = 0x502;

    /**
     * Sent to the server as the reason when the entry value is 1025; the server's "already
     * registered" answer is then shown as "user does not exist".
     */
    public static final String REASON_FIND_PWD = "findpass";

    /**
     * Default reason for every non-bind send; message 6 checks it to log the register analytics
     * event.
     */
    public static final String REASON_REGISTER = "register";
    
    // 返回
    private RelativeLayout rlBack = null;

    // 手机号码输入框
    private EditText etPhoneNo = null;

    // 服务条款
    private TextView tvClause = null;

    // 下一步
    private Button btnNext = null;

    // 邮箱登录
    private TextView tvEmailLogin = null;

    // 删除
    private ImageButton ibDel = null;

    // 页面入口
    private int who = 0;
    
    // 账号
    private String name = null;

    /**
     * Password from the extras, forwarded to the code screen only on the bind route (message 2),
     * and only when non-empty.
     */
    private String pwd = null;
    // 手机号
    private String phoneNo = null;

    /**
     * Kept only when the extra is non-zero, and forwarded only on the bind route.
     */
    private int domainType = 0;

    // 是否是倒计时页面的重新发送
    private boolean isCountDown = false;
    
    // 是否验证超时
    private boolean isVerifyNoTimeout = true;

    /**
     * Raw server reply filled by MobileVerifyThread: index 0 is compared with "FINDPASSBACK", and
     * index 1 is parsed as XML.
     */
    String[] responses = null;

    /**
     * Parsed form of responses[1]; its code must be an integer string, because it goes through
     * Integer.parseInt.
     */
    RegisterInfo regInfo = null;

    // SharePerferences存储对象
    IndividualSetting setting = null;

    // 提示发送确认码
    Dialog pbVerify;

    @Override
    protected int getLayoutId() {
        return R.layout.personal_register_phone;
    }

    /**
     * Casts each view to the type the layout must give it; setView uses these fields, so this has
     * to run first.
     */
    @Override
    protected void findView() {
        rlBack = (RelativeLayout) findViewId(R.id.rl_personal_back);
        etPhoneNo = (EditText) findViewId(R.id.et_personal_phoneNo);
        tvClause = (TextView) findViewId(R.id.tv_personal_clause);
        btnNext = (Button) findViewId(R.id.btn_personal_next);
        tvEmailLogin = (TextView) findViewId(R.id.tv_Personal_email_login);
        ibDel = (ImageButton) findViewId(R.id.ib_personal_del);
    }

    /**
     * Wires the listeners, reads the extras into fields, and pre-fills the number; the base class
     * is expected to call this after findView.
     */
    @Override
    protected void setView() {
        rlBack.setOnTouchListener(this);
        rlBack.setOnClickListener(this);
        tvClause.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvClause.getPaint().setAntiAlias(true);
        tvClause.setOnClickListener(this);
        etPhoneNo.addTextChangedListener(this);
        btnNext.setOnClickListener(this);
        ibDel.setOnTouchListener(this);
        ibDel.setOnClickListener(this);

        setting = IndividualSetting.getInstance(this);

        Bundle bundle = getIntent().getExtras();
        // Only a non-zero "who" replaces the default 0; with no extras, goBack falls to its
        // default branch, which leads to PersonalShowActivity.
        if (null != bundle && 0 != bundle.getInt("who")) {
            who = bundle.getInt("who");
        }

        // Entry values 257 and 1026 get the alternative input hint; every other value keeps the
        // layout's own hint.
        if (257 == who || 1026 == who) {
            etPhoneNo.setHint(R.string.personal_phoneNo_input);
        }

        // The bind entries 1793 and 2305 hide the email-login link and never register a click
        // listener for it, so the link cannot be used on those routes.
        if (who == 1793 || who == 2305) {
            tvEmailLogin.setVisibility(View.INVISIBLE);
        } else {
            tvEmailLogin.setOnClickListener(this);
            tvEmailLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvEmailLogin.getPaint().setAntiAlias(true);
        }

        // Everything below needs extras; without a bundle the field is not pre-filled, not even
        // from the device number.
        if (null != bundle) {
            if (!TextUtils.isEmpty(bundle.getString("name"))) {
                name = bundle.getString("name");
            }
            if (!TextUtils.isEmpty(bundle.getString("pwd"))) {
                pwd = bundle.getString("pwd");
            }

            isCountDown = bundle.getBoolean("isCountDown");
            // A number passed in wins; only when it is missing or empty does the code fall back to
            // the SIM line number, and the cursor is put at the end of the pre-filled text.
            String number = bundle.getString("phoneNo");
            if (!TextUtils.isEmpty(number)) {
                phoneNo = number;
                etPhoneNo.setText(phoneNo);
                etPhoneNo.setSelection(phoneNo.length());
            } else {
                phoneNo = getSelfPhoneNo();
                if (!TextUtils.isEmpty(phoneNo)) {
                    etPhoneNo.setText(phoneNo);
                    etPhoneNo.setSelection(phoneNo.length());
                }
            }
            // Key case matters: "Domaintype" is read here and written back with the same spelling
            // in message 2.
            if(bundle.getInt("Domaintype") != 0){
                domainType = bundle.getInt("Domaintype");
            }
            
        }
    }
    
    /**
     * Description: 获取本机号码
     */
    public String getSelfPhoneNo() {
        // Returns the line number reported by the telephony service, which may be null or empty;
        // those values are returned as they are.
        TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
        String strSelfNo = mTelephonyMgr.getLine1Number();
        if (!TextUtils.isEmpty(strSelfNo)) {
            // Only a "+86" followed solely by digits is stripped: "+86123" becomes "123", while
            // "86123" or "+86 123" are left unchanged.
            Pattern pattern = Pattern.compile("^\\+86[0-9]+"); // 判断返回的手机号是否包含+86前缀
            Matcher matcher = pattern.matcher(strSelfNo);
            if (matcher.matches()) {
                strSelfNo = strSelfNo.split("\\+86")[1];
            }
        }
        return strSelfNo;
    }

    /**
     * Swaps the pressed and released drawables of the back arrow and the delete button on DOWN and
     * UP; other actions leave the drawable as it is.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	switch (v.getId()) {
		case R.id.rl_personal_back: {
			ImageView iv = (ImageView) this
					.findViewById(R.id.iv_personal_back);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		case R.id.ib_personal_del:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibDel.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibDel.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		default:
			break;
		}
        // Returning false lets the same touch go on to produce the click that onClick handles.
        return false;
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.rl_personal_back:
			goBack();
			break;
		case R.id.ib_personal_del:
			// Clearing the text fires afterTextChanged, which hides this delete button again
			// through message 1.
			etPhoneNo.setText("");
			etPhoneNo.requestFocus();
			break;
		case R.id.tv_personal_clause:
			Intent intentClause = new Intent(this, PersonalPolicyActivity.class);
			intentClause.putExtra("who", who);
			startActivity(intentClause);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			// Opening the terms closes this screen, so "who" is passed on for the terms page to
			// hand back.
			finish();	
			break;
		case R.id.btn_personal_next:
			// The edited text overwrites the field, so the bind route's message 2 later sends
			// exactly what was validated here.
			phoneNo = etPhoneNo.getText().toString();
			String tip = "";
			// Empty input gets the "enter a number" tip; non-empty input that NumberUtils rejects
			// gets the "wrong number" tip; the first tip found is the one shown.
			if (TextUtils.isEmpty(phoneNo)) {
				tip = getString(R.string.personal_input_phoneNo_tip);
			} else if (!NumberUtils.isMobileNO(phoneNo)) {
				tip = getString(R.string.personal_error_phoneNo_tip);
			}

			if (!TextUtils.isEmpty(tip)) {
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				// Selecting all of a bad number lets the next keystroke replace it; empty input
				// has nothing to select.
				if (!TextUtils.isEmpty(phoneNo)) {
					etPhoneNo.selectAll();
				}
				// 弹出软键盘
				InputMethodManager inputManager = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			} else {
				// Offline, nothing is saved, no timeout is armed and no dialog is shown.
				if (!NetUtils.enableNetwork(this)) {
					Toast.makeText(this, R.string.netcannotuse, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The number is stored as the default before any request, so it is kept even
					// if sending later fails.
					setting.setDefaultNumber(phoneNo);

					// 发送短信验证码，中间等待上完下一个界面
					// 隐藏键盘
					this.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					int type = 0x101;
					String reason = REASON_REGISTER;
					// Arms the timeout: message 4 fires after 30000 ms and shows the failure toast
					// only if no reply has set the flag to false by then.
					isVerifyNoTimeout = true;
					uiHandler.sendEmptyMessageDelayed(4, 30000);
					pbVerify = showWaitingDialog(R.string.verify_phone);
					// Only 1025 switches the reason to findpass; the bind entries send no SMS
					// request here.
					if (who == 1025) {
						reason = REASON_FIND_PWD;
					} else if (who == 1793 || who == 2305) {
						// 绑定手机
						ThreadPoolManager.getInstance().addTask(new BindCodeThread(setting, phoneNo));
						// Leaves the switch, so the bind route never starts MobileVerifyThread.
						break;
					}
					// 发送短信
					ThreadPoolManager.getInstance().addTask(new MobileVerifyThread(type, phoneNo, reason));
				}
			}
			break;
		case R.id.tv_Personal_email_login:
			Intent intentEmailLogin = new Intent(this, PersonalLoginActivity.class);
			intentEmailLogin.putExtra("who", PHONE_REG_EMAIL_LOGIN);
			startActivity(intentEmailLogin);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			finish();
			break;
		default:break;
			
		}
    }

    /**
     * Posts message 1 so the handler can show or hide the delete button to match the current text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Message message = Message.obtain();
        message.what = 0x01;
        if (null != uiHandler) {
            uiHandler.sendMessage(message);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Back is consumed and handled by goBack, so the screen leaves through the same route-specific
     * navigation as the on-screen back control.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 当点击back键的时候
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 发送指定类型的注册码
    class MobileVerifyThread implements Runnable {
        /**
         * Holds the request type, number and reason captured at click time, so later edits to the
         * field do not change this request.
         */
        int type = 0;

        String phoneNo = "";

        String reason = "";

        public MobileVerifyThread(int type, String phoneNo, String reason) {
            this.type = type;
            this.phoneNo = phoneNo;
            this.reason = reason;
        }

        @Override
        public void run() {
            // Falls back to the application context when setting has not been initialised.
            if (null == setting) {
                setting = IndividualSetting.getInstance(EmApplication.mContext);
            }
            // Both callers run this on pool threads, so the blocking time fetch stays off the main
            // thread. If the fetch fails it returns 0, posts message 7, skips the daily reset and
            // still goes on to the quota check.
            long codeSaveTime = setting.getSendCodeTime(phoneNo);
            long nowTime = getNetTimeMill();  //获取网络时间

            // 86400000 ms is one day; for example, a stored time of 1000 resets only when the
            // fetched time exceeds 86401000, and the fresh time then starts the next window.
            if (nowTime > codeSaveTime + 86400000L) { // 超过一天清零
                setting.resetSendCode(phoneNo);
                //保存发送验证码时间
                setting.setSendCodeTime(phoneNo, nowTime);
            }
            // At 20 or more recorded sends in the window, the server is not contacted and message
            // 3 shows the over-limit tip.
            if (setting.getCodeTimes(phoneNo) >= 20) {
                Bundle bundle = new Bundle();
                bundle.putInt("msgTip", R.string.personal_over_times_code);
                Message message = uiHandler.obtainMessage(3, bundle);
                uiHandler.sendMessage(message);
            } else {
            	// setCodeTimes is called before the send, whatever the reply turns out to be.
            	setting.setCodeTimes(phoneNo);
                //发送验证码至服务器
                responses = SocketClient.getInstance().sendAndGetReply(type, phoneNo, reason);
                int tipMsp = R.string.code_send_fail;
                // A null reply means the send failed; the flag stays true, so if the screen is
                // still open, the 30-second message also shows its timeout toast.
                if (null == responses) { // 发送验证码失败
                    isVerifyNoTimeout = true;
                    Bundle bundle = new Bundle();
                    bundle.putInt("msgTip", R.string.code_send_fail);
                    Message message = uiHandler.obtainMessage(3, bundle);
                    uiHandler.sendMessage(message);
                } else {
                    // Any reply, error or not, cancels the effect of the pending timeout message.
                    isVerifyNoTimeout = false;
                    regInfo = XMLParserUtils.getInstance().getCodeInfo(responses[1]);
                    int errorCode = Integer.parseInt(regInfo.getCode());
                    if ("error".equals(regInfo.getResponseType())) {
                        // Code -6: for findpass only the "no such user" tip is shown. For
                        // register, message 5 is posted before message 3, so the handler opens
                        // password login with the number and then shows the "already exists"
                        // toast.
                        if (errorCode == -6) {// 当前手机号已被注册
                            if (REASON_FIND_PWD.equals(reason)) {
                                tipMsp = R.string.user_no_exist;
                            } else {
                                tipMsp = R.string.personal_user_has_exist;
                                Bundle bundle = new Bundle();
                                bundle.putString("loginId", phoneNo);
                                Message message = uiHandler.obtainMessage(5, bundle);
                                uiHandler.sendMessage(message);
                            }
                        } else if (errorCode == -5
                        		&& responses[0].equals("FINDPASSBACK")) {
                            tipMsp = R.string.code_send_fail;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("msgTip", tipMsp);
                        Message message = uiHandler.obtainMessage(3, bundle);
                        uiHandler.sendMessage(message);
                    } else { // 跳转到下一个界面，并携带参数，作倒计时处理
                        // A non-error reply hands the number and reason to message 6, which opens
                        // the code screen.
                        Bundle bundle = new Bundle();
                        bundle.putString("phoneNo", phoneNo);
                        bundle.putString("reason", reason);
                        Message message = uiHandler.obtainMessage(6, bundle);
                        uiHandler.sendMessage(message);
                    }
                }
            }
        }
    }

    // 发送验证码至服务器进行手机绑定
    class BindCodeThread implements Runnable {
        /**
         * Uses the setting passed in, with no fallback, so the caller must pass a non-null one;
         * the click handler passes the field set up in setView.
         */
        IndividualSetting settings;
        String phoneNo;
        public BindCodeThread(IndividualSetting setting, String phoneNo) {
            this.settings = setting;
            this.phoneNo = phoneNo;
        }

        @Override
        public void run() {
            // Applies the same one-day reset and 20-send limit as MobileVerifyThread.
            long codeSaveTime = settings.getSendCodeTime(phoneNo);
            long nowTime = getNetTimeMill();  //获取网络时间
            if (nowTime > codeSaveTime + 86400000L) { // 超过一天清零
                settings.resetSendCode(phoneNo);
                //保存发送验证码时间
                settings.setSendCodeTime(phoneNo, nowTime);
            }
            if (settings.getCodeTimes(phoneNo) >= 20) {
                Bundle bundle = new Bundle();
                bundle.putInt("msgTip", R.string.personal_over_times_code);
                Message message = uiHandler.obtainMessage(3, bundle);
                uiHandler.sendMessage(message);
            } else {
                settings.setCodeTimes(phoneNo);
                //发送绑定手机请求至服务器
                EmNetManager.getInstance().getBindCode(phoneNo);
                isVerifyNoTimeout = false;
                // 跳转到下一个界面，并携带参数，作倒计时处理
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessageDelayed(0x02, 1000);
                }
            }
        }
    }
    
    /**
     * Runs on the main thread and is the only place this screen changes views or navigates after a
     * worker finishes; each message code is set by the senders above.
     */
    Handler uiHandler = new Handler() {
    	public void handleMessage(Message msg) {
            if (msg.what == 0x01) { // 动态添加或删除删除按钮
                if (TextUtils.isEmpty(etPhoneNo.getText().toString())) {
                    ibDel.setVisibility(View.INVISIBLE);
                } else {
                    ibDel.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 0x02) { // 跳到下一个界面
                // Every message that ends a wait dismisses the dialog first, so the spinner does
                // not outlive the request.
                if (null != pbVerify && pbVerify.isShowing()) {
                    pbVerify.dismiss();
                }
                Intent intentShow = new Intent(PersonalRegisterPhoneActivity.this, PersonalCodeActivity.class);
                // Only the 2305 entry is marked "ACCT"; the 1793 entry reaches the same code
                // screen without that extra.
                if (who == 2305) {
                    intentShow.putExtra("whoBind", "ACCT");
                }

                if (!TextUtils.isEmpty(name)) {
                    intentShow.putExtra("name", name);
                }
                if (!TextUtils.isEmpty(pwd)) {
                    intentShow.putExtra("pwd", pwd);
                }
                if (domainType != 0) {
                    intentShow.putExtra("Domaintype", domainType);
                }
                intentShow.putExtra("isCountDown", isCountDown);
                // The bind route always sets isBindPhone to true and reads the number from the
                // field, not from the message.
                intentShow.putExtra("isBindPhone", true);
                intentShow.putExtra("phoneNo", phoneNo);
                startActivity(intentShow);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                finish();
            } else if (msg.what == 0x03) { // 发送短信失败提示
                if (null != pbVerify && pbVerify.isShowing()) {
                    pbVerify.dismiss();
                }
                // Messages 3 and 5 carry a Bundle in obj; the tip is a string resource id.
                Bundle bundle = (Bundle) msg.obj;
                int msgTip = bundle.getInt("msgTip");
                // 发送短信失败
                Toast.makeText(PersonalRegisterPhoneActivity.this, msgTip, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 0x04) { // 发送确认码超时
                // The flag is reset after the first toast, so the timeout toast appears at most
                // once for each armed request.
                if (isVerifyNoTimeout) {
                    if (null != pbVerify && pbVerify.isShowing()) {
                        pbVerify.dismiss();
                    }
                    Toast.makeText(PersonalRegisterPhoneActivity.this, R.string.verify_phone_fail, Toast.LENGTH_SHORT).show();
                    isVerifyNoTimeout = false;
                }
            } else if (msg.what == 0x05) { // 手机号码已存在，跳转到登录
                if (null != pbVerify && pbVerify.isShowing()) {
                    pbVerify.dismiss();
                }
                // Opens password login with PHONE_REG_PWD_LOGIN as "who" and the number as
                // loginId, then closes this screen.
                Bundle bundle = (Bundle) msg.obj;
                String mobileNo = bundle.getString("loginId");
                Intent intentPwd = new Intent(PersonalRegisterPhoneActivity.this, PersonalPwdActivity.class);
                intentPwd.putExtra("who", PHONE_REG_PWD_LOGIN);
                intentPwd.putExtra("loginId", mobileNo);
                startActivity(intentPwd);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                finish();
            } else if (msg.what == 0x06) { // 下一步 phoneNo
                if (null != pbVerify && pbVerify.isShowing()) {
                    pbVerify.dismiss();
                }
                Bundle bundle = (Bundle) msg.obj;
                String mobileNo = bundle.getString("phoneNo");
                String reasonData = bundle.getString("reason");
                
                Intent intentShow = new Intent(PersonalRegisterPhoneActivity.this, PersonalCodeActivity.class);
                // Message 6 is reached only from MobileVerifyThread, and there the reason is
                // findpass exactly when "who" is 1025, so the else branch always logs the register
                // event.
                if (who == 1025) {
                    intentShow.putExtra("who", 1025);
                } else if (reasonData.endsWith("register")) {
                    // 注册
                    MobclickAgent.onEvent(PersonalRegisterPhoneActivity.this, "register");
                }
                intentShow.putExtra("phoneNo", mobileNo);
                intentShow.putExtra("isCountDown", isCountDown);
                startActivity(intentShow);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                finish();
            } else if (msg.what == 0x07) { // 获取网络时间失败
            	 // Uses the application context, since the screen may already be closing when the
            	 // time fetch fails.
            	 if (null != pbVerify && pbVerify.isShowing()) {
                     pbVerify.dismiss();
                 }
            	 Toast.makeText(EmApplication.mContext, R.string.personal_failure_code_tip, Toast.LENGTH_SHORT).show();
            }
            // The base handler is still called after any branch runs, and also for codes that none
            // of the branches handle.
            super.handleMessage(msg);
        }
    };
    
    /**
     * Description: 获取网络时间
     */
    public long getNetTimeMill() {
        // Returns 0 on failure, and also when getDate finds no date header; a 0 makes the
        // daily-reset test in both threads false.
        long time = 0;
        try {
            URL url = new URL("http://www.bjtime.cn");//取得资源对象
            URLConnection uc = url.openConnection();//生成连接对象
            uc.connect(); //发出连接
            time = uc.getDate(); //取得网站日期时间
        } catch (Exception e) {
            // Posting message 7 only dismisses the dialog and shows a toast; the calling thread
            // still continues with the time 0.
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(0x07);
            }
        }
        return time;
    }
    
    // 返回上一页面
    private void goBack() {
        // Maps the entry value to the screen to return to and always finishes this one; 1025 and
        // 1026 both lead to login, while 257 and unknown values lead to PersonalShowActivity.
        switch (who) {
            case 257:
                Intent intentShow = new Intent(this, PersonalShowActivity.class);
                startActivity(intentShow);
                overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
                finish();
                break;
            case 1026:
                Intent intentLogin = new Intent(this, PersonalLoginActivity.class);
                startActivity(intentLogin);
                overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
                finish();
                break;
            case 1793:
                Intent intentShow1 = new Intent(this, PersonalBindPhoneActivity.class);
                startActivity(intentShow1);
                overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
                finish();
                break;
            case 2305:
                Intent intentBind = new Intent(this, PersonalAcctBindPhoneActivity.class);
                startActivity(intentBind);
                overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
                finish();
                break;
            case 1025:
                Intent intentPwd = new Intent(this, PersonalLoginActivity.class);
                startActivity(intentPwd);
                overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
                finish();
                break;
            // This branch covers 0, the value used when no "who" extra was given.
            default:
                Intent intentShow2 = new Intent(this, PersonalShowActivity.class);
                startActivity(intentShow2);
                overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
                finish();
                break;
        }
    }
}
