/*
 * Holds a company name, a domain type and a set of service URLs tied to a saas parameter request.
 * The request itself always sends an empty query. The fields are plain storage, filled through
 * setters and read back through getters, with no checks and no defaults beyond Domaintype starting
 * at zero.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmCompanyName extends IQ {
	String companyname;
	/**
	 * Stored as given; no range is enforced.
	 */
	int Domaintype;
	String balanceUrl;
	String bindUrl;
	String chargeUrl;
	String globalUrl;
	String detailUrl;
	String acctQueryUrl;
	String conferenceUrl;
	String mailurl;
	
	
	public void setMailUrl(String mailurl){
		this.mailurl=mailurl;
	}		

	public String getMailUrl(){
		return this.mailurl;
	}
	
	
	public void setBalanceUrl(String url){
		this.balanceUrl=url;
	}		

	public String getBalanceUrl(){
		return this.balanceUrl;
	}	
	
	public void setBindUrl(String url){
		this.bindUrl=url;
	}		

	public String getBindUrl(){
		return this.bindUrl;
	}	
	
	
	public void setChargeUrl(String url){
		this.chargeUrl=url;
	}		

	public String getChargeUrl(){
		return this.chargeUrl;
	}	
	
	public void setGlobalUrl(String url){
		this.globalUrl=url;
	}		

	public String getGlobalUrl(){
		return this.globalUrl;
	}	
	
	public void setDetailUrl(String url){
		this.detailUrl=url;
	}		

	public String getDetailUrl(){
		return this.detailUrl;
	}


	public void setCompanyName(String sCompanyName) {
		companyname = sCompanyName;
	}

	public String getCompanyName() {
		return companyname;
	}

	public void setDomaintype(int dmType) {
		Domaintype = dmType;
	}

	public int getDomaintype() {
		return Domaintype;
	}

	/**
	 * Sets only the destination; type and other attributes keep the IQ defaults.
	 */
	public EmCompanyName(String to) {
		this.setTo(to);
	}

	public EmCompanyName() {
	}
	
	public String getAcctQueryUrl() {
		return acctQueryUrl;
	}

	public void setAcctQueryUrl(String acctQueryUrl) {
		this.acctQueryUrl = acctQueryUrl;
	}

	public String getConferenceUrl() {
		return conferenceUrl;
	}

	public void setConferenceUrl(String conferenceUrl) {
		this.conferenceUrl = conferenceUrl;
	}

	@Override
	public String getChildElementXML() {
		// The child element is fixed, so no stored field is serialised into the request.
		String childcontent = "<query xmlns='net263:saas:para'/>";
		return childcontent;
	}
}
