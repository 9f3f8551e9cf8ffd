/*
 * Each method passes straight to one android.util.JsonReader over the given Reader, so calls
 * follow its rules: begin and end calls pair as in the input, and close also closes the Reader.
 */
package com.pelvevik.mobile.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * A JSON pull reader whose peek() answers with the app's own JsonToken; the work is done by
 * android.util.JsonReader. nextString() also returns numbers as their text.
 */
public class JsonReader implements Closeable {
	private final android.util.JsonReader reader;

	public JsonReader(Reader in) {
		reader = new android.util.JsonReader(in);
	}

	public void beginArray() throws IOException {
		reader.beginArray();
	}

	public void endArray() throws IOException {
		reader.endArray();
	}

	public void beginObject() throws IOException {
		reader.beginObject();
	}

	public void endObject() throws IOException {
		reader.endObject();
	}

	public boolean hasNext() throws IOException {
		return reader.hasNext();
	}

	public JsonToken peek() throws IOException {
		// The token is matched by constant name, so the app's JsonToken needs every name
		// android.util.JsonToken has, or valueOf throws IllegalArgumentException.
		return JsonToken.valueOf(reader.peek().name());
	}

	public String nextName() throws IOException {
		return reader.nextName();
	}

	public String nextString() throws IOException {
		return reader.nextString();
	}

	public void skipValue() throws IOException {
		reader.skipValue();
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
