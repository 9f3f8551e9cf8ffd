/*
 * Reads XML with the XmlPull API in two ways. getAllRequests loads the bundled register.xml into a
 * map from action type to a list of strings, and getRequestByType reads those lists back through
 * EmApplication.requestMap. getCodeInfo and getAccountInfo turn a response string into a
 * RegisterInfo. Both response parsers build their result in one registerInfo field on a lazily
 * created singleton, so each call replaces what earlier calls returned through that field.
 */
package com.pelvevik.mobile.util;

import com.pelvevik.mobile.bean.RegisterInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParserUtils {

     /**
      * Created on the first getInstance call and kept afterwards.
      */
     private static XMLParserUtils instance;
     /**
      * Shared by both response parsers; each response element replaces it, and a failed parse sets
      * it to null.
      */
     private RegisterInfo registerInfo;

     private XMLParserUtils() {
     }

     public static XMLParserUtils getInstance() {
          if (instance == null) {
               instance = new XMLParserUtils();
          }
          return instance;
     }

     /**
      * Maps the fixed codes 257 to 260 to the keys code, mobile, email and back, and returns
      * element 1 of that key's list. getAllRequests fills element 1 with the first value child
      * after the action text at element 0. Any other type returns null. The key must already be in
      * EmApplication.requestMap with at least two elements.
      */
     public String getRequestByType(int type) {
          String reqStr = null;
          switch (type) {
          case 257:
               reqStr = EmApplication.requestMap.get("code").get(1);
               break;
          case 258:
               reqStr = EmApplication.requestMap.get("mobile").get(1);
               break;
          case 259:
               reqStr = EmApplication.requestMap.get("email").get(1);
               break;
          case 260:
               reqStr = EmApplication.requestMap.get("back").get(1);
               break;
          }
          return reqStr;
     }

     /**
      * Builds a new map on each call; a parse failure is printed, and the entries stored before it
      * are still returned.
      */
     public Map<String, List<String>> getAllRequests() {
          Map<String, List<String>> requestMap = new HashMap<String, List<String>>();
          List<String> tempList = null;

          String requestType = null;
          // Loaded from the context class loader's resources, so register.xml must be on the
          // classpath.
          InputStream is = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("register.xml");
          try {
               XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
               XmlPullParser parser = factory.newPullParser();
               parser.setInput(is, "UTF-8");
               int eventType = parser.getEventType();
               while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                         break;
                    case XmlPullParser.START_TAG:
                         if ("registerInfo".equals(parser.getName())) {
                              // Each registerInfo element starts a fresh list; action and value
                              // tags that come before the first registerInfo are dropped because
                              // tempList is still null.
                              tempList = new ArrayList<String>();
                         } else if ("action".equals(parser.getName())) {
                              // The type attribute becomes the map key; for example
                              // <registerInfo><action
                              // type="code">A</action><value>B</value></registerInfo> stores code
                              // → [A, B], and getRequestByType(257) then returns B.
                              requestType = parser.getAttributeValue(null, "type");
                              // nextText moves the parser to the element's end tag, so the loop's
                              // next() continues after it.
                              String reqHead = parser.nextText();

                              if (tempList != null) {
                                   tempList.add(reqHead);
                              }
                         } else if ("value".equals(parser.getName())) {
                              String value = parser.nextText();
                              if (tempList != null) {
                                   tempList.add(value);
                              }
                         }
                         break;
                    case XmlPullParser.END_TAG:
                         if ("registerInfo".equals(parser.getName())) {
                              // Stored under the most recent action type, so a registerInfo
                              // without an action reuses the previous key, and a repeated key
                              // replaces the earlier list.
                              requestMap.put(requestType, tempList);
                         }
                         break;
                    default:
                         break;
                    }
                    eventType = parser.next();
               }
          } catch (Exception e) {
               e.printStackTrace();
          }

          return requestMap;
     }

     /**
      * Reads a response element's type, code and msg attributes and any mobile child text into a
      * new RegisterInfo.
      */
     public RegisterInfo getCodeInfo(String content) {
          String mobileNo;
    
          try {
               XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
               XmlPullParser parser = factory.newPullParser();
               // Wraps the response string as a stream so it can be fed to the pull parser.
               InputStream inputStream = StreamTool.convertStr2Stream(content);
               parser.setInput(inputStream, "UTF-8");
               int eventType = parser.getEventType();
               while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                         break;
                    case XmlPullParser.START_TAG:
                         if ("response".equals(parser.getName())) {
                              registerInfo = new RegisterInfo();
                              String type = parser.getAttributeValue(null, "type");
                              String code = parser.getAttributeValue(null, "code");
                              // Starting at -1 sends a missing code to the message branch; code
                              // "0" keeps msg empty, while code "-3" reads the msg attribute.
                              int temp = -1;
                              try {
                                   temp = Integer.parseInt(code);
                              } catch (Exception e) {
                              }
                              String msg = "";
                              // a negative or unparsable code carries an error message
                              if (temp < 0) {
                                   msg = parser.getAttributeValue(null, "msg");
                              }
                              registerInfo.setResponseType(type);
                              registerInfo.setCode(code);
                              registerInfo.setMsg(msg);
                         } else if ("mobile".equals(parser.getName())) {
                              mobileNo = parser.nextText();
                              // A mobile element before any response element lands on whatever
                              // registerInfo holds from an earlier call; if that is null, the
                              // exception is caught and null is returned.
                              registerInfo.setMobileNo(mobileNo);
                         }
                         break;
                    case XmlPullParser.END_TAG:
                         if ("response".equals(parser.getName())) {

                         }
                         break;
                    default:
                         break;
                    }
                    eventType = parser.next();
               }
          } catch (Exception e) {
               e.printStackTrace();
               // Any exception, including malformed XML, yields null instead of a partly filled
               // object.
               registerInfo = null;
          }
          // If content has no response element, this returns the object left by the previous call,
          // or null if there was none.
          return registerInfo;
     }

     /**
      * Same parse as getCodeInfo, also copying the passwd, pcloud and account_id child texts.
      * Children are matched by name at any depth and in any order after the response start tag.
      */
     public RegisterInfo getAccountInfo(String content) {
          String mobileNo;
          String password;
          String pCloud;
          String accountId;
          try {
               XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
               XmlPullParser parser = factory.newPullParser();
               InputStream inputStream = StreamTool.convertStr2Stream(content);
               parser.setInput(inputStream, "UTF-8");
               int eventType = parser.getEventType();
               while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                         break;
                    case XmlPullParser.START_TAG:
                         if ("response".equals(parser.getName())) {
                              registerInfo = new RegisterInfo();
                              String type = parser.getAttributeValue(null, "type");
                              String code = parser.getAttributeValue(null, "code");

                              int temp = -1;
                              try {
                                   temp = Integer.parseInt(code);
                              } catch (Exception e) {
                              }
                              String msg = "";
                              // a negative or unparsable code carries an error message
                              if (temp < 0) {
                                   msg = parser.getAttributeValue(null, "msg");
                              }
                              registerInfo.setResponseType(type);
                              registerInfo.setCode(code);
                              registerInfo.setMsg(msg);
                         } else if ("mobile".equals(parser.getName())) {
                              mobileNo = parser.nextText();
                              registerInfo.setMobileNo(mobileNo);
                         } else if ("passwd".equals(parser.getName())) {
                              password = parser.nextText();
                              registerInfo.setPassword(password);
                         } else if ("pcloud".equals(parser.getName())) {
                              pCloud = parser.nextText();
                              registerInfo.setpCloud(pCloud);
                         } else if ("account_id".equals(parser.getName())) {
                              accountId = parser.nextText();
                              registerInfo.setAccountId(accountId);
                         }
                         break;
                    case XmlPullParser.END_TAG:
                         if ("response".equals(parser.getName())) {

                         }
                         break;
                    default:
                         break;
                    }
                    eventType = parser.next();
               }
          } catch (Exception e) {
               e.printStackTrace();
               registerInfo = null;
          }
          return registerInfo;
     }
}
