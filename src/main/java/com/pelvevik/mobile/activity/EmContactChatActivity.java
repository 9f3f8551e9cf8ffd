/*
 * Runs a one-to-one chat screen that works in one of two modes: instant messaging with a roster
 * contact identified by a jid, or text messaging to a bare phone number passed in the launch
 * extras. Each visible row lives in contactchatitems as a map of keys such as "type", "content",
 * "roletype" and "last", and ContactChatAdapter renders those maps. Stored history fills the list
 * in onCreate. After that, every new row is posted to uiHandler with what=1, whether it is an
 * incoming message, typed text or a sent picture, so the list only changes on the UI thread. The
 * EditText hint marks the input mode: a null hint means instant messaging, and the SMS hint string
 * means text messaging. A background thread keeps polling the SMS code and the account balance
 * until the exit paths clear mGetSMSCodeAndBalance.
 */
package com.pelvevik.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.ContactChatAdapter;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.packet.GetSMSCodeListener;
import com.pelvevik.mobile.packet.GetUserBalanceListener;
import com.pelvevik.mobile.packet.Send263SMSListener;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.Constant;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.FavoriteCharacterDialogFragment;
import com.pelvevik.mobile.util.IFavoriteCharacterDialogListener;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.widget.EmContactChatView;
import com.pelvevik.sip263.sip.Me95040;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Serves as the listener for its own views, text changes, list items, network chat and
 * mail-session callbacks, and dialog results. Most handlers therefore switch on a view id or a
 * request code, and share state through the fields below and through the visibility of the face
 * menu and the send-type menu.
 */
public class EmContactChatActivity extends FragmentActivity implements
		OnFocusChangeListener, OnItemLongClickListener, TextWatcher,
		OnClickListener, OnTouchListener, OnItemClickListener,
		EmChatInterface, EmSessionInterface,IFavoriteCharacterDialogListener,ISimpleDialogListener,ISimpleDialogCancelListener {

    private static final String TAG = EmContactChatActivity.class.getSimpleName();
	/**
	 * The activity request codes used here are 1 (login result), 2 (history screen), 6 (album
	 * pick), 8 (picture preview) and 10 (camera). REFRESH_CHAT_LIST is also 6, but it is a
	 * uiHandler message code and does not clash with these.
	 */
	private static final int PHOTO_PREVIEW_REQUEST_CODE = 8;
	private static final int VIEW_PHOTO_ALBUM_REQUEST_CODE = 6;
	private static final int OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE = 10;
	/**
	 * Set to the newest instance in onCreate. The SMS option handler uses it as the context for
	 * its toast.
	 */
	public static EmContactChatActivity instance = null;
	/**
	 * Static, so it outlives a single screen. When it is still true, onCreate switches the next
	 * chat straight into SMS input. Leaving SMS mode through faceviewclose resets it.
	 */
	public static boolean is263Sms = false;
	/**
	 * lasttime and first belong to addShowTime. first stays true until the first time label is
	 * produced, and lasttime holds the timestamp of the most recent label.
	 */
	boolean needNotification = true;
	Calendar lasttime = null;
	boolean first = true;
	/**
	 * Assigned only when the history screen reports that history was deleted. It is the jid that
	 * onKeyDown returns in its empty-list result.
	 */
	private String tempJid;
	private String jid;
	private String contextjid;
	private String cell,voice;
	private String email;
	private String contactName; // 用户名 
	private String contactNumber; //发短信的目标手机号
	private boolean mSend263SMSToContact; //是否发短信 
	List<EmContactChatView.ITEMRECORD> items;
	/**
	 * Backing list shared with ContactChatAdapter. Code that reads or changes it synchronizes on
	 * the list itself, because network callbacks and the UI thread both reach it.
	 */
	List<HashMap<String, Object>> contactchatitems = new ArrayList<HashMap<String, Object>>();

	/**
	 * HandleSessionResult reads this value to decide which conversation EmMainActivity should
	 * record once the mail session is ready.
	 */
	int backtype = 0;//contactchat     ==0   vcardactivity  ==1  multiuserchatactivity  ==2   grouphomepanelactivity    ==3

	private static final int REFRESH_CHAT_LIST = 6;
	/**
	 * Holds the target file URI between the camera launch in onClick and the RESULT_OK branch in
	 * onActivityResult, which hands it to SendPicture.
	 */
	private Uri imageCapturedUri;
	private Handler uiHandler;
	ContactChatAdapter listItemchatAdapter;
	private File imageFile;
	private File headFile;
	private File emailFile;
    private int index;
    /**
     * The order matters. onListItemSelected treats index 0 as the device's own SMS app and index 1
     * as the in-app SMS input.
     */
    private final String[] smsSendArrayChoices = { "普通短信", "SMS短信" };
    /**
     * Has to be assigned before ShowOptionsDialog runs. The dialog callback reads this field to
     * decide what the chosen index means.
     */
    private OptionsDialogType optionsDialogType;
    /**
     * Static and reset to false in every onCreate. afterTextChanged sets it once non-blank text is
     * typed. The IM send branch and the send button's pressed drawable both need it to be true.
     */
    public static boolean sendenable = false;
    private boolean isContactVcard = false;
    
    /**
     * Loop condition of the balance thread. onCreate clears it when the contact cannot be found,
     * and the back button and back key clear it on exit.
     */
    private boolean mGetSMSCodeAndBalance = true; //是否取用户余额和短信带的手机号。
    
    /**
     * Stays null until the asynchronous SMS-code callback answers. Send263SMS passes whatever
     * value it holds at that moment as the source number.
     */
    private String smsCode = null; //大陆发短信带的手机号
    private Thread mGetSMSCodeAndBalanceThread = null;
    /**
     * The starting value of 5.0 lets Send263SMS pass its 0.1 check before any balance has arrived.
     * Because 5.0 is not above 5, the polling thread also begins with 10-second waits.
     */
    protected double mBalanceDouble = 5.0; //用户余额
    String deviceName = "";
	@SuppressWarnings("static-access")
	void addShowTime(Calendar c) {
		String showtime = ChatContentUtil.getCurrentShowTime(lasttime, c,
				first);
		if (showtime != null) {
			first = false;
			lasttime = c;
			HashMap<String, Object> mappromtp = new HashMap<String, Object>();
			mappromtp.put("type", 7);
			mappromtp.put("content", showtime);
			mappromtp.put("jid", jid);
			synchronized (contactchatitems) {
				contactchatitems.add(mappromtp);
			}
		}

	}

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Clears the flag that the mail button sets, so each new chat screen starts with it false.
		Constant.Gloab.EnContactChatActivity_isClickEmail = false;
		super.onCreate(savedInstanceState);
		instance = this;
		deviceName = EmSystemFunction.getDeviceName();
		
		// Falls back to the getInstance overload that takes a Context when no shared settings
		// instance exists yet.
		IndividualSetting is = IndividualSetting.getInstance();
		if(is == null){
			is = IndividualSetting.getInstance(this);
		}
		boolean allowOrientation = is.getAllowOrientation();
		if(allowOrientation) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The no-title feature has to be requested before setContentView, or the window has
		// already been built.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.contactchat);

		Bundle bundle = getIntent().getExtras();
		// With no extras, jid stays null. Later steps then skip creating a chat session and load
		// history for a null jid.
		if (bundle != null) {
			isContactVcard = bundle.getBoolean("isContactVcard");
			mSend263SMSToContact = bundle.getBoolean("send263SMSToContact");
			// Contact-SMS mode: the screen shows a name and a number instead of a roster entry.
			// intialSend263SMSToContact hides the IM-only controls and switches the input into SMS
			// mode.
			if (mSend263SMSToContact) {
				contactName = bundle.getString("contact");
				contactNumber = bundle.getString("number");
				// In contact-SMS mode the jid is built from the phone number with the SMS domain.
				jid = contactNumber+"@sms.chatserver.example";
				
				intialSend263SMSToContact();
				
			} else {
				jid = bundle.getString("jid");
				contextjid = bundle.getString("contextjid");
				// getInt returns 0 when the key is missing, so backtype defaults to the plain-chat
				// value 0.
				Integer type = bundle.getInt("backtype");
				// Copies jid, context jid and back type into EmVCardActivity's static backups, so
				// that screen can restore them later.
				EmVCardActivity.jidBackup = jid;
				EmVCardActivity.contextjidBackup = contextjid;
				EmVCardActivity.backtypeBackup = type;
				if (type == null) {
					backtype = 0;
				} else {
					backtype = type;
				}
				
				// A jid that the main activity does not know ends the screen at once. The flag is
				// cleared and return skips all view wiring, so the balance thread never starts.
				PersonInfo info = EmMainActivity.getPerson(jid);
				if(info==null ){
					mGetSMSCodeAndBalance = false;
					finish();
                    return ;
				}
				contactName = info.getName();
				cell = info.getMobile();
				voice = info.getTelephone();
				// Personal accounts take the work e-mail from the contact's Smack vCard. Other
				// accounts derive it from the jid's local part, where each '#' becomes '@'.
				if (EmMainActivity.isPersonalAccount) {
					email = "";
					VCard vcard = info.getSmackVCard();
					if (vcard != null) {
						email = vcard.getEmailWork();
					}
				} else {
					email = jid.split("@")[0].replace("#", "@");
				}

				TextView chatroleText = (TextView) findViewById(R.id.chatroleText);
				chatroleText.setText(contactName);
			}
		}
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
		layout.setVisibility(RelativeLayout.INVISIBLE);

		RelativeLayout roleinfoLayout = (RelativeLayout) findViewById(R.id.roleinfo);
		roleinfoLayout.setOnClickListener(this);

		RelativeLayout backRelativeLayout = (RelativeLayout) findViewById(R.id.back_btn);
		backRelativeLayout.setOnClickListener(this);
		backRelativeLayout.setOnTouchListener(this);

		Button sendButton = (Button) findViewById(R.id.sendbtn);
		sendButton.setOnClickListener(this);
		sendButton.setOnTouchListener(this);
		// 0x64 alpha (100 of 255) shows the dimmed, disabled look. The same colour is used across
		// this class whenever the input holds no text.
		sendButton.setTextColor(0x64FFFFFF);
		sendenable = false;
		// The emoticon button appears only in IM mode. Contact-SMS mode leaves it hidden because
		// intialSend263SMSToContact has already hidden it.
		if (!mSend263SMSToContact) {
			ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
			faceviewButton.setOnClickListener(this);
			faceviewButton.setOnTouchListener(this);
			faceviewButton.setVisibility(View.VISIBLE);
		}

		ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
		faceviewcloseButton.setOnClickListener(this);
		faceviewcloseButton.setOnTouchListener(this);
		faceviewcloseButton.setVisibility(View.GONE);
		
		ImageButton favoriteCharacterButton = (ImageButton) findViewById(R.id.send_type_options_imageButton);
		favoriteCharacterButton.setOnClickListener(this);
		favoriteCharacterButton.setOnTouchListener(this);
		
		ImageButton contacthistorybtn = (ImageButton) findViewById(R.id.contacthistorybtn);
		contacthistorybtn.setOnClickListener(this);
		contacthistorybtn.setOnTouchListener(this);

		ImageButton mailbtn = (ImageButton) findViewById(R.id.mailbtn);
		mailbtn.setOnClickListener(this);
		mailbtn.setOnTouchListener(this);

		 ImageButton sms263btn = (ImageButton) findViewById(R.id.sms263btn);
		 sms263btn.setOnClickListener(this);
		 sms263btn.setOnTouchListener(this);
		ImageButton camerabtn = (ImageButton) findViewById(R.id.camerabtn);
		camerabtn.setOnClickListener(this);
		camerabtn.setOnTouchListener(this);

		ImageButton picbtn = (ImageButton) findViewById(R.id.picbtn);
		picbtn.setOnClickListener(this);
		picbtn.setOnTouchListener(this);

		// Lays out the 18 emoticon cells. Each cell's height is densityDpi*80/240, which is 80 px
		// at 240 dpi and 160 px at 480 dpi. Exactly one of the two branches runs, because the
		// conditions are complementary.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int Height = EmSystemFunction.getdensityDpi()*80/240;
		if(screenHeight >= screenWidth){
			// Portrait uses 6 columns of screenWidth/6 and 3 rows. On a 720 px wide screen each
			// cell is 120 px. Cells 7 and 13 start new rows below the previous row start, and the
			// rest of each row aligns its top with that start.
			int width = screenWidth / 6;
			RelativeLayout face1btnRL = (RelativeLayout)findViewById(R.id.face1btnRL);
			LayoutParams params = new LayoutParams(width,Height);
			face1btnRL.setLayoutParams(params);
			
			RelativeLayout face2btnRL = (RelativeLayout)findViewById(R.id.face2btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face1btnRL);
			face2btnRL.setLayoutParams(params);
			
			RelativeLayout face3btnRL = (RelativeLayout)findViewById(R.id.face3btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face2btnRL);
			face3btnRL.setLayoutParams(params);
			
			RelativeLayout face4btnRL = (RelativeLayout)findViewById(R.id.face4btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face3btnRL);
			face4btnRL.setLayoutParams(params);
			
			RelativeLayout face5btnRL = (RelativeLayout)findViewById(R.id.face5btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face4btnRL);
			face5btnRL.setLayoutParams(params);
			
			RelativeLayout face6btnRL = (RelativeLayout)findViewById(R.id.face6btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face5btnRL);
			face6btnRL.setLayoutParams(params);
			
			RelativeLayout face7btnRL = (RelativeLayout)findViewById(R.id.face7btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.BELOW,R.id.face1btnRL);
			face7btnRL.setLayoutParams(params);
			
			RelativeLayout face8btnRL = (RelativeLayout)findViewById(R.id.face8btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face7btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
			face8btnRL.setLayoutParams(params);
			
			RelativeLayout face9btnRL = (RelativeLayout)findViewById(R.id.face9btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face8btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
			face9btnRL.setLayoutParams(params);
			
			RelativeLayout face10btnRL = (RelativeLayout)findViewById(R.id.face10btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face9btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
			face10btnRL.setLayoutParams(params);

			RelativeLayout face11btnRL = (RelativeLayout)findViewById(R.id.face11btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face10btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
			face11btnRL.setLayoutParams(params);

			RelativeLayout face12btnRL = (RelativeLayout)findViewById(R.id.face12btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face11btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
			face12btnRL.setLayoutParams(params);
			
			RelativeLayout face13btnRL = (RelativeLayout)findViewById(R.id.face13btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.BELOW,R.id.face7btnRL);
			face13btnRL.setLayoutParams(params);
			
			RelativeLayout face14btnRL = (RelativeLayout)findViewById(R.id.face14btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face13btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
			face14btnRL.setLayoutParams(params);
			
			RelativeLayout face15btnRL = (RelativeLayout)findViewById(R.id.face15btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face14btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
			face15btnRL.setLayoutParams(params);
			
			RelativeLayout face16btnRL = (RelativeLayout)findViewById(R.id.face16btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face15btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
			face16btnRL.setLayoutParams(params);

			RelativeLayout face17btnRL = (RelativeLayout)findViewById(R.id.face17btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face16btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
			face17btnRL.setLayoutParams(params);

			RelativeLayout face18btnRL = (RelativeLayout)findViewById(R.id.face18btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face17btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
			face18btnRL.setLayoutParams(params);	
		}
		if(screenWidth > screenHeight){
			// Landscape uses 9 columns of screenWidth/9 and 2 rows. On a 1280 px wide screen each
			// cell is 142 px. Cell 10 starts the second row.
			int width = screenWidth / 9;
			RelativeLayout face1btnRL = (RelativeLayout)findViewById(R.id.face1btnRL);
			LayoutParams params = new LayoutParams(width,Height);
			face1btnRL.setLayoutParams(params);
			
			RelativeLayout face2btnRL = (RelativeLayout)findViewById(R.id.face2btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face1btnRL);
			face2btnRL.setLayoutParams(params);
			
			RelativeLayout face3btnRL = (RelativeLayout)findViewById(R.id.face3btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face2btnRL);
			face3btnRL.setLayoutParams(params);
			
			RelativeLayout face4btnRL = (RelativeLayout)findViewById(R.id.face4btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face3btnRL);
			face4btnRL.setLayoutParams(params);
			
			RelativeLayout face5btnRL = (RelativeLayout)findViewById(R.id.face5btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face4btnRL);
			face5btnRL.setLayoutParams(params);
			
			RelativeLayout face6btnRL = (RelativeLayout)findViewById(R.id.face6btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face5btnRL);
			face6btnRL.setLayoutParams(params);
			
			RelativeLayout face7btnRL = (RelativeLayout)findViewById(R.id.face7btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face6btnRL);
			face7btnRL.setLayoutParams(params);
			
			RelativeLayout face8btnRL = (RelativeLayout)findViewById(R.id.face8btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face7btnRL);
			face8btnRL.setLayoutParams(params);
			
			RelativeLayout face9btnRL = (RelativeLayout)findViewById(R.id.face9btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face8btnRL);
			face9btnRL.setLayoutParams(params);
			
			RelativeLayout face10btnRL = (RelativeLayout)findViewById(R.id.face10btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.BELOW,R.id.face1btnRL);
			face10btnRL.setLayoutParams(params);

			RelativeLayout face11btnRL = (RelativeLayout)findViewById(R.id.face11btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face10btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face11btnRL.setLayoutParams(params);

			RelativeLayout face12btnRL = (RelativeLayout)findViewById(R.id.face12btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face11btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face12btnRL.setLayoutParams(params);
			
			RelativeLayout face13btnRL = (RelativeLayout)findViewById(R.id.face13btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face12btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face13btnRL.setLayoutParams(params);
			
			RelativeLayout face14btnRL = (RelativeLayout)findViewById(R.id.face14btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face13btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face14btnRL.setLayoutParams(params);
			
			RelativeLayout face15btnRL = (RelativeLayout)findViewById(R.id.face15btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face14btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face15btnRL.setLayoutParams(params);
			
			RelativeLayout face16btnRL = (RelativeLayout)findViewById(R.id.face16btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face15btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face16btnRL.setLayoutParams(params);

			RelativeLayout face17btnRL = (RelativeLayout)findViewById(R.id.face17btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face16btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face17btnRL.setLayoutParams(params);

			RelativeLayout face18btnRL = (RelativeLayout)findViewById(R.id.face18btnRL);
			params = new LayoutParams(width,Height);
			params.addRule(RelativeLayout.RIGHT_OF,R.id.face17btnRL);
			params.addRule(RelativeLayout.ALIGN_TOP,R.id.face10btnRL);
			face18btnRL.setLayoutParams(params);	
		}

		// Every emoticon button sends its click to onClick's default branch, where the view id is
		// turned into an emoticon span.
		ImageButton face1button = (ImageButton) findViewById(R.id.face1btn);
		face1button.setOnClickListener(this);
		ImageButton face2button = (ImageButton) findViewById(R.id.face2btn);
		face2button.setOnClickListener(this);
		ImageButton face3button = (ImageButton) findViewById(R.id.face3btn);
		face3button.setOnClickListener(this);
		ImageButton face4button = (ImageButton) findViewById(R.id.face4btn);
		face4button.setOnClickListener(this);
		ImageButton face5button = (ImageButton) findViewById(R.id.face5btn);
		face5button.setOnClickListener(this);
		ImageButton face6button = (ImageButton) findViewById(R.id.face6btn);
		face6button.setOnClickListener(this);
		ImageButton face7button = (ImageButton) findViewById(R.id.face7btn);
		face7button.setOnClickListener(this);
		ImageButton face8button = (ImageButton) findViewById(R.id.face8btn);
		face8button.setOnClickListener(this);
		ImageButton face9button = (ImageButton) findViewById(R.id.face9btn);
		face9button.setOnClickListener(this);
		ImageButton face10button = (ImageButton) findViewById(R.id.face10btn);
		face10button.setOnClickListener(this);
		ImageButton face11button = (ImageButton) findViewById(R.id.face11btn);
		face11button.setOnClickListener(this);
		ImageButton face12button = (ImageButton) findViewById(R.id.face12btn);
		face12button.setOnClickListener(this);
		ImageButton face13button = (ImageButton) findViewById(R.id.face13btn);
		face13button.setOnClickListener(this);
		ImageButton face14button = (ImageButton) findViewById(R.id.face14btn);
		face14button.setOnClickListener(this);
		ImageButton face15button = (ImageButton) findViewById(R.id.face15btn);
		face15button.setOnClickListener(this);
		ImageButton face16button = (ImageButton) findViewById(R.id.face16btn);
		face16button.setOnClickListener(this);
		ImageButton face17button = (ImageButton) findViewById(R.id.face17btn);
		face17button.setOnClickListener(this);
		ImageButton face18button = (ImageButton) findViewById(R.id.face18btn);
		face18button.setOnClickListener(this);
		RelativeLayout titlelayout = (RelativeLayout) findViewById(R.id.titlelayout);
		titlelayout.setClickable(true);
		titlelayout.setOnClickListener(this);
		ListView lvChat = (ListView) findViewById(R.id.chatlist);
		lvChat.setOnItemLongClickListener(this);
		lvChat.setOnItemClickListener(this);

		listItemchatAdapter = new ContactChatAdapter(this, contactchatitems);
		lvChat.setAdapter(listItemchatAdapter);

		// With neither a mobile number nor an SMS contact number, the SMS, phone and cloud-call
		// buttons are dimmed to alpha 100 and get no listeners, so tapping them does nothing.
		if ((cell == null || cell.length() <= 0) && (TextUtils.isEmpty(contactNumber))) {
			ImageButton smsbtnButton = (ImageButton) findViewById(R.id.smsbtn);
			smsbtnButton.getBackground().setAlpha(100);
			ImageButton phonebtnButton = (ImageButton) findViewById(R.id.phonebtn);
			phonebtnButton.getBackground().setAlpha(100);
			ImageButton cloudcallbtnButton = (ImageButton) findViewById(R.id.cloudcallbtn);
			cloudcallbtnButton.getBackground().setAlpha(100);
		} else {
			ImageButton smsbtn = (ImageButton) findViewById(R.id.smsbtn);
			smsbtn.setOnTouchListener(this);
			smsbtn.setOnClickListener(this);
			smsbtn.getBackground().setAlpha(255);
			ImageButton phonebtn = (ImageButton) findViewById(R.id.phonebtn);
			phonebtn.setOnTouchListener(this);
			phonebtn.setOnClickListener(this);
			phonebtn.getBackground().setAlpha(255);
			ImageButton cloudcallbtn = (ImageButton) findViewById(R.id.cloudcallbtn);
			cloudcallbtn.setOnTouchListener(this);
			cloudcallbtn.setOnClickListener(this);
			cloudcallbtn.getBackground().setAlpha(255);
		}

		// 有电话号码时，允许拨号
		if (voice != null && voice.length() > 0) {
			ImageButton phonebtn = (ImageButton) findViewById(R.id.phonebtn);
			phonebtn.setOnTouchListener(this);
			phonebtn.setOnClickListener(this);
			phonebtn.getBackground().setAlpha(255);
			ImageButton cloudcallbtn = (ImageButton) findViewById(R.id.cloudcallbtn);
			cloudcallbtn.setOnTouchListener(this);
			cloudcallbtn.setOnClickListener(this);
			cloudcallbtn.getBackground().setAlpha(255);
		}

		EditText chatedit = (EditText) findViewById(R.id.chatedit);
		chatedit.setOnClickListener(this);
		chatedit.setOnTouchListener(this);
		chatedit.addTextChangedListener(this);
		chatedit.setOnFocusChangeListener(this);

		// Reads at most 20 stored records and walks the returned list from its last element to its
		// first. Each record may add a time-label row before its own row.
		ChatHistoryDao chd = new ChatHistoryDao(this);
		List<EmContactChatView.ITEMRECORD> histchats = chd.getChatHistoryByJid(jid,
				20);
		if (histchats != null) {
			for (int i = histchats.size() - 1; i >= 0; i--) {
				EmContactChatView.ITEMRECORD histchat = histchats.get(i);
				String chatcontent = histchat.text;
				addShowTime(histchat.c);
				HashMap<String, Object> mapChat = new HashMap<String, Object>();
				// roletype 1 marks the peer's side and 0 marks the user's own side. Rows whose
				// content holds a GUID are pictures: type 8 for received (with the uploader's jid)
				// and type 9 for sent. Type 6 is plain text.
				if (histchat.role == EmContactChatView.ROLE.PEER) {
					mapChat.put("roletype", 1);
				} else {
					mapChat.put("roletype", 0);
				}
				mapChat.put("contentType", histchat.contenttype);
				if (ChatContentUtil.ContainsGUID(chatcontent)) {
					if (histchat.role == EmContactChatView.ROLE.PEER) {
						mapChat.put("type", 8);
						mapChat.put("uploader", histchat.chatjid);
					} else {
						mapChat.put("type", 9);
					}
				} else {
					mapChat.put("type", 6);
				}
				mapChat.put("content", chatcontent);
				mapChat.put("jid", jid);
				synchronized (contactchatitems) {
					contactchatitems.add(mapChat);
				}
			}
			// Only the final history row is marked "last". The what=1 handler moves that flag when
			// new rows arrive.
			if (contactchatitems!= null && contactchatitems.size() > 0) {
				HashMap<String, Object> mapLastChat = contactchatitems
						.get(contactchatitems.size() - 1);
				mapLastChat.put("last", true);
			}
		}
		listItemchatAdapter.notifyDataSetChanged();

		ListView lv_chat = (ListView) findViewById(R.id.chatlist);
		lv_chat.setOnTouchListener(this);
		// Scrolls to the newest row. With an empty list this passes -1.
		lv_chat.setSelection(contactchatitems.size() - 1);
		// Created on the UI thread, so network callbacks can post here and the list and adapter
		// are only touched on the UI thread. Message codes: 1 appends a row, 2 refreshes presence
		// and avatars, 3 shows the picture-failure toast, 5 re-lays the list, and 6 only redraws.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case 1: {
					// Missing keys read as 0. Incoming messages from HandleChatMessage carry no
					// contentType, so their rows get contentType 0.
					Bundle getbundle = msg.getData();
					String content = getbundle.getString("content");
					int type = getbundle.getInt("type");
					int contentType = getbundle.getInt("contentType");
					int roletype = getbundle.getInt("roletype");
					HashMap<String, Object> mapChat = new HashMap<String, Object>();
					mapChat.put("type", type);
					mapChat.put("contentType", contentType);
					mapChat.put("roletype", roletype);
					mapChat.put("content", content);
					mapChat.put("last", true);
					mapChat.put("jid", jid);
					mapChat.put("imagebytes", null);
					// A received picture row starts with no bitmap. A sent picture row carries the
					// thumbnail that SendPicture made.
					if (type == 8) {
						mapChat.put("bitmap", null);
					} else if (type == 9) {
						mapChat.put("sentBitmap", getbundle.getParcelable("sentBitmap"));
					}
					synchronized (contactchatitems) {
		    			// The previous row loses its "last" mark only when the list already holds
		    			// at least two rows. A time label may then be added before the new row.
		    			if(contactchatitems.size() > 1) {
		    				HashMap<String, Object> mapLastChat = contactchatitems.get(contactchatitems.size() - 1);
		    				mapLastChat.put("last", false);
		    			}
						addShowTime(Calendar.getInstance());
						contactchatitems.add(mapChat);
					}
					listItemchatAdapter.notifyDataSetChanged();
					ListView lv = (ListView) findViewById(R.id.chatlist);
					lv.setSelection(contactchatitems.size() - 1);
					break;
				}
				// Updates only text rows (type 6). For each one it looks up the row's jid and
				// stores the drawable id for the contact's presence and the avatar bytes from the
				// cached vCard. Unknown states leave the old icon in place.
				case 2: {
					List<HashMap<String, Object>> contactchatitems = EmContactChatActivity.this.contactchatitems;
					synchronized (contactchatitems) {
						for (HashMap<String, Object> mapOne : EmContactChatActivity.this.contactchatitems) {
							int contenttype = (Integer) mapOne.get("type");
							if (contenttype == 6) {// 聊天内容
								String chatjid = (String) mapOne.get("jid");
								PersonInfo pinfo = EmMainActivity.getPerson(chatjid);
								if (pinfo != null) {
									if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
										mapOne.put("contactstateImage", R.drawable.offline);
									} else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
										mapOne.put("contactstateImage", R.drawable.online);
									} else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
										mapOne.put("contactstateImage", R.drawable.away);
									} else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
										mapOne.put("contactstateImage", R.drawable.busy);
									} else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
										mapOne.put("contactstateImage", R.drawable.smsonline);
									}
									if (pinfo.getVCard() == null) {
										mapOne.put("imagebytes", null);
									} else {
										mapOne.put("imagebytes", pinfo.getVCard().imagebytes);
									}
								}
							}
						}
						listItemchatAdapter.notifyDataSetChanged();
					}
					break;
				}
				case REFRESH_CHAT_LIST:
					listItemchatAdapter.notifyDataSetChanged();
					break;
				case 3:
					View view = getLayoutInflater().inflate(R.layout.toast, null);
			        ImageView iv = (ImageView) view.findViewById(R.id.iv_toast);
			        TextView tv = (TextView) view.findViewById(R.id.textview);
			        iv.setImageResource(R.drawable.tip_icon);
			        tv.setText(R.string.send_pic_fail);
			        Toast toast = new Toast(EmContactChatActivity.this);
			        toast.setDuration(Toast.LENGTH_SHORT);
			        toast.setView(view);
			        
			        toast.setGravity(Gravity.CENTER,0,0);
			        toast.show();
			        break;
				// Puts the list back between the tab bar and the input menu and scrolls to the
				// end. The emoticon button posts this after changing the input menu layout, so it
				// runs after that change.
				case 5: {
					ListView lv = (ListView) findViewById(R.id.chatlist);
					LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); 
					params.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
					params.addRule(RelativeLayout.BELOW, R.id.threetab);
					lv.setLayoutParams(params);
					lv.setSelection(contactchatitems.size() - 1);
					break;
				}
				}
				super.handleMessage(msg);
			}
		};

		// Registers this screen to receive messages for jid. The back button and back key undo
		// this with removeUserChat.
		if (jid != null) {
			EmNetManager.getInstance().createUserChat(jid, this);
		}
	    // Opens SMS input when the launch extras ask for it, or when the static flag is still set
	    // from an earlier screen.
	    if((bundle != null && bundle.getBoolean("isSend263SMS"))||is263Sms)
        {
                open263SMS();
        }
	    // A new polling thread is started on every onCreate that gets this far. It runs until
	    // mGetSMSCodeAndBalance becomes false.
	    mGetSMSCodeAndBalanceThread = new Thread(new getSMSCodeAndUserBalance());
	    mGetSMSCodeAndBalanceThread.start();
	    
	    LinearLayout threetabLinearLayout = (LinearLayout)findViewById(R.id.threetab);
	    RelativeLayout contactmenuRelativeLayout = (RelativeLayout)findViewById(R.id.contactchatmenu);
	    // The service account's chat hides both the tab bar and the whole input menu, so that
	    // conversation can only be read.
	    if(!TextUtils.isEmpty(jid) && jid.equals(EmMainActivity.serviceJid)) {
	    	threetabLinearLayout.setVisibility(View.GONE);
	    	contactmenuRelativeLayout.setVisibility(View.GONE);
	    }
	}

	@Override
	public void onClick(View v) {
		EditText chatbtEditText = (EditText) findViewById(R.id.chatedit);
		switch (v.getId()) {

		// Back button: hides the keyboard, unregisters the chat, sends what=294 with the jid and
		// PERSON type to EmMainActivity, and returns result 1 with isChatListEmpty when no rows
		// remain. It then stops the polling loop and finishes. In IM mode chatJid stays null when
		// jid is empty.
		case R.id.back_btn: {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(chatbtEditText.getWindowToken(), 0);
			String chatJid = null;
			if (mSend263SMSToContact) {
				// In contact-SMS mode the session jid is the SMS jid built in onCreate.
				chatJid = jid;
			} else if (jid != null && jid.length() > 0) {
				chatJid = jid;
			}
			EmNetManager.getInstance().removeUserChat(chatJid, this);
			Bundle bundle = new Bundle();
			bundle.putString("jid", chatJid);
			bundle.putInt("chattype", EmMainActivity.RECORDTYPE.PERSON.ordinal());
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.setData(bundle);
			sendmsg.what = 294;
			EmMainActivity.uiHandler.sendMessage(sendmsg);
			synchronized (contactchatitems) {
				if (contactchatitems.isEmpty()) {
					Intent mIntent = new Intent();
					mIntent.putExtra("jid", chatJid);
					mIntent.putExtra("chattype", "person");
					mIntent.putExtra("isChatListEmpty", true);
					setResult(1, mIntent);
				}
			}
			chatbtEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			mGetSMSCodeAndBalance = false;
			finish();
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			break;
		}

		// Opens history with request code 2. If the user deletes history there, onActivityResult
		// clears this list.
		case R.id.contacthistorybtn: {
			Intent historyIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("jid", jid);
			bundle.putInt("type", 0);
			historyIntent.putExtras(bundle);
			historyIntent.setClass(this, EmChatHistoryActivity.class);
			startActivityForResult(historyIntent, 2);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		}

		// Blank input sends nothing, and an offline state only prompts for login. A null hint
		// selects IM. The text is added to the list, sent, and then added to the session list,
		// which also clears the input. Otherwise, when the hint is the SMS hint, the text goes to
		// Send263SMS.
		case R.id.sendbtn: {
			String content = chatbtEditText.getText().toString();
			if (content != null && content.length() != 0) {
				if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
					EmMainActivity.promptToReLogin(this);
					break;
				}
				if (chatbtEditText.getHint() == null) {
					if (sendenable) {
						EmNetManager.getInstance().Set_IM_SMS_jid(jid);
						if (EmMainActivity.instance != null) {
							EmMainActivity.instance.Set_IM_SMS_jid(jid);
						}
						addToChatList(0, content);
						EmNetManager.getInstance().sendMessageToPeer(jid, content, this);
						addToSessionList(0, content, jid);
						MobclickAgent.onEvent(this, "send_message");
					}
				} else {
					Resources res = getResources();
					if (chatbtEditText.getHint().equals(res.getString(R.string.input_263_sms_info_text))) {
						Send263SMS(content);
						chatbtEditText.setText(null);
						chatbtEditText.requestFocus();
					}
				}
			}
			break;
		}

		// When both a mobile and a landline number exist, EmDialActivity offers the choice.
		// Otherwise the first non-empty of cell, voice and contactNumber is called, labelled with
		// the contact name, or with the number when there is no name. Any matching search result
		// is kept on EmCallManager first.
		case R.id.cloudcallbtn:
		case R.id.phonebtn: {
			if(TextUtils.isEmpty(cell) && TextUtils.isEmpty(voice) && TextUtils.isEmpty(contactNumber)) {
				Toast.makeText(this, R.string.contact_no_number,Toast.LENGTH_SHORT).show();
			}else{
                if(EmNetManager.getInstance().getOnlineState()==IndividualSetting.IndividualState.OFFLINE){
                    EmMainActivity.promptToReLogin(this);
                    break;
                }
				if (cell != null && voice != null && cell.length() > 0 && voice.length() > 0) {
					Intent mobileIntent = new Intent(this, EmDialActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("mobilePhoneNumber", cell);
					bundle.putString("telePhoneNumber", voice);
					mobileIntent.putExtras(bundle);
					startActivity(mobileIntent);

				} else {
					if(cell != null && cell.length() > 0) {
						SearchPerson searchPerson=EmMainActivity.instance.search(cell);
						if (searchPerson != null)
							EmCallManager.currentSearchPerson=searchPerson;
						if (contactName != null) {
							Me95040.getInstance(this).call(cell, contactName);
						} else {
							Me95040.getInstance(this).call(cell, cell);
						}
					} else if(voice != null && voice.length() > 0) {
						SearchPerson searchPerson=EmMainActivity.instance.search(voice);
						if (searchPerson != null)
							EmCallManager.currentSearchPerson=searchPerson;
						if (contactName != null) {
							Me95040.getInstance(this).call(voice, contactName);
						} else {
							Me95040.getInstance(this).call(voice, voice);
						}
					} else if(!TextUtils.isEmpty(contactNumber)){
						SearchPerson searchPerson=EmMainActivity.instance.search(contactNumber);
						if (searchPerson != null)
							EmCallManager.currentSearchPerson=searchPerson;
						if (contactName != null) {
							Me95040.getInstance(this).call(contactNumber, contactName);
						} else {
							Me95040.getInstance(this).call(contactNumber, contactNumber);
						}
					}
				}
			}
			break;
		}

		case R.id.sms263btn: {
			open263SMS();
			break;
		}
		// Tapping the title or the contact area jumps the list to its first row.
		case R.id.titlelayout:
		case R.id.roleinfo: {
			ListView lv = (ListView) findViewById(R.id.chatlist);
			lv.setSelection(0);
			break;
		}
		// Creates the user's head, images and email folders under external storage, then asks the
		// camera to write into a new UUID-prefixed .jpg temp file. If the temp file cannot be
		// created, the IOException is only logged and the camera is not launched.
		case R.id.camerabtn: {
			try {
				String userJID = EmNetManager.getInstance().getUserJidWithoutDomain();
				String filename = userJID + "/images/";
				String dirstr = "/mnt/sdcard/.263EM/" + filename;
				headFile = new File(Environment.getExternalStorageDirectory(), ".263EM/" + userJID + "/head");
				imageFile = new File(Environment.getExternalStorageDirectory(), ".263EM/" + userJID + "/images");
				emailFile = new File(Environment.getExternalStorageDirectory(), ".263EM/" + userJID + "/email");
				if (!headFile.exists()) {
					headFile.mkdirs();
				}
				if (!imageFile.exists()) {
					imageFile.mkdirs();
				}
				if (!emailFile.exists()) {
					emailFile.mkdirs();
				}

				// get uri from externalfile dirctory with a temp name
				imageCapturedUri = Uri.fromFile(File.createTempFile(UUID
						.randomUUID() + "", ".jpg", new File(dirstr)));

				Intent imageCaptureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// get attachment photo from camera
				imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						imageCapturedUri);

				startActivityForResult(imageCaptureIntent,
						OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE);
			} catch (IOException exception) {
				LogTool.out("Camera", exception.toString());
			}

			break;
		}

		// Picking from the gallery goes to a preview screen first (request 6, then 8). The camera
		// path sends directly.
		case R.id.picbtn: {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
			photoPickerIntent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(photoPickerIntent,
					VIEW_PHOTO_ALBUM_REQUEST_CODE);
			break;
		}

		// Shows the emoticon grid. TYPE_NULL stops the keyboard from reopening while the grid is
		// up. The input menu is placed above the grid at densityDpi*74/240 px, which is 74 px at
		// 240 dpi. The emoticon and close buttons swap places, and message 5 re-lays the list.
		case R.id.faceview: {
			EditText et = (EditText) findViewById(R.id.chatedit);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			et.setInputType(InputType.TYPE_NULL);

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
			layout.setVisibility(RelativeLayout.VISIBLE);

			int Height = EmSystemFunction.getdensityDpi()*74/240;
			RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
			LayoutParams chatparams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Height);
			chatparams.addRule(RelativeLayout.ABOVE, R.id.contactfacemenu);
			layoutchat.setLayoutParams(chatparams);

			
			ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
			faceviewButton.setVisibility(View.GONE);

			ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
			faceviewcloseButton.setVisibility(View.VISIBLE);
			

			RelativeLayout types_menu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
            types_menu_layout.setVisibility(View.GONE);
            
            Message message = new Message();
            message.what = 5;
            uiHandler.sendMessage(message);

			break;
		}
		// In SMS input, this button leaves SMS mode for plain IM input, except in contact-SMS
		// mode, where it reapplies SMS mode because that mode is all the screen offers. In IM
		// input it closes the emoticon grid.
		case R.id.faceviewclose: {
			Resources res = getResources();
			if(chatbtEditText.getHint() != null){
				if(chatbtEditText.getHint().equals(res.getString(R.string.input_263_sms_info_text))){
                    if(!mSend263SMSToContact) {
                        CloseTypeSelectAndOpenInput();
                        is263Sms = false;
                    } else {
                        open263SMS();
                    }
				}
			}else{
			    is263Sms = false;
				CloseFaceAndOpenInput();
			}
			
			break;
		}
		// Toggles the send-type menu based on its current visibility.
		case R.id.send_type_options_imageButton:{
		    
		    RelativeLayout types_menu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
		    if(types_menu_layout.getVisibility() == View.VISIBLE){
		        CloseTypeSelectAndOpenInput();
		    }
		    else{
		    	OpenTypeSelect();
		    }
			break;
		}
		case R.id.smsbtn:

			// The field is set before the dialog because onListItemSelected interprets the chosen
			// index through it.
			optionsDialogType = OptionsDialogType.ESMSSendOption;
            ShowOptionsDialog(smsSendArrayChoices, optionsDialogType);
			break;
		// With no e-mail address it shows a toast. Otherwise, depending on the per-user getAlone
		// setting, it either opens a mail app (a mailto SENDTO intent, with a plain-text SEND
		// intent as the fallback) or requests a web mail session, which comes back through
		// HandleSessionResult.
		case R.id.mailbtn: {
            if(TextUtils.isEmpty(email)) {
                Toast.makeText(this, R.string.contact_no_email,Toast.LENGTH_SHORT).show();
            }else{
                if(EmNetManager.getInstance().getOnlineState()==IndividualSetting.IndividualState.OFFLINE){
                    EmMainActivity.promptToReLogin(this);
                    break;
                }
            	Constant.Gloab.EnContactChatActivity_isClickEmail = true;
				boolean dao = IndividualSetting.getInstance().getAlone(EmNetManager.getInstance().getUserJid());
				if(dao){
					String mailto = String.format("mailto:%s", email);
					Uri uri = Uri.parse(mailto);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Intent intentShare = new Intent(Intent.ACTION_SEND);
						intentShare.setType("text/plain");
						String[] strEmailReciver = new String[] { email };
						intentShare.putExtra(Intent.EXTRA_EMAIL, strEmailReciver);
						startActivity(intentShare);
					}
					
				}else{
					EmNetManager.getInstance().getMailSession(this);
				}
			}
			break;
		}
		// Any other clicked view lands here, including the 18 emoticon buttons. getChatFace
		// returns null for ids that are not emoticons, so those clicks do nothing. An emoticon is
		// inserted at the cursor and the grid then closes.
		default: {
			SpannableString ss = ChatContentUtil.getChatFace(v.getId(), 28);
			if (ss != null) {

				int index = chatbtEditText.getSelectionStart();
				Editable editable = chatbtEditText.getText();
				editable.insert(index, ss);
				chatbtEditText.setFocusable(true);
                chatbtEditText.setFocusableInTouchMode(true);
				chatbtEditText.requestFocus();
				
				CloseFaceAndOpenInput();
			}
		}
		}
	}
	
	/**
	 * 打开类型选择菜单，关闭键盘
	 */
	void OpenTypeSelect(){
		Button sendButton = (Button) findViewById(R.id.sendbtn);
		EditText chatbtEditText = (EditText) findViewById(R.id.chatedit);		
		String str = chatbtEditText.getText().toString().trim();
		if (str != null && str.length() > 0) {
			sendButton.setTextColor(0xFFFFFFFF);
		} else {
			sendButton.setTextColor(0x64FFFFFF);
		}
		
		RelativeLayout sendtypeselectmenu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
		sendtypeselectmenu_layout.setVisibility(RelativeLayout.VISIBLE);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
		layout.setVisibility(RelativeLayout.GONE);
		
		ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
		if(mSend263SMSToContact){
		    faceviewButton.setVisibility(View.GONE);
		}else{
		    faceviewButton.setVisibility(View.VISIBLE);
		}
		
		
		ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
		faceviewcloseButton.setVisibility(View.GONE);
		
		int Height = EmSystemFunction.getdensityDpi()*74/240;
		RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
		LayoutParams chatparams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Height);
		chatparams.addRule(RelativeLayout.ABOVE, R.id.sendtypeselectmenu);
		layoutchat.setLayoutParams(chatparams);
		chatbtEditText.clearFocus();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatbtEditText.getWindowToken(), 0);
	}
	
	/**
	 * 切换到263短信输入模式
	 */
	void open263SMS() {
		is263Sms = true;

		Button sendButton = (Button) findViewById(R.id.sendbtn);
        EditText chatbtEditText = (EditText) findViewById(R.id.chatedit);       
        String str = chatbtEditText.getText().toString().trim();
        if (str != null && str.length() > 0) {
            sendButton.setTextColor(0xFFFFFFFF);
        } else {
            sendButton.setTextColor(0x64FFFFFF);
        }
		
		RelativeLayout types_menu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
		types_menu_layout.setVisibility(View.GONE);

		int Height = EmSystemFunction.getdensityDpi()*74/240;
		RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
		LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Height);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutchat.setLayoutParams(params1);

		ImageView sms_icon_imageButton = (ImageView) findViewById(R.id.sms_icon_image_button);
		sms_icon_imageButton.setVisibility(View.VISIBLE);
		ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
        faceviewButton.setVisibility(View.GONE);
        
        ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
        ImageButton favoriteCharacterButton = (ImageButton) findViewById(R.id.send_type_options_imageButton);
        if(!mSend263SMSToContact){
            favoriteCharacterButton.setVisibility(View.GONE);
            faceviewcloseButton.setBackgroundResource(R.drawable.btn_return_bg);
            faceviewcloseButton.setVisibility(View.VISIBLE);
        }else{
            favoriteCharacterButton.setVisibility(View.VISIBLE);
            faceviewcloseButton.setBackgroundResource(R.drawable.btn_face_up);
            faceviewcloseButton.setVisibility(View.GONE);
        }

		InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		chatbtEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		chatbtEditText.setHint(R.string.input_263_sms_info_text);
		chatbtEditText.setTextColor(Color.GRAY);
		chatbtEditText.setFocusable(true);
		chatbtEditText.setFocusableInTouchMode(true);
	}
	
	/**
	 * 关闭类型选择菜单，打开键盘
	 */
	void CloseTypeSelectAndOpenInput(){
	    Button sendButton = (Button) findViewById(R.id.sendbtn);
        EditText chatbtEditText = (EditText) findViewById(R.id.chatedit);       
        String str = chatbtEditText.getText().toString().trim();
        if (str != null && str.length() > 0) {
            sendButton.setTextColor(0xFFFFFFFF);
        } else {
            sendButton.setTextColor(0x64FFFFFF);
        }
        
        RelativeLayout types_menu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
        types_menu_layout.setVisibility(View.GONE);

        int Height = EmSystemFunction.getdensityDpi()*74/240;
        RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
        LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Height);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        layoutchat.setLayoutParams(params1);

        ListView lv = (ListView) findViewById(R.id.chatlist);
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
        params2.addRule(RelativeLayout.BELOW, R.id.threetab);
        lv.setLayoutParams(params2);
        
        ImageView sms_icon_imageButton = (ImageView) findViewById(R.id.sms_icon_image_button);
        sms_icon_imageButton.setVisibility(View.GONE);
        
        ImageButton favoriteCharacterButton = (ImageButton) findViewById(R.id.send_type_options_imageButton);
        favoriteCharacterButton.setVisibility(View.VISIBLE);
        
        ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
        if(!mSend263SMSToContact){
            faceviewButton.setVisibility(View.VISIBLE);
        }else{
            faceviewButton.setVisibility(View.GONE);
        }

        ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
        faceviewcloseButton.setVisibility(View.GONE);
        
        chatbtEditText.setHint(null);
        chatbtEditText.requestFocus();
        
        chatbtEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        systemService.showSoftInput(chatbtEditText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * 关闭表情菜单，打开键盘
	 */
	void CloseFaceAndOpenInput(){
	    
	    Button sendButton = (Button) findViewById(R.id.sendbtn);
        EditText chatbtEditText = (EditText) findViewById(R.id.chatedit);       
        String str = chatbtEditText.getText().toString().trim();
        if (str != null && str.length() > 0) {
            sendButton.setTextColor(0xFFFFFFFF);
        } else {
            sendButton.setTextColor(0x64FFFFFF);
        }
        
        RelativeLayout facemenu_layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
        facemenu_layout.setVisibility(View.GONE);
        
        RelativeLayout types_menu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
        types_menu_layout.setVisibility(View.GONE);

        int Height = EmSystemFunction.getdensityDpi()*74/240;
        RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
        LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Height);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        layoutchat.setLayoutParams(params1);

        ListView lv = (ListView) findViewById(R.id.chatlist);
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
        params2.addRule(RelativeLayout.BELOW, R.id.threetab);
        lv.setLayoutParams(params2);
        
        
        ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
        faceviewButton.setVisibility(View.VISIBLE);

        ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);

        faceviewcloseButton.setVisibility(View.GONE);
        
        chatbtEditText.requestFocus();
        
        chatbtEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        systemService.showSoftInput(chatbtEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		EditText chatbtEditText = (EditText) findViewById(R.id.chatedit);
		switch (v.getId()) {
		case R.id.sendbtn:
			// The send button shows no pressed state until afterTextChanged has set sendenable.
			if(sendenable == false)
				break;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_send_up);

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_send_down);

			}
			break;
		// Touching the input closes whichever menu is open and gives the input focus.
		case R.id.chatedit:{
			RelativeLayout sendtypeselectMenuLayout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
			RelativeLayout menulayout = (RelativeLayout) findViewById(R.id.contactfacemenu);
			if (sendtypeselectMenuLayout.getVisibility() == View.VISIBLE) {
                CloseTypeSelectAndOpenInput();
            }
			if(menulayout.getVisibility() == View.VISIBLE){
			    CloseFaceAndOpenInput();
			}
			chatbtEditText.setFocusable(true);
			chatbtEditText.setFocusableInTouchMode(true);
			chatbtEditText.requestFocus();
			
			ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
			RelativeLayout sendtypeselectmenu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
			if(chatbtEditText.getHint() == null && faceviewcloseButton.getVisibility() == View.VISIBLE && sendtypeselectmenu_layout.getVisibility() == View.VISIBLE){
			    CloseTypeSelectAndOpenInput();
			}
			
			break;
		}
		// Only ACTION_DOWN acts, ACTION_UP is skipped, and other actions such as moves match
		// neither check. A touch on the list hides the keyboard and collapses the emoticon grid,
		// or else the send-type menu. Collapsing the type menu also clears the hint, which leaves
		// SMS mode.
		case R.id.chatlist:
			if (event.getAction() != MotionEvent.ACTION_UP) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					EditText et = (EditText) findViewById(R.id.chatedit);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					et.setInputType(InputType.TYPE_CLASS_TEXT);
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
					RelativeLayout sendtypeselectmenu_Layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
                    if (layout.getVisibility() == RelativeLayout.VISIBLE) {
    					layout.setVisibility(RelativeLayout.INVISIBLE);
    
    					int Height = EmSystemFunction.getdensityDpi()*74/240;
    					RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
    					LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Height);
    					params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
    					layoutchat.setLayoutParams(params1);
    
    					ListView lv = (ListView) findViewById(R.id.chatlist);
    					LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    					params2.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
    					params2.addRule(RelativeLayout.BELOW, R.id.threetab);
    					lv.setLayoutParams(params2);
    					
    					ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
    					faceviewButton.setVisibility(View.VISIBLE);
    
    					ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
    					faceviewcloseButton.setVisibility(View.GONE);
    				}else if(sendtypeselectmenu_Layout.getVisibility() == RelativeLayout.VISIBLE){                        
                        Button sendButton = (Button) findViewById(R.id.sendbtn);     
                        String str = chatbtEditText.getText().toString().trim();
                        if (str != null && str.length() > 0) {
                            sendButton.setTextColor(0xFFFFFFFF);
                        } else {
                            sendButton.setTextColor(0x64FFFFFF);
                        }

                        sendtypeselectmenu_Layout.setVisibility(RelativeLayout.GONE);
    					
    					int height = EmSystemFunction.getdensityDpi()*74/240;
    					RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
    					LayoutParams layoutParams1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
    					layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
    					layoutchat.setLayoutParams(layoutParams1);
    
    					ListView lv = (ListView) findViewById(R.id.chatlist);
    					LayoutParams layoutParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    					layoutParams2.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
    					layoutParams2.addRule(RelativeLayout.BELOW, R.id.threetab);
    					lv.setLayoutParams(layoutParams2);
    					
    					ImageView smsImageView = (ImageView) findViewById(R.id.sms_icon_image_button);
    					smsImageView.setVisibility(View.GONE);
    
                        ImageButton favoriteCharacterButton = (ImageButton) findViewById(R.id.send_type_options_imageButton);
                        favoriteCharacterButton.setVisibility(View.VISIBLE);
    					
                        ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
                        if(!mSend263SMSToContact){
                            faceviewButton.setVisibility(View.VISIBLE);
                        }else{
                            faceviewButton.setVisibility(View.GONE);
                        }

    					ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
    					faceviewcloseButton.setVisibility(View.GONE);
    					chatbtEditText.setHint(null);
    					chatbtEditText.requestFocus();
    					chatbtEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    				}
				}
			}
			break;
		case R.id.faceview:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_face_up);

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_face_down);
				ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
				faceviewcloseButton.setBackgroundResource(R.drawable.btn_key_up);
			}
			break;
		// The close button uses return-arrow drawables while SMS mode is on and keyboard drawables
		// otherwise, matching the background set in open263SMS.
		case R.id.faceviewclose:
		    if (is263Sms) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.btn_return_up);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.btn_return_down);
                }
            }else{
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.btn_key_up);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.btn_key_down);
                }
            }
			break;
		case R.id.smsbtn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.tabmsgup);

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.tabmsgdown);
			}
			break;
		case R.id.phonebtn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.tabphoneup);

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.tabphonedown);
			}
			break;

		case R.id.mailbtn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.tabmailup);

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.tabmaildown);
			}
			break;
		case R.id.back_btn: {
			ImageView imageView = (ImageView) findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				imageView.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				imageView.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		}
		return false;
	}

	@Override
	public void HandleChatMessage(org.jivesoftware.smack.packet.Message message) {
		String body = ChatContentUtil.convertXmlStr(message.getBody());
		String chatcontent = ChatContentUtil.getChatContent(body);

		android.os.Message msg = new android.os.Message();
		msg.what = 1;
		Bundle data = new Bundle();
		if (ChatContentUtil.ContainsGUID(chatcontent)) {
			data.putInt("type", 8);
		} else {
			data.putInt("type", 6);
		}
		data.putInt("roletype", 1);
		data.putString("content", chatcontent);
		msg.setData(data);
		uiHandler.sendMessage(msg);
	}

	@SuppressWarnings("static-access")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In contact-SMS mode the back key does exactly what the back button does.
            if (mSend263SMSToContact) { onClick(findViewById(R.id.back_btn)); return true; }
            if(!mSend263SMSToContact){
                synchronized (contactchatitems) {
                    if (contactchatitems.isEmpty()) {
                        Intent mIntent = new Intent();
                        mIntent.putExtra("jid", tempJid);
                        mIntent.putExtra("chattype", "person");
                        mIntent.putExtra("isChatListEmpty", true);
                        setResult(1, mIntent);
                        overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
                    }
                }

                EditText et = (EditText) findViewById(R.id.chatedit);
                et.setInputType(InputType.TYPE_CLASS_TEXT);

                RelativeLayout faceMenuRelativeLayout = (RelativeLayout) findViewById(R.id.contactfacemenu);
                RelativeLayout sendtypeselectmenuLayout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
                // When the emoticon grid or the send-type menu is open, the first back press only
                // closes it and returns true, so the screen stays. A press with no menu open
                // unregisters the chat, notifies EmMainActivity and finishes.
                if(faceMenuRelativeLayout.getVisibility() == RelativeLayout.VISIBLE){
                    faceMenuRelativeLayout.setVisibility(RelativeLayout.INVISIBLE);
                    int height = EmSystemFunction.getdensityDpi()*74/240;
                    RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                    LayoutParams layoutParams1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                    layoutchat.setLayoutParams(layoutParams1);

                    ListView lv = (ListView) findViewById(R.id.chatlist);
                    LayoutParams layoutParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams2.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
                    layoutParams2.addRule(RelativeLayout.BELOW, R.id.threetab);
                    lv.setLayoutParams(layoutParams2);

                    ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
                    faceviewButton.setVisibility(View.VISIBLE);

                    ImageButton favoriteCharacterButton = (ImageButton) findViewById(R.id.send_type_options_imageButton);
                    favoriteCharacterButton.setVisibility(View.VISIBLE);

                    ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
                    faceviewcloseButton.setVisibility(View.GONE);
                    return true;
                }else if(sendtypeselectmenuLayout.getVisibility() == RelativeLayout.VISIBLE){                    
                    Button sendButton = (Button) findViewById(R.id.sendbtn);     
                    String str = et.getText().toString().trim();
                    if (str != null && str.length() > 0) {
                        sendButton.setTextColor(0xFFFFFFFF);
                    } else {
                        sendButton.setTextColor(0x64FFFFFF);
                    }

                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
                    layout.setVisibility(RelativeLayout.GONE);
                    
                    int height = EmSystemFunction.getdensityDpi()*74/240;
                    RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                    LayoutParams layoutParams1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height);
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                    layoutchat.setLayoutParams(layoutParams1);

                    ListView lv = (ListView) findViewById(R.id.chatlist);
                    LayoutParams layoutParams2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams2.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
                    layoutParams2.addRule(RelativeLayout.BELOW, R.id.threetab);
                    lv.setLayoutParams(layoutParams2);
                    
                    ImageView smsImageView = (ImageView) findViewById(R.id.sms_icon_image_button);
                    smsImageView.setVisibility(View.GONE);

                    ImageButton favoriteCharacterButton = (ImageButton) findViewById(R.id.send_type_options_imageButton);
                    favoriteCharacterButton.setVisibility(View.VISIBLE);
                    
                    ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
                    if(!mSend263SMSToContact){
                        faceviewButton.setVisibility(View.VISIBLE);
                    }else{
                        faceviewButton.setVisibility(View.GONE);
                    }

                    ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
                    faceviewcloseButton.setVisibility(View.GONE);

                    et.setHint(null);
                    et.requestFocus();
                    et.setInputType(InputType.TYPE_CLASS_TEXT);
                    return true;
                }else {
                    EmNetManager.getInstance().removeUserChat(jid, this);
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", jid);
                    bundle.putInt("chattype",EmMainActivity.RECORDTYPE.PERSON.ordinal());
                    android.os.Message sendmsg = new android.os.Message();
                    sendmsg.setData(bundle);
                    sendmsg.what = 294;
                    EmMainActivity.uiHandler.sendMessage(sendmsg);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                }
            }
			mGetSMSCodeAndBalance = false;
			finish();
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// On the home key it starts the launcher itself and marks the app as running in the
			// background. onResume clears that mark.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			EmMainActivity.runInBackGround = true;
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		EmMainActivity.runInBackGround = false;
		EmMainActivity.mapNotify.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		EditText et = (EditText) findViewById(R.id.chatedit);
		String str = et.getText().toString().trim();
		Button sendButton = (Button) findViewById(R.id.sendbtn);
		// In IM mode, emptiness is checked on the trimmed text but the length cap applies to the
		// raw text. Above 268 characters the text is cut to its first 267. For example, 300
		// characters become 267. The setText call runs this method again, and the shorter text
		// passes.
		if (et.getHint() == null) {
			if (str.length() == 0) {
				sendButton.setTextColor(0x64FFFFFF);
			} else {
				str = et.getText().toString();
				sendButton.setTextColor(0xFFFFFFFF);
				sendenable = true;
				if (str.length() > 268) {
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append(str.substring(0, 267));
					et.setText(stringBuffer.toString());
					et.requestFocus();
					et.setSelection(stringBuffer.length());
				}
			}
		} else {
			// In SMS mode the trimmed text is both measured and cut, so trailing spaces are
			// dropped whenever a cut happens.
			if (str.length() == 0) {
				sendButton.setTextColor(0x64FFFFFF);
			} else {
				sendButton.setTextColor(0xFFFFFFFF);
			}
			EmNetManager emNetManager = EmNetManager.getInstance();
			String userId = emNetManager.getUserJid();
			PersonInfo info = null;
			if (userId != null) {
				info = EmMainActivity.getPerson(userId);
			}
			// 短信末尾会附加自己的名字，最大长度相应减少
			int SMSMaxLength = 268;
			if (info != null) {
				String name = EmMainActivity.isPersonalAccount ? IndividualSetting.getInstance().getNick(EmNetManager.jid) : info.getName();
				if (name != null) {
					// SMS mode keeps room for the signature appended in Send263SMS (newline, dash,
					// own name). For a 4-character name the limit is 268 - (4 + 2) = 262, and
					// an over-long text is cut to 261. The limit shrinks only when the user's own
					// PersonInfo is found.
					SMSMaxLength = 268 - (name.length() + 2);
				}
			}
			if (str.length() > SMSMaxLength) {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(str.substring(0, SMSMaxLength - 1));
				et.setText(stringBuffer.toString());
				et.requestFocus();
				et.setSelection(stringBuffer.length());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView lv = (ListView) findViewById(R.id.chatlist);

		// Only picture rows (type 8 or 9) react. Their content is the picture's UUID, which
		// EmShowPicActivity receives together with the chat jid.
		if (parent == lv) {
			synchronized (contactchatitems) {
				if (contactchatitems != null && contactchatitems.size() > 0) {
					HashMap<String, Object> maplistItem = contactchatitems
							.get(position);
					if (maplistItem != null) {
						int type = (Integer) maplistItem.get("type");
						String content = (String) maplistItem.get("content");
						if (type == 8 || type == 9) {
							Intent intent = new Intent();
							intent.setClass(this, EmShowPicActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("content", content);
							bundle.putString("chatjid", jid);
							intent.putExtras(bundle);
							startActivity(intent);
							overridePendingTransition(R.anim.enter, R.anim.exit);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		// The first row never opens the copy screen, and returning false leaves the long press
		// unconsumed. Time rows (type 7) are consumed without doing anything.
		if (position == 0) {
			return false;
		}
		int type = 0;

		synchronized (contactchatitems) {
			type = (Integer) contactchatitems.get(position).get("type");
		}
		if (type == 7) {
			return true;
		}
		String copytext = (String) contactchatitems.get(position).get("content");

		// Removes a "name : " prefix but keeps the space after the colon. For "Bob : hi", indexOf
		// gives 3, so the substring starts at 5 and yields " hi".
		int indexofcopytext = copytext.indexOf(" : ");
		int len = copytext.length();
		if (indexofcopytext != -1)
			copytext = copytext.substring(indexofcopytext + 2, len);

		Intent intentMain = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("copytext", copytext);
		intentMain.putExtras(bundle);
		intentMain.setClass(this, EmCopyActivity.class);
		startActivity(intentMain);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 reports a login or reconnect outcome. Any positive code re-creates the chat
		// and shows success; 2 refreshes the main online state, and other positive codes post 291.
		// -1, -2 and -3 mark the user offline, showing a failure dialog or a warning screen with
		// the matching title and text.
		if (requestCode == 1) {
			if (resultCode > 0) {
				AlertUtils.showNetSuccessDialog(this);
				EmNetManager netManager = EmNetManager.getInstance();
				netManager.createUserChat(jid, this);
				
				if (resultCode == 2) {
					EmMainActivity.instance.updateonlinstate();
				} else {
					EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
					android.os.Message sendmsg = new android.os.Message();
					sendmsg.what = 291;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
				}
			} else if (resultCode == -1) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(this);
			} else if (resultCode == -2) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.loginfail)
						.toString());
				bundle.putString("content", getString(R.string.loginfailreason)
						.toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);

			} else if (resultCode == -3) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				Bundle bundle = new Bundle();
				bundle.putString("title",
						getString(R.string.netinterrupt));
				bundle.putString("content", getString(R.string.getdatafailed)
						.toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);
			}
		} else if (requestCode == 2) {
			// Assumes data is present. When the history screen reports deletion, every row is
			// cleared and the deleted jid is kept for the back-key result.
			boolean b = data.getBooleanExtra("isDelChatHistory", false);
			if (b == true) {
				tempJid = data.getStringExtra("jid");
				synchronized (contactchatitems) {
					contactchatitems.clear();
				}
				listItemchatAdapter.notifyDataSetChanged();
			}
		}else if (requestCode == VIEW_PHOTO_ALBUM_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Uri imageUri = data.getData();

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("imageUri", imageUri);
				intent.putExtras(bundle);
				intent.setClass(this, EmPicPreviewActivity.class);
				startActivityForResult(intent, PHOTO_PREVIEW_REQUEST_CODE);
			}
		} else if (requestCode == OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE) {
			// The camera writes to imageCapturedUri, so only the result code matters here.
			if (resultCode == RESULT_OK) {
				SendPicture(imageCapturedUri);
			}
		} else if (requestCode == PHOTO_PREVIEW_REQUEST_CODE
				&& data != null) {
			Bundle it = data.getExtras();
			// The preview screen returns the chosen image's URI under "bitmap", and a true
			// fromPicPreView is what triggers sending.
			Boolean fromPicPreView = it.getBoolean("fromPicPreView");
			if (fromPicPreView) {
				Uri bitmapUri = it.getParcelable("bitmap");
				SendPicture(bitmapUri);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus scrolls to the newest row.
		EditText tv = (EditText) v;
		if (hasFocus) {

			ListView lv = (ListView) findViewById(R.id.chatlist);
			synchronized (contactchatitems) {
				lv.setSelection(contactchatitems.size() - 1);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		Bitmap bitmap = (Bitmap) bundle.getParcelable("bitmap");
		if (bitmap != null) {
			bitmap.getHeight();
			bitmap.getWidth();
		}

		super.onNewIntent(intent);
	}

	@SuppressWarnings("static-access")
	@Override
	public void HandleSessionResult(String sessionKey, String bindId) {
		if (backtype == 1) {
			if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
				Bundle bundle = new Bundle();
				bundle.putString("jid", jid);
				bundle.putInt("chattype",
						EmMainActivity.RECORDTYPE.PERSON.ordinal());
				android.os.Message sendmsg = new android.os.Message();
				sendmsg.setData(bundle);
				sendmsg.what = 294;
				EmMainActivity.uiHandler.sendMessage(sendmsg);
			}
		} else if (backtype == 0) {// EmContactChatActivity

		} else if (backtype == 2) {// MultiUserChatActivity
			String conferencejid = getIntent().getExtras().getString(
					"conferencejid");
			Bundle bundle = new Bundle();
			bundle.putString("jid", conferencejid);
			bundle.putInt("chattype", EmMainActivity.RECORDTYPE.MULT.ordinal());
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.setData(bundle);
			sendmsg.what = 294;
			EmMainActivity.uiHandler.sendMessage(sendmsg);

		} else if (backtype == 3) {
			String contextjid = getIntent().getExtras().getString("contextjid");
			int index = contextjid.indexOf("@");
			Bundle bundle = new Bundle();
			if (index != -1) {
				bundle.putString("jid", contextjid);
				bundle.putInt("chattype",
						EmMainActivity.RECORDTYPE.MULT.ordinal());
			} else {
				bundle.putString("jid", contextjid + "@group.chatserver.example");
				bundle.putInt("chattype",
						EmMainActivity.RECORDTYPE.GROUP.ordinal());
			}
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.setData(bundle);
			sendmsg.what = 294;
			EmMainActivity.uiHandler.sendMessage(sendmsg);
		}
		// The user's address is the jid local part with '#' turned into '@', except that personal
		// accounts use the stored account e-mail. Only the part of basemailUrl before its first
		// '&' is kept, and the session key, bind id and receiver are appended. Main tab 3 then
		// opens that URL.
		String useremail = EmNetManager.getInstance().getUserJid()
				.split("@")[0].replace("#", "@");
		if (EmMainActivity.isPersonalAccount) {
			useremail = IndividualSetting.getInstance().getAcctEmail(
					EmNetManager.getInstance().getUserJid());
		}
		String[] baseurl = EmMainActivity.basemailUrl.split("&");
		EmMainActivity.sessionKeyBackup = sessionKey;
		EmMainActivity.bindIdBackup = bindId;
		EmMainActivity.mailUrl = String.format(
				"%s&usr=%s&sessionkey=%s&bindid=%s&imfunc=writemail&receiver=%s",
				baseurl[0], useremail, sessionKey, bindId, email);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("tab", 3);
		bundle.putInt("fromWhere", 0);// 来自person
		intent.putExtras(bundle);
		intent.setClass(this, EmMainActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Runs only when the screen height is not 480, 854 or 960 pixels. It gives the first emoticon
	 * button wrap-content margin params and attaches click listeners to the others again.
	 */
	public void changeFaceLocation(){
		 ViewGroup.MarginLayoutParams mp  = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		 int h = getDisplayScreenSize();
		 if(h != 480 && h != 854 && h != 960){
				ImageButton face1button = (ImageButton) findViewById(R.id.face1btn);
				face1button.setLayoutParams(mp);
				ImageButton face2button = (ImageButton) findViewById(R.id.face2btn);
				face2button.setOnClickListener(this);
				ImageButton face3button = (ImageButton) findViewById(R.id.face3btn);
				face3button.setOnClickListener(this);
				ImageButton face4button = (ImageButton) findViewById(R.id.face4btn);
				face4button.setOnClickListener(this);
				ImageButton face5button = (ImageButton) findViewById(R.id.face5btn);
				face5button.setOnClickListener(this);
				ImageButton face6button = (ImageButton) findViewById(R.id.face6btn);
				face6button.setOnClickListener(this);
				ImageButton face7button = (ImageButton) findViewById(R.id.face7btn);
				face7button.setOnClickListener(this);
				ImageButton face8button = (ImageButton) findViewById(R.id.face8btn);
				face8button.setOnClickListener(this);
				ImageButton face9button = (ImageButton) findViewById(R.id.face9btn);
				face9button.setOnClickListener(this);
				ImageButton face10button = (ImageButton) findViewById(R.id.face10btn);
				face10button.setOnClickListener(this);
				ImageButton face11button = (ImageButton) findViewById(R.id.face11btn);
				face11button.setOnClickListener(this);
				ImageButton face12button = (ImageButton) findViewById(R.id.face12btn);
				face12button.setOnClickListener(this);
				ImageButton face13button = (ImageButton) findViewById(R.id.face13btn);
				face13button.setOnClickListener(this);
				ImageButton face14button = (ImageButton) findViewById(R.id.face14btn);
				face14button.setOnClickListener(this);
				ImageButton face15button = (ImageButton) findViewById(R.id.face15btn);
				face15button.setOnClickListener(this);
				ImageButton face16button = (ImageButton) findViewById(R.id.face16btn);
				face16button.setOnClickListener(this);
				ImageButton face17button = (ImageButton) findViewById(R.id.face17btn);
				face17button.setOnClickListener(this);
				ImageButton face18button = (ImageButton) findViewById(R.id.face18btn);
				face18button.setOnClickListener(this);
		 }
	}
	
	public int getDisplayScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        int screenHeight = dm.heightPixels;  
        
        return screenHeight; 
    } 
	
	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {  
	  super.onConfigurationChanged(newConfig);

	 }
	
	/**
	 * 对话框类型（常用字符选择或发送符合263短信)选择
	 * @param arrayChoices 对话框列表Items
	 * @param optionsDialogType 对话框类型
	 */
    public void ShowOptionsDialog(String[] arrayChoices, OptionsDialogType optionsDialogType){
     // Uses only arrayChoices. The optionsDialogType parameter is never stored, so the caller has
     // to have set the field already.
     this.index = 0;
     FavoriteCharacterDialogFragment.show(this,  getString(R.string.dialog_please_choose), arrayChoices);
}
    /**
     * A two-line input dialog whose Send button passes the text to Send263SMS. Cancel only closes
     * it.
     */
    public void ShowInputDialog(){
        final EditText input = new EditText(this);
        input.setLines(2);
        Dialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.sms_263_msg)
        .setView(input)
        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                Send263SMS(value);
            }
        })
        .setNegativeButton("取消", null)
        .create();
        dialog.show();
    }
    
    /**
     * A simple notice with an OK button that only closes it. It can also be dismissed by tapping
     * outside.
     */
    public void ShowMessageDialog(String messageInfo){
        Dialog dialog = new AlertDialog.Builder(this)
        .setMessage(messageInfo)
        .setTitle("提示")
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        })
        .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * 给好友发送Em263Sms短信
     * @param smsContent 短信内容
     */
    public void Send263SMS(String smsContent){
        // The user's own PersonInfo must be found, because its name is read before the
        // personal-account check replaces it with the nickname.
        EmNetManager emNetManager = EmNetManager.getInstance();
        String content = smsContent;
        PersonInfo info = EmMainActivity.getPerson(emNetManager.getUserJid());
        
        boolean numberisnull = false;
        // Contact-SMS mode needs contactNumber and IM mode needs cell. With neither, a dialog is
        // queued at the front of the handler and nothing is sent or shown in the list.
        if(mSend263SMSToContact){
            if(contactNumber == null || contactNumber.length() == 0){
                numberisnull = true;
            }
        }else{
            if(cell == null || cell.length() == 0){
                numberisnull = true;
            }
        }
        if(numberisnull){
            // 手机号为空，提示
            uiHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    String tip = getString(R.string.blank_phone_no);
                    ShowMessageDialog(tip);
                }
            });
            return;
        }
        
        String contactjid = null;
        if(jid != null && jid.length() > 0){
            contactjid  = jid;
        }
        // Records the target jid as the IM/SMS peer in both managers and opens a chat session for
        // it before sending, as the IM send path does.
        emNetManager.Set_IM_SMS_jid(contactjid);
        if (EmMainActivity.instance != null) {
            EmMainActivity.instance.Set_IM_SMS_jid(contactjid);
        }
        emNetManager.createUserChat(contactjid, this);
        if (emNetManager != null) {

            // Send a 263 SMS
            if(mBalanceDouble >= 0.1)
            {
                // add last chatting information into chatting UI
                addToChatList(1, content);
                // add last chatting information into session UI
                addToSessionList(1, content,contactjid);
                
                // Sends to exactly one number. The text gets a signature appended after a newline
                // and a dash: "hello" from nick "Li" becomes "hello\n-Li", which is the
                // name.length()+2 that afterTextChanged reserves. The list and session rows show
                // the text without the signature, with contentType 1.
                ArrayList<String> destinationMobileList = new ArrayList<String>();
                if(mSend263SMSToContact){
                    destinationMobileList.add(contactNumber);
                }else{
                    destinationMobileList.add(cell);
                }
                String sourceMobile = smsCode;
                String nick = info.getName();
                if (EmMainActivity.isPersonalAccount) {
                    nick = IndividualSetting.getInstance().getNick(EmNetManager.jid);
                }
                emNetManager.sendEM263SMS(content + "\n" + "-" + nick
                        , destinationMobileList, sourceMobile, new Send263SMSListener() {
                            @Override
                            public void onSendCompleted(boolean successSended) {
                                if (successSended) {
                                    MobclickAgent.onEvent(EmContactChatActivity.this, "sms");
                                }
                            }

                        });
            }else
            {
                // 余额不足，提示
                uiHandler.postAtFrontOfQueue(new Runnable() {
                    // A balance below 0.1 shows only this dialog, so no row is added and the input
                    // is not cleared.
                    @Override
                    public void run() {
                        String tip = getString(R.string.no_enough_balance);
                        ShowMessageDialog(tip);
                    }
                });
            }
        }
    }
    
    /**
     * 根据消息类型向本地UI添加一条新的消息（文字和图片）
     * @param contentType 消息类型
     * @param content 消息内容
     */
    public void addToChatList(int contentType, String content){
        // Posts a row for the user's own side (roletype 0). Content with a GUID becomes a
        // sent-picture row (type 9), and anything else a text row (type 6). contentType separates
        // IM (0) from SMS (1).
        android.os.Message msg = new android.os.Message();
        msg.what = 1;
        Bundle data = new Bundle();
        if (ChatContentUtil.ContainsGUID(content)) {
            data.putInt("type", 9);
        } else {
            data.putInt("type", 6);
        }
        data.putInt("contentType", contentType);
        data.putInt("roletype", 0);
        data.putString("content", content);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }
    
    /**
     * 根据消息体添加一个新的消息到Session UI
     * @param content 最近新消息内容
     */
    public void addToSessionList(int contentType, String content,String jid) {
        // add last chatting information into session UI
        Bundle bundle = new Bundle();
        // Sends code 296 so EmMainActivity updates its session list, and moves this person to the
        // top of the latest records. As a side effect it empties the input box, which the send
        // paths rely on.
        bundle.putString("jid", jid);
        bundle.putString("content", content);
        bundle.putInt("type", 0);
        bundle.putInt("contentType", contentType);

        android.os.Message sendmsg = new android.os.Message();
        sendmsg.setData(bundle);
        sendmsg.what = 296;
        EmMainActivity.uiHandler.sendMessage(sendmsg);

        LatestRecord record = new LatestRecord();
        record.type = EmMainActivity.RECORDTYPE.PERSON;
        record.id = jid;
        EmMainActivity.AddLatestRecord(record, true);

        EditText chatedit = (EditText) findViewById(R.id.chatedit);
        chatedit.setText("");
    }
    
    /**
     * Returns the part before the first '@', or the whole string when there is none. An empty
     * input gives null.
     */
    private String ObtainJID(String fullJID) {
		if (fullJID.length() > 0) {
			String[] strs = fullJID.split("@");
			if (strs.length > 0) {
				return strs[0];
			}
		}
		return null;
	}
    
    private int SendPicture(Uri bitmapUri)
	{
		// Returns -1 when there is no network or the image cannot be decoded, -2 when the JPEG is
		// 1 MiB (1048576 bytes) or larger, and 0 after posting the row. ImageUtils decodes the
		// image at size 640.
		if (!NetUtils.enableNetwork(getApplicationContext())) {
			EmMainActivity.promptToReLogin(EmContactChatActivity.this);
			return -1;
		}
		
		// Get the picture bitmap
		ContentResolver cr = getContentResolver();
		Bitmap bitmap = ImageUtils.GetBitmapBySize(bitmapUri, 640, cr);
		if (bitmap == null)	return -1;
		
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		

		EmNetManager emnetManager = EmNetManager.getInstance();
		UUID uuid = UUID.randomUUID();
		String userjid1 = emnetManager.getUserJid();

		// The '@' search cannot match after ObtainJID, so the folder name is the local part with
		// '#' turned into '@'.
		String uploader = ObtainJID(emnetManager.getUserJid());
		int index = uploader.indexOf("@");
		userjid1 = uploader;
		if (index > 0) {
			userjid1 = uploader.substring(0, index);
		}
		userjid1 = userjid1.replace("#", "@");
		String dirstr = "/mnt/sdcard/.263EM/" + userjid1 + "/images/";
		// The full image is saved as UUID#0.jpg before the size check, so an image rejected with
		// -2 is still kept locally.
		String fileName = uuid.toString() + "#0" + ".jpg";

		// Save the picture to local
		if (bitmap != null) {
			ImageUtils.saveBitmap(dirstr, fileName, bitmap);
		}

		// Upload the picture bytes to server
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		byte[] b = bos.toByteArray();

		if (b.length >= 1048576) {
			return -2;
		}

		// The JPEG bytes are encoded, an MD5 pair is computed from them, and the picture message
		// announcing the UUID to the peer is sent before the upload starts.
		b = emnetManager.encode(b, "jpeg");
		String[] md5codestr;
		md5codestr = EmNetManager.ontainMd5AndCode(b);
		String url = "http://pic.chat-host.example/fileupload/uploadpic.do";

		emnetManager.SendPictureMessage(jid, this, uuid);

		EmNetManager.uploadPic(url, uuid.toString(), uploader, 1, md5codestr[1], md5codestr[0], b);

		// Create a new thumb bitmap
		int sentheight = bitmap.getHeight();
		int sentwidth = bitmap.getWidth();

		// Caps the longer side of the thumbnail at 196 px. 640x480 becomes 196x147 (480*196/640),
		// 480x640 becomes 147x196, and a 300x300 square takes the first branch and becomes
		// 196x196. Images with both sides at most 196 keep their size.
		if (height >= width && height > 196) {
			sentheight = 196;
			sentwidth = width * 196 / height;
		} else if (width > height && width > 196) {
			sentheight = height * 196 / width;
			sentwidth = 196;
		}

		final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, sentwidth, sentheight, false);

		android.os.Message msg = new android.os.Message();
		msg.what = 1;
		Bundle data = new Bundle();
		data.putInt("roletype", 0);
		data.putInt("type", 9);
		data.putString("content", uuid.toString());
		data.putParcelable("sentBitmap", scaledBitmap);
		msg.setData(data);
		uiHandler.sendMessage(msg);
		// The session row uses the UUID as its content, matching the list row. The thumbnail is
		// then saved as UUID#1.jpg next to the full image.
		addToSessionList(0, uuid.toString(), jid);

		// Save the thumb picture to local
		fileName = uuid.toString() + "#1" + ".jpg";
		
		if (scaledBitmap != null) {
			ImageUtils.saveBitmap(dirstr, fileName, scaledBitmap);
		}
		
		return 0;
	}
	
	/**
	 * Called from onCreate before the adapter and handler exist, so it only changes views. It
	 * shows the name and number, hides the tabs, emoticon controls, picture, camera and system-SMS
	 * buttons, shows cloud call, and then enters SMS input.
	 */
	private void intialSend263SMSToContact(){
	    TextView chatroleTextview = (TextView) findViewById(R.id.chatroleText);
        if(contactName != null){
            chatroleTextview.setText(contactName);
        }
        
        TextView contactNumberTextview = (TextView) findViewById(R.id.contactnumbertextview);
        contactNumberTextview.setVisibility(View.VISIBLE);
        if(contactNumber != null){
            contactNumberTextview.setText(contactNumber);
        }
	    
	    LinearLayout threeTabLinearLayout = (LinearLayout) findViewById(R.id.threetab);
	    threeTabLinearLayout.setVisibility(View.GONE);
	    
	    ImageButton faceviewButton = (ImageButton) findViewById(R.id.faceview);
        faceviewButton.setVisibility(View.GONE);
        
        ImageButton faceviewcloseButton = (ImageButton) findViewById(R.id.faceviewclose);
        faceviewcloseButton.setVisibility(View.GONE);
	    
        RelativeLayout cloudcallRL = (RelativeLayout) findViewById(R.id.cloudcallRL);
        cloudcallRL.setVisibility(View.VISIBLE);
        
        RelativeLayout picbtnRL = (RelativeLayout) findViewById(R.id.picbtnRL);
        picbtnRL.setVisibility(View.GONE);
        
        RelativeLayout camerabtnRL = (RelativeLayout) findViewById(R.id.camerabtnRL);
        camerabtnRL.setVisibility(View.GONE);
        
        RelativeLayout smsbtnRL = (RelativeLayout) findViewById(R.id.smsbtnRL);
        smsbtnRL.setVisibility(View.GONE);
        
        open263SMS();
	}
	
	// ISimpleDialogListener
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // A dialog result with request code 263 asks EmMainActivity to reconnect. All other dialog
        // results are ignored.
        if (requestCode == 263) {
            EmMainActivity.reConnect();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }
    
    @Override
    public void onCancelled(int requestCode) {
    }

    @Override
    public void onListItemSelected(String value, int number) {
        // The same index means different things depending on which dialog was opened, which is why
        // the field must be set first.
        if(optionsDialogType == OptionsDialogType.ESendTypeOption){
            if(number == 0){
                open263SMS();
            }
        } else if(optionsDialogType == OptionsDialogType.ESMSSendOption) {
            if (number == 0) {
                // Option 0 opens the device SMS app with the trimmed mobile number. On one
                // specific device name it throws straight to the toast, as it does when no app can
                // handle the intent. Without a mobile number, nothing happens.
                if (cell != null && cell.length() > 0) {
                    Uri smsToUri = Uri.parse("smsto:" + cell.trim());
                    Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);
                    try {
                    	if(deviceName.equals("Nexus 7")) {
                    		throw new Exception();
                    	}
                        startActivity(mIntent);
                    } catch (Exception e) {
                        Toast.makeText(instance,R.string.device_not_sms, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if(1 == number) {
                open263SMS();
            }
        }
    }
    
    /**
     * Tells onListItemSelected which list was shown: the SMS-channel choice or the send-type
     * choice.
     */
    enum OptionsDialogType{
        ESMSSendOption,
        ESendTypeOption    	
	}
    
    /**
     * 获得用户短信标识码以及用户剩余余额
     */
    private class getSMSCodeAndUserBalance implements Runnable {
        /**
         * Does anything only if the user is online when it starts. The SMS code is requested once.
         * The balance is then requested again on each pass, and both answers come back through
         * callbacks that write the fields.
         */
        @Override
        public void run() {
            EmNetManager emNetManager = EmNetManager.getInstance();
            
            if(emNetManager.getOnlineState() != IndividualSetting.IndividualState.OFFLINE){
                try {
                    // Obtain the current 263 SMS unique code, which is used as the source mobile phone number.
                    emNetManager.getSMSCode(new GetSMSCodeListener() {
                        @Override
                        public void onSMSCodeAchieved(String sms_code) {
                            smsCode = sms_code;
                        }
                    });
                    
                    //Update the current account balance
                    while(mGetSMSCodeAndBalance){
                        // Each pass asks for the balance and then sleeps based on the value
                        // already known, because the answer arrives asynchronously. The flag is
                        // checked again only after the sleep, so clearing it takes effect when the
                        // current wait ends.
                        emNetManager.getUserBalance(new GetUserBalanceListener() {
                            @Override
                            public void onBalanceAchieved(String userId, String balance) {
                                mBalanceDouble = Double.parseDouble(balance);
                            }
                        });
                        
                        try {
                            // Above 10 it waits 10 minutes, above 5 one minute, and otherwise 10
                            // seconds. With the starting 5.0 that means 10 seconds. An interrupt
                            // only cuts the current wait short.
                            if(mBalanceDouble > 10){
                                Thread.sleep(10 * 60 * 1000);
                            }else if(mBalanceDouble > 5){
                                Thread.sleep(1 * 60 * 1000);
                            }else{
                                Thread.sleep(10 * 1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any other exception, including one thrown while a callback is being
                    // registered, ends the thread and is only logged.
                    LogTool.out(TAG, e.toString());
                }
            }
        }    
    }
}
