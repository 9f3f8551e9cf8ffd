/*
 * Turns a conference query reply, given as a JSON string, into nested beans. parseFromJson wraps
 * the string in a JsonReader, hands it to readConfeneceMessage and closes the reader afterwards.
 * readConfeneceMessage walks the top-level object into a MsgConference, a nested "conference"
 * object into a Conference, and that object's "partition" array into ConferenceMember entries.
 * Every value is kept as the raw string read, and all three beans implement Serializable with
 * fixed version ids.
 */
package com.pelvevik.mobile.comference.bean;

import com.pelvevik.mobile.util.JsonReader;
import com.pelvevik.mobile.util.JsonToken;
import com.pelvevik.mobile.util.LogTool;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 含电话会议信息的实体bean
 */
public class MsgConference implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable after recompiling;
	 * changing it makes their deserialization fail.
	 */
	private static final long serialVersionUID = 1000000000000000001L;

	// 电话会议的状态
	/**
	 * 会议结束
	 */
	public static final String CONFERENCE_FINISH = "0";
	/**
	 * 会议开始
	 */
	public static final String CONFERENCE_BEGAIN = "1";
	/**
	 * 发起会议中
	 */
	public static final String CONFERENCE_LAUNCHING = "2";
	/**
	 * 正在挂断
	 */
	public static final String CONFERENCE_FINISHING = "4";

	// 入会状态
	/**
	 * 离开
	 */
	public static final String CALL_LEAVE = "0";

	/**
	 * 呼入
	 */
	public static final String CALL_ENTER = "1";
	/**
	 * 踢出
	 */
	public static final String CALL_KICK = "2";
	/**
	 * 正常
	 */
	public static final String CALL_ING = "3";

	private static final String TAG = MsgConference.class.getSimpleName();

	private String result;
	private String lastActive;
	private String update;
	/**
	 * Set only when the reply's "conference" value is a JSON object; it stays null if that value
	 * is anything else, if the key is absent, or if parsing fails inside the object.
	 */
	private Conference conference;
	/**
	 * Set instead of conference when the "conference" value is not an object; for example,
	 * {"conference":"none"} stores "none" here and leaves conference null.
	 */
	private String conferenceMsg;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getLastActive() {
		return lastActive;
	}

	public void setLastActive(String lastActive) {
		this.lastActive = lastActive;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public Conference getConference() {
		return conference;
	}

	public void setConference(Conference conference) {
		this.conference = conference;
	}

	public String getConferenceMsg() {
		return conferenceMsg;
	}

	public void setConferenceMsg(String conferenceMsg) {
		this.conferenceMsg = conferenceMsg;
	}

	/**
	 * json数据转换为实体bean
	 */
	public static MsgConference parseFromJson(String jsonString) {
		// Null is returned only for null input; any other string yields a MsgConference, which may
		// have only some fields filled.
		MsgConference msg = null;
		if (jsonString == null) {
			return msg;
		}
		JsonReader jReader = new JsonReader(new StringReader(jsonString));
		try {
			msg = readConfeneceMessage(jReader);

		} catch (Exception e) {
			LogTool.out(TAG, "异常  e=" + e.toString());
		} finally {
			// Runs on both paths, so the reader is closed even when parsing throws.
			try {
				jReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return msg;
	}

	/**
	 * 解析电话会议信息
	 */
	private static MsgConference readConfeneceMessage(JsonReader reader) {

		// Created before parsing so that fields read before a failure survive; for input cut off
		// after {"result":"0", the returned object still has result "0".
		MsgConference msg = new MsgConference();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String nname = reader.nextName();
				if (nname.equals("result")) {
					msg.setResult(reader.nextString());
				} else if (nname.equals("lastActive")) {
					msg.setLastActive(reader.nextString());
				} else if (nname.equals("update")) {
					msg.setUpdate(reader.nextString());
				} else if (nname.equals("conference") && reader.peek() == JsonToken.BEGIN_OBJECT) {
					// The Conference is attached only after its closing brace is consumed, so an
					// exception inside it leaves msg.conference null rather than half built.
					Conference conference = new Conference();
					reader.beginObject();
					while (reader.hasNext()) {
						String cName = reader.nextName();
						if (cName.equals("status")) {
							String conferenceStatus = reader.nextString();
							LogTool.out(TAG, "status=" + conferenceStatus);
							conference.setStatus(conferenceStatus);
						} else if (cName.equals("hostNum")) {
							conference.setHostNum(reader.nextString());
						} else if (cName.equals("mute")) {
							conference.setMute(reader.nextString());
						} else if (cName.equals("record")) {
							conference.setRecord(reader.nextString());
						} else if (cName.equals("lock")) {
							conference.setLock(reader.nextString());
						} else if (cName.equals("partition") && reader.peek() == JsonToken.BEGIN_ARRAY) {
							List<Conference.ConferenceMember> membersList = new ArrayList<Conference.ConferenceMember>();
							reader.beginArray();
							while (reader.hasNext()) {
								Conference.ConferenceMember member = new Conference.ConferenceMember();
								reader.beginObject();
								while (reader.hasNext()) {
									String memName = reader.nextName();
									if (memName.equals("phoneNo")) {
										member.setPhoneNo(reader.nextString());
									} else if (memName.equals("call")) {
										member.setCall(reader.nextString());
									} else if (memName.equals("partyId")) {
										member.setPartyId(reader.nextString());
									} else if (memName.equals("mute")) {
										member.setMute(reader.nextString());
									} else {
										reader.skipValue();
									}
								}
								membersList.add(member);
								reader.endObject();
							}
							// The list is attached only after the whole array is read. An empty
							// array gives an empty list, while an absent or non-array partition
							// leaves memebers null.
							conference.setMemebers(membersList);
							reader.endArray();
						} else if (cName.equals("partition") && reader.peek() != JsonToken.BEGIN_ARRAY) {
							// A non-array partition is read as a string and only logged, so
							// nothing is stored for it.
							LogTool.out(TAG, "partition=" + reader.nextString());
						} else {
							// Skipping unknown values keeps the reader positioned at the next
							// name; without it, the following nextName call would land on a value.
							reader.skipValue();
						}
					}
					reader.endObject();
					msg.setConference(conference);
				} else if (nname.equals("conference") && reader.peek() != JsonToken.BEGIN_OBJECT) {
					String c = reader.nextString();
					msg.setConferenceMsg(c);
					LogTool.out(TAG, "conference=" + c);
				} else
					reader.skipValue();
			}
			reader.endObject();
		} catch (Exception e) {
			// Errors are logged and swallowed, and whatever msg holds so far is returned instead
			// of null.
			LogTool.out(TAG, "readConfeneceMessage() e= " + e.toString());
		}
		return msg;
	}

	/**
	 * Holds the parsed "conference" object: status, host number, and the mute, record and lock
	 * values as strings, plus the member list.
	 */
	public static class Conference implements Serializable {
		private static final long serialVersionUID = 1000000000000000002L;

		private String status;
		private String hostNum;
		private String mute;
		private String record;
		private String lock;
		private List<ConferenceMember> memebers;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getHostNum() {
			return hostNum;
		}

		public void setHostNum(String hostNum) {
			this.hostNum = hostNum;
		}

		public String getMute() {
			return mute;
		}

		public void setMute(String mute) {
			this.mute = mute;
		}

		public String getRecord() {
			return record;
		}

		public void setRecord(String record) {
			this.record = record;
		}

		public String getLock() {
			return lock;
		}

		public void setLock(String lock) {
			this.lock = lock;
		}

		public List<ConferenceMember> getMemebers() {
			return memebers;
		}

		public void setMemebers(List<ConferenceMember> memebers) {
			this.memebers = memebers;
		}

		/**
		 * One entry of the "partition" array; any field missing from that entry stays null.
		 */
		public static class ConferenceMember implements Serializable {
			private static final long serialVersionUID = 1000000000000000003L;

			private String phoneNo;
			private String call;
			private String partyId;
			private String mute;

			public String getPhoneNo() {
				return phoneNo;
			}

			public void setPhoneNo(String phoneNo) {
				this.phoneNo = phoneNo;
			}

			public String getCall() {
				return call;
			}

			public void setCall(String call) {
				this.call = call;
			}

			public String getPartyId() {
				return partyId;
			}

			public void setPartyId(String partyId) {
				this.partyId = partyId;
			}

			public String getMute() {
				return mute;
			}

			public void setMute(String mute) {
				this.mute = mute;
			}
		}
	}
}
