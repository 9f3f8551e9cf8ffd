/*
 * Looks up device contacts by phone number and lists the device's mobile numbers. The lookup
 * methods query the contacts provider's PhoneLookup and mark a hit as the display name, then '-',
 * then a localized label; searchNameFromMobileContact strips that label off again. makeList reads
 * every mobile-type phone row through getMobileList, normalizes each number with filterMobile, and
 * renders the rows as an XML fragment. initMobileContactAsny loads the contact list into a static
 * field on its own thread.
 */
package com.pelvevik.mobile.call;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.MobileContactUtil;
import com.alnedex.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
import java.util.List;

public class TextSearchUtil {
	
	private static final String TAG = TextSearchUtil.class.getSimpleName();
	/**
	 * initMobileContactAsny fills this from a background thread, and it stays null until that
	 * thread finishes.
	 */
	private static List<MobileContacts> contractInfos= null;
	private static ContactsWrapper contactsWrapper;
	 

	/***
	 * 在本机联系人中按号码查找，返回"姓名-本机联系人"，没有找到返回空串
	 * @param searchtext
	 */
	public static String beginSearch(List<MobileContacts> contactsInfos, Context mContext, String searchtext){
		String result = "";
		result = searchFromMobileContact(mContext, searchtext);
		return result;
	}

	/***
	 * 异步加载本机联系人信息
	 * @param mContext
	 * 本机联系人可能过多，用一个 new Thread 去初始化，不影响主流程
	 */
	public static void initMobileContactAsny(final Context mContext){
		// The thread only assigns contractInfos, and callers get no signal when it is done.
		new Thread(new Runnable(){
                @Override
                public void run() {
	    			contractInfos = MobileContactUtil.getPhoneContracts(mContext);
                }
     	   }).start();
			
	}
	
	public static String searchFromMobileContact(Context mContext, String searchtext){
		String contactName = "";
		
        // Uri.encode escapes reserved characters such as '#' so they cannot break the lookup path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(searchtext));
        Cursor contactCursor = mContext.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        // Only the first matching row is used, and the result is the display name, then '-', then
        // the localized label.
        if (contactCursor.moveToNext()) {
            contactName = contactCursor.getString(0) + "-" + mContext.getString(R.string.mobile_contact);
        }
        contactCursor.close();
        return contactName;
	}
	
	public static SearchPerson searchPersonFromMobileContact(Context mContext, String searchtext){
		String contactName = "";
		String contactId = "";
		SearchPerson person = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(searchtext));
        Cursor contactCursor = mContext.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        // A SearchPerson is built only on a match, so callers get null rather than an empty object
        // when no contact has this number.
        if (contactCursor.moveToNext()) {
        	contactId = contactCursor.getString(0);
            contactName = contactCursor.getString(1) + "-" + mContext.getString(R.string.mobile_contact);
            person = new SearchPerson();
            person.setContactId(contactId);
            person.setName(contactName);
        }
        contactCursor.close();
        return person;
	}

	public static String searchNameFromMobileContact(Context mContext, String searchtext){
		String contactName = null;
		SearchPerson person = searchPersonFromMobileContact(mContext, searchtext);
		if(person != null && !TextUtils.isEmpty(person.getName())){
			contactName = person.getName();
			// The cut at the first '-' drops the label added by searchPersonFromMobileContact; a
			// display name that itself contains '-' is cut at that point too.
			if(contactName.contains("-")) {
				contactName  = contactName.substring(0, contactName.indexOf('-'));
			}
		}
		return contactName;
	}
    
    private static List<Phone> getMobileList(Context mContext) {
    	long start = System.currentTimeMillis();
        List<Phone> contractNamelist = new ArrayList<Phone>();
        ContentResolver cr;
        LogTool.out(TAG, "getMobileList()");
        cr = mContext.getContentResolver();
        // data2 is the phone type column and data1 holds the number; the "2" selection keeps only
        // rows of the mobile type.
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
           	 null, 
           	 "data2=?", 
           	 new String[]{"2"}, 
           	 null);
        String name;
        if(pCur == null) {
               // A null cursor gives null, and makeList turns that into an empty buffer.
               return null;
        }
        while (pCur.moveToNext()) {
               Phone phone = new Phone();
               String mobile = pCur.getString(pCur.getColumnIndex("data1"));
               mobile = filterMobile(mobile);
               // The nick is set to the normalized number itself, so each entry's name and number
               // are equal.
               name = mobile;
               phone.setName(name);
			   phone.setNumber(mobile);
			   contractNamelist.add(phone);

        }
        pCur.close();
        
        long end = System.currentTimeMillis();
        LogTool.out(TAG, "consume time = " + (end - start));
        return contractNamelist;
   }
    
    /**
     * Strips a leading "+86", or else any leading '+', and then drops dashes and spaces. For
     * example, "+86 138-0000 0000" becomes "13800000000" and "+44 20" becomes "4420". A null input
     * throws on indexOf.
     */
    public static String filterMobile(String mobileOrigin) {
        String mobile = mobileOrigin;
        LogTool.out(TAG, "before number=" + mobile);
        if(mobile.indexOf("+86") == 0) {
           mobile = mobile.substring(3, mobile.length());
        }
        else if(mobile.indexOf("+") == 0) {
           mobile = mobile.substring(1, mobile.length());
        }
        mobile = mobile.replace("-", "").replace(" ", "");
        LogTool.out(TAG, "after number=" + mobile);
        return mobile;
   }
    
    public static StringBuffer makeList(Context mContext) {
        List<Phone> list = getMobileList(mContext);
        StringBuffer buff = new StringBuffer();
        if(list != null) {
           // The output looks like <mobilelist><mobile
           // nick='13800000000'>13800000000</mobile></mobilelist>; htmlEncode escapes quotes and
           // angle brackets, which keeps the single-quoted nick attribute intact.
           buff.append("<mobilelist>");
           for (Phone phone : list) {
               // 号码来自用户输入，拼入 XML 前需要转义
               buff.append("<mobile nick='" + TextUtils.htmlEncode(String.valueOf(phone.getName())) + "'>");
               buff.append(TextUtils.htmlEncode(String.valueOf(phone.getNumber())));
               buff.append("</mobile>");
           }
           buff.append("</mobilelist>");
        }
        return buff;
     }
 
    
    public static void searchAllMobliePeople(){
    	
    }
    
      /**
       * Plain holder for one number row; getMobileList fills both fields.
       */
      public static class Phone {
            private String name;
            private String number;
     
            public String getName() {
                   return name;
            }
 
            public void setName(String name) {
                   this.name = name;
            }
 
            public String getNumber() {
                   return number;
            }
 
            public void setNumber(String number) {
                   this.number = number;
            }
      }
}
