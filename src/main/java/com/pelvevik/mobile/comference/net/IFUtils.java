/*
 * Sends conference requests to one host and turns the replies into beans. getInstance lazily
 * creates the single instance, and its constructor sets HOST from EmMainActivity.conferenceUrl, so
 * HOST is filled only once that instance exists. Each request method puts its parameters into a
 * map, passes them with HOST and "GET" to NetUtils.requestString, logs the reply, and parses it
 * with VerifyConference, Result or MsgConference. The methods that return a Result then set msg
 * from the result code.
 */
package com.pelvevik.mobile.comference.net;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.comference.bean.MsgConference;
import com.pelvevik.mobile.comference.bean.Result;
import com.pelvevik.mobile.comference.bean.VerifyConference;
import com.pelvevik.mobile.util.LogTool;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口工作类
 * 
 */
public class IFUtils {

	private static final String TAG = IFUtils.class.getSimpleName() ;
	private static IFUtils instance = null;
	/**
	 * Public and mutable; it holds an empty string until the constructor runs, and each request
	 * uses its value at call time.
	 */
	public static String HOST = "";
	public static final String APP_TYPE_FOR_CONFERENCE = "APP_PHONEMEETING";

	private static final String CONFERENCE_LOGIN = "/MIS";

	/**
	 * 验证消息ID
	 */
	public static final String MSGID_AUTHENTICATION = "1116";
	/**
	 * 被动发起
	 */
	public static final String MSGID_OUT_LAUNCH = "1111";
	/**
	 * 挂断
	 */
	public static final String MSGID_FINISH = "1102";

	/**
	 * 登陆
	 */
	public static final String MSGID_LOGIN = "1001";

	/**
	 * 发起
	 */
	public static final String MSGID_LAUNCH = "1101";
	/**
	 * 查询
	 */
	public static final String MSGID_QUERY = "1301";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private IFUtils() {
		HOST = EmMainActivity.conferenceUrl ;
	}

	/**
	 * Creates the instance on the first call only; later calls return the same object without
	 * rereading conferenceUrl.
	 */
	public static IFUtils getInstance() {
		if (instance == null) {
			instance = new IFUtils();
		}
		return instance;
	}

	/**
	 * 验证
	 * 
	 */
	public VerifyConference authentication4Conference(String msgId,
			String userName, String sessionKey, String bindId) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", msgId);
		params.put("userName", userName);
		params.put("sessionKey", sessionKey);
		params.put("bindId", bindId);
		LogTool.out(TAG, "url=" + HOST);
		String jsonData = NetUtils.requestString(HOST, params, null, "GET");
		LogTool.out(TAG, TAG + " authentication4Conference() " + "jsonData.length="
				+ (jsonData == null ? 0 : jsonData.length()));
		LogTool.out(TAG, TAG
				+ "authentication4Conference()" + " json="
				+ (jsonData == null ? "" : jsonData));
		// Null comes back when the reply is null, is not JSON, or has no sessionId.
		return VerifyConference.parseJson2Bean(jsonData);
	}

	/**
	 * 发起人主动发起电话会议（IM、权限验证成功发起电话会议）
	 */
	public Result launch4Conference(String msgId, String sessionId,
			String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", msgId);
		params.put("sessionId", sessionId);
		params.put("content", content);
		LogTool.out(TAG, "url=" + NetUtils.mapParamsToUrl(HOST, params));
		String jsonData = NetUtils.requestString(HOST, params, null, "GET");
		LogTool.out(TAG, TAG + " launch4Conference() " + "jsonData.length="
				+ (jsonData == null ? 0 : jsonData.length()));
		LogTool.out(TAG, TAG + "launch4Conference()" + " json="
				+ (jsonData == null ? "" : jsonData));
		Result result = Result.parseFromJson(jsonData);
		if (result != null) {
			// The codes map to fixed messages: "2" (BALANCE_NOT) and "0" (SUCCESS) each get their
			// own, and anything else, including the "1" that parseFromJson gives for an empty
			// reply, gets a third.
			if ("2".equals(result.getResult())) {
				result.setMsg("\u4f59\u989d\u4e0d\u8db3");
			} else if("0".equals(result.getResult())){
				result.setMsg("\u6210\u529f");
			}else {
				result.setMsg("\u670d\u52a1\u5668\u8bf7\u6c42\u9519\u8bef");
			}
		}
		return result;
	}

	/**
	 * 无权限人员被动发起电话会议
	 */
	public Result outLaunch4Conference(String sessionId,
			String content) {
		// Reuses the launch request with MSGID_OUT_LAUNCH as its msgId, so the parameters and the
		// message mapping are the same.
		return launch4Conference(IFUtils.MSGID_OUT_LAUNCH, sessionId, content);
	}

	/**
	 * 整个电话会议挂断
	 */
	public Result finish4Conference(String msgId, String sessionId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", msgId);
		params.put("sessionId", sessionId);
		String jsonData = NetUtils.requestString(HOST, params, null, "GET");
		LogTool.out(TAG, TAG + " login4Conference() " + "jsonData.length="
				+ (jsonData == null ? 0 : jsonData.length()));
		LogTool.out(TAG, TAG + "login4Conference()" + " json="
				+ (jsonData == null ? "" : jsonData));
		Result result = Result.parseFromJson(jsonData);
		if (result != null) {
			// Only "0" gets the first message here; a null reply parses to "1" and gets the
			// second.
			if ("0".equals(result.getResult())) {
				result.setMsg("\u6210\u529f");
			}else{
				result.setMsg("\u5931\u8d25");
			}
		}
		return result;
	}

	/**
	 * 查询电话会议信息
	 */
	public MsgConference queryConferenceMsg(
			String msgId, String sessionId, String lastActive) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("msgId", msgId);
		params.put("sessionId", sessionId);
		params.put("lastActive", lastActive);
		String jsonData = NetUtils.requestString(HOST, params, null, "GET");
		LogTool.out(TAG, TAG + " queryConferenceMsg()" + " json="
				+ (jsonData == null ? "" : jsonData));
		// Returns null only for a null reply; otherwise the MsgConference may be only partly
		// filled if parsing stopped early.
		MsgConference msg = MsgConference.parseFromJson(jsonData);

		return msg;
	}

}
