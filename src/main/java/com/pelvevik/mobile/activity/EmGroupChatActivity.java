/*
 * Runs one group chat screen: it loads up to 20 stored records for the group id passed in the
 * intent, turns each into a row map in a shared list, and renders that list through
 * ContactChatAdapter. It registers itself with EmNetManager for the group chat, presence changes
 * and group-state events. Those callbacks and the send paths never edit the list directly; they
 * post Messages to uiHandler, which appends or refreshes rows on the thread that built it. Text is
 * echoed locally and then sent to the group. Pictures from the camera, or from the gallery through
 * a preview screen, go through SendPicture, which saves, uploads and echoes a thumbnail. The
 * bottom area switches between keyboard, emoji panel and picture-type menu under mStatus, and Back
 * closes an open panel before the screen unregisters and finishes.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.ContactChatAdapter;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.dao.GroupDao;
import com.pelvevik.mobile.inter.EMGroupInterface;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmGroupStateInterface;
import com.pelvevik.mobile.inter.EmPresenceInterface;
import com.pelvevik.mobile.packet.EMGroup;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.widget.EmContactChatView;
import com.pelvevik.mobile.widget.EmContactChatView.ITEMRECORD;
import com.pelvevik.mobile.widget.EmContactChatView.ROLE;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Presence;

/**
 * The activity is itself the listener for clicks, touches, list items, text edits, focus, dialogs
 * and every network callback, so each handler switches on the view id or the message code. Network
 * callbacks only set a field or post to uiHandler, which keeps view and list changes in the
 * handler.
 */
public class EmGroupChatActivity extends FragmentActivity implements  TextWatcher, OnItemClickListener, EmGroupStateInterface, OnItemLongClickListener, OnLongClickListener, EmPresenceInterface, EmChatInterface, OnClickListener, OnTouchListener, EMGroupInterface, OnFocusChangeListener, ISimpleDialogListener, ISimpleDialogCancelListener {

    private static final String TAG = EmGroupChatActivity.class.getSimpleName();

    /**
     * Group id taken from the "gid" intent extra. Appending the group domain suffix gives the
     * group JID used to join, leave and report the chat. If it is null, the handler, the history
     * load and the network registration are all skipped.
     */
    private String gid = null;
    /**
     * Latest public text of the group, set by GetGroupListInfo or ChangeGroupPublic. The handler's
     * default branch copies it into both the publictext and groupsign views.
     */
    private String text;
    /**
     * Time of the last separator row actually added, not of the last message. addShowTime compares
     * each new time against it.
     */
    private Calendar lasttime = null;
    /**
     * True until addShowTime adds its first separator. After that, separators appear only when
     * ChatContentUtil decides enough has changed since lasttime.
     */
    private boolean first = true;
    /**
     * Created in onCreate only when gid is non-null. Every callback and send path posts to it, so
     * those paths assume a group was given.
     */
    private Handler uiHandler;
    /**
     * Handler message code that only makes the adapter redraw. It shares the value 6 with
     * VIEW_PHOTO_ALBUM_REQUEST_CODE, but handler codes and activity request codes are separate
     * ranges and never meet.
     */
    private static final int REFRESH_CHAT_LIST = 6;
    /**
     * Static listener told about member-count changes and about the group ending. It is null
     * unless some other code assigns it, and each use here checks for null first.
     */
    public static EmGroupMemberStateInterface groupmembercountinterface;
    /**
     * Reads contactchatitems directly. Every change to that list must be followed by
     * notifyDataSetChanged on the UI thread, or the ListView and its data fall out of step.
     */
    private ContactChatAdapter listItemchatAdapter;
    /**
     * Static gate for the send button, checked in both onTouch and onClick. onCreate sets it false
     * and afterTextChanged sets it true once the text is non-blank. Blank text never sets it back,
     * so the empty-content check in onClick is what stops an empty send.
     */
    public static boolean sendenable = false;
    private String ownerid;
    /**
     * Jid handed back by the history screen after it deleted this chat's records. Back puts it in
     * the result intent when the list is empty.
     */
    private String tempJid;
    /**
     * Remembers that the emoji panel was opened. The title-panel toggles use it to hide the emoji
     * panel along with the input bar and to bring it back afterwards.
     */
    private boolean faceshow = false;

    /**
     * The three picture request codes must stay distinct from each other and from the literal
     * codes 1, 2 and 3 that onActivityResult also handles.
     */
    private static final int OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE = 10;
    private static final int VIEW_PHOTO_ALBUM_REQUEST_CODE = 6;
    private static final int PHOTO_PREVIEW_REQUEST_CODE = 8;
    /**
     * File the camera app is told to write into. It is saved in onSaveInstanceState and restored
     * in onCreate, because Android may recreate this activity while the camera runs. Without that,
     * the camera result would have no target.
     */
    private Uri imageCapturedUri;

    /**
     * Current mode of the bottom area. The emoji button and the send-type button each pick open or
     * close from it.
     */
    private EStatus mStatus = EStatus.ENormalMessageInputStatus;

    /**
     * Three modes: the picture-type menu is showing, plain keyboard input, or the emoji panel is
     * showing. The open and close helpers set it; the chat edit click resets it to normal input.
     */
    private enum EStatus {
        EPictureMessageSelectStatus,
        ENormalMessageInputStatus,
        EFaceSelectStatus
    }


    /**
     * Used only to delete this group's stored record once the group has ended or the user was
     * removed from it.
     */
    private GroupDao groupDao;


    /**
     * Appends a separator row of type 7 before a message row when ChatContentUtil returns a label
     * for the new time. The label depends on the last separator time, the new time and the first
     * flag. Callers must run it just before adding the message row so the separator lands above
     * it. On a null label nothing changes, so lasttime keeps the older time and the next
     * comparison still measures from it.
     */
    void addShowTime(Calendar time) {

        String showtime = ChatContentUtil.getCurrentShowTime(lasttime, time, first);

        if (showtime != null) {
            first = false;
            lasttime = time;

            HashMap<String, Object> mappromtp = new HashMap<String, Object>();
            mappromtp.put("type", 7);
            mappromtp.put("content", showtime);
            mappromtp.put("jid", ownerid);
            // The list is already a synchronized list. The explicit lock matches the other
            // compound uses and is reentrant, so the handler's case 1 can call this while already
            // holding it.
            synchronized (contactchatitems) {
                contactchatitems.add(mappromtp);
            }

        }

    }

    /**
     * Backing data for the chat ListView, shared with the adapter. Each row is a map with "type"
     * (6 text, 7 time separator, 8 picture from a peer, 9 own picture), "content", "jid",
     * "roletype" (0 own, 2 peer) and, when set, "last", "uploader", "sentBitmap" and
     * "contactstateImage". Iterating a synchronized list must hold its lock, which case 2 of the
     * handler does.
     */
    private List<HashMap<String, Object>> contactchatitems = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

    /**
     * Builds the screen in a fixed order: restore the camera target, set window and theme, inflate
     * the layout, wire the controls, size the emoji grid, and load history. Only with a gid does
     * it go on to create the handler and register for network events.
     */
    public void onCreate(Bundle savedInstanceState) {

        LogTool.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // A recreated activity gets back the camera output Uri, so a photo taken before recreation
        // can still be sent from onActivityResult.
        if (savedInstanceState != null) {
            imageCapturedUri = (Uri) savedInstanceState.getParcelable("imageCapturedUri");
        }
        // Window features must be requested before setContentView; Android throws if this is
        // called after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.CustomLightTheme);
        setContentView(R.layout.groupchat);

        groupDao = new GroupDao(this);
        // getInstance() without a context can return null before the settings singleton exists.
        // The context overload is the fallback that creates it.
        IndividualSetting setting = IndividualSetting.getInstance();


        if (setting == null) {
            setting = IndividualSetting.getInstance(this);
        }

        // A user setting picks sensor-driven rotation or fixed portrait. This choice also decides
        // which emoji grid branch below runs.
        if (setting.getAllowOrientation()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The emoji panel starts hidden. faceview is shown and faceviewclose hidden further down
        // to match that.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
        layout.setVisibility(RelativeLayout.INVISIBLE);

        // The back area has both listeners. Touch swaps the arrow background, and click
        // unregisters and finishes.
        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.back_btn);
        layout1.setOnClickListener(this);
        layout1.setOnTouchListener(this);

        //关闭群成员列表
        RelativeLayout rlt = (RelativeLayout) findViewById(R.id.grouptitleshow);
        // The group-member title panel starts hidden so the input bar is what shows at the bottom.
        rlt.setVisibility(RelativeLayout.INVISIBLE);

        RelativeLayout ll = (RelativeLayout) findViewById(R.id.titlelayout);
        // Tapping the title bar scrolls the chat list to its first row.
        ll.setClickable(true);
        ll.setOnClickListener(this);

        EditText et = (EditText) findViewById(R.id.chatedit);
        // The chat edit reports clicks (close the type menu), text changes (send button state) and
        // focus (scroll to the newest row).
        et.setOnClickListener(this);
        et.addTextChangedListener(this);
        et.setOnFocusChangeListener(this);


        // Without extras gid stays null, and everything after the gid check is skipped.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            gid = bundle.getString("gid");
        }

        // Runs again in onStart. Here it sets the header icon before any network registration.
        refreshGroupHeader();

        // Own JID, stored on each separator row as its "jid".
        ownerid = EmNetManager.getInstance().getUserJid();

        // 切换到群成员展示列表
        RelativeLayout rlt1 = (RelativeLayout) findViewById(R.id.groupfullshowbtn);
        // This opens the member screen. The nearby comment in Chinese means "switch to the group
        // member list".
        rlt1.setClickable(true);
        rlt1.setOnClickListener(this);
        rlt1.setOnTouchListener(this);

         // 关闭群成员展示列表
        ImageButton ib = (ImageButton) findViewById(R.id.closetitle);
        // The comment above in Chinese means "close the group member list". Its click hides the
        // title panel and restores the input bar.
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);



        ImageButton ib1 = (ImageButton) findViewById(R.id.grouphistorybtn);
        ib1.setOnClickListener(this);
        ib1.setOnTouchListener(this);

        Button btn = (Button) findViewById(R.id.sendbtn);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        // Starts with the colour used for empty input. afterTextChanged switches colours as text
        // is typed.
        btn.setTextColor(0x64FFFFFF);
        sendenable = false;


        ImageButton ib11 = (ImageButton) findViewById(R.id.groupoptionbtn);
        ib11.setOnClickListener(this);
        ib11.setOnTouchListener(this);

        ImageButton ib2 = (ImageButton) findViewById(R.id.groupmenberbtn);
        ib2.setOnClickListener(this);
        ib2.setOnTouchListener(this);

        ImageButton ib3 = (ImageButton) findViewById(R.id.faceview);
        ib3.setOnClickListener(this);
        ib3.setOnTouchListener(this);
        ib3.setVisibility(ImageButton.VISIBLE);

        ImageButton ib4 = (ImageButton) findViewById(R.id.faceviewclose);
        ib4.setOnClickListener(this);
        ib4.setOnTouchListener(this);
        ib4.setVisibility(ImageButton.INVISIBLE);

        ImageButton ib5 = (ImageButton) findViewById(R.id.send_type_options_imageButton);
        ib5.setOnClickListener(this);
        ib5.setOnTouchListener(this);
        ib5.setVisibility(ImageButton.VISIBLE);

        ImageButton ib6 = (ImageButton) findViewById(R.id.picbtn);
        ib6.setOnClickListener(this);
        ib6.setOnTouchListener(this);

        ImageButton ib7 = (ImageButton) findViewById(R.id.camerabtn);
        ib7.setOnClickListener(this);
        ib7.setOnTouchListener(this);

        // Emoji cell size. Width comes from the screen, height from density: iheight = densityDpi
        // * 80 / 240. At 480 dpi that is 160 px, at 240 dpi 80 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int iwidth = 0;
        int iheight = EmSystemFunction.getdensityDpi() * 80 / 240;

        // Portrait or square screen: 6 columns by 3 rows. Cells 1 to 6 chain RIGHT_OF along the
        // top, 7 sits BELOW 1 and 8 to 12 follow it, 13 sits BELOW 7 and 14 to 18 follow it. On a
        // 1080 px wide screen each cell is 1080 / 6 = 180 px.
        if (screenHeight >= screenWidth) {
            iwidth = screenWidth / 6;

            RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.face1btnRL);
            RelativeLayout.LayoutParams face1btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            rl1.setLayoutParams(face1btnlp);

            RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.face2btnRL);
            RelativeLayout.LayoutParams face2btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face2btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face1btnRL);
            rl2.setLayoutParams(face2btnlp);


            RelativeLayout rl3 = (RelativeLayout) findViewById(R.id.face3btnRL);
            RelativeLayout.LayoutParams face3btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face3btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face2btnRL);
            rl3.setLayoutParams(face3btnlp);


            RelativeLayout rl4 = (RelativeLayout) findViewById(R.id.face4btnRL);
            RelativeLayout.LayoutParams face4btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face4btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face3btnRL);
            rl4.setLayoutParams(face4btnlp);


            RelativeLayout rl5 = (RelativeLayout) findViewById(R.id.face5btnRL);
            RelativeLayout.LayoutParams face5btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face5btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face4btnRL);
            rl5.setLayoutParams(face5btnlp);

            RelativeLayout rl6 = (RelativeLayout) findViewById(R.id.face6btnRL);
            RelativeLayout.LayoutParams face6btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face6btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face5btnRL);
            rl6.setLayoutParams(face6btnlp);


            RelativeLayout rl7 = (RelativeLayout) findViewById(R.id.face7btnRL);
            RelativeLayout.LayoutParams face7btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            // Cell 7 starts the second row. Cells 8 to 12 are ALIGN_TOP to it as well as RIGHT_OF
            // their neighbour, so the row stays level.
            face7btnlp.addRule(RelativeLayout.BELOW, R.id.face1btnRL);
            rl7.setLayoutParams(face7btnlp);


            RelativeLayout rl8 = (RelativeLayout) findViewById(R.id.face8btnRL);
            RelativeLayout.LayoutParams face8btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face8btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face7btnRL);
            face8btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face7btnRL);
            rl8.setLayoutParams(face8btnlp);


            RelativeLayout rl9 = (RelativeLayout) findViewById(R.id.face9btnRL);
            RelativeLayout.LayoutParams face9btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face9btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face8btnRL);
            face9btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face7btnRL);
            rl9.setLayoutParams(face9btnlp);


            RelativeLayout rl10 = (RelativeLayout) findViewById(R.id.face10btnRL);
            RelativeLayout.LayoutParams face10btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face10btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face9btnRL);
            face10btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face7btnRL);
            rl10.setLayoutParams(face10btnlp);

            RelativeLayout rl11 = (RelativeLayout) findViewById(R.id.face11btnRL);
            RelativeLayout.LayoutParams face11btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face11btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face10btnRL);
            face11btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face7btnRL);
            rl11.setLayoutParams(face11btnlp);

            RelativeLayout rl12 = (RelativeLayout) findViewById(R.id.face12btnRL);
            RelativeLayout.LayoutParams face12btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face12btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face11btnRL);
            face12btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face7btnRL);
            rl12.setLayoutParams(face12btnlp);


            RelativeLayout rl13 = (RelativeLayout) findViewById(R.id.face13btnRL);
            RelativeLayout.LayoutParams face13btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            // Cell 13 starts the third row. Cells 14 to 18 align their tops with it.
            face13btnlp.addRule(RelativeLayout.BELOW, R.id.face7btnRL);
            rl13.setLayoutParams(face13btnlp);

            RelativeLayout rl14 = (RelativeLayout) findViewById(R.id.face14btnRL);
            RelativeLayout.LayoutParams face14btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face14btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face13btnRL);
            face14btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face13btnRL);
            rl14.setLayoutParams(face14btnlp);

            RelativeLayout rl15 = (RelativeLayout) findViewById(R.id.face15btnRL);
            RelativeLayout.LayoutParams face15btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face15btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face14btnRL);
            face15btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face13btnRL);

            rl15.setLayoutParams(face15btnlp);

            RelativeLayout rl16 = (RelativeLayout) findViewById(R.id.face16btnRL);
            RelativeLayout.LayoutParams face16btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face16btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face15btnRL);
            face16btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face13btnRL);
            rl16.setLayoutParams(face16btnlp);

            RelativeLayout rl17 = (RelativeLayout) findViewById(R.id.face17btnRL);
            RelativeLayout.LayoutParams face17btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face17btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face16btnRL);
            face17btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face13btnRL);
            rl17.setLayoutParams(face17btnlp);


            RelativeLayout rl18 = (RelativeLayout) findViewById(R.id.face18btnRL);
            RelativeLayout.LayoutParams face18btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face18btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face17btnRL);
            face18btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face13btnRL);
            rl18.setLayoutParams(face18btnlp);


        }
        // Landscape: 9 columns by 2 rows, using the same 18 cells. Cells 1 to 9 chain across, and
        // 10 sits BELOW 1 with 11 to 18 aligned to it. A 1920 px width gives 1920 / 9 = 213 px per
        // cell, with integer division. The two conditions are exact opposites, so exactly one
        // branch runs.
        if (screenWidth > screenHeight) {
            iwidth = screenWidth / 9;
            RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.face1btnRL);
            RelativeLayout.LayoutParams face1btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            rl1.setLayoutParams(face1btnlp);

            RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.face2btnRL);
            RelativeLayout.LayoutParams face2btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face2btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face1btnRL);
            rl2.setLayoutParams(face2btnlp);


            RelativeLayout rl3 = (RelativeLayout) findViewById(R.id.face3btnRL);
            RelativeLayout.LayoutParams face3btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face3btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face2btnRL);
            rl3.setLayoutParams(face3btnlp);


            RelativeLayout rl4 = (RelativeLayout) findViewById(R.id.face4btnRL);
            RelativeLayout.LayoutParams face4btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face4btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face3btnRL);
            rl4.setLayoutParams(face4btnlp);


            RelativeLayout rl5 = (RelativeLayout) findViewById(R.id.face5btnRL);
            RelativeLayout.LayoutParams face5btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face5btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face4btnRL);
            rl5.setLayoutParams(face5btnlp);

            RelativeLayout rl6 = (RelativeLayout) findViewById(R.id.face6btnRL);
            RelativeLayout.LayoutParams face6btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face6btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face5btnRL);
            rl6.setLayoutParams(face6btnlp);


            RelativeLayout rl7 = (RelativeLayout) findViewById(R.id.face7btnRL);
            RelativeLayout.LayoutParams face7btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face7btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face6btnRL);
            rl7.setLayoutParams(face7btnlp);


            RelativeLayout rl8 = (RelativeLayout) findViewById(R.id.face8btnRL);
            RelativeLayout.LayoutParams face8btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face8btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face7btnRL);
            rl8.setLayoutParams(face8btnlp);


            RelativeLayout rl9 = (RelativeLayout) findViewById(R.id.face9btnRL);
            RelativeLayout.LayoutParams face9btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face9btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face8btnRL);
            rl9.setLayoutParams(face9btnlp);


            RelativeLayout rl10 = (RelativeLayout) findViewById(R.id.face10btnRL);
            RelativeLayout.LayoutParams face10btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face10btnlp.addRule(RelativeLayout.BELOW, R.id.face1btnRL);
            rl10.setLayoutParams(face10btnlp);


            RelativeLayout rl11 = (RelativeLayout) findViewById(R.id.face11btnRL);
            RelativeLayout.LayoutParams face11btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face11btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face10btnRL);
            face11btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl11.setLayoutParams(face11btnlp);

            RelativeLayout rl12 = (RelativeLayout) findViewById(R.id.face12btnRL);
            RelativeLayout.LayoutParams face12btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face12btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face11btnRL);
            face12btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl12.setLayoutParams(face12btnlp);


            RelativeLayout rl13 = (RelativeLayout) findViewById(R.id.face13btnRL);
            RelativeLayout.LayoutParams face13btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face13btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face12btnRL);
            face13btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl13.setLayoutParams(face13btnlp);

            RelativeLayout rl14 = (RelativeLayout) findViewById(R.id.face14btnRL);
            RelativeLayout.LayoutParams face14btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face14btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face13btnRL);
            face14btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl14.setLayoutParams(face14btnlp);

            RelativeLayout rl15 = (RelativeLayout) findViewById(R.id.face15btnRL);
            RelativeLayout.LayoutParams face15btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face15btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face14btnRL);
            face15btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl15.setLayoutParams(face15btnlp);

            RelativeLayout rl16 = (RelativeLayout) findViewById(R.id.face16btnRL);
            RelativeLayout.LayoutParams face16btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face16btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face15btnRL);
            face16btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl16.setLayoutParams(face16btnlp);


            RelativeLayout rl17 = (RelativeLayout) findViewById(R.id.face17btnRL);
            RelativeLayout.LayoutParams face17btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face17btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face16btnRL);
            face17btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl17.setLayoutParams(face17btnlp);


            RelativeLayout rl18 = (RelativeLayout) findViewById(R.id.face18btnRL);
            RelativeLayout.LayoutParams face18btnlp = new RelativeLayout.LayoutParams(iwidth, iheight);
            face18btnlp.addRule(RelativeLayout.RIGHT_OF, R.id.face17btnRL);
            face18btnlp.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
            rl18.setLayoutParams(face18btnlp);

        }
        ImageButton facebtn = null;
        // All 18 emoji buttons share one case in onClick. ChatContentUtil turns the clicked view
        // id into the inserted image.
        facebtn = (ImageButton) findViewById(R.id.face1btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face2btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face3btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face4btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face5btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face6btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face7btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face8btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face9btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face10btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face11btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face12btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face13btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face14btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face15btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face16btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face17btn);
        facebtn.setOnClickListener(this);

        facebtn = (ImageButton) findViewById(R.id.face18btn);
        facebtn.setOnClickListener(this);


        ListView lvchat = (ListView) findViewById(R.id.chatlist);
        // Touch on the list hides the keyboard and the emoji panel. Long-click copies a row, and
        // click opens pictures or the title panel.
        lvchat.setOnTouchListener(this);
        lvchat.setOnItemLongClickListener(this);
        lvchat.setOnItemClickListener(this);

        // The adapter is given this same list object, so rows added later show up after
        // notifyDataSetChanged.
        listItemchatAdapter = new ContactChatAdapter(this, contactchatitems);
        lvchat.setAdapter(listItemchatAdapter);

        TextView publictv = (TextView) findViewById(R.id.publictext);
        // A long press on the public text opens the copy screen with that text.
        publictv.setClickable(true);
        publictv.setOnLongClickListener(this);

        if (gid != null) {


            HashMap<String, Object> mapHeader = new HashMap<String, Object>();
            mapHeader.put("type", 11);
            mapHeader.put("publictext", null);

            TextView tv = (TextView) findViewById(R.id.groupname);
            tv.setText(EmMainActivity.getGroupName(gid));

            TextView view = (TextView) findViewById(R.id.groupfullnum);

            // Reads at most 20 stored records for this group. The loop walks them from the last
            // index back to 0, appending in reverse of the DAO's order, with a separator check
            // before each row.
            ChatHistoryDao chatHistoryDao = new ChatHistoryDao(this);
            List<ITEMRECORD> chatHistoryItems = chatHistoryDao.getChatHistoryByGid(gid, 20);


            if (chatHistoryItems != null) {
                for (int i = chatHistoryItems.size() - 1; i >= 0; i--) {
                    ITEMRECORD chatHistoryItem = chatHistoryItems.get(i);

                    String chatcontent = chatHistoryItem.text;
                    addShowTime(chatHistoryItem.c);

                    HashMap<String, Object> mapChat = new HashMap<String, Object>();

                    // Peer rows get roletype 2, the sender's jid and a "name: text" content. When
                    // no name is known, only the text is used; the Chinese comment says group
                    // nicknames may be empty. Own rows get roletype 0 and no jid.
                    if (chatHistoryItem.role == ROLE.PEER) {

                        mapChat.put("roletype", 2);
                        mapChat.put("jid", chatHistoryItem.chatjid);
                        String personName = EmMainActivity.getPersonName(chatHistoryItem.chatjid);

                        // 群聊的联系人昵称有可能为空，此时只显示内容
                        if (personName != null) {
                            mapChat.put("content", personName + ": " + chatcontent);
                        } else {
                            mapChat.put("content", chatcontent);
                        }
                    } else {
                        mapChat.put("content", chatcontent);
                        mapChat.put("roletype", 0);
                    }

                    // Content containing a GUID is a picture reference. A peer's becomes type 8
                    // with its "uploader" jid, and an own one type 9. Everything else is a type 6
                    // text row.
                    if (ChatContentUtil.ContainsGUID(chatcontent)) {
                        if (chatHistoryItem.role == EmContactChatView.ROLE.PEER) {
                            mapChat.put("type", 8);
                            mapChat.put("uploader", chatHistoryItem.chatjid);
                        } else {
                            mapChat.put("type", 9);
                        }
                    } else {
                        mapChat.put("type", 6);
                    }
                    synchronized (contactchatitems) {
                        contactchatitems.add(mapChat);
                    }
                }


                // Flags the final loaded row as "last" for the adapter. New rows added by the
                // handler move that flag forward.
                if (contactchatitems != null && contactchatitems.size() > 0) {
                    HashMap<String, Object> mapLastChat = (HashMap<String, Object>) contactchatitems.get(contactchatitems.size() - 1);
                    mapLastChat.put("last", true);
                }

            }

            listItemchatAdapter.notifyDataSetChanged();

            ListView lvchat1 = (ListView) findViewById(R.id.chatlist);
            // Scrolls to the newest row. With no history the index passed is -1.
            lvchat1.setSelection(contactchatitems.size() - 1);

            // A Handler built without a Looper binds to the thread running onCreate, the UI
            // thread, so every list and view change funnels through here. Codes: 0 (via default)
            // refresh the header texts, 1 append a chat row, 2 refresh presence icons, 3 show the
            // picture-send failure toast, 5 re-anchor the list above the input bar, and
            // REFRESH_CHAT_LIST redraw.
            uiHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // default is written first but still matches only codes without their own
                        // case, which includes 0. It refreshes the public text, the group name and
                        // the sign from the current fields.
                        default:
                            TextView tv = (TextView) findViewById(R.id.publictext);
                            tv.setText(text);

                            TextView tv1 = (TextView) findViewById(R.id.groupname);
                            tv1.setText(EmMainActivity.getGroupName(gid));

                            TextView tv2 = (TextView) findViewById(R.id.groupsign);
                            tv2.setText(text);

                            break;
                        // Builds one row from the Bundle. For picture content, type 8 gets a null
                        // bitmap and the uploader id so the adapter can load it later. Type 9
                        // carries the thumbnail SendPicture already made, as "sentBitmap". The new
                        // row is always flagged "last".
                        case 1: {

                            Bundle getbundle = msg.getData();

                            String chatjid = getbundle.getString("jid");
                            String content = getbundle.getString("content");
                            int type = getbundle.getInt("type");
                            int roletype = getbundle.getInt("roletype");

                            HashMap<String, Object> mapChat = new HashMap<String, Object>();

                            mapChat.put("jid", chatjid);

                            if (ChatContentUtil.ContainsGUID(content)) {

                                if (type == 8) {
                                    mapChat.put("bitmap", null);
                                    mapChat.put("uploader", getbundle.getString("uploader"));
                                } else if (type == 9) {
                                    Parcelable sentBitmap = getbundle.getParcelable("sentBitmap");
                                    mapChat.put("sentBitmap", sentBitmap);
                                }
                            }

                            mapChat.put("type", type);
                            mapChat.put("roletype", roletype);
                            mapChat.put("content", content);
                            mapChat.put("last", true);
                            // The previous row's "last" flag is cleared only when the list holds
                            // at least two rows. Then a separator may be added for the current
                            // time, and the new row goes after it, all under one lock.
                            synchronized (contactchatitems) {
                                if (contactchatitems.size() > 1) {
                                    HashMap<String, Object> mapLastChat = (HashMap<String, Object>) contactchatitems.get(contactchatitems.size() - 1);
                                    mapLastChat.put("last", false);
                                }
                                addShowTime(Calendar.getInstance());
                                contactchatitems.add(mapChat);
                            }
                            // Scrolls to the new end before notifying the adapter.
                            ListView lvchat = (ListView) findViewById(R.id.chatlist);
                            lvchat.setSelection(contactchatitems.size() - 1);
                            listItemchatAdapter.notifyDataSetChanged();
                        }
                        break;
                        // Iterates under the list's own lock, as a synchronized list requires.
                        // Only text rows get a presence icon, taken from the sender's current
                        // state. States outside the five listed, or unknown senders, leave any
                        // earlier icon in place.
                        case 2: {
                            synchronized (contactchatitems) {
                                Iterator it = contactchatitems.iterator();

                                while (it.hasNext()) {
                                    HashMap<String, Object> mapOne = (HashMap<String, Object>) it.next();

                                    int type = ((Integer) mapOne.get("type")).intValue();

                                    if (type == 6) {

                                        String tempJid = (String) mapOne.get("jid");
                                        PersonInfo pinfo = EmMainActivity.getPerson(tempJid);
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
                                        }
                                    }
                                }
                                listItemchatAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                        // A custom toast centred on screen. SendPicture posts code 3 here when
                        // there is no network.
                        case 3: {
                            LayoutInflater inflater = getLayoutInflater();
                            View view = inflater.inflate(R.layout.toast, null);

                            ImageView iv = (ImageView) view.findViewById(R.id.iv_toast);
                            TextView tv3 = (TextView) view.findViewById(R.id.textview);

                            iv.setImageResource(R.drawable.tip_icon);
                            tv3.setText(R.string.send_pic_fail);

                            Toast toast = new Toast(EmGroupChatActivity.this);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(view);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            break;
                        }
                        // Posted by OpenAndCloseFaceSelect once the emoji panel is open. It places
                        // the list between the tab bar and the input menu and scrolls to the
                        // newest row.
                        case 5: {
                            ListView lvchat = (ListView) findViewById(R.id.chatlist);
                            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
                            lp.addRule(RelativeLayout.BELOW, R.id.twotab);
                            lvchat.setLayoutParams(lp);
                            lvchat.setSelection(contactchatitems.size() - 1);
                            break;
                        }

                        case REFRESH_CHAT_LIST:
                            listItemchatAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            };

            // Presence callbacks now reach HandlePresenceChanged. Back, removal from the group,
            // the group ending and onDestroy all remove the registration.
            EmNetManager.getInstance().addPresenceList(this);

            // Done only while online: join the group chat by its JID, request the group
            // configuration (answered through GetGroupListInfo), and receive member and group
            // events. When offline, a successful reconnect result in onActivityResult does the
            // same three calls.
            if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
                String strgroup = gid + "@group.chatserver.example";
                EmNetManager.getInstance().createUserChat(strgroup, this);

                EmNetManager.getInstance().getGroupConfig(gid, this);
                EmNetManager.getInstance().setGroupStateInterface(gid, this);
            }
        }

    }

    /**
     * Swaps pressed and released backgrounds on ACTION_DOWN and ACTION_UP. It always returns false
     * so the same gesture still reaches onClick.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.back_btn: {
                ImageView iv = (ImageView) findViewById(R.id.back_btnIB);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    iv.setBackgroundResource(R.drawable.btn_backbg_up);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    iv.setBackgroundResource(R.drawable.btn_backbg_down);
            }
            break;
            case R.id.sendbtn: {
                // While sending is disabled, the button keeps its background on touch. The click
                // is then ignored by the same flag in onClick.
                if (!sendenable) {
                    return false;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) view.setBackgroundResource(R.drawable.btn_send_up);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setBackgroundResource(R.drawable.btn_send_down);
            }
            break;
            case R.id.groupoptionbtn:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) view.setBackgroundResource(R.drawable.groupoptionup);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setBackgroundResource(R.drawable.groupoptiondown);
                break;
            case R.id.groupmenberbtn:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    view.setBackgroundResource(R.drawable.groupmemberup);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setBackgroundResource(R.drawable.groupmemberdown);
                break;
            case R.id.closetitle:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    view.setBackgroundResource(R.drawable.arrowtitle_up);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setBackgroundResource(R.drawable.arrowtitle_down);
                break;
            case R.id.groupmember:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    view.setBackgroundResource(R.drawable.groupmemberup);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setBackgroundResource(R.drawable.groupmemberdown);
                break;
            // On press this shows the title panel and hides the input bar, plus the emoji panel
            // when faceshow is set.
            case R.id.titleshowbtn: {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.grouptitleshow);
                    rl.setVisibility(RelativeLayout.VISIBLE);
                    RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                    layoutchat.setVisibility(RelativeLayout.INVISIBLE);
                    if (faceshow) {
                        RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.contactfacemenu);
                        rl1.setVisibility(RelativeLayout.INVISIBLE);
                    }
                }
            }
            break;
            // Touching the chat list hides the keyboard and restores the text input type that
            // OpenAndCloseFaceSelect sets to 0. If the emoji panel is open, it closes it and
            // re-anchors the input bar at the bottom with height 74 * densityDpi / 240. At 480 dpi
            // that is 148 px.
            case R.id.chatlist:
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    EditText et = (EditText) findViewById(R.id.chatedit);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                    et.setInputType(1);
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
                    if (layout.getVisibility() == RelativeLayout.VISIBLE) {
                        layout.setVisibility(RelativeLayout.INVISIBLE);
                        int density = EmSystemFunction.getdensityDpi();
                        int iheight = 74 * density / 240;
                        RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, iheight);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        layoutchat.setLayoutParams(lp);

                        ListView lvchat = (ListView) findViewById(R.id.chatlist);
                        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        lp1.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
                        lp1.addRule(RelativeLayout.BELOW, R.id.twotab);
                        lvchat.setLayoutParams(lp1);
                        ImageButton ib3 = (ImageButton) findViewById(R.id.faceview);
                        ib3.setVisibility(ImageButton.VISIBLE);
                        ImageButton ib4 = (ImageButton) findViewById(R.id.faceviewclose);
                        ib4.setVisibility(ImageButton.INVISIBLE);
                    }
                }
                break;
            case R.id.faceview:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) view.setBackgroundResource(R.drawable.btn_face_up);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setBackgroundResource(R.drawable.btn_face_down);
                break;
            case R.id.faceviewclose:
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) view.setBackgroundResource(R.drawable.btn_key_up);
                else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setBackgroundResource(R.drawable.btn_key_down);
                break;

        }
        return false;
    }

    /**
     * One switch on the view id handles every control. Cases must end in break, or they run into
     * the next case.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.camerabtn: {
                try {
                    // Creates an empty file named from a random UUID with a .jpg suffix in the
                    // user's images directory. createTempFile throws IOException when that
                    // directory does not exist; then the error is only logged and the camera is
                    // not started.
                    String picSavePath = "/mnt/sdcard/.263EM/" + EmNetManager.getInstance().getUserJidWithoutDomain() + "/" + "images/";
                    imageCapturedUri = Uri.fromFile(File.createTempFile(UUID.randomUUID().toString(), ".jpg", new File(picSavePath)));

                    Intent intet_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intet_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageCapturedUri);//指定文件路径

                    startActivityForResult(intet_camera, OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE);
                } catch (IOException e) {
                    LogTool.out("Camera", e.toString());
                }
            }
            break;

            case R.id.picbtn: {
                // Picks from the gallery. The chosen image goes through the preview screen before
                // it is sent.
                Intent pictureIntent = new Intent(Intent.ACTION_PICK, null);
                pictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                startActivityForResult(pictureIntent, VIEW_PHOTO_ALBUM_REQUEST_CODE);
            }
            break;

            // Leaves the group chat: unregister chat, presence and group-state handling, then tell
            // the main screen with code 294, the group JID and the group record type. An empty
            // list adds result 1 with tempJid so the caller knows the chat was cleared.
            case R.id.back_btn: {
                String jid = gid + "@group.chatserver.example";
                EmNetManager.getInstance().removeUserChat(jid, this);
                EmNetManager.getInstance().removePresenceList(this);

                EmNetManager.getInstance().delGroupStateInterface(gid);
                Bundle bundle2 = new Bundle();
                bundle2.putString("jid", jid);
                bundle2.putInt("chattype", EmMainActivity.RECORDTYPE.GROUP.ordinal());
                Message sendmsg2 = new Message();
                sendmsg2.setData(bundle2);
                sendmsg2.what = 294;
                EmMainActivity.uiHandler.sendMessage(sendmsg2);
                synchronized (contactchatitems) {
                    if (contactchatitems.isEmpty()) {
                        Intent intent = new Intent();
                        intent.putExtra("jid", tempJid);
                        intent.putExtra("chattype", "group");
                        intent.putExtra("isChatListEmpty", true);
                        setResult(1, intent);
                    }
                }
                finish();
            }
            break;

            case R.id.sendbtn: {
                // Three guards come before any send: the enable flag, empty text, and being
                // offline. Offline sends the user to the relogin prompt instead.
                if (!sendenable) break;

                EditText et = (EditText) findViewById(R.id.chatedit);
                String content = et.getText().toString();

                if (content == null || content.length() == 0) {
                    break;
                }

                if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
                    EmMainActivity.promptToReLogin(EmGroupChatActivity.this);
                    break;
                }

                // Own text is echoed into the list through uiHandler, with type 9 when it holds a
                // GUID and 6 otherwise. The row appears after this click returns, while the
                // network send below runs at once.
                Message msg = new Message();
                msg.what = 1;
                Bundle data = new Bundle();
                if (ChatContentUtil.ContainsGUID(content)) {
                    data.putInt("type", 9);
                } else {
                    data.putInt("type", 6);
                }
                data.putInt("roletype", 0);
                data.putString("content", content);
                msg.setData(data);
                uiHandler.sendMessage(msg);
                EmNetManager.getInstance().sendMessageToGroup(gid, content, this);

                // Code 296 tells the main screen the group JID, the text and type 1. The
                // latest-record entry then marks this group as the newest conversation.
                Bundle bundle = new Bundle();
                bundle.putString("jid", gid + "@group.chatserver.example");
                bundle.putString("content", content);
                bundle.putInt("type", 1);

                Message sendmsg = new Message();
                sendmsg.setData(bundle);
                sendmsg.what = 296;
                EmMainActivity.uiHandler.sendMessage(sendmsg);

                LatestRecord latest = new LatestRecord();
                latest.type = EmMainActivity.RECORDTYPE.GROUP;
                latest.id = gid;

                EmMainActivity.AddLatestRecord(latest, true);

                // Clearing the field calls afterTextChanged, which resets the send button colour.
                et.setText("");
            }
            break;
            case R.id.grouphistorybtn: {
                // Opens the history screen with type 1 and request code 3. Its result may report
                // that the history was deleted, and then the list is cleared.
                Intent intentMain = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("jid", gid);
                bundle.putInt("type", 1);
                intentMain.putExtras(bundle);
                intentMain.setClass(EmGroupChatActivity.this, EmChatHistoryActivity.class);
                startActivityForResult(intentMain, 3);
            }
            break;
            case R.id.groupoptionbtn: {
                // Opens the group settings screen for this gid. No result is expected here;
                // onResume re-registers this screen for the group's events on return.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("gid", gid);
                intent.putExtras(bundle);
                intent.setClass(EmGroupChatActivity.this, EmGroupSetActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.groupmenberbtn: {
                // The member button, the full-show button and groupshowbtn all open the same
                // member screen with the gid.
                Intent intentMain = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("gid", gid);
                intentMain.putExtras(bundle);
                intentMain.setClass(EmGroupChatActivity.this, EmGroupMemberActivity.class);
                startActivity(intentMain);
            }
            break;
            case R.id.groupfullshowbtn: {
                Intent intentMain = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("gid", gid);
                intentMain.putExtras(bundle);
                intentMain.setClass(EmGroupChatActivity.this, EmGroupMemberActivity.class);
                startActivity(intentMain);
            }
            break;

            case R.id.groupshowbtn: {
                Intent intentMain = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("gid", gid);
                intentMain.putExtras(bundle);
                intentMain.setClass(EmGroupChatActivity.this, EmGroupMemberActivity.class);
                startActivity(intentMain);
            }
            break;
            case R.id.titlelayout: {
                // Tapping the title scrolls to the first row.
                ListView lvchat = (ListView) findViewById(R.id.chatlist);
                lvchat.setSelection(0);
            }
            break;

            // Reverses the title panel: hide it, show the input bar again, and show the emoji
            // panel again if it was open before.
            case R.id.closetitle: {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.grouptitleshow);
                rl.setVisibility(RelativeLayout.INVISIBLE);

                RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                layoutchat.setVisibility(RelativeLayout.VISIBLE);
                if (faceshow) {
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
                    layout.setVisibility(RelativeLayout.VISIBLE);
                }
            }
            break;
            case R.id.titleshowbtn: {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.grouptitleshow);
                rl.setVisibility(RelativeLayout.VISIBLE);


                RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                layoutchat.setVisibility(RelativeLayout.INVISIBLE);
                if (faceshow) {
                    RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
                    layout.setVisibility(RelativeLayout.INVISIBLE);
                }
            }
            break;

            case R.id.face1btn:
            case R.id.face2btn:
            case R.id.face3btn:
            case R.id.face4btn:
            case R.id.face5btn:
            case R.id.face6btn:
            case R.id.face7btn:
            case R.id.face8btn:
            case R.id.face9btn:
            case R.id.face10btn:
            case R.id.face11btn:
            case R.id.face12btn:
            case R.id.face13btn:
            case R.id.face14btn:
            case R.id.face15btn:
            case R.id.face16btn:
            case R.id.face17btn:
            case R.id.face18btn:
                // Maps the button id to a spannable image sized 28. It is inserted at the cursor
                // rather than appended. A null result inserts nothing and leaves the panel open.
                SpannableString spannable = ChatContentUtil.getChatFace(view.getId(), 28.0F);

                if (spannable != null) {
                    EditText chatEdit = (EditText) findViewById(R.id.chatedit);
                    int index = chatEdit.getSelectionStart();
                    Editable edit = chatEdit.getText();
                    edit.insert(index, spannable);

                    CloseFaceAndOpenInput();
                }
                break;
            case R.id.faceviewclose:
                CloseFaceAndOpenInput();
                break;
            case R.id.chatedit:
                // Tapping the edit closes the picture-type menu and goes back to keyboard input.
                OpenAndCloseTypeSelect(false);
                mStatus = EStatus.ENormalMessageInputStatus;
                break;
            case R.id.faceview:
                // The emoji button opens the panel from the keyboard or type-menu modes and closes
                // it from emoji mode.
                if (mStatus == EStatus.ENormalMessageInputStatus || mStatus == EStatus.EPictureMessageSelectStatus) {
                    OpenAndCloseFaceSelect(true);
                } else {
                    OpenAndCloseFaceSelect(false);
                }
                break;
            case R.id.send_type_options_imageButton:
                // The type button opens the menu from the keyboard or emoji modes and closes it
                // when already open. With no break, it runs on into default, which only breaks.
                if (mStatus == EStatus.ENormalMessageInputStatus || mStatus == EStatus.EFaceSelectStatus) {
                    OpenAndCloseTypeSelect(true);
                } else if (mStatus == EStatus.EPictureMessageSelectStatus) {
                    OpenAndCloseTypeSelect(false);
                }
            default:
                break;
        }

    }

    /**
     * Group configuration answer. It stores the public text and asks the handler to redraw the
     * header.
     */
    @Override
    public void GetGroupListInfo(EMGroup info) {
        text = info.getPublicText();
        Message message = new Message();
        message.what = 0;
        uiHandler.sendMessage(message);
    }

    /**
     * Parses an incoming group message. The sender address is expected as groupId@domain/resource,
     * with the resource holding "::" and the user id after it. For example, from "g1@x/r::u7",
     * groups[0] is "g1" and names[1] is "u7", so the peer JID is u7 plus the user domain suffix.
     * Without the "/" or "::" the index access throws.
     */
    @Override
    public void HandleChatMessage(org.jivesoftware.smack.packet.Message message) {

        Calendar c = Calendar.getInstance();

        // The body has XML escapes converted first, and then the chat text is extracted from it.
        String chatcontent = ChatContentUtil.getChatContent(ChatContentUtil.convertXmlStr(message.getBody()));
        String[] ids = message.getFrom().split("/", 0);
        String[] names = ids[1].split("::", 0);

        String peerjid = names[1] + "@chatserver.example";

        String[] groups = ids[0].split("@", 0);
        GroupInfo groupinfo = EmMainActivity.getGroup(groups[0]);

        // The display name comes from the cached group's nickname map. A message for a group
        // missing from the cache fails here because groupinfo is null.
        String name = groupinfo.mapNickname.get(peerjid);

        Message msg = new Message();
        Bundle data = new Bundle();

        data.putString("jid", peerjid);

        // GUID content is a picture, sent as type 8 with the bare user id as uploader. Both kinds
        // are prefixed with "name: " and tagged roletype 2 for a peer row.
        if (ChatContentUtil.ContainsGUID(chatcontent)) {
            data.putInt("type", 8);
            data.putString("content", name + ": " + chatcontent);
            data.putString("uploader", names[1]);

        } else {
            data.putInt("type", 6);
            data.putString("content", name + ": " + chatcontent);
        }
        msg.what = 1;
        data.putInt("roletype", 2);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }


    /**
     * Back is handled in stages. It first records the empty-list result and restores the text
     * input type. An open emoji panel, or else an open title panel, is closed and the key
     * consumed. Only when neither was open does the screen unregister and finish.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            synchronized (contactchatitems) {
                if (contactchatitems.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("jid", tempJid);
                    intent.putExtra("chattype", "group");
                    intent.putExtra("isChatListEmpty", true);
                    setResult(1, intent);
                }
            }
            EditText et = (EditText) findViewById(R.id.chatedit);
            et.setInputType(1);
            // Closing the emoji panel here also clears faceshow, so a later title-panel close does
            // not bring it back.
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
            if (layout.getVisibility() == RelativeLayout.VISIBLE) {
                faceshow = false;
                layout.setVisibility(RelativeLayout.INVISIBLE);
                int density = EmSystemFunction.getdensityDpi();
                int iheight = 74 * density / 240;
                RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, iheight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutchat.setLayoutParams(lp);

                ListView lvchat = (ListView) findViewById(R.id.chatlist);
                LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
                lp1.addRule(RelativeLayout.BELOW, R.id.twotab);
                lvchat.setLayoutParams(lp1);
                ImageButton ib3 = (ImageButton) findViewById(R.id.faceview);
                ib3.setVisibility(ImageButton.VISIBLE);
                ImageButton ib4 = (ImageButton) findViewById(R.id.faceviewclose);
                ib4.setVisibility(ImageButton.INVISIBLE);
                return true;
            }

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.grouptitleshow);

            if (rl.getVisibility() == RelativeLayout.VISIBLE) {
                rl.setVisibility(RelativeLayout.INVISIBLE);
                RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                layoutchat.setVisibility(RelativeLayout.VISIBLE);
                if (faceshow) {
                    RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.contactfacemenu);
                    rl1.setVisibility(RelativeLayout.VISIBLE);
                }

                return true;
            }

        }


        // Same condition as above, reached only when no panel consumed Back. The cleanup matches
        // the back button, without the empty-list result it already set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            String jid = gid + "@group.chatserver.example";
            EmNetManager.getInstance().removeUserChat(jid, this);
            EmNetManager.getInstance().removePresenceList(this);

            EmNetManager.getInstance().delGroupStateInterface(gid);
            Bundle bundle2 = new Bundle();
            bundle2.putString("jid", jid);
            bundle2.putInt("chattype", EmMainActivity.RECORDTYPE.GROUP.ordinal());
            Message sendmsg2 = new Message();
            sendmsg2.setData(bundle2);
            sendmsg2.what = 294;
            EmMainActivity.uiHandler.sendMessage(sendmsg2);
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Home starts the launcher and marks the app as running in the background. onResume
            // clears that mark.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            EmMainActivity.runInBackGround = true;
            return true;
        }
        // Every other key goes to the framework. A finishing Back also falls through to it.
        return super.onKeyDown(keyCode, event);

    }


    /**
     * Any presence change only redraws the header texts through code 0. Per-row icons are not
     * refreshed here.
     */
    @Override
    public void HandlePresenceChanged(Presence presence) {
        Message message = new Message();
        message.what = 0;
        uiHandler.sendMessage(message);
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the public text to the copy screen and consumes the long press.
        TextView publictv = (TextView) findViewById(R.id.publictext);
        Intent intentMain = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("copytext", publictv.getText().toString());
        intentMain.putExtras(bundle);
        intentMain.setClass(this, EmCopyActivity.class);
        startActivity(intentMain);

        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapter, View view, int index, long id) {
        // Separator rows (type 7) are skipped. For other rows, content after a " : " marker is
        // copied: "a : hi" has the marker at index 1, and substring(3) gives " hi". Without the
        // marker the whole content is copied. Returning false leaves the long press unconsumed.
        synchronized (contactchatitems) {
            int type = ((Integer) contactchatitems.get(index).get("type")).intValue();
            if (type != 7) {
                Intent intentMain = new Intent();
                Bundle bundle = new Bundle();

                String copytext = (String) contactchatitems.get(index).get("content");
                int offset = copytext.indexOf(" : ");
                int length = copytext.length();

                if (offset != -1) {
                    copytext = copytext.substring(offset + 2, length);
                }
                bundle.putString("copytext", copytext);
                intentMain.putExtras(bundle);
                intentMain.setClass(this, EmCopyActivity.class);
                startActivity(intentMain);
            }
            return false;
        }

    }


    /**
     * Dispatches on request code: 1 reconnect result, 2 warning shown after removal or group end,
     * 3 history screen, then gallery, camera and preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultode, Intent data) {
        if (requestCode == 1) {
            // Any positive result means reconnected: rejoin the chat, re-request the configuration
            // and re-register. Result 2 asks the main screen to update its online state. Other
            // positive results copy the state and post 291.
            if (resultode > 0) {
                AlertUtils.showNetSuccessDialog(this);
                String strgroup = gid + "@group.chatserver.example";
                EmNetManager.getInstance().createUserChat(strgroup, this);

                EmNetManager.getInstance().getGroupConfig(gid, this);
                EmNetManager.getInstance().setGroupStateInterface(gid, this);

                if (resultode == 2) {
                    EmMainActivity.instance.updateonlinstate();
                } else {
                    EmMainActivity.state = EmNetManager.getInstance().getOnlineState();

                    Message sendmsg = new Message();
                    sendmsg.what = 291;
                    EmMainActivity.uiHandler.sendMessage(sendmsg);

                }
            } else if (resultode == -1) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
                AlertUtils.showNetFailDialog(this);
            } else if (resultode == -2) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.loginfail));
                bundle.putString("content", getString(R.string.loginfailreason));
                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                mIntent.setClass(this, EmWarnActivity.class);
                startActivity(mIntent);
            } else if (resultode == -3) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.netinterrupt));
                bundle.putString("content", getString(R.string.getdatafailed));
                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                mIntent.setClass(this, EmWarnActivity.class);
                startActivity(mIntent);
            }
        } else if (requestCode == 2) {
            // Removes this group from the shared group map. The loop stops right after removing,
            // so the iterator never advances over the changed map.
            Iterator<String> iter = EmMainActivity.mapGroup.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.equals(gid)) {
                    EmMainActivity.mapGroup.remove(key);
                    break;
                }
            }

            // After the stored record is deleted, the main screen gets codes 0x104, 295 (with the
            // deleted id) and 274 (with the group id). The member-count listener is told the group
            // ended, and the screen closes.
            groupDao.delGroupInfoByGid(gid);
            Message message = new Message();
            message.what = 0x104;
            EmMainActivity.uiHandler.sendMessage(message);


            Bundle bundle = new Bundle();
            bundle.putString("deljid", gid);
            Message sendmsg = new Message();
            sendmsg.setData(bundle);
            sendmsg.what = 295;
            EmMainActivity.uiHandler.sendMessage(sendmsg);


            Bundle bundle1 = new Bundle();
            bundle1.putString("groupname", gid);
            Message sendmsg1 = new Message();
            sendmsg1.setData(bundle1);
            sendmsg1.what = 274;
            EmMainActivity.uiHandler.sendMessage(sendmsg1);

            if (groupmembercountinterface != null) {
                groupmembercountinterface.GroupEnded();
            }
            this.finish();
        } else if (requestCode == 3) {        //处理聊天记录是否删除
            // Assumes the history screen always returns an intent. When it reports deletion, the
            // jid is kept for the Back result and every row is removed. The Chinese comments mean
            // "whether chat history was deleted" and "delete chat history".
            boolean isDelChatHistory = data.getBooleanExtra("isDelChatHistory", false);
            if (isDelChatHistory) {
                tempJid = data.getStringExtra("jid");
                synchronized (contactchatitems) {  //删除聊天记录
                    contactchatitems.clear();
                }
                listItemchatAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == VIEW_PHOTO_ALBUM_REQUEST_CODE) {   //相册
            // The Chinese comment means "album". A picked image opens the preview screen, whose
            // answer comes back under PHOTO_PREVIEW_REQUEST_CODE.
            if (resultode == Activity.RESULT_OK) {
                Uri imageUri = data.getData();

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("imageUri", imageUri);
                intent.putExtras(bundle);
                intent.setClass(this, EmPicPreviewActivity.class);

                startActivityForResult(intent, PHOTO_PREVIEW_REQUEST_CODE);
            }
        } else if (requestCode == OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE) { //拍照
            // The Chinese comment means "take photo". On success the camera has written to
            // imageCapturedUri, which is sent directly without preview.
            if (resultode == Activity.RESULT_OK) {
                SendPicture(imageCapturedUri);
            }
        } else if (requestCode == PHOTO_PREVIEW_REQUEST_CODE) {

            // A null intent sends nothing. Otherwise the preview must set "fromPicPreView" and put
            // the image Uri under "bitmap".
            if (data != null) {
                Bundle extras = data.getExtras();
                Boolean fromPicPreView = extras.getBoolean("fromPicPreView");
                if (fromPicPreView) {
                    Uri uri = (Uri) extras.getParcelable("bitmap");
                    SendPicture(uri);
                }
            }
        }
    }

    @Override
    public void ChangeNickName(String gid, String jid, String newnickname) {
    }

    @Override
    public void ChangeGroupName(String gid, String groupname) {
        // Renames the cached group so the handler's default branch, which reads the name through
        // getGroupName, shows the new name.
        GroupInfo groupinfo = EmMainActivity.mapGroup.get(gid);
        if (groupinfo != null) {
            groupinfo.setName(groupname);
        }
        Message message = new Message();
        message.what = 0;
        uiHandler.sendMessage(message);
    }

    @Override
    public void ChangeGroupPublic(String gid, String grouppublic) {
        // Stores the new public text, and the handler copies it into both header views.
        text = grouppublic;
        Message message = new Message();
        message.what = 0;
        uiHandler.sendMessage(message);
    }

    @Override
    public void NewMemberJoinGroup(String gid, String jid, String nickname, String role) {
        // Member changes redraw the header and notify the member-count listener when one is set.
        // Leaving works the same way.
        Message message = new Message();
        message.what = 0;
        uiHandler.sendMessage(message);
        if (groupmembercountinterface != null) {
            groupmembercountinterface.GroupMemberCountChanged();
        }
    }

    @Override
    public void MemberLeaveGroup(String gid, String jid) {
        Message message = new Message();
        message.what = 0;
        uiHandler.sendMessage(message);
        if (groupmembercountinterface != null) {
            groupmembercountinterface.GroupMemberCountChanged();
        }
    }

    @Override
    public void DoTicked(String groupname) {
        String strgroup = gid + "@group.chatserver.example";
        EmNetManager.getInstance().removeUserChat(strgroup, this);
        EmNetManager.getInstance().removePresenceList(this);
        EmNetManager.getInstance().delGroupStateInterface(gid);

        String showname = EmMainActivity.getGroupName(groupname);
        String show = String.format("%s%s", showname, getString(R.string.groupticked));

        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.groupprompt));
        bundle.putString("content", show);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        mIntent.setClass(this, EmWarnActivity.class);
        startActivityForResult(mIntent, 2);
    }

    @Override
    public void DoEnd(String groupname) {
        String strgroup = gid + "@group.chatserver.example";
        EmNetManager.getInstance().removeUserChat(strgroup, this);
        EmNetManager.getInstance().removePresenceList(this);
        EmNetManager.getInstance().delGroupStateInterface(gid);

        String showname = EmMainActivity.getGroupName(groupname);
        String show = String.format("%s%s", showname, getString(R.string.groupended));

        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.groupprompt));
        bundle.putString("content", show);
        Intent mIntent = new Intent();
        mIntent.putExtras(bundle);
        mIntent.setClass(this, EmWarnActivity.class);
        startActivityForResult(mIntent, 2);
    }

    @Override
    protected void onResume() {
        // Each time the screen returns to the front, it pairs the analytics resume call and clears
        // all notifications and the pending-notification map. It also marks the app as in the
        // foreground.
        super.onResume();

        //友盟用户行为分析
        MobclickAgent.onResume(this);

        String service = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) getSystemService(service);
        nm.cancelAll();

        EmMainActivity.runInBackGround = false;
        EmMainActivity.mapNotify.clear();
        // The settings screen replaces this group's state and configuration listeners and drops
        // the first on Back; the configuration asked for in onCreate may come back before
        // uiHandler exists.
        if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
            EmNetManager.getInstance().setGroupStateInterface(gid, this);
            EmNetManager.getInstance().getGroupConfig(gid, this);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the analytics resume call in onResume.
        super.onPause();

        //友盟用户行为分析
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the camera output Uri across recreation. onCreate reads the same key.
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageCapturedUri", imageCapturedUri);
    }

    @Override
    protected void onDestroy() {
        // A screen opened without a gid never registered, so it has nothing to remove.
        if (gid != null) {
            EmNetManager.getInstance().removeUserChat(gid + "@group.chatserver.example", this);
            EmNetManager.getInstance().removePresenceList(this);
            EmNetManager.getInstance().delGroupStateInterface(gid);
        }
        super.onDestroy();
    }

    /**
     * Tapping the first row also opens the title panel, the same way the title button does. The
     * same tap then goes on to the picture check.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (parent.getId() == R.id.chatlist) {
            ListView view = (ListView) findViewById(R.id.chatlist);

            if (position == 0) {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.grouptitleshow);
                rl.setVisibility(RelativeLayout.VISIBLE);

                RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
                layoutchat.setVisibility(RelativeLayout.INVISIBLE);
                if (faceshow) {
                    RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.contactfacemenu);
                    rl1.setVisibility(RelativeLayout.INVISIBLE);
                }

            }

            // Picture rows open the viewer with their content, the image GUID, and the uploader.
            // Own rows of type 9 carry no uploader, so that extra is null.
            synchronized (contactchatitems) {
                if (contactchatitems != null && contactchatitems.size() > 0) {
                    HashMap<String, Object> chatItem = (HashMap<String, Object>) contactchatitems.get(position);
                    if (chatItem != null) {
                        int type = (Integer) chatItem.get("type");
                        String content = (String) chatItem.get("content");

                        if (type == 8 || type == 9) {
                            Intent intent = new Intent();
                            intent.setClass(EmGroupChatActivity.this, EmShowPicActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("content", content);
                            bundle.putString("chatjid", (String) chatItem.get("uploader"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the edit directly, which holds the same text as s. Blank text only changes the
        // colour, while non-blank text also enables sending.
        EditText et = (EditText) findViewById(R.id.chatedit);
        String content = et.getText().toString().trim();
        Button btn = (Button) findViewById(R.id.sendbtn);
        if (content.length() == 0) {
            btn.setTextColor(0x64FFFFFF);
        } else {
            content = et.getText().toString();

            btn.setTextColor(0xFFFFFFFF);
            sendenable = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        // Redraws the header icon every time the screen becomes visible, so a receive setting
        // changed while away shows at once.
        refreshGroupHeader();
        super.onStart();
    }

    /**
     * Picks the header icon. With no cached group or no receive setting, the normal icon is used.
     * Offline leaves the icon as it was. Online, the normal icon needs a setting that is neither
     * "OPT_NO_RECV_NO_SHOW" nor "OPT_RECV_NO_SHOW" and the global group-message switch on;
     * otherwise the blocked icon is shown. For example, "OPT_RECV_NO_SHOW" gives the blocked icon.
     */
    void refreshGroupHeader() {
        GroupInfo group = EmMainActivity.getGroup(gid);
        String rcvMsgSet = null;
        if (group != null) {
            rcvMsgSet = group.getRcvMsgSet();
        }
        ImageView iv = (ImageView) findViewById(R.id.headgroup);

        if (rcvMsgSet == null) {
            iv.setImageResource(R.drawable.headgroup);
        } else {
            if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
                if (rcvMsgSet != null && (!rcvMsgSet.equals("OPT_NO_RECV_NO_SHOW") && !rcvMsgSet.equals("OPT_RECV_NO_SHOW")) && IndividualSetting.getInstance().getGroupMsg()) {
                    iv.setImageResource(R.drawable.headgroup);
                } else {
                    iv.setImageResource(R.drawable.headgroupblock);
                }
            }
        }
    }

    /**
     * Gaining focus scrolls to the newest row. The size is read under the list lock so it is not
     * taken mid-change.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        EditText text = (EditText) v;
        if (hasFocus) {
            ListView lvchat = (ListView) findViewById(R.id.chatlist);

            synchronized (contactchatitems) {
                lvchat.setSelection(contactchatitems.size() - 1);
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only dialog request code 263 triggers a reconnect; the other dialog buttons and cancels
        // do nothing.
        if (requestCode == 263) EmMainActivity.reConnect();
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onCancelled(int requestCode) {

    }

    private String ObtainJID(String fullJID) {
        String s = null;

        if (fullJID != null && fullJID.length() > 0) {
            String[] strs = fullJID.split("@");
            if (strs.length > 0) {
                s = strs[0];
            }
        }
        return s;
    }

    /**
     * Shows or hides the picture-type menu. It first refreshes the send colour from the trimmed
     * text and always hides the emoji panel. The input bar is 74 * densityDpi / 240 high, 98 px at
     * 320 dpi. Opening places the bar above the menu and hides the keyboard. Closing anchors the
     * bar to the bottom and removes the menu from layout with GONE.
     */
    void OpenAndCloseTypeSelect(boolean open) {

        Button btn = (Button) findViewById(R.id.sendbtn);
        EditText chatEdit = (EditText) findViewById(R.id.chatedit);
        String content = chatEdit.getText().toString().trim();
        if (content != null && content.length() > 0) {
            btn.setTextColor(0xFFFFFFFF);
        } else {
            btn.setTextColor(0x64FFFFFF);
        }

        RelativeLayout facelayout = (RelativeLayout) findViewById(R.id.contactfacemenu);
        facelayout.setVisibility(RelativeLayout.INVISIBLE);

        RelativeLayout sendtypeselectmenu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
        RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);

        if (open == true) {
            sendtypeselectmenu_layout.setVisibility(RelativeLayout.VISIBLE);
            int density = EmSystemFunction.getdensityDpi();
            int iheight = 74 * density / 240;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, iheight);
            lp.addRule(RelativeLayout.ABOVE, R.id.sendtypeselectmenu);
            layoutchat.setLayoutParams(lp);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chatEdit.getWindowToken(), 0);

            mStatus = EStatus.EPictureMessageSelectStatus;

        } else {
            // Closing refocuses the edit so typing can resume at once.
            chatEdit.setFocusable(true);
            chatEdit.setFocusableInTouchMode(true);
            chatEdit.requestFocus();

            int density = EmSystemFunction.getdensityDpi();
            int iheight = 74 * density / 240;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, iheight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutchat.setLayoutParams(lp);
            sendtypeselectmenu_layout.setVisibility(RelativeLayout.GONE);

            mStatus = EStatus.ENormalMessageInputStatus;
        }

        // Both modes end with the emoji button showing, not its close twin, and with the type
        // button visible.
        ImageButton ib3 = (ImageButton) findViewById(R.id.faceview);
        ib3.setVisibility(ImageButton.VISIBLE);
        ImageButton ib4 = (ImageButton) findViewById(R.id.faceviewclose);
        ib4.setVisibility(ImageButton.INVISIBLE);
        ImageButton ib5 = (ImageButton) findViewById(R.id.send_type_options_imageButton);
        ib5.setVisibility(ImageButton.VISIBLE);
    }

    /**
     * Returns from the emoji panel or type menu to typing. It hides both, re-anchors the input bar
     * at the bottom and the list above it, and toggles the soft keyboard. It restores the edit's
     * input type, which OpenAndCloseFaceSelect set to 0.
     */
    void CloseFaceAndOpenInput() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.contactfacemenu);
        layout.setVisibility(RelativeLayout.INVISIBLE);

        RelativeLayout sendtypeselectmenu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
        sendtypeselectmenu_layout.setVisibility(RelativeLayout.INVISIBLE);

        int density = EmSystemFunction.getdensityDpi();
        int iheight = 74 * density / 240;
        RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, iheight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutchat.setLayoutParams(lp);

        ListView lvchat = (ListView) findViewById(R.id.chatlist);
        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
        lp1.addRule(RelativeLayout.BELOW, R.id.twotab);
        lvchat.setLayoutParams(lp1);

        ImageButton ib = (ImageButton) findViewById(R.id.faceview);
        ib.setVisibility(ImageButton.VISIBLE);
        ImageButton ib1 = (ImageButton) findViewById(R.id.faceviewclose);
        ib1.setVisibility(ImageButton.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state. It shows the keyboard here only
        // because the emoji and menu paths hid it before.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        EditText et = (EditText) findViewById(R.id.chatedit);
        et.requestFocus();
        et.setInputType(1);

        mStatus = EStatus.ENormalMessageInputStatus;
    }

    /**
     * Opening sets faceshow, hides the keyboard and sets the edit's input type to 0, so tapping
     * the edit does not raise the keyboard. It then shows the panel and anchors the input bar
     * above it. The list re-anchoring is posted to uiHandler as code 5. Closing only refocuses the
     * edit and removes the panel.
     */
    void OpenAndCloseFaceSelect(boolean open) {
        RelativeLayout facelayout = (RelativeLayout) findViewById(R.id.contactfacemenu);

        RelativeLayout sendtypeselectmenu_layout = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
        sendtypeselectmenu_layout.setVisibility(RelativeLayout.INVISIBLE);

        EditText chatEdit = (EditText) findViewById(R.id.chatedit);
        if (open == true) {
            faceshow = true;
            EditText et = (EditText) findViewById(R.id.chatedit);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            et.setInputType(0);

            facelayout.setVisibility(RelativeLayout.VISIBLE);
            int density = EmSystemFunction.getdensityDpi();
            int iheight = 74 * density / 240;
            RelativeLayout layoutchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, iheight);
            lp.addRule(RelativeLayout.ABOVE, R.id.contactfacemenu);
            layoutchat.setLayoutParams(lp);

            Message message = new Message();
            message.what = 5;
            uiHandler.sendMessage(message);

            ImageButton ib3 = (ImageButton) findViewById(R.id.faceview);
            ib3.setVisibility(ImageButton.INVISIBLE);
            ImageButton ib4 = (ImageButton) findViewById(R.id.faceviewclose);
            ib4.setVisibility(ImageButton.VISIBLE);

            mStatus = EStatus.EFaceSelectStatus;
        } else {
            chatEdit.setFocusable(true);
            chatEdit.setFocusableInTouchMode(true);
            chatEdit.requestFocus();
            facelayout.setVisibility(RelativeLayout.GONE);

            mStatus = EStatus.ENormalMessageInputStatus;
        }
    }

    /**
     * Sends one picture. With no network, the failure toast is posted and nothing else happens. A
     * null decode also ends quietly. A JPEG of 1 MiB (1,048,576 bytes) or more is saved locally
     * but never sent.
     */
    private void SendPicture(Uri bitmapUri) {
        if (!NetUtils.enableNetwork(getApplicationContext())) {
            Message sendmsg = new Message();
            sendmsg.what = 3;
            uiHandler.sendMessage(sendmsg);
            return;
        }

        ContentResolver cr = this.getContentResolver();
        // Decodes through the content resolver with 640 as the size argument. The full image is
        // saved as "<uuid>#0.jpg" before compression.
        Bitmap bitmap = ImageUtils.GetBitmapBySize(bitmapUri, 640, cr);

        if (bitmap != null) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();

            EmNetManager nm = EmNetManager.getInstance();
            UUID uuid = UUID.randomUUID();
            String jid = nm.getUserJid();

            // The uploader id is the own JID up to the first "@". Replacing "#" with "@" in it
            // gives the folder name under the images directory.
            String uploader = ObtainJID(EmNetManager.getInstance().getUserJid());

            int pos = uploader.indexOf("@");
            String userId = uploader;
            if (pos > 0) userId = uploader.substring(0, pos);

            userId = userId.replace("#", "@");

            String picSavePath = "/mnt/sdcard/.263EM/" + userId + "/images/";
            String fileName = uuid.toString() + "#" + 0 + ".jpg";
            if (bitmap != null) ImageUtils.saveBitmap(picSavePath, fileName, bitmap);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compresses at JPEG quality 80, and the byte count decides whether to send.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

            byte[] sourceBytes = baos.toByteArray();
            int sourceLength = sourceBytes.length;

            if (sourceLength < 1024 * 1024) {

                // Encodes the bytes and gets back a pair; index 1 and index 0 are passed to the
                // upload in that order. The group message carrying the UUID is sent before the
                // upload call.
                byte[] encodedBytes = nm.encode(sourceBytes, "jpeg");

                String Md5AndCode[] = EmNetManager.ontainMd5AndCode(encodedBytes);
                String uploadURl = "http://pic.im.example/fileupload/uploadpic.do";

                nm.SendGroupPictureMessage(gid, this, uuid);

                EmNetManager.uploadPic(uploadURl, uuid.toString(), uploader, 1, Md5AndCode[1], Md5AndCode[0], encodedBytes);

                int scaledheight = bitmap.getHeight();
                int scaledwidth = bitmap.getWidth();

                // Caps the longer side of the thumbnail at 196 px and keeps the ratio with integer
                // division. For 640x480, the width becomes 196 and the height 480 * 196 / 640 =
                // 147. For 480x640 the numbers swap. Images already within 196 keep their size.
                if (height >= width) {
                    if (height > 196) {
                        scaledheight = 196;
                        scaledwidth = (width * 196) / height;
                    }
                } else if (width > height) {
                    if (width > 196) {
                        scaledwidth = 196;
                        scaledheight = (height * 196) / width;
                    }
                }

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledwidth, scaledheight, false);
                fileName = uuid.toString() + "#" + 1 + ".jpg";
                if (scaledBitmap != null) ImageUtils.saveBitmap(picSavePath, fileName, scaledBitmap);


                // The own picture row carries the thumbnail, so the adapter needs no download. It
                // is posted 500 ms later than the other updates. The main screen then gets code
                // 296 with type 9, and the latest-record entry is updated.
                Message msg = new Message();
                msg.what = 1;
                Bundle data = new Bundle();

                data.putInt("roletype", 0);
                data.putInt("type", 9);
                data.putString("content", uuid.toString());

                data.putParcelable("sentBitmap", scaledBitmap);

                msg.setData(data);
                uiHandler.sendMessageDelayed(msg, 500);

                Bundle bundle = new Bundle();
                bundle.putString("jid", gid + "@group.chatserver.example");
                bundle.putString("content", uuid.toString());
                bundle.putInt("type", 9);

                Message sendmsg = new Message();
                sendmsg.setData(bundle);
                sendmsg.what = 296;
                EmMainActivity.uiHandler.sendMessage(sendmsg);

                LatestRecord latest = new LatestRecord();
                latest.type = EmMainActivity.RECORDTYPE.GROUP;
                latest.id = gid;

                EmMainActivity.AddLatestRecord(latest, true);
            }
        }
    }
}
