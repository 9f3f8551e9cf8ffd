/*
 * Holds one text message's number, sender name and text, fixed at construction; SMSChatAdpter
 * shows only the content.
 */
package com.pelvevik.mobile.bean;

/**
 * One SMS of the conversation with a phone contact.
 */
public class Clound263SMS {
	private String number;
	private String name;
	private String content;

	public Clound263SMS(String number, String name, String content) {
		this.number = number;
		this.name = name;
		this.content = content;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
