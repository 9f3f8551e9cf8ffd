/*
 * Lets a user set an avatar and a nickname, then moves on to the main screen or the product
 * screen. A picked picture comes back through onActivityResult and is wrapped in a VCard.
 * AcctPhotoSetThread uploads it on the thread pool and reports back as PHOTO_UPDATE on handler or
 * as message 5 on uiHandler. The nickname is sent by UserNickThread, which passes this activity as
 * the EmUserInterface, so isUpdateUserSuccess turns the reply into message 3. Both uploads arm a
 * 30-second message 2 and share isVerifyNoTimeout, which decides whether a late timeout still
 * shows its failure toast.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.EmUser;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.inter.EmUserInterface;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 普通用户头像昵称设置
 */
public class PersonalAccountSetActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher,EmUserInterface,View.OnTouchListener {

	/**
	 * Menu item id for the exit entry, matched in onMenuItemSelected.
	 */
	private static final int MENU_EXIT = 911;
	/**
	 * What-code for a successful avatar upload, sent by AcctPhotoSetThread and handled by handler
	 * in setView.
	 */
	public static final int PHOTO_UPDATE = 1537;
	/**
	 * Static flag raised just before the image selector opens; nothing in this class clears it.
	 */
	public static boolean PHOTO_ACCT_SET = false;
	/**
	 * While true, taps on either photo button do nothing; onActivityResult resets it to false for
	 * request code 5.
	 */
	public static boolean isselimage = false;
	/**
	 * The VCard last given to AcctPhotoSetThread. The PHOTO_UPDATE branch reads its avatar bytes,
	 * so it must be set before that message arrives.
	 */
	private VCard card;
	/**
	 * Waiting dialog shared by the avatar and nickname uploads; whichever result, failure or
	 * timeout comes first dismisses it.
	 */
	Dialog pbVerify;

	//头像按钮
	private ImageButton btnPhoto = null;
	//编辑头像按钮
	private ImageButton ibEditPhoto = null;
	//昵称删除图标
	private ImageButton ibDel = null;
	//昵称输入框
	private EditText etNickname = null;
	//完成按钮
	private Button btnDone = null;
	//昵称，点击完成的时候赋值
	private String nickname = null;
	//处理头像修改结果的消息处理类
	private Handler handler = null;
	//用户名，密码，域类型，由上个页面传递过来
	private String name = null;
	private String pwd = null;
	private int domainType = 0;
	//验证昵称是否超时
	private boolean isVerifyNoTimeout = true;

	@Override
	protected int getLayoutId() {
		return R.layout.personal_account_setting;
	}

	@Override
	protected void findView() {
		btnPhoto = (ImageButton) findViewId(R.id.btn_account_photo);
		ibEditPhoto = (ImageButton)findViewId(R.id.ib_edit_photo);
		etNickname = (EditText) findViewId(R.id.et_personal_nickname);
		btnDone = (Button) findViewId(R.id.btn_nickname_next);
		ibDel = (ImageButton) findViewId(R.id.ib_personal_nickname);
	}

	@Override
	protected void setView() {
		ibDel.setOnClickListener(this);
		ibDel.setOnTouchListener(this);
		btnPhoto.setOnClickListener(this);
		btnPhoto.setOnTouchListener(this);
		ibEditPhoto.setOnClickListener(this);
		etNickname.addTextChangedListener(this);
		btnDone.setOnClickListener(this);
		etNickname.setFocusable(true);
		// Extras only overwrite the defaults when they are non-empty, so a missing key leaves name
		// or pwd null and domainType 0. Those defaults are later treated as "not given" and are
		// not forwarded.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String tempName = bundle.getString("name");
			if (!TextUtils.isEmpty(tempName)) {
				name = tempName;
			}
			String tempPwd = bundle.getString("pwd");
			if (!TextUtils.isEmpty(tempPwd)) {
				pwd = tempPwd;
			}
			// getInt returns 0 for a missing key, so 0 doubles as "no domain type".
			if (bundle.getInt("Domaintype") != 0) {
				domainType = bundle.getInt("Domaintype");
			}
		}
		//用此Handler处理修改头像后的界面显示
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 修改头像信息，刷新UI
				case PHOTO_UPDATE: {
					// The upload has finished, so the waiting dialog goes first whatever happens
					// next.
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					// drawPhoto is cast to BitmapDrawable, so it must hold a bitmap-backed
					// drawable for this to work.
					if (EmApplication.drawPhoto != null) {
						Bitmap btMap = ((BitmapDrawable) EmApplication.drawPhoto).getBitmap();
						btMap = ImageUtils.effectRoundedCorner(btMap);
						ImageButton btPhoto = (ImageButton) findViewId(R.id.btn_account_photo);
						btPhoto.setBackgroundDrawable(new BitmapDrawable(btMap));
						// Keeps the avatar bytes that were just uploaded, Base64-encoded, in the
						// individual settings.
						IndividualSetting.getInstance().setAvatar(Base64.encodeBytes(card.getAvatar()));
						// 获取Jid
						final Pattern pattern = Pattern.compile("[a-zA-Z]+");
						// If the cached jid starts with a letter, it is replaced by getUserJid()
						// before saving; for example "abc..." is refreshed, while "123..." is kept
						// as is.
						if (!TextUtils.isEmpty(EmNetManager.jid)) {
							Matcher matcher = pattern.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
							if (matcher.matches()) {
								EmNetManager.jid = EmNetManager.getInstance().getUserJid();
							}
						}
						// 保存头像到本地
						ImageUtils.saveVCardAvator(EmNetManager.jid, card.getAvatar());
					}
				}
					break;
				}
			}
		};
	}
	
	/**
	 * 设置菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EXIT, 0, R.string.company_btn_offlogin).setIcon(R.drawable.iexitup);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXIT:
			// Finishes every tracked activity and sends the exit broadcast. MobclickAgent is told
			// about the kill before the process is ended, so these steps must stay ahead of
			// killProcess.
			for (Activity activity : EmApplication.activityList) {
				activity.finish();
			}
			Intent intent = new Intent();
			intent.setAction("com.pelvevik.mobile.action.exitapp");
			this.sendBroadcast(intent);
			MobclickAgent.onKillProcess(this);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_account_photo:
		case R.id.ib_edit_photo:
			// Keeps the keyboard hidden while the image selector is shown.
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (isselimage) {
				break;
			}
			// Request code 5 is the one onActivityResult checks for.
			if (NetUtils.enableNetwork(PersonalAccountSetActivity.this)) {
				PHOTO_ACCT_SET = true;
				Intent intentImg = new Intent();
				intentImg.setClass(this, EmImageSelectorActivity.class);
				startActivityForResult(intentImg, 5);
			} else {
				// With no network, shows a toast and then opens the wireless settings after 400
				// ms. The Timer runs this on its own background thread.
				EmApplication.showusable = true;
				Toast.makeText(PersonalAccountSetActivity.this,R.string.connectfailwithoutprompt, Toast.LENGTH_SHORT).show();
				// 延迟后打开无线网络设置
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						overridePendingTransition(R.anim.enter, R.anim.exit);
					}
				}, 400);
			}
			break;
		// 删除昵称
		case R.id.ib_personal_nickname:
			// Clearing the text also fires afterTextChanged, which hides the delete icon.
			etNickname.setText("");
			etNickname.requestFocus();
			break;
		// 设置昵称，在无网络连接的情况下给予提示
		case R.id.btn_nickname_next:
			if (!NetUtils.enableNetwork(PersonalAccountSetActivity.this)) {
				Toast.makeText(PersonalAccountSetActivity.this, R.string.netcannotuse, Toast.LENGTH_SHORT).show();
				break;
			}
			nickname = etNickname.getText().toString();
			String tip = "";
			// Rejects empty and whitespace-only names; "  " trims to "", so it gets the
			// blank-nickname tip.
			if (TextUtils.isEmpty(nickname) || 
					(!TextUtils.isEmpty(nickname)  
							&& TextUtils.isEmpty(nickname.trim()))) {
				tip = getString(R.string.personal_blank_nickname);
			} 
			if (!TextUtils.isEmpty(tip)) {
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				etNickname.setFocusable(true);
				// Forces the keyboard open so the user can retype straight away.
				InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				break;
			} else {
				// 设置个人信息的超时
				isVerifyNoTimeout = true;
				// The flag is reset first so that message 2, arriving 30 000 ms later, can still
				// report a timeout if no reply has come in.
				uiHandler.sendEmptyMessageDelayed(2, 30000);
				pbVerify = showWaitingDialog(R.string.verify_code);
				// 将用戶昵称添加到服务器
				ThreadPoolManager.getInstance().addTask(new UserNickThread(nickname));
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only positive result codes count as a picked image; RESULT_OK (-1) and RESULT_CANCELED
		// (0) both skip the upload.
		if (requestCode == 5) {
			isselimage = false;
			if (resultCode > 0) {
				// Prefers the live jid from EmNetManager and falls back to the cached static one
				// when that is empty.
				String jid = EmNetManager.getInstance().getUserJid();
				if (TextUtils.isEmpty(jid)) {
					jid = EmNetManager.jid;
				}
				// 头像修改是基于网络连接的
				if (NetUtils.enableNetwork(PersonalAccountSetActivity.this)) {
					PersonInfo pInfo = new PersonInfo(jid, name, "", "","",PersonInfo.STATETYPE.ONLINE, "");
					VCard vcard = pInfo.getSmackVCard();
					// With no existing card, builds a fresh one addressed from the user, with
					// picture version "1".
					if (vcard == null) {
						vcard = new VCard();
						vcard.setFrom(jid);
						vcard.setTo("chatserver.example");
						vcard.setPicVer("1");
					}
					// The avatar bytes come from the photo stream left in EmApplication by the
					// selector.
					vcard.setAvatar(EmApplication.streamPhoto.toByteArray());

					pbVerify = showWaitingDialog(R.string.please_waitting);
					// 设置个人信息的超时，30S
					isVerifyNoTimeout = true;
					// Same 30-second timeout as the nickname path; AcctPhotoSetThread clears the
					// flag once the upload returns.
					uiHandler.sendEmptyMessageDelayed(2, 30000);
					ThreadPoolManager.getInstance().addTask(new AcctPhotoSetThread(vcard));

				} else {
					Toast.makeText(PersonalAccountSetActivity.this,
							R.string.connectfailwithoutprompt,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Text changes are routed through uiHandler as message 1, which shows or hides the delete
		// icon.
		Message message = Message.obtain();
		message.what = 1;
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * 设置用户头像的任务，完成后通知界面刷新或提示失败
	 */
	class AcctPhotoSetThread implements Runnable {
		private VCard vcard;

		public AcctPhotoSetThread(VCard vcard) {
			this.vcard = vcard;
			// Also stores the card in the outer field, because the PHOTO_UPDATE branch of handler
			// reads it from there.
			card = vcard;
		}

		public void run() {

			// Blocks on the worker thread. Clearing the flag afterwards turns any later timeout
			// message into a no-op.
			boolean isSet = EmNetManager.getInstance().setUserVCard(vcard);
			isVerifyNoTimeout = false;
			if (isSet) {
				Message message = new Message();
				message.what = PHOTO_UPDATE;
				handler.sendMessage(message);
			} else {
				uiHandler.sendEmptyMessage(5);
			}
		}
	}
	
	// 提交用户昵称
	class UserNickThread implements Runnable {

		String nickname;
		/**
		 * The request object carries only the nickname.
		 */
		EmUser emUser = new EmUser();
		public UserNickThread(String nickname) {
			this.nickname = nickname;
			emUser.setNick(nickname);
		}

		public void run() {
			// The reply does not come back here; it arrives through this activity's
			// isUpdateUserSuccess.
			EmNetManager.getInstance().updateUserInfo(emUser,PersonalAccountSetActivity.this);
		}
	}
	
	/**
	 * Runs on the main thread. 1 refreshes the delete icon, 2 is the timeout, 3 is the nickname
	 * reply, 4 is a guarded failure and 5 is a failed avatar upload.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			//输入框编辑时，根据输入的文字是否为空来设置删除图标的显示
			if (msg.what == 1) {
				if (TextUtils.isEmpty(etNickname.getText().toString())) {
					ibDel.setVisibility(View.INVISIBLE);
				} else {
					ibDel.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 2) { // 超时提示窗口
				// Acts only if no reply has cleared the flag first, so a reply and a timeout never
				// both show a toast.
				if (isVerifyNoTimeout) {
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalAccountSetActivity.this, R.string.verify_phone_fail, Toast.LENGTH_SHORT).show();
					isVerifyNoTimeout = false;
				}
			} else if (msg.what == 3) { //提交个人资料到服务器的返回结果
					isVerifyNoTimeout = false;
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					// msg.obj is the Bundle built in isUpdateUserSuccess.
					String result = ((Bundle) msg.obj).getString("result");
					String tip = getString(R.string.pwd_set_fail);
					// Success only when the reply equals the literal "result"; any other string,
					// or null, gives the failure toast.
					if ("result".equals(result)) {
						tip = getString(R.string.pwd_set_success);
						IndividualSetting setting = IndividualSetting.getInstance();
						// 获取当前用户Jid
						String jid = EmNetManager.getInstance().getUserJid();
						// 标识用户资料完成然后计算之后登录的是否弹出提示资料完善窗口
						setting.setIsAccountSet(jid);
						// 保存昵称
						setting.setNick(jid,nickname);

						Intent intent = new Intent();
						// If getVersionCode throws, newVersion stays 0, which is not above any
						// non-negative stored version.
						int oldVersion = setting.getAppVersion();
						int newVersion = 0;
						try {
							newVersion = getVersionCode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						boolean isProductShow = setting.isProductShow();
						// 是否进入产品介绍界面
						if (isProductShow && newVersion <= oldVersion) {
							intent.setClass(PersonalAccountSetActivity.this,EmMainActivity.class);
						} else {
							// 清理所有应用提示
							setting.clearAllTip(jid);
							intent.setClass(PersonalAccountSetActivity.this,EmProductActivity.class);
						}
						
						//如果有用户名，密码，域类型，则传递给下一个页面
						if (!TextUtils.isEmpty(name)) {
							intent.putExtra("name", name);
						}
						if (!TextUtils.isEmpty(pwd)) {
							intent.putExtra("pwd", pwd);
						}
						if (domainType != 0) {
							intent.putExtra("Domaintype", domainType);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.enter, R.anim.exit);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					}
			} else if(msg.what == 4) {
				// Same guard as the timeout, so this failure toast appears at most once per
				// upload.
				if (isVerifyNoTimeout) {
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalAccountSetActivity.this, R.string.pwd_set_fail, Toast.LENGTH_SHORT).show();
					isVerifyNoTimeout = false;
				}
			} else if (msg.what == 5) { //设置头像失败
				// Unlike messages 2 and 4, this does not check isVerifyNoTimeout, so a timeout
				// toast may already have appeared.
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
            	Toast.makeText(PersonalAccountSetActivity.this, R.string.pwd_set_fail, Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	// 屏蔽返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows Back, so the user cannot leave this screen without finishing setup or using the
		// exit menu.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	//提交昵称结果处理
	@Override
	public boolean isUpdateUserSuccess(String result) {
		// Called with the nickname reply. The reply is wrapped in a Bundle and posted as message
		// 3, so the UI work happens on the main thread; it always returns false.
		if (uiHandler != null) {
			Bundle date = new Bundle();
			date.putString("result", result);
			Message message = uiHandler.obtainMessage(3, date);
			uiHandler.sendMessage(message);
		}
		return false;
	}
	/**
	 * 获取版本号
	 */
	private int getVersionCode() throws Exception {

		// Reads this app's own versionCode; a lookup failure is thrown to the caller.
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionCode;
	}
	//处理按下时的背景切换
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the click listener still fires after the pressed-state change.
		switch (v.getId()) {
		case R.id.btn_account_photo:
			// A dark overlay shows while the photo is pressed and hides on release or cancel.
			ImageView ivDark = (ImageView) findViewId(R.id.iv_photo_dark);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivDark.setVisibility(View.INVISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivDark.setVisibility(View.VISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				ivDark.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ib_personal_nickname:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibDel.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibDel.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		return false;
	}
}
