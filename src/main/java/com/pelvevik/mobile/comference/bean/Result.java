/*
 * Parses a short server reply into its msgId and result codes. msg is not read from the JSON;
 * callers fill it in. parseFromJson never returns null, and null or empty input yields result "1".
 */
package com.pelvevik.mobile.comference.bean;

import com.pelvevik.mobile.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

public class Result {
	/**
	 * 执行成功
	 */
	public static final String SUCCESS = "0";
	/**
	 * 返回码 余额不足
	 */
	public static final String BALANCE_NOT = "2";

	private String msgId;
	private String result;
	private String msg;
	
	

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String mgsId) {
		this.msgId = mgsId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public static Result parseFromJson(String jsonString) {
		// A fresh Result is returned on every path, so callers get an object even when nothing
		// could be parsed.
		Result result = new Result();
		if (jsonString != null && !"".equals(jsonString)) {
			JsonReader reader = new JsonReader(new StringReader(jsonString));
			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String nname = reader.nextName();
					if (nname.equals("msgId")) {
						result.setMsgId(reader.nextString());
					} else if (nname.equals("result")) {
						result.setResult(reader.nextString());
					} else {
						// Keys other than msgId and result, including any "msg" key, are skipped.
						reader.skipValue();
					}
				}
			} catch (Exception e) {
				// malformed input: keep what was read so far
			} finally {
				try {
					// endObject runs in finally even after a failure, where it may itself throw;
					// any exception is caught here.
					reader.endObject();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// "1" matches neither SUCCESS "0" nor BALANCE_NOT "2", so an empty reply falls into
			// the callers' generic branch.
			result.setResult("1");
		}
		return result;
	}

}
