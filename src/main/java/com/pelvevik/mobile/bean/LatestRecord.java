/*
 * Names a recent conversation by its id and kind.
 */
package com.pelvevik.mobile.bean;

import com.pelvevik.mobile.activity.EmMainActivity;

public class LatestRecord {
	public EmMainActivity.RECORDTYPE type;
	public String id;
	public LatestRecord(){
		
	}
	/**
	 * Maps 0 to PERSON and 1 to GROUP; any other value leaves type null.
	 */
	public LatestRecord(String id, int type){
		if(type == 0){
			this.type = EmMainActivity.RECORDTYPE.PERSON;
		} else if(type == 1){
			this.type = EmMainActivity.RECORDTYPE.GROUP;
		}
		this.id = id;
	}
}
