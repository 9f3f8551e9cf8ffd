/*
 * Text helpers for chat messages. They pull the message body out of a message's XML, escape and
 * unescape the five XML entities, turn emoticon codes into inline face images, and format
 * timestamps as today, yesterday or a full date. Everything is static. The face images are loaded
 * through the static context, which EmApplication sets at start-up, and are sized from the screen
 * height stored in EmPlatFormFunction. The two time formatters share one algorithm and return null
 * when a timestamp should not be shown.
 */
package com.pelvevik.mobile.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.pelvevik.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EmChatContent {
	
	/**
	 * Read by CommonString2SpannableString to load drawables; while it is null, that method fails
	 * with a NullPointerException.
	 */
	public static Context context;
	
	public static Set<String> guids = new HashSet<String>();

	/** 
	 * 从XML字符串中获取聊天内容
	 */
	public static String getChatContent(String xmlstr)
	{
		// The slice runs from the first "<Color><param>" to the first "</Color>"; if either marker
		// is missing, the input comes back unchanged.
		int startindex = xmlstr.indexOf("<Color><param>");
		int endindex = xmlstr.indexOf("</Color>");
		
		if(startindex == -1 || endindex == -1)
			return xmlstr;

		String str = xmlstr.substring(startindex+"<Color><param>".length(), endindex);

		// The body is the text after the first "</param>" inside that slice. For
		// "<Color><param>x</param>hi</Color>" the slice is "x</param>hi" and the body is "hi".
		int start = str.indexOf("</param>");
		int end = str.length();
		
		String resultstr = str.substring(start+"</param>".length(), end);
		// Any 8-4-4-4-12 run of lowercase letters and digits, the shape of a GUID, is replaced
		// with the placeholder "[图片]".
		resultstr = resultstr.replaceAll("[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}", "[图片]");
		// Each "<<" pair collapses to one "<"; replace() matches literally, not as a regex.
		resultstr = resultstr.replace("<<", "<");
		return resultstr;
	}
	
	
	/**
	 * 替换xml标签
	 * @param str
	 * @return
	 */
	public static String convertXmlStr(String str){
		// "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
		String text = str.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
		// This is the inverse of convertStrXml for the five entities it writes.
		return text;
	}
	
	/**
	 * 替换xml标签
	 * @param xml
	 * @return
	 */
	public static String convertStrXml(String xml){
		// The & is escaped first; done later, it would turn the & of each "&lt;" just written into
		// "&amp;lt;". Example: "a<b" gives "a&lt;b", and convertXmlStr turns that back into "a<b".
		String tmptext = xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
		return tmptext;
	}

	/** 
	 * CommonString转SpannableString
	 * @param textsize 表情图标基准尺寸,按屏高与800的比例缩放
	 */
	public static SpannableString CommonString2SpannableString(float textsize,String chatcontent)
	{
		// The emoticon characters stay in the text; each span draws a face image in their place.
		SpannableString spanablestring = new SpannableString(chatcontent);
		
		// Icons scale with screen height against an 800-pixel base: textsize 30 on a
		// 1280-pixel-high screen gives 30 × 1.6 = 48 pixels square. If setHeightPixs has not been
		// called, the height is 0 and the icons have zero size.
		float param = (float)EmPlatFormFunction.getHeightPixs()/800.0f;
		
		int width = (int)(textsize*param);
		int height = (int)(textsize*param);
		Drawable d = null;
		ImageSpan imagespan = null;
		int index = 0;
		
		// One Drawable per face is shared by all spans for that code, so its bounds are set once,
		// before the loop.
		d = context.getResources().getDrawable(R.drawable.face1);
		d.setBounds(0, 0, width, height);
		// Each search resumes just past the previous match, so matches for one code never overlap:
		// ":D:D" gets spans at 0 and 2.
		index = chatcontent.indexOf(":D");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+":D".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(":D",index+":D".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face2);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf(":)");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+":)".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(":)",index+":)".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face3);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("^_*");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"^_*".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("^_*",index+"^_*".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face4);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf(":'(");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+":'(".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(":'(",index+":'(".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face5);
		d.setBounds(0, 0, width, height);
		// Codes are searched independently in the unchanged text, so the same characters can take
		// spans from two codes: in "^_*_*", "^_*" matches at 0 and "*_*" matches at 2.
		index = chatcontent.indexOf("*_*");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"*_*".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("*_*",index+"*_*".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face6);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf(":$");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+":$".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(":$",index+":$".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face7);
		d.setBounds(0, 0, width, height);
		// The Java literal "/o\\" is three characters: slash, o, backslash.
		index = chatcontent.indexOf("/o\\");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"/o\\".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("/o\\",index+"/o\\".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face8);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("^X^");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"^X^".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("^X^",index+"^X^".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face9);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf(";)");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+";)".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(";)",index+";)".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face10);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf(":-#");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+":-#".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(":-#",index+":-#".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face11);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("(H)");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"(H)".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("(H)",index+"(H)".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face12);
		d.setBounds(0, 0, width, height);
		// indexOf is case-sensitive, so ":p" is not matched.
		index = chatcontent.indexOf(":P");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+":P".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(":P",index+":P".length());
		}
		

		d = context.getResources().getDrawable(R.drawable.face13);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("T_T");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"T_T".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("T_T",index+"T_T".length());
		}
		

		d = context.getResources().getDrawable(R.drawable.face14);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("-o-");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"-o-".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("-o-",index+"-o-".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face15);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("^*^");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"^*^".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("^*^",index+"^*^".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face16);
		d.setBounds(0, 0, width, height);
		// ":'(" (face4) does not contain ":(", so a crying code does not also get this face.
		index = chatcontent.indexOf(":(");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+":(".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf(":(",index+":(".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face17);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("(WS)");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"(WS)".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("(WS)",index+"(WS)".length());
		}
		
		d = context.getResources().getDrawable(R.drawable.face18);
		d.setBounds(0, 0, width, height);
		index = chatcontent.indexOf("(D)");
		while(index != -1)
		{
			imagespan = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
			spanablestring.setSpan(imagespan, index, index+"(D)".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			index = chatcontent.indexOf("(D)",index+"(D)".length());
		}		

		
		// Text with none of the 18 codes comes back as a SpannableString with no spans.
		return spanablestring;
	}

	
	/**
	 * 获取当前能显示的聊天记录时间
	 * @param currenttime 当前日期时间
	 * @return 返回聊天记录时间
	 */
	public static String getCurrentShowTime(Calendar recordtime,Calendar currenttime,boolean showtime)
	{
		// Returns null unless currenttime is more than five minutes after recordtime, or showtime
		// is true. Example: with recordtime 10:00 and currenttime 10:05, currenttime equals the
		// limit, so the result is null; at 10:05:01 a label is returned.
		String resultstr = null;
		Calendar todaycalendar = Calendar.getInstance();
		
		Calendar calendar = recordtime;
		
		// 如果时间记录点为空,设定当前时间为起始时间刻度
		if(calendar == null)
			calendar = (Calendar)currenttime.clone();
		
		// With no recordtime, the limit becomes currenttime plus five minutes, which currenttime
		// never exceeds, so only showtime=true gives a label.
		Calendar start = (Calendar)calendar.clone();
		start.add(Calendar.MINUTE, 5);
		
		// 如果当前时间刻度大于5min,即可显示当前时间
		if(currenttime.compareTo(start)>0 || showtime)
		{
			// 今天日期
			int year_today = todaycalendar.get(Calendar.YEAR); //YEAR
			String month_today;
			if(todaycalendar.get(Calendar.MONTH)+1<10)
				month_today = String.format("0%d", todaycalendar.get(Calendar.MONTH)+1);
			else
				month_today = String.format("%d", todaycalendar.get(Calendar.MONTH)+1);

			String day_today;
			if(todaycalendar.get(Calendar.DAY_OF_MONTH)<10)
				day_today = String.format("0%d", todaycalendar.get(Calendar.DAY_OF_MONTH));
			else
				day_today = String.format("%d", todaycalendar.get(Calendar.DAY_OF_MONTH));

			// Zero-padded fields build a "yyyy-MM-dd 00:00:00" string for today, so month 3
			// becomes "03"; parsing it back sets todaycalendar to local midnight.
			String todayformat = String.format("%d-%s-%s 00:00:00", year_today,month_today,day_today);

			SimpleDateFormat simpleformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// If parsing fails, todaycalendar keeps the current instant instead of midnight, which
			// shifts the today and yesterday boundaries.
			try {
			    Date date = simpleformat.parse(todayformat);
			    todaycalendar.setTime(date);
			} catch (Exception e) {}
			
			// 昨天日期
			Calendar yesterdaycalendar = (Calendar)todaycalendar.clone();
			// This is midnight at the start of yesterday. add() carries into month and year, so on
			// the first of a month it rolls back to the last day of the previous month.
			yesterdaycalendar.add(Calendar.DAY_OF_MONTH, -1);
			
			// 如果当前时间刻度小于今天日期时间刻度,即为昨天
			long temp = (currenttime.getTime().getTime() - todaycalendar.getTime().getTime());
			long temp2 = (currenttime.getTime().getTime() - yesterdaycalendar.getTime().getTime());
			
			String month;
			String day;
			if(currenttime.get(Calendar.MONTH)+1<10)
				month= String.format("0%d", (currenttime.get(Calendar.MONTH)+1));
			else
				month= String.format("%d", (currenttime.get(Calendar.MONTH)+1));

			if(currenttime.get(Calendar.DAY_OF_MONTH)<10)
				day= String.format("0%d", currenttime.get(Calendar.DAY_OF_MONTH));
			else
				day= String.format("%d", currenttime.get(Calendar.DAY_OF_MONTH));			
			
			String hour;
			if(currenttime.get(Calendar.HOUR_OF_DAY)<10)
				hour= String.format("0%d", currenttime.get(Calendar.HOUR_OF_DAY));
			else
				hour = String.format("%d", currenttime.get(Calendar.HOUR_OF_DAY));
			
			String minute;
			if(currenttime.get(Calendar.MINUTE)<10)
				minute = String.format("0%d", currenttime.get(Calendar.MINUTE));
			else
				minute = String.format("%d", currenttime.get(Calendar.MINUTE));		
			
			// The labels are "今天 HH:mm" for today, "昨天  HH:mm" (two spaces) for yesterday, and
			// "yyyy/MM/dd  HH:mm" otherwise. For example, 23:10 on the previous day gives "昨天
			// 23:10".
			if(temp >=0)
				resultstr = String.format("今天 %s:%s", hour,minute);
			else if(temp2 >= 0)
				resultstr = String.format("昨天  %s:%s", hour,minute);
			else
				resultstr = String.format("%d/%s/%s  %s:%s", currenttime.get(Calendar.YEAR),month,day,hour,minute);			

		}
		
		return resultstr;
	}
	
	
	/** 
	 * 获取当前能显示的通信录记录时间
	 * @param recordtime 时间刻度标记点
	 * @param currenttime 当前要加入的时间刻度
	 * @param showtime 是否强制显示时间
	 */
	public static String getSessionShowTime(Calendar recordtime,Calendar currenttime,boolean showtime)
	{
		// Returns the same result as getCurrentShowTime for the same arguments; the steps below
		// repeat it line for line, so a change to one method does not reach the other.
		String resultstr = null;
		Calendar todaycalendar = Calendar.getInstance();
		Calendar calendar = recordtime;
		
		// 如果时间记录点为空,设定当前时间为起始时间刻度
		if(calendar == null)
			calendar = (Calendar)currenttime.clone();
		
		Calendar start = (Calendar)calendar.clone();
		// The same five-minute limit applies: the label appears only when currenttime is strictly
		// later than recordtime plus five minutes, or when showtime is true.
		start.add(Calendar.MINUTE, 5);
		
		// 如果当前时间刻度大于5min,即可显示当前时间
		if(currenttime.compareTo(start)>0 || showtime)
		{
			// 今天日期
			int year_today = todaycalendar.get(Calendar.YEAR); //YEAR
			String month_today;
			if(todaycalendar.get(Calendar.MONTH)+1<10)
				month_today = String.format("0%d", todaycalendar.get(Calendar.MONTH)+1);
			else
				month_today = String.format("%d", todaycalendar.get(Calendar.MONTH)+1);

			String day_today;
			if(todaycalendar.get(Calendar.DAY_OF_MONTH)<10)
				day_today = String.format("0%d", todaycalendar.get(Calendar.DAY_OF_MONTH));
			else
				day_today = String.format("%d", todaycalendar.get(Calendar.DAY_OF_MONTH));

			String todayformat = String.format("%d-%s-%s 00:00:00", year_today,month_today,day_today);

			// The pattern matches the string built just above; a parse failure is swallowed and
			// leaves todaycalendar at the current instant.
			SimpleDateFormat simpleformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
			    Date date = simpleformat.parse(todayformat);
			    todaycalendar.setTime(date);
			} catch (Exception e) {}
			
			// 昨天日期
			Calendar yesterdaycalendar = (Calendar)todaycalendar.clone();
			// Yesterday's midnight marks the lower edge of the "昨天" range.
			yesterdaycalendar.add(Calendar.DAY_OF_MONTH, -1);
			
			// 如果当前时间刻度小于今天日期时间刻度,即为昨天
			long temp = (currenttime.getTime().getTime() - todaycalendar.getTime().getTime());
			long temp2 = (currenttime.getTime().getTime() - yesterdaycalendar.getTime().getTime());
			
			String month;
			String day;
			if(currenttime.get(Calendar.MONTH)+1<10)
				month= String.format("0%d", (currenttime.get(Calendar.MONTH)+1));
			else
				month= String.format("%d", (currenttime.get(Calendar.MONTH)+1));

			if(currenttime.get(Calendar.DAY_OF_MONTH)<10)
				day= String.format("0%d", currenttime.get(Calendar.DAY_OF_MONTH));
			else
				day= String.format("%d", currenttime.get(Calendar.DAY_OF_MONTH));			
			
			String hour;
			if(currenttime.get(Calendar.HOUR_OF_DAY)<10)
				hour= String.format("0%d", currenttime.get(Calendar.HOUR_OF_DAY));
			else
				hour = String.format("%d", currenttime.get(Calendar.HOUR_OF_DAY));
			
			String minute;
			if(currenttime.get(Calendar.MINUTE)<10)
				minute = String.format("0%d", currenttime.get(Calendar.MINUTE));
			else
				minute = String.format("%d", currenttime.get(Calendar.MINUTE));		
			
			// Anything before yesterday's midnight gets the full year/month/day form, with
			// zero-padded month, day, hour and minute.
			if(temp >=0)
				resultstr = String.format("今天 %s:%s", hour,minute);
			else if(temp2 >= 0)
				resultstr = String.format("昨天  %s:%s", hour,minute);
			else
				resultstr = String.format("%d/%s/%s  %s:%s", currenttime.get(Calendar.YEAR),month,day,hour,minute);			

		}
		
		return resultstr;		
	}
}
