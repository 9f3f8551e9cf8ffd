/*
 * Names each kind of token a streaming JSON reader can report, from array and object brackets to
 * the end of the input. Callers can switch on it to decide which value to read next.
 */
package com.pelvevik.mobile.util;

public enum JsonToken {

	/**
	 * The opening of a JSON array. 左中括号
	 */
	BEGIN_ARRAY,

	/**
	 * The closing of a JSON array. 右中括号
	 */
	END_ARRAY,

	/**
	 * The opening of a JSON object. 左大括号
	 */
	BEGIN_OBJECT,

	/**
	 * The closing of a JSON object.右大括号
	 */
	END_OBJECT,

	/**
	 * A JSON property name.
	 */
	NAME,

	/**
	 * A JSON string.
	 */
	STRING,


	/**
	 * A JSON number.
	 */
	NUMBER,

	/**
	 * A JSON boolean.
	 */
	BOOLEAN,

	/**
	 * A JSON null.
	 *
	 */
	NULL,

	/**
	 * The end of the JSON stream.
	 */
	END_DOCUMENT,
}
