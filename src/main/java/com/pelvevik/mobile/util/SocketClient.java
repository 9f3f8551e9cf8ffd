/*
 * Sends account requests such as SMS codes, registration and password recovery to a fixed gateway
 * over TCP, opening one socket per request. handleContent fills an XML template from
 * XMLParserUtils, Base64-encodes and encrypts it, and prefixes a type tag and a 16-digit length.
 * sendAndGetReply writes that frame, reads the reply and splits it into a type and a decrypted
 * body. The singleton's socketClient field is shared by send, sendAndGetReply and closeAllIO,
 * which closes the socket and resets the field to null.
 */
package com.pelvevik.mobile.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.jivesoftware.smack.util.StringUtils;

public class SocketClient {
	public static final String ADDRESS = "gateway.chat.example";
	public static final int PORT = 50004;
	/**
	 * Request codes understood by handleContent; any other code leaves the body null, and
	 * sendAndGetReply then returns null.
	 */
	public static final int SENDSMSCODE = 257;
	public static final int REGACCOUNT_PHONE = 258;
	public static final int REGACCOUNT_EMAIL = 259;
	public static final int FINDPASS_BACK = 260;
	
	private static SocketClient instance = null;
	
	/**
	 * 连接响应超时时间 30s
	 */
	public static final int RESPONSE_TIMEOUT = 30 * 1000;

	private Socket socketClient = null;

	/**
	 * Only the initial value; both send methods build a fresh address before each connect.
	 */
	SocketAddress addr = new InetSocketAddress(ADDRESS, PORT);;

	private SocketClient() {
	}
	
	public static SocketClient getInstance()
	{
		if(instance == null)
		{
			instance = new SocketClient();
		}
		return instance;
	}

	public boolean send(final String content, int type) {
		// Each call opens a new socket, as sendAndGetReply does; false is returned on any failure.
		String ctx = encodeAndEncry(content);
		try {
			// 使用socket传递给服务端ctx
			socketClient = new Socket();
			addr = new InetSocketAddress(ADDRESS, PORT);
			socketClient.connect(addr, RESPONSE_TIMEOUT);
			// 获取socket中的输入流，输出流，用于通信
			OutputStream os = socketClient.getOutputStream();
			InputStream is = socketClient.getInputStream();
			
			// 使用DataOutputStream封装输出流，这样可以直接输出基本数据类型的数据
			DataOutputStream dos = new DataOutputStream(os);
			// 把reqXml转化为Byte写入DataOutputStream中
			dos.write(ctx.getBytes("UTF-8"));
			dos.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public String[] sendAndGetReply(int type, String... strs) {
		OutputStream os = null;
		OutputStreamWriter osw = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader in = null;
		DataOutputStream dos = null;
		try {
			socketClient = new Socket();
			addr = new InetSocketAddress(ADDRESS, PORT);
			socketClient.connect(addr, RESPONSE_TIMEOUT);
			// Both the connect and each read are limited by the 30-second RESPONSE_TIMEOUT; a
			// timeout is caught below and yields null.
			socketClient.setSoTimeout(RESPONSE_TIMEOUT);
			os = socketClient.getOutputStream();
			osw = new OutputStreamWriter(os);
			dos = new DataOutputStream(os);
			String ctx = handleContent(type, strs);
			dos.write(ctx.getBytes("UTF-8"));
			dos.flush();

			is = socketClient.getInputStream();
			// 读取反馈过来的数据
			byte[] readServiceReply = StreamTool.read(is);
			String tempContent = new String(readServiceReply, "UTF-8");
			// Returns [type, decoded body], or null when the reply cannot be split and decoded.
			String[] decodeAndDecipe = decodeAndDecipe(tempContent);
			return decodeAndDecipe;
		} catch (Exception e) {
            Log.i("sendAndGetReply",e.toString());
			return null;
		} finally {
			// Runs on both success and failure, so each request's streams and socket are closed
			// and the shared field is reset; any error while closing is ignored.
			closeAllIO(os, osw, dos, is, isr, in);
		}

	}

	private void closeAllIO(OutputStream os, OutputStreamWriter osw,
             DataOutputStream dos, InputStream is, InputStreamReader isr,
             BufferedReader br) {
		try {
			if (os != null) {
				os.close();
			}
			if (osw != null) {
				osw.close();
			}
			if (dos != null) {
				dos.close();
			}
			if (is != null) {
				is.close();
			}
			if (isr != null) {
				isr.close();
			}
			if (br != null) {
				br.close();
			}
			if (socketClient != null) {
				socketClient.close();
				socketClient = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * @param content
	 *            先进行Base64编码，再加密
	 * @return
	 */
	private String encodeAndEncry(final String content) {
		String ctx = null;
		try {
			// The UTF-8 bytes are Base64-encoded first, and EncrypUtils then encrypts that text.
			ctx = EncrypUtils.encryStr(Base64.encode(content.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ctx;
	}

	/**
	 * 
	 * @param content
	 *            先解密，再进行Base64解码
	 * @return
	 */
	private String[] decodeAndDecipe(final String content) {
		String[] strArray = null;
		try {

			// Expects "TYPE|field|cipher". The text before the first '|' is the type, the second
			// field is skipped, and everything after the second '|' is decrypted and
			// Base64-decoded. Any parse or decode error is printed and null is returned.
			String contentType = content.substring(0, content.indexOf("|"));

			String substring = content.substring(content.indexOf("|") + 1);
			String sClient = substring.substring(substring.indexOf("|") + 1);
			strArray = new String[] { contentType,
					Base64.decode(EncrypUtils.decipeStr(sClient)) };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strArray;
	}
	
	public String handleContent(int type, String... strs) throws Exception
	{
		String ctx = null;
		String head = null; //type
		switch (type) {
		case SENDSMSCODE:
		{
			head = "SENDSMSCODE|";
			ctx = XMLParserUtils.getInstance().getRequestByType( SENDSMSCODE );
			int first_index_of = ctx.indexOf("<"); // 找到xml中第一个"<"的位置
			int lastIndexOf = ctx.lastIndexOf(">"); // 找到xml中最后一个">"的位置
			// Keeps only the span from the first '<' to the last '>' of the template, then fills
			// the placeholders with XML-escaped values; strs must hold at least two values.
			ctx = ctx.substring(first_index_of, lastIndexOf + 1);// 按前面得到的位置截取出xml
			ctx = ctx.replace("$mobile", StringUtils.escapeForXML(strs[0]));
			ctx = ctx.replace("$reason", StringUtils.escapeForXML(strs[1]));
			break;
		}
		case REGACCOUNT_PHONE:
			// Phone and email registration share the REGACCOUNT header and differ only in template
			// and placeholders.
			head =  "REGACCOUNT|";
			ctx = XMLParserUtils.getInstance().getRequestByType( REGACCOUNT_PHONE );
			int first_index_of = ctx.indexOf("<"); // 找到xml中第一个"<"的位置
			int lastIndexOf = ctx.lastIndexOf(">"); // 找到xml中最后一个">"的位置
			ctx = ctx.substring(first_index_of, lastIndexOf + 1);// 按前面得到的位置截取出xml
			ctx = ctx.replace("$mobile", StringUtils.escapeForXML(strs[0])); 
			ctx = ctx.replace("$code", StringUtils.escapeForXML(strs[1]));
			break;

		case REGACCOUNT_EMAIL:
			head =  "REGACCOUNT|";
			ctx = XMLParserUtils.getInstance().getRequestByType( REGACCOUNT_EMAIL );
			int first_index_of1 = ctx.indexOf("<"); // 找到xml中第一个"<"的位置
			int lastIndexOf1 = ctx.lastIndexOf(">"); // 找到xml中最后一个">"的位置
			ctx = ctx.substring(first_index_of1, lastIndexOf1 + 1);// 按前面得到的位置截取出xml
			ctx = ctx.replace("$email", StringUtils.escapeForXML(strs[0])); 
			ctx = ctx.replace("$password", StringUtils.escapeForXML(strs[1]));
			break;

		case FINDPASS_BACK:
			head =  "FINDPASSBACK|";
			ctx = XMLParserUtils.getInstance().getRequestByType( FINDPASS_BACK );
			int first_index_of2 = ctx.indexOf("<"); // 找到xml中第一个"<"的位置
			int lastIndexOf2 = ctx.lastIndexOf(">"); // 找到xml中最后一个">"的位置
			ctx = ctx.substring(first_index_of2, lastIndexOf2 + 1);// 按前面得到的位置截取出xml
			ctx = ctx.replace("$mobile", StringUtils.escapeForXML(strs[0])); 
			ctx = ctx.replace("$code", StringUtils.escapeForXML(strs[1]));
			break;
			
		default:
			break;
		}
		ctx = encodeAndEncry( ctx );
		
		// The length counts the characters of the encrypted text and is padded with zeros to 16
		// digits, so 352 becomes "0000000000000352|". A length that already has 16 or more digits
		// is left as is.
		String length = String.valueOf( ctx.length() );
		
		if( length.length() < 16 )
		{
			int len = 16 - length.length();
			
			for( int i=0; i<len; i++ )
			{
				length = "0"+length;
			}
		}
		
		length = length + "|";
		
		// The final frame is the header, the padded length, then the payload, such as
		// "SENDSMSCODE|0000000000000352|" followed by the ciphertext.
		return head+length+ctx;
	}
}
