/*
 * Caches a contact's avatar bytes and signature text; the byte array is stored and returned
 * exactly as passed, so callers share it.
 */
package com.pelvevik.mobile.bean;

/**
 * VCard缓存 仅供个人、群用户头像和签名缓存
 */
public class VCardCache {
	private byte[] imagebytes;
	private String sign;
	
	public VCardCache(){
		
	}
	
	public VCardCache(byte[] bytes,String s){
		imagebytes = bytes;
		sign = s;
	}
	
	public byte[] getImagebytes() {
		return imagebytes;
	}
	public void setImagebytes(byte[] imagebytes) {
		this.imagebytes = imagebytes;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String content) {
		this.sign = content;
	}		
}
