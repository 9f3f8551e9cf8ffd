/*
 * Prepares chat text for display: it pulls message text out of a Color/param wrapper, escapes and
 * unescapes XML entities, turns emoticon tokens into image spans sized to the screen height,
 * formats timestamps with today and yesterday labels, and extracts lowercase GUID-shaped tokens.
 * The emoticon methods load drawables through the static context field, so that field must be set
 * before they run. The face table links a button id, a drawable and a text token, which ties
 * getChatFace, looked up by button id, to CommonString2SpannableString, which scans whole messages
 * for the same tokens.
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

public class ChatContentUtil {
  /**
   * Must be set before getChatFace or CommonString2SpannableString is called, since both load
   * drawables through it; it is static, so one context is shared by every caller.
   */
  public static Context context;
  /**
   * Each entry ties a button id, a drawable and the text token the drawable replaces; table order
   * decides the order in which CommonString2SpannableString applies spans.
   */
  private static ChatFace[] chatFaces = {
      new ChatFace(R.id.face1btn, R.drawable.face1, ":D"), new ChatFace(R.id.face2btn, R.drawable.face2, ":)"),
      new ChatFace(R.id.face3btn, R.drawable.face3, "^_*"), new ChatFace(R.id.face4btn, R.drawable.face4, ":'("),
      new ChatFace(R.id.face5btn, R.drawable.face5, "*_*"), new ChatFace(R.id.face6btn, R.drawable.face6, ":$"),
      new ChatFace(R.id.face7btn, R.drawable.face7, "/o\\"), new ChatFace(R.id.face8btn, R.drawable.face8, "^X^"),
      new ChatFace(R.id.face9btn, R.drawable.face9, ";)"), new ChatFace(R.id.face10btn, R.drawable.face10, ":-#"),
      new ChatFace(R.id.face11btn, R.drawable.face11, "(H)"), new ChatFace(R.id.face12btn, R.drawable.face12, ":P"),
      new ChatFace(R.id.face13btn, R.drawable.face13, "T_T"), new ChatFace(R.id.face14btn, R.drawable.face14, "-o-"),
      new ChatFace(R.id.face15btn, R.drawable.face15, "^*^"), new ChatFace(R.id.face16btn, R.drawable.face16, ":("),
      new ChatFace(R.id.face17btn, R.drawable.face17, "(WS)"), new ChatFace(R.id.face18btn, R.drawable.face18, "(D)") };
  private final static String TAG = ChatContentUtil.class.getSimpleName();
  /**
   * Shared static set, created empty when the class loads.
   */
  public static Set<String>   guids;
  static {
    guids = new HashSet<String>();
  }

  /**
   * Returns the body unchanged unless both markers are present; otherwise it keeps the text after
   * the closing param tag up to the closing Color tag and collapses doubled angle brackets.
   * Example: "<Color><param>red</param>hi<<b</Color>" gives "red</param>hi<<b", then "hi<<b", then
   * "hi<b".
   */
  public static String getChatContent(String body) {
    int i = body.indexOf("<Color><param>");
    int j = body.indexOf("</Color>");
    String contentstr = body;
    if (i != -1 && j != -1) {
      contentstr = body.substring(i + "<Color><param>".length(), j);
      int k = contentstr.indexOf("</param>");
      int l = contentstr.length();
      contentstr = contentstr.substring(k + "</param>".length(), l);
      contentstr = contentstr.replace("<<", "<");
    }
    return contentstr;
  }

  public static String convertXmlStr(String xml) {
    String tmptext = xml;
    // "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" rather than "<".
    tmptext = xml.replace("&lt;", "<");
    tmptext = tmptext.replace("&gt;", ">");
    tmptext = tmptext.replace("&apos;", "'");
    tmptext = tmptext.replace("&quot;", "\"");
    tmptext = tmptext.replace("&amp;", "&");
    return tmptext;
  }

  /**
   * The ampersand is escaped first; if it came later, the ampersands in "&lt;" and the other new
   * entities would be escaped again, turning "<" into "&amp;lt;". Example: "a<b & c" becomes
   * "a&lt;b &amp; c".
   */
  public static String convertStrXml(String xml) {
    String tmptext = xml;
    tmptext = tmptext.replace("&", "&amp;");
    tmptext = tmptext.replace("<", "&lt;");
    tmptext = tmptext.replace(">", "&gt;");
    tmptext = tmptext.replace("'", "&apos;");
    tmptext = tmptext.replace("\"", "&quot;");
    return tmptext;
  }

  /**
   * Returns null when no face has this button id. The icon is a square of textsize scaled by
   * screen height over 800, so textsize 20 on a 1600-pixel-high screen gives 40 pixels, and the
   * span covers the whole token, so the text underneath the image is the token itself.
   */
  public static SpannableString getChatFace(int btnId, float textsize) {
    SpannableString strSpanner = null;
    for (ChatFace chatFace : chatFaces) {
      if (chatFace.buttonId == btnId) {
        strSpanner = new SpannableString(chatFace.faceString);
        float stand = EmSystemFunction.getHeightPixs() / 800f;
        int size = (int) (textsize * stand);
        Drawable drawable = context.getResources().getDrawable(chatFace.drawableId);
        drawable.setBounds(0, 0, size, size);
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        strSpanner.setSpan(imageSpan, 0, chatFace.faceString.length() + 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        break;
      }
    }
    return strSpanner;
  }

  /**
   * Scans the text once per face in table order and places an image span over every occurrence, so
   * overlapping matches of different faces each get their own span. The drawable is loaded once
   * per face that occurs and is shared by all of that face's spans, at the same screen-scaled size
   * as getChatFace.
   */
  public static SpannableString CommonString2SpannableString(float textsize, String chatcontent) {
    long startTime = System.currentTimeMillis();
    SpannableString strSpanner = new SpannableString(chatcontent);
    float stand = EmSystemFunction.getHeightPixs() / 800f;
    int size = (int) (textsize * stand);
    for (ChatFace chatFace : chatFaces) {
      int strIndex = chatcontent.indexOf(chatFace.faceString);
      if (strIndex >= 0) {
        int strLen = chatFace.faceString.length();
        Drawable drawable = context.getResources().getDrawable(chatFace.drawableId);
        drawable.setBounds(0, 0, size, size);
        while (strIndex != -1) {
          ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
          strSpanner.setSpan(imageSpan, strIndex, strIndex + strLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          // The search resumes just past the previous match, so occurrences of one face never
          // overlap: ":):)" gets spans at index 0 and index 2.
          strIndex = chatcontent.indexOf(chatFace.faceString, strIndex + strLen);
        }
      }
    }

    long finishTime = System.currentTimeMillis();
    long consumeTime = finishTime - startTime;
    // Only the elapsed milliseconds are logged; the returned spans do not depend on it.
    LogTool.out(TAG, "consumeTime = " + consumeTime);
    return strSpanner;
  }

  /**
   * Returns null unless isFirst is set or currentTime is more than five minutes after
   * lastRecordtime; a null lastRecordtime is measured from currentTime itself, so then only
   * isFirst yields a label. The label is "今天 HH:mm" at or after today's midnight, "昨天  HH:mm" at
   * or after yesterday's midnight, and otherwise "yyyy/MM/dd  HH:mm".
   */
  public static String getCurrentShowTime(Calendar lastRecordtime, Calendar currentTime, boolean isFirst) {
    Calendar cToday = Calendar.getInstance();
    Calendar cLastRecordtime = lastRecordtime;
    if (lastRecordtime == null) {
      cLastRecordtime = (Calendar) currentTime.clone();
    }
    // Cloning keeps the five-minute add below from moving the caller's lastRecordtime.
    cLastRecordtime = (Calendar) cLastRecordtime.clone();
    cLastRecordtime.add(Calendar.MINUTE, 5);
    // 当前的时间大于上次的时间,就取过期的时间
    String returnShowTime = null;
    if ((currentTime.compareTo(cLastRecordtime) > 0) || isFirst) {

      String year = String.format("%d", cToday.get(Calendar.YEAR));
      String month;
      if (cToday.get(Calendar.MONTH) + 1 < 10) {
        month = String.format("0%d", cToday.get(Calendar.MONTH) + 1);
      } else {
        month = String.format("%d", cToday.get(Calendar.MONTH) + 1);
      }
      String day;
      if (cToday.get(Calendar.DAY_OF_MONTH) < 10) {
        day = String.format("0%d", cToday.get(Calendar.DAY_OF_MONTH));
      } else {
        day = String.format("%d", cToday.get(Calendar.DAY_OF_MONTH));
      }

      // Today's midnight is built by formatting the current date and parsing it back; if parsing
      // threw, the exception is dropped and cToday keeps the current instant.
      String strToday = String.format("%s-%s-%s 00:00:00", year, month, day);
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date curDate;
      try {
        curDate = dateFormat.parse(strToday);
        cToday.setTime(curDate);
      } catch (Exception e) {
      }

      Calendar cYesterday = (Calendar) cToday.clone();
      cYesterday.add(Calendar.DATE, -1);
      // Both differences are in milliseconds and only their sign is used. Example: a message at
      // 23:15 on the previous day gives a negative isToday and a non-negative isYesterday, so the
      // 昨天 label is chosen.
      long isToday = currentTime.getTime().getTime() - cToday.getTime().getTime();
      long isYesterday = currentTime.getTime().getTime() - cYesterday.getTime().getTime();
      String currentMonth;
      if (currentTime.get(Calendar.MONTH) + 1 < 10) {
        currentMonth = String.format("0%d", currentTime.get(Calendar.MONTH) + 1);
      } else {
        currentMonth = String.format("%d", currentTime.get(Calendar.MONTH) + 1);
      }

      String monthDay;
      if (currentTime.get(Calendar.DAY_OF_MONTH) < 10) {
        monthDay = String.format("0%d", currentTime.get(Calendar.DAY_OF_MONTH));
      } else {
        monthDay = String.format("%d", currentTime.get(Calendar.DAY_OF_MONTH));
      }

      String hour;
      if (currentTime.get(Calendar.HOUR_OF_DAY) < 10) {
        hour = String.format("0%d", currentTime.get(Calendar.HOUR_OF_DAY));
      } else {
        hour = String.format("%d", currentTime.get(Calendar.HOUR_OF_DAY));
      }
      String minute;
      if (currentTime.get(Calendar.MINUTE) < 10) {
        minute = String.format("0%d", currentTime.get(Calendar.MINUTE));
      } else {
        minute = String.format("%d", currentTime.get(Calendar.MINUTE));
      }
      if (isToday >= 0) {
        returnShowTime = String.format("今天 %s:%s", hour, minute);
      } else if (isYesterday >= 0) {
        returnShowTime = String.format("昨天  %s:%s", hour, minute);
      } else {
        String currentYear = String.format("%d", currentTime.get(Calendar.YEAR));
        returnShowTime = String.format("%s/%s/%s  %s:%s", currentYear, currentMonth, monthDay, hour, minute);
      }
    }
    return returnShowTime;
  }

  /**
   * Same computation as getCurrentShowTime, giving the same result for the same inputs; the two
   * bodies are separate, so a change to one is not carried to the other.
   */
  public static String getSessionShowTime(Calendar lastRecordtime, Calendar currentTime, boolean isFirst) {
    Calendar cToday = Calendar.getInstance();
    Calendar cLastRecordtime = lastRecordtime;
    if (lastRecordtime == null) {
      cLastRecordtime = (Calendar) currentTime.clone();
    }
    cLastRecordtime = (Calendar) cLastRecordtime.clone();
    cLastRecordtime.add(Calendar.MINUTE, 5);
    // 当前的时间大于上次的时间,就取过期的时间
    String returnShowTime = null;
    if ((currentTime.compareTo(cLastRecordtime) > 0) || isFirst) {

      String year = String.format("%d", cToday.get(Calendar.YEAR));
      String month;
      if (cToday.get(Calendar.MONTH) + 1 < 10) {
        month = String.format("0%d", cToday.get(Calendar.MONTH) + 1);
      } else {
        month = String.format("%d", cToday.get(Calendar.MONTH) + 1);
      }
      String day;
      if (cToday.get(Calendar.DAY_OF_MONTH) < 10) {
        day = String.format("0%d", cToday.get(Calendar.DAY_OF_MONTH));
      } else {
        day = String.format("%d", cToday.get(Calendar.DAY_OF_MONTH));
      }

      String strToday = String.format("%s-%s-%s 00:00:00", year, month, day);
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date curDate;
      try {
        curDate = dateFormat.parse(strToday);
        cToday.setTime(curDate);
      } catch (Exception e) {
      }

      Calendar cYesterday = (Calendar) cToday.clone();
      cYesterday.add(Calendar.DATE, -1);
      long isToday = currentTime.getTime().getTime() - cToday.getTime().getTime();
      long isYesterday = currentTime.getTime().getTime() - cYesterday.getTime().getTime();
      String currentMonth;
      if (currentTime.get(Calendar.MONTH) + 1 < 10) {
        currentMonth = String.format("0%d", currentTime.get(Calendar.MONTH) + 1);
      } else {
        currentMonth = String.format("%d", currentTime.get(Calendar.MONTH) + 1);
      }

      String monthDay;
      if (currentTime.get(Calendar.DAY_OF_MONTH) < 10) {
        monthDay = String.format("0%d", currentTime.get(Calendar.DAY_OF_MONTH));
      } else {
        monthDay = String.format("%d", currentTime.get(Calendar.DAY_OF_MONTH));
      }

      String hour;
      if (currentTime.get(Calendar.HOUR_OF_DAY) < 10) {
        hour = String.format("0%d", currentTime.get(Calendar.HOUR_OF_DAY));
      } else {
        hour = String.format("%d", currentTime.get(Calendar.HOUR_OF_DAY));
      }
      String minute;
      if (currentTime.get(Calendar.MINUTE) < 10) {
        minute = String.format("0%d", currentTime.get(Calendar.MINUTE));
      } else {
        minute = String.format("%d", currentTime.get(Calendar.MINUTE));
      }
      if (isToday >= 0) {
        returnShowTime = String.format("今天 %s:%s", hour, minute);
      } else if (isYesterday >= 0) {
        returnShowTime = String.format("昨天  %s:%s", hour, minute);
      } else {
        String currentYear = String.format("%d", currentTime.get(Calendar.YEAR));
        returnShowTime = String.format("%s/%s/%s  %s:%s", currentYear, currentMonth, monthDay, hour, minute);
      }
    }
    return returnShowTime;
  }

  /**
   * The leading and trailing ".*" let matches() succeed when the 8-4-4-4-12 pattern appears
   * anywhere in the string; the groups accept only lowercase letters and digits, so uppercase
   * GUIDs are not found. Null or empty input returns false without matching.
   */
  public static boolean ContainsGUID(String guid) {
    String guidRegularExpression = ".*[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}.*";
    boolean isContains = false;
    if (guid != null && guid.length() > 0) {
      try {
        isContains = guid.matches(guidRegularExpression);
      } catch (Exception e) {
      }
    }
    return isContains;
  }

  /**
   * Uses split to find where the pattern occurs and cuts the GUID out from the pieces around it.
   * With G a GUID, "id=G" splits to ["id="] and returns the text after it; "id=G;" splits to
   * ["id=", ";"] and returns what lies between them; "G" alone splits to an empty array and is
   * returned whole by the full-match check; text with no match splits to itself and returns null.
   * Any exception, including one from null input, yields null.
   */
  public static String obtianGUID(String string) {
    String guidRegularExpression = "[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}";
    String guid = null;
    try {
      String[] split = string.split(guidRegularExpression);
      if (split != null && split.length > 0) {
        if (split.length == 1) {
          int indexOf = string.indexOf(split[0]);
          if (indexOf == 0 && split[0].length() < string.length()) {
            guid = string.substring(split[0].length(), string.length());
          } else if (indexOf > 0) {
            guid = string.substring(0, indexOf);
          }
        } else if (split.length > 1) {
          int head = split[0].length();
          int tail = string.indexOf(split[1]);
          guid = string.substring(head, tail);
        }
      } else if (string.matches(guidRegularExpression)) {
        guid = string;
      }
    } catch (Exception e) {
    }
    return guid;
  }

  /**
   * Holder for one emoticon; the constructor sets all three fields, and the two span builders read
   * them.
   */
  static class ChatFace {
    public int    buttonId;
    public int    drawableId;
    public String faceString;

    ChatFace(int btnId, int drawId, String faceStr) {
      buttonId = btnId;
      drawableId = drawId;
      faceString = faceStr;
    }
  }
}
