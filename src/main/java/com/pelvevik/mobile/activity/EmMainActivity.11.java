package com.pelvevik.mobile.activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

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
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.IndividualSetting;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main Activity for the Em application
 * Includes Session tab, Contact Tab and Mail Tab
 */
public class EmMainActivity extends FragmentActivity implements View.OnKeyListener,
        EmCompanyNameInterface, Runnable, EmGroupStateInterface,
        TextWatcher, EmLoginResultInterface, EmNetStatusInterface,
        EmSessionInterface, EmMailInterface, EmMultChatInterface,
        EmChatInterface, EMGroupInterface, AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
        View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, EmPresenceInterface,
        ISimpleDialogListener, ISimpleDialogCancelListener {

    /**
     * Enum that controls the tab mode
     */
	public enum TABMODE // tab mode
	{
		CONTACT, SESSION, MAIL, MORE, CALL
	}
	/**
	 * Enum that controls page mode of the EmMainActivity
	 */
	public enum PAGEMODE{
		DEPARTMENT,
		LATEST,
		GROUP,
		UNION,
		FRIENDGROUP,
		MOBILE;
	}
	
    public enum CALLSTATE{
		EXPEND,
		NO_EXPEND;
	}
	
	public static Handler uiHandler;
	
    public static boolean isSearching=false;
    GestureDetector mGestureDetector;
	public static EmContactAdapter listItemsearchAdapter;
	public static List<HashMap<String, Object>> itemssearch;
	public static boolean isPersonalAccount;
	public static int mailnotifycode = 30000;
	public static boolean isSessionRL=true;
	
	public static EmMainActivity instance = null; 
	// if the vCard interface is shown 
	private boolean canBacktoVCard = false;		
	
	private boolean canBacktoContactChat = false;
	
	// jid of the account holder
	public static String ownjid;   
	private boolean isMailLoaded=false;// whether the mail tab is loaded	
	private int mailnum = 0;
	
	private TABMODE iTabMode = TABMODE.SESSION;			// tab mode, session tab in default
	private PAGEMODE ipage=PAGEMODE.FRIENDGROUP;   	//contact tab page
	
	private CALLSTATE callState;                
	
	private ScrollView m_tabMail;		//mail tab
	private RelativeLayout m_tabMore;		//more tab
	private RelativeLayout m_tabcontact;	//contacts tab
	private RelativeLayout m_tabSession;	//session tab
	private FrameLayout m_tabCall;
	private FrameLayout m_frame;
	private RelativeLayout m_contactsearch;
	private SessionDao sessionDao;									
	public List<String> sessionJidList = new ArrayList<>();
	private ScrollView svMore = null;
	private ImageView ivPhotoDark = null;


	/**
	 * Touch listener for the control elements of the activity
	 *
	 * @param v view on which the touch event has happened
	 * @param event event that happened
	 *
	 * @return true if the event is processed completely by onTouch
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageButton tabCallBtn = (ImageButton) this.findViewById(R.id.menucall);
		if(event.getAction() == MotionEvent.ACTION_DOWN){		//clear focus of the search text
			EditText searchtext = (EditText) findViewById(R.id.editsearch);
			searchtext.clearFocus();
		} 
		
		switch (v.getId()) {
		//click the contact search box to go to search page
		case R.id.contactsearch:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isSearching = true;
				LinearLayout layoutsearch = (LinearLayout) this
						.findViewById(R.id.layoutsearch);
				layoutsearch.setVisibility(View.VISIBLE);
				ListView lvsearch = (ListView) this.findViewById(R.id.listsearch);
				lvsearch.setVisibility(View.VISIBLE);
				RelativeLayout rltop = (RelativeLayout) this.findViewById(R.id.topsearch);
				rltop.setVisibility(View.VISIBLE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				uiHandler.sendEmptyMessageDelayed(4881,
						500);
				itemssearch.clear();
				listItemsearchAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.deletesearch:
		case R.id.ib_mobile_del:
		case R.id.ib_friend_del: {
			ImageButton ib = (ImageButton) this.findViewById(R.id.deletesearch);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		case R.id.listunion:
		case R.id.listall:
			return mGestureDetector.onTouchEvent(event);
		case R.id.departmentphotoframeImage: {
			ImageView iv_dark = (ImageView) v.getTag();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv_dark.setVisibility(View.INVISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv_dark.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.tagall: {
			ImageButton tagall = (ImageButton) this.findViewById(R.id.tagall);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.DEPARTMENT;
				tagall.setImageResource(R.drawable.tagall_down);
				ImageButton taggroup = (ImageButton) this.findViewById(R.id.taggroup);
				taggroup.setImageResource(R.drawable.taggroup_up);
				ImageButton tagunion = (ImageButton) this.findViewById(R.id.tagunion);
				tagunion.setImageResource(R.drawable.tagunion_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.VISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
			}
			break;
		}
		case R.id.taglatest: {
			ImageButton tagall2 = (ImageButton) this.findViewById(R.id.taglatest);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.LATEST;
				tagall2.setBackgroundResource(R.drawable.taglatest_down);
				ImageButton taggroup = (ImageButton) this.findViewById(R.id.tagall);
				taggroup.setImageResource(R.drawable.tagall_up);
				ImageButton tagunion = (ImageButton) this.findViewById(R.id.taggroup);
				tagunion.setImageResource(R.drawable.taggroup_up);
				ImageButton tagunion2 = (ImageButton) this.findViewById(R.id.tagunion);
				tagunion2.setImageResource(R.drawable.tagunion_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.VISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
			}
			break;
		}
		case R.id.taggroup: {
			ImageButton taggroup = (ImageButton) this
					.findViewById(R.id.taggroup);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.GROUP;
				taggroup.setImageResource(R.drawable.taggroup_down);
				ImageButton tagall = (ImageButton) this
						.findViewById(R.id.tagall);
				tagall.setImageResource(R.drawable.tagall_up);
				ImageButton tagunion = (ImageButton) this
						.findViewById(R.id.tagunion);
				tagunion.setImageResource(R.drawable.tagunion_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.VISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
			}
			break;
		}
		case R.id.tagunion: {
			ImageButton tagunion = (ImageButton) this
					.findViewById(R.id.tagunion);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.UNION;
				tagunion.setImageResource(R.drawable.tagunion_down);
				ImageButton tagall = (ImageButton) this.findViewById(R.id.tagall);
				tagall.setImageResource(R.drawable.tagall_up);
				ImageButton taggroup2 = (ImageButton) this.findViewById(R.id.taggroup);
				taggroup2.setImageResource(R.drawable.taggroup_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
			}
			break;
		}
		case R.id.back_btnRL: {
			ImageView back_btn = (ImageView) this.findViewById(R.id.back_btn);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				back_btn.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				back_btn.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		//session small tab delete button
		case R.id.delete_session_btn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.edit_operate_all_btn_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.edit_operate_btn_down);
			}
			break;
			
		//session small tab select button
		case R.id.selectallesession_btn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.edit_operate_choice_btn_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.edit_operate_btn_down);
			}
			break;
			
		case R.id.title_edit_btnRL: {
			ImageView title_edit_btn = (ImageView) this.findViewById(R.id.title_edit_btn);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				title_edit_btn.setBackgroundResource(R.drawable.title_edit_btn_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				title_edit_btn.setBackgroundResource(R.drawable.title_edit_btn_down);
			}
			break;
		}
		case R.id.btn_more_exit:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btnexit_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btnexit_down);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.btnexit_up);
			}
			break;
		case R.id.mysign: {
			RelativeLayout rlbg = (RelativeLayout) this.findViewById(R.id.signlayout);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				rlbg.setBackgroundResource(R.drawable.namebg);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rlbg.setBackgroundResource(R.drawable.namebg_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				rlbg.setBackgroundResource(R.drawable.namebg);
			}
			break;
		}
		case R.id.myediticon:
		case R.id.myeditphoto:
			if(ivPhotoDark == null) {
				ivPhotoDark = (ImageView) this.findViewById(R.id.iv_photo_dark);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivPhotoDark.setVisibility(View.INVISIBLE);
				ivPhotoDark.bringToFront();
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivPhotoDark.setVisibility(View.VISIBLE);
				ivPhotoDark.bringToFront();
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				ivPhotoDark.setVisibility(View.INVISIBLE);
				ivPhotoDark.bringToFront();
			}
			break;
		case R.id.rl_more_title:

			svMore = (ScrollView) this.findViewById(R.id.sv_more);
			svMore.scrollTo(0, 0);
			break;
		case R.id.menucall: {
			android.os.Message msg = new android.os.Message();
			msg.what = 352;
			if(uiHandler != null) {
				uiHandler.sendMessage(msg);
			}
			ImageButton callbtn = (ImageButton) this.findViewById(R.id.menucall);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (iTabMode != TABMODE.CALL) {
					callState = CALLSTATE.NO_EXPEND;
				} else if (callState == CALLSTATE.NO_EXPEND) {
					callState = CALLSTATE.EXPEND;
				} else {
					callState = CALLSTATE.NO_EXPEND;
				}

				iTabMode = TABMODE.CALL;
				if (callState == CALLSTATE.NO_EXPEND) {
					callbtn.setBackgroundResource(R.drawable.tab_unfold);
					this.findViewById(R.id.call_contact).setVisibility(
							View.INVISIBLE);
					this.findViewById(R.id.call_dialpad).setVisibility(
							View.VISIBLE);
				} else if (callState == CALLSTATE.EXPEND) {
					callbtn.setBackgroundResource(R.drawable.tab_fold);
					this.findViewById(R.id.call_dialpad).setVisibility(
							View.INVISIBLE);
					this.findViewById(R.id.call_contact).setVisibility(
							View.VISIBLE);
				}

				ImageButton contactsbtn = (ImageButton) this.findViewById(R.id.menucontact);
				if (contactsbtn != null) {
					contactsbtn.setBackgroundResource(R.drawable.menucontact_up);
				}

				ImageButton sessionbtn = (ImageButton) this.findViewById(R.id.menusession);
				if (sessionbtn != null) {
					sessionbtn.setBackgroundResource(R.drawable.menusession_up);
				}

				if(!IndividualSetting.getInstance().getAlone(ownjid)) {
					ImageButton mailbtn = (ImageButton) this.findViewById(R.id.menumail);
					mailbtn.setBackgroundResource(R.drawable.menumail_up);
				}

				ImageButton morebtn = (ImageButton) this.findViewById(R.id.menumore);
				morebtn.setBackgroundResource(R.drawable.menumore_up);
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.GONE);
				m_tabMore.setVisibility(View.GONE);
				m_tabCall.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.menumail: {
			android.os.Message msg = new android.os.Message();
			msg.what = 353;
			if(uiHandler != null) {
				uiHandler.sendMessage(msg);
			}
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			
			ImageButton tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (m_tabMail.getVisibility() == View.VISIBLE
						|| !isMailLoaded) {
					try {
						RefreshMain();
					} catch (Exception e) {
					}
				}

				iTabMode = TABMODE.MAIL;
				tabMailBtn.setBackgroundResource(R.drawable.menumail_down);
				
				ImageButton tabSessionBtn = (ImageButton) this.findViewById(R.id.menusession);
				tabSessionBtn.setBackgroundResource(R.drawable.menusession_up);
				
				ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_up);
					
				ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_up);

				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.VISIBLE);
				
				m_tabMore.setVisibility(View.INVISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);
				
				RelativeLayout RL_ContactPhoto = (RelativeLayout) this.findViewById(R.id.rl_contact);
				RL_ContactPhoto.setVisibility(View.GONE);
				
				mailnum = 0;
				
				// cancel every mail notification posted so far
		        NotificationManager nm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
		        for(int i = 30000; i <=  mailnotifycode; i ++){
		        	nm.cancel(i);
		        }
		        mailnotifycode = 30000;
		        android.os.Message sendmsg = new android.os.Message();
		        sendmsg.what = 276;
		        uiHandler.sendMessage(sendmsg);
			}
			break;
		}
		case R.id.menucontact: {
			ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				canBacktoVCard = false;
				canBacktoContactChat = false;
				iTabMode = TABMODE.CONTACT;
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_down);
				
				ImageButton tabSessionBtn = (ImageButton) this.findViewById(R.id.menusession);
				if (tabSessionBtn != null) {
					tabSessionBtn
							.setBackgroundResource(R.drawable.menusession_up);
				}
				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				if(!IndividualSetting.getInstance().getAlone(ownjid)) {
					ImageButton tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
					tabMailBtn.setBackgroundResource(R.drawable.menumail_up);
				}
				
				ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_up);
				
				android.os.Message sendmsg = new android.os.Message();
				sendmsg.what = 258;
				uiHandler.sendMessage(sendmsg);
				
				m_contactsearch.setVisibility(View.VISIBLE);
				m_tabcontact.setVisibility(View.VISIBLE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.INVISIBLE);
				
				m_tabMore.setVisibility(View.INVISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);
				

				RelativeLayout RL_ContactPhoto = (RelativeLayout) this.findViewById(R.id.rl_contact);
				if (RL_ContactPhoto != null) {
					RL_ContactPhoto.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		case R.id.menusession: {
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			if(!isSessionRL){
		    	sessionJidList = sessionDao.getSessionJidList();
		    	if(sessionJidList.size() > 0){
		    		RosterStatePollingService.jidList = sessionJidList;
		    		Intent rosterStateIntent = new Intent(this,RosterStatePollingService.class);
		    		startService(rosterStateIntent);
		    	}
		    	isSessionRL = true;
			}
			ImageButton whatsup = (ImageButton) this.findViewById(R.id.menusession);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				canBacktoVCard = false;
				iTabMode = TABMODE.SESSION;

				whatsup.setBackgroundResource(R.drawable.menusession_down);
				
				ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_up);

				ImageButton tabMailBtn = null;
				if(!IndividualSetting.getInstance().getAlone(ownjid) && tabContactBtn != null) {
					tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
					tabMailBtn.setBackgroundResource(R.drawable.menumail_up);
				}
					

				ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_up);
				
				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.VISIBLE);
				m_tabMail.setVisibility(View.INVISIBLE);
				
				m_tabMore.setVisibility(View.INVISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);
				
			}

			break;
		}
		case R.id.menumore: {
			ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			if (event.getAction() == MotionEvent.ACTION_UP) {

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				canBacktoVCard = false;
				iTabMode = TABMODE.MORE;
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_down);
				
				ImageButton tabSessionBtn = (ImageButton) this.findViewById(R.id.menusession);
				tabSessionBtn
						.setBackgroundResource(R.drawable.menusession_up);

				if(!IndividualSetting.getInstance().getAlone(ownjid)){
					ImageButton tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
					tabMailBtn.setBackgroundResource(R.drawable.menumail_up);
				}

				ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_up);
				
				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.INVISIBLE);
				
				m_tabMore.setVisibility(View.VISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);

				if(isPersonalAccount){
					queryBalance();
				}
			}
			break;
		}
		}
		return false;
	}
	

}
