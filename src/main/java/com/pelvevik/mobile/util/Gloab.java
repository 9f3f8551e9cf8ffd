package com.pelvevik.mobile.util;

/**
 * 常量类
 */
public class Gloab {
	
	//缓存文件夹
	public static final String cacheFolder=".263EM/";

}
