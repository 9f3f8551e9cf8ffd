package com.pelvevik.mobile.bean;

import java.io.Serializable;
import java.util.Collection;

import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 联系人信息
 */
public class PersonInfo implements Serializable{
	/**
	 * Fixed so stored serialized instances stay readable; change it only if the stored form is
	 * meant to become unreadable.
	 */
	private static final long serialVersionUID = -1014451342285788278L;

	String jid;//personinfo的id
	String name;//name
	String pinyin;//拼音，用于通讯录排序
	String headerpinyin;//拼音首字，用于通讯录排序的标题
	String mobile;//手机号
	String telephone;//电话
	String itemtop;
	String sign = null;//签名（个人说明）
	/**
	 * A person starts as OFFLINE until a state is set.
	 */
	STATETYPE state = STATETYPE.OFFLINE;//状态
	String loginDevice = null;//登陆端信息
	String nick;//昵称
	
	boolean headImagesUpdated = false;//是否已下载头像
	String unit;//所属单位
	
	EMVCARD card;
	/**
	 * The platform VCard type; setSign writes into it when present.
	 */
	VCard smackvcard;
	
	public static enum STATETYPE{
		ONLINE,AWAY,BUSY,OFFLINE,SMSONLINE
	}
	public static class EMVCARD implements Serializable{
		public String unit;
		public String voice;
		public String desc;
		public String cell;
		public String avatar;
		public byte[] imagebytes;
		public String title;
		public String email;
		public String name;		
	}
	
	/**
	 * 个人信息构造
	 * @param jid
	 * @param name
	 * @param sign
	 * @param state
	 */
	public PersonInfo(String jid, String name, String sign, STATETYPE state){
		this.jid = jid;
		this.name = name;
		this.sign = sign;
		this.state = state;
	}
	
	/**
	 * 个人信息构造
	 * @param jid
	 * @param name
	 * @param sign
	 * @param state
	 * @param itemtop
	 */
	public PersonInfo(String jid, String name, String sign, STATETYPE state, String itemtop){
		this.jid = jid;
		this.name = name;
		this.sign = sign;
		this.state = state;
		this.itemtop = itemtop;
	}
	
	/**
	 * 个人信息构造
	 * @param jid
	 * @param name
	 * @param mobile
	 * @param telephone
	 * @param sign
	 * @param state
	 * @param itemtop
	 */
	public PersonInfo(String jid, String name, String mobile, String telephone, String sign, STATETYPE state, String itemtop){
		this.jid = jid;
		this.name = name;
		this.mobile = mobile;
		this.telephone = telephone;
		this.sign = sign;
		this.state = state;
		this.itemtop = itemtop;
	}
	

	/**
	 * 获取昵称，应该跟sign都不是一个东西
	 * @return
	 */
	public String getNick(){
		return nick;
	}
	
	/**
	 * 设置昵称，应该跟sign都不是一个东西
	 * @param newNick
	 */
	public void setNick(String newNick){
		this.nick = newNick;
	}
	

	/**
	 *  获取PinYin
	 * @return
	 */
	public String getPinYin() {
		return pinyin;
	}
	
	/**
	 *  设置PinYin
	 * @param pinyin
	 */
	public void setPinYin(String pinyin) {
		this.pinyin = pinyin;
	}
	
	/**
	 * 获取HeaderPinYin
	 * @return
	 */
	public String getHeaderPinYin() {
		return headerpinyin;
	}

	/**
	 * 设置HeaderPinYin
	 * @param headerpinyin
	 */
	public void setHeaderPinYin(String headerpinyin) {
		this.headerpinyin = headerpinyin;
	}

	/**
	 * 设置VCard
	 * @param vcard
	 */
	public void setVCard(EMVCARD vcard){
		this.card = vcard;
	}
	
	/**
	 * 获取VCard
	 * @return
	 */
	public EMVCARD getVCard(){
		return this.card;
	}
	
	/**
	 * 设置VCard
	 * @param vcard
	 */
	public void setSmackVCard(VCard vcard){
		// vcard must be non-null, since its description is read straight away; doing so replaces
		// sign.
		this.smackvcard = vcard;
		this.sign = smackvcard.getDescription();
	}
	
	/**
	 * 获取VCard
	 * @return
	 */
	public VCard getSmackVCard(){
		return this.smackvcard;
	}
	
	public void UpdateHeadImage(){	
		headImagesUpdated = true;
	}
	
	public boolean isHeadImageUpdated(){
		return headImagesUpdated;
	}
	
	/**
	 * 获取Mobile
	 * @return
	 */
	public String getMobile(){
		return mobile;
	}
	
	/**
	 * 设置Mobile
	 * @param newMobile
	 */
	public void setMobile(String newMobile){
		this.mobile = newMobile;
	}
	
	/**
	 * 获取Telephone
	 * @return
	 */
	public String getTelephone(){
		return telephone;
	}
	
	/**
	 * 获取Itemtop
	 * @return
	 */
	public String getItemtop(){
		return itemtop;
	}
	
	/**
	 * 获取JID
	 * @return
	 */
	public String getJid(){
		return jid;
	}
	
	/**
	 * 获取Name
	 * @return
	 */
	public String getName(){
		return name;
	}
	
	public void setName(String newName){
		this.name = newName;
	}
	
	/**
	 * 获取Sign
	 * @return
	 */
	public String getSign(){
		return sign;
	}
	
	/**
	 * 设置SIGN
	 * @param sign
	 */
	public void setSign(String sign){
		// Keeps the stored VCard description in step with sign.
		this.sign = sign;
		if(smackvcard != null){
			smackvcard.setDescription(sign);
		}
	}
	
	/**
	 * 获取Unit
	 * @return
	 */
	public String getUnit(){
		return unit;
	}
	
	/**
	 * 设置UNIT
	 * @param unit
	 */
	public void setUnit(String unit){
		this.unit = unit;
	}
	
	/**
	 * 依据群组设置单位
	 * @param groups 多个群组用|隔开
	 */
	public void setUnitFromGroups(String groups)
	{
		String unitstub = "";
		// A null groups string or no matching group leaves unit as the empty string, never null.
		if(groups!=null)
		{
			String data[];
			if(groups.contains("|"))
				data = groups.split("\\|");
			else
			{
				data = new String[1];
				data[0] = groups;
			}
			for (String value : data)
			{
				 if(value.startsWith("Enterprise Address List(Reserve)"))
				 {
					String data1[] = value.split("::");
					if(data1.length>0)
					{	
						unitstub = data1[data1.length-1];
						int balias = unitstub.indexOf("$");
						if(balias!=-1)
						{
							unitstub = unitstub.substring(0,balias);
						}
					}
				// Stops at the first prefixed group even when a later one matches too.
				break;	
				}
			}
		}

		unit = unitstub;	
	}
	
	
	/**
	 * 依据群组设置单位
	 * @param groups 群组的IMPUBLIC
	 */
	public void setUnitFromCollection(Collection<RosterGroup> groups)
	{
		String unitstub = "";

		for (RosterGroup rostergroup : groups)
		{
			String value = rostergroup.getName();
			if(value.startsWith("Enterprise Address List(Reserve)"))
			 {
				String data1[] = value.split("::");
				if(data1.length>0)
				{	
					unitstub = data1[data1.length-1];
					int balias = unitstub.indexOf("$");
					if(balias!=-1)
					{
						unitstub = unitstub.substring(0,balias);
					}
				}
			break;	
			}
		}

		unit = unitstub;	
	}

	
	/**
	 * 获取State
	 * @return
	 */
	public STATETYPE getState(){
		return state;
	}
	
	/**
	 * 设置State
	 * @param state
	 */
	public void setState(STATETYPE state){
		this.state = state;
	}
	
	/**
	 * 获取LoginDevice
	 * @return
	 */
	public String getLoginDevice(){
		return loginDevice;
	}
	
	/**
	 * 设置LoginDevice
	 * @param loginDevice
	 */
	public void setLoginDevice(String loginDevice){
		this.loginDevice = loginDevice;
	}

	@Override
	public String toString() {
		return "PersonInfo [jid=" + jid + ", name=" + name + ", pinyin="
				+ pinyin + ", headerpinyin=" + headerpinyin + ", mobile="
				+ mobile + ", telephone=" + telephone + ", itemtop=" + itemtop
				+ ", sign=" + sign + "]";
	}

}
