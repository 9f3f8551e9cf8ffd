/*
 * Decides whether a string is an acceptable phone number. isMobileNO cleans the input with
 * filterMobile, then requires a length of 9 to 20 and a leading 0, 1 or '+'. It accepts the number
 * if it matches the mobile, fixed-line or 00-prefixed international pattern. Each check logs its
 * outcome through LogTool.
 */
package com.pelvevik.mobile.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {
	private static final String TAG = NumberUtils.class.getSimpleName();

	public static boolean isMobileNO(String mobiles) {
		boolean b = false;
		
		// filterMobile runs outside the try block, so a null argument throws instead of returning
		// false.
		mobiles = filterMobile(mobiles);
		try {
			// After filtering only digits remain, so in practice the start check needs a leading 0
			// or 1. For example, "13800000000" has 11 digits, starts with 1 and passes
			// regularMobile.
			if( regularLength(mobiles) && regularBegain(mobiles) )
			{
				LogTool.out(TAG, "replace after mobiles="+mobiles);
			}
			else 
			{
				return false;
			}

			if ( regularMobile(mobiles)
					|| regularFixedPhone(mobiles)
					|| regularInternational(mobiles) ) {
				return true;
			} 
		} catch (Exception e) {
			LogTool.out(TAG, e.toString());
		}
		return b;
	}
	
	 public static void main(String[] args) {
		 System.out.println( isMobileNO("13800000000") );
	}
	 
	 
	 private void clearJ86(String mobiles)
	 {
		 
	 }
	  
	 /**
	  * Removes '*', then a leading "+86", then every non-digit, so "+86 138-0000-0000" becomes
	  * "13800000000". A "+86" anywhere other than the start survives as the digits 86.
	  */
	 public static String filterMobile(String mobiles)
	 {
		// 去除"*"
		String strnumber = mobiles.replaceAll("\\*", "");

		// 去除+86
		
		int indexOf00 = strnumber.indexOf("+86");
		if (indexOf00 == 0) {
			strnumber = strnumber.substring(3, strnumber.length());
		}
		
		// 去除空格等其他字符
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(strnumber);
		strnumber = m.replaceAll("").trim();
		
		LogTool.out(TAG, "filterMobile() mobiles="+strnumber);
		return strnumber;
	 }
	 
	 private static void test()
	 {
		 String str= "1333333****";
		 str= str.replaceAll("\\*", "");
		 LogTool.out(TAG, "str="+str);
		 
	 }
	 

	 public static boolean regularFixedPhone(String fixedNumber) {
		// An optional area code of 0 plus two or three digits, then one or more seven- or
		// eight-digit groups starting with 2 to 9, then an optional extension of one to four
		// digits.
		String regExp = "^(0[0-9]{2,3})?([2-9][0-9]{6,7})+([0-9]{1,4})?$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(fixedNumber);

		boolean mobileMatcher = m.matches();
		if( mobileMatcher )
		{
			LogTool.out(TAG, "regularFixedPhone 通过" );
		}
		else 
		{
			LogTool.out(TAG, "regularFixedPhone 未通过"+"  number="+fixedNumber);
		}
		return mobileMatcher;
	}
	 
		public static boolean regularInternational(String internationNumber) {
			// "00", then two to four digits, then seven to fifteen digits, which gives 13 to 21
			// digits in all.
			String regExp = "^00[0-9]{2,4}[0-9]{7,15}$";
			Pattern p = Pattern.compile(regExp);
			Matcher m = p.matcher(internationNumber);

			boolean mobileMatcher = m.matches();
			
			if( mobileMatcher )
			{
				LogTool.out(TAG, "regularInternational 通过"+" number="+internationNumber );
			}
			else 
			{
				LogTool.out(TAG, "regularInternational 未通过"+" number="+internationNumber);
			}
			
			return mobileMatcher;
		}
		
	 public static boolean regularLength(String number){
		String regExp = "^[\\d,*]{9,20}$";
			
		Pattern p= Pattern.compile( regExp );
		Matcher m = p.matcher(number);
		 
		boolean mobileMatcher = m.matches();
		if( mobileMatcher )
		{
			LogTool.out(TAG, "regularLength 通过"+" number="+number );
		}
		else 
		{
			LogTool.out(TAG, "regularLength 未通过"+" number="+number );
		}

		return mobileMatcher;
	}
	 
	 public static boolean regularBegain(String number){
		String regExp = "^[0,1,+].*$";
			
		Pattern p= Pattern.compile( regExp );
		Matcher m = p.matcher(number);
		 
		boolean mobileMatcher = m.matches();
		if( mobileMatcher )
		{
			LogTool.out(TAG, "regularBegain 通过"+" number="+number );
		}
		else 
		{
			LogTool.out(TAG, "regularBegain 未通过"+" number="+number);
		}

		return mobileMatcher;
	}
	
	public static boolean regularMobile(String mobileNumber) {
		// Eleven digits in all: a 13x, 14x, 15x or 18x prefix followed by eight digits.
		String regExp = "^((1[3,4,5,8][0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(mobileNumber);

		boolean mobileMatcher = m.matches();
		if( mobileMatcher )
		{
			LogTool.out(TAG, "regularMobile 通过"+" number="+mobileNumber );
		}
		else 
		{
			LogTool.out(TAG, "regularMobile 未通过"+" number="+mobileNumber);
		}
		return mobileMatcher;
	}
	 
	 public static void test(String str){
		 
		 String replace = str.replaceAll("\\*", "");
		 LogTool.out("TEST", "str="+replace);
		 
	 }
}
