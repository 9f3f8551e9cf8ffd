/*
 * Reads the device address book through the contacts ContentResolver and turns each row into a
 * MobileContacts bean with a name, an uppercase pinyin spelling and an index letter. getPhone and
 * getEmail query the phone and email tables one contact at a time, and they also append
 * single-entry maps to the static MobileContacts.list, which getPhoneContact clears first.
 * getContactPhoto and GetDefaultIcon keep decoded bitmaps in two static SoftReference maps, so an
 * entry can vanish under memory pressure and is then rebuilt. Each query cursor is closed after it
 * is read.
 */
package com.pelvevik.mobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.MobileContacts.EmContactEmail;
import com.pelvevik.mobile.bean.MobileContacts.EmMobileContact;
import com.pelvevik.mobile.bean.MobileContacts.EmNumber;
import com.pelvevik.mobile.call.TextSearchUtil;
import com.pelvevik.mobile.dao.EmDBOperator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>手机联系人工具类</p>
 */
public class MobileContactUtil {
	
	private final static String TAG = MobileContactUtil.class.getSimpleName();
	
	/*图片缓存*/
	private static HashMap<String,SoftReference<Bitmap>> bitmapCache = new  HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Holds the default icons, keyed by drawable resource id. bitmapCache is keyed by contact id.
	 * A present key can still return a null bitmap once its SoftReference is cleared.
	 */
	private static HashMap<String,SoftReference<Bitmap>> blankCache = new  HashMap<String, SoftReference<Bitmap>>();


	/**
     * 获取手机通讯录中所有联系人信息
     * 
     * @param context
     * @return 返回联系人信息，查询失败时返回null
     */
	public static List<MobileContacts> getPhoneContracts(Context context){
		List<MobileContacts> infos=new ArrayList<MobileContacts>();
		ContentResolver cr = context.getContentResolver(); 
		// A null cursor makes the method return null, while a cursor with no rows gives an empty
		// list.
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		if (cur != null) {
			if(cur.moveToFirst()){
				do {
					MobileContacts info=new MobileContacts();
					String id = cur.getString(cur.getColumnIndex(Contacts._ID)); //获取联系人id,因为id具有唯一性。
					String name=cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));//获取联系人姓名
					if(name==null){
						// In a do-while loop, continue jumps to the moveToNext condition, so a
						// contact with no name is skipped and the loop does not stall.
						continue;
					}
					String pinYin = EmHZ2PY.getPinYin(name).toUpperCase();
					// The index letter is the first character of the trimmed pinyin. Unlike
					// getPhoneContractNames, it is not limited to A-Z here.
					String letter=pinYin.trim().substring(0, 1).toUpperCase(); //获取第一个字母，并转换成大写
					info.setId(id);
					info.setName(name);
					info.setPinYin(pinYin);
					info.setLetter(letter);
					// This runs one phone query per contact and fills info's number list.
					getPhone(context,id,info);
					infos.add(info);
				} while(cur.moveToNext());
			}
			cur.close();
			return infos;
		}
		return null;
	}
	
	/**
	 * 获取所有联系人的姓名列表
	 */
	public static List<MobileContacts> getPhoneContractNames(Context context){
		List<MobileContacts> infos=new ArrayList<MobileContacts>();
		// Only the id and name columns are fetched, which keeps the cursor small for a list of
		// names.
		String[] projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(Contacts.CONTENT_URI, projection, null, null, null);
		if(cur==null){
			return null;
		}
		if(cur.getCount()>0){
			// A fresh cursor sits before the first row, so moveToNext reads row one first.
			while(cur.moveToNext()){
				MobileContacts info=new MobileContacts();
				String id = cur.getString(cur.getColumnIndex(Contacts._ID));
				String name=cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
				
				if(name!=null){
					String pinYin = EmHZ2PY.getPinYin(name).toUpperCase();
					String letter=pinYin.trim().substring(0, 1).toUpperCase();
					char l = letter.charAt(0);
			        // Anything outside A-Z goes into the "#" bucket. For example, a pinyin that
			        // starts with a digit gets "#".
			        if (l < 'A' || l > 'Z'){
			        	letter="#";
			        }
					info.setId(id);
					info.setName(name);
					info.setPinYin(pinYin);
					info.setLetter(letter);
					// Passes the contact's mobile numbers as a quoted, comma-separated list, such
					// as '111','222', to the roster lookup. The result is stored as the contact's
					// jid.
					info.setJid(EmDBOperator.getInstance().matchRosterItemByCellPhones(getCellPhones(context, id)));
					infos.add(info);
				}
			}
		}
		cur.close();
		
		return infos;
	}
    
    /**
     * 通过联系人id来获取详情
     * 可使用
     * @param context
     * @param id
     * @return
     */
    public static MobileContacts getPhoneContact(Context context,String id){
    	MobileContacts mobileContacts=null;
    	// The shared static list is cleared so that the phone and email entries appended below
    	// belong only to this contact.
    	MobileContacts.list.clear();
    	ContentResolver cr = context.getContentResolver();
    	// This URI addresses all the data rows of the one contact.
    	Uri uri = Uri.parse("content://com.android.contacts/contacts/" + id + "/data");
		Cursor cur = cr.query(uri, null, null, null, null);
		// Only the first data row supplies the display name, and the method returns null when the
		// contact has no data rows.
		if (cur.getCount() > 0 && cur.moveToNext()){
			mobileContacts=new MobileContacts();
			// Integer.valueOf requires id to be a numeric string.
			Bitmap bitmap =getContactPhoto(context, Integer.valueOf(id),R.drawable.phone_contact);
			
			String name=cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
			String pinYin = EmHZ2PY.getPinYin(name).toUpperCase();
			String letter=pinYin.trim().substring(0, 1).toUpperCase();
			
			mobileContacts.setId(id);
			mobileContacts.setName(name);
			mobileContacts.setPinYin(pinYin);
			mobileContacts.setLetter(letter);
			mobileContacts.setBitmap(bitmap);
			
			getPhone(context,id,mobileContacts);
			getEmail(context, id, mobileContacts);
			cur.close();
		}else {
			cur.close();
		}
		
		return mobileContacts;
    }
    
    /**
     * 得到联系人邮箱信息
     * @param context
     * @param id
     */
    private static void getEmail(Context context,String id,MobileContacts info){
    	List<MobileContacts.EmContactEmail> contactEmailList=new ArrayList<MobileContacts.EmContactEmail>();
		// Selects only the email rows whose contact id matches. Each row adds one map to
		// MobileContacts.list under the key "email".
		Cursor emailCur = context.getContentResolver().query(Email.CONTENT_URI, null,	Email.CONTACT_ID + " = ?",new String[] { id }, null); 
		while (emailCur.moveToNext()) {
			HashMap<String,EmMobileContact> tempMap=new HashMap<String, EmMobileContact>();
			EmMobileContact mobileContact=new EmMobileContact();
			EmContactEmail tempEmail=new EmContactEmail();
			
			// 这里获取的是邮箱和类型
			String email=emailCur.getString(emailCur.getColumnIndex(Email.DATA));
			mobileContact.setValue(email);
			String emailType=emailCur.getString(emailCur.getColumnIndex(Email.TYPE));
			
			tempEmail.setPhoneEmail(email);
			
			// A missing type is labelled as other.
			if (emailType == null || emailType.equals("")) {
				mobileContact.setType("其他");
				tempEmail.setType("其他");
			}else {
				try {
					// The codes map to labels: 1 is home, 2 is work, 3 is other and 4 is mobile.
					// For example, "2" gives the work label. Any other number matches no case and
					// leaves both types unset.
					int typeTemp=Integer.parseInt(emailType);
					switch (typeTemp) {
					case 1:
						mobileContact.setType("家庭");
						tempEmail.setType("家庭");
						break;
					case 2:
						mobileContact.setType("单位");
						tempEmail.setType("单位");
						break;
					case 3:
						mobileContact.setType("其他");
						tempEmail.setType("其他");
						break;
					case 4:
						mobileContact.setType("手机");
						tempEmail.setType("手机");
						break;
	
					default:
						break;
					}
				} catch (Exception e) {
					// A non-numeric type only labels tempEmail as other, and mobileContact stays
					// untyped.
					tempEmail.setType("其他");
				}
			}
			
			tempMap.put("email", mobileContact);
			
			contactEmailList.add(tempEmail);
			MobileContacts.list.add(tempMap);
			
			LogTool.out(TAG, "email="+email+",emailType="+emailType);
		}
		emailCur.close();
    }
    
    /**
     * 得到联系人手机信息
     * @param context
     * @param id
     * @param info
     */
    public static void getPhone(Context context,String id,MobileContacts info){
    	
    	List<EmNumber> numbers=new ArrayList<EmNumber>();
    	// Selects this contact's phone rows. Each row adds one EmNumber and one map under the key
    	// "phone" to MobileContacts.list.
    	Cursor phone =context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,null, 
    			CommonDataKinds.Phone.CONTACT_ID +" = ?",new String[] { id }, null); 
    	while(phone.moveToNext()){
    		HashMap<String,EmMobileContact> tempMap=new HashMap<String, EmMobileContact>();
    		EmMobileContact mobileContact=new EmMobileContact();
    		EmNumber emNumber=new EmNumber();
    		
    		LogTool.out("phone", phone.getString(phone
					.getColumnIndex(Phone.DATA1)));
    		
    		String number=TextSearchUtil.filterMobile(phone.getString(phone.getColumnIndex(Phone.DATA1)));
    		
    		// In the phone table, DATA2 is the type column, and it holds a numeric code as text.
    		String phoneNumberType=phone.getString(phone.getColumnIndex(Phone.DATA2));//联系人的电话类型
    		
    		Log.i("type", String.valueOf(phoneNumberType));
    		emNumber.setNumber(number);
    		mobileContact.setValue(number);
    		
    		// A null type becomes -1 and falls through to default, which leaves the type unset.
    		// The cases are the platform codes for home (1), mobile (2), work (3) and work fax
    		// (4).
    		switch (phoneNumberType == null ? -1 : Integer.parseInt(phoneNumberType)) {
    		case Phone.TYPE_HOME:
    			mobileContact.setType("家庭");
    			emNumber.setType("家庭");
    			LogTool.out(TAG, "家庭 1="+number);
    			break;
    		case Phone.TYPE_MOBILE:
	            	mobileContact.setType("手机");
	            	emNumber.setType("手机");
	            	LogTool.out(TAG, "手机 2="+number);
	            	break;
	        case Phone.TYPE_WORK:
	        	mobileContact.setType("单位");
	        	emNumber.setType("单位");
	        	LogTool.out(TAG, "单位 3="+number);
	            break;
	        case Phone.TYPE_FAX_WORK:
	        	mobileContact.setType("传真");
	        	emNumber.setType("传真");
	        	LogTool.out(TAG, "传真 4="+number);
	            break;
	            default:
            		break;
            }
    		
    		tempMap.put("phone", mobileContact);
    		numbers.add(emNumber);
    		MobileContacts.list.add(tempMap);
    		
    	}
    	// Replaces any number list already on info with the one built from this query.
    	info.setNumbers(numbers);
    	phone.close();
    }
    
    
    /**
     * 获取联系人的手机号码，每个号码用单引号包裹，以逗号分隔
     * @param context
     * @param contactId
     * @return
     */
    public static String getCellPhones(Context context,String contactId) {
		String cellPhones = "";
		
    	// data2 = 2 is the mobile phone type, so only mobile numbers are collected.
    	Cursor phone =context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,null, 
				"(contact_id = ?) AND (data2 = 2)",new String[] { contactId },null);
    	
    	while (phone.moveToNext()) {
    		String phoneNumber = TextSearchUtil.filterMobile(phone.getString(phone.getColumnIndex(Phone.DATA1)));
    		// Only the first number has no leading comma. Numbers 111 and 222 give '111','222',
    		// and no numbers give an empty string.
    		if (TextUtils.isEmpty(cellPhones)) {
				cellPhones = "'" + phoneNumber + "'";
			} else {
				cellPhones = cellPhones + ",'" + phoneNumber + "'";
			}
		}
		phone.close();
		
		return cellPhones;
	}
    
    /**
	 * 通过内容提供者的方式获取图像数据
	 * @param contactId
	 * @return
	 */
	public static Bitmap getContactPhoto(Context context,int contactId , int defaultIco) {
		
		Bitmap bitmap = null ; 
		String key=String.valueOf(contactId);
		// A cached key whose bitmap was reclaimed yields null, and that leads to a reload below.
		if(bitmapCache.containsKey(key)){
			bitmap=bitmapCache.get(key).get();
		}
		if(bitmap==null){
			// Starting with an empty array sends a contact without a photo row to the default
			// icon.
			byte[] data = new byte[0] ;
			Uri uri = Uri.parse("content://com.android.contacts/contacts/" + contactId + "/data");
			Cursor  cursor = context.getContentResolver().query(uri ,new String[]{ Data.MIMETYPE , Photo.PHOTO}, null, null, null);
			while (cursor.moveToNext()) {
				String  mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
				// Only photo rows are used, and if there are several, the last one wins.
				if(Photo.CONTENT_ITEM_TYPE.equals(mimeType)){
					data = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
				}
			}
			cursor.close();
	        // getBlob can return null for an empty photo column, so both null and zero length fall
	        // back to the default icon.
	        if (data != null && data.length != 0) {
	        	Bitmap bt = BitmapFactory.decodeByteArray(data, 0, data.length);
	        	// The rounded copy is the one that is kept, and the decoded original is handed to
	        	// recycleOldBitmap.
	        	bitmap=ImageUtils.effectRoundedCorner(bt);
	        	ImageUtils.recycleOldBitmap(bt);
	        }else{
	        	bitmap = GetDefaultIcon(context,defaultIco);
	        }
	        // The default icon is cached under the contact's key as well, so later calls reuse
	        // whichever bitmap was stored until the reference is cleared.
	        bitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
			return bitmap;
		}
		return bitmap;
	}
	
	/**
	 * 获取默认头像
	 * @param context
	 * @return
	 */
	private static Bitmap GetDefaultIcon(Context context,int defaultIco){
		Bitmap bt = null ;
		// Keyed by resource id, so all contacts without photos share one decoded bitmap per icon.
		String key=String.valueOf(defaultIco);
		if(blankCache.containsKey(key)){
			bt=blankCache.get(key).get();
		}
		if(bt==null){
			bt = BitmapFactory.decodeResource(context.getResources(), defaultIco);
			blankCache.put(key, new SoftReference<Bitmap>(bt));
		}
		return bt;
	}
	
	
}
