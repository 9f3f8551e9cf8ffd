/*
 * Callback contract for group events, each keyed by group id: nickname, group name and public text
 * changes, members joining or leaving, plus DoEnd and DoTicked notices.
 */
package com.pelvevik.mobile.inter;

public interface EmGroupStateInterface {
	public void ChangeNickName(String groupId, String jid, String nickname);
	public void ChangeGroupName(String groupId, String actor);
	public void ChangeGroupPublic(String groupId, String PublicText);
	public void NewMemberJoinGroup(String groupId, String actor,String nick,String rcvset);
	public void MemberLeaveGroup(String groupId, String actor);
	public void DoEnd(String groudId);
	public void DoTicked(String groupId);
}
