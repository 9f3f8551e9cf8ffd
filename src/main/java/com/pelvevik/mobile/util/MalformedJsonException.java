/*
 * A checked IOException that carries a message and signals syntactically invalid JSON.
 */
package com.pelvevik.mobile.util;

import java.io.IOException;

public final class MalformedJsonException extends IOException
{
	private static final long serialVersionUID = 1L;

	public MalformedJsonException(String msg)
	{
		super(msg);
	}
	
}
