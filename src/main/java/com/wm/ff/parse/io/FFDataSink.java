package com.wm.ff.parse.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Where flat file text is written; fields shorter than their minimum length are padded.
 */
public class FFDataSink
{
	/** spaces before the value */
	public static final int PAD_LEFT = 10;
	/** spaces after the value */
	public static final int PAD_RIGHT = 20;
	public static final int NO_PAD = 30;

	private Writer out;
	private int pad;
	private char padChar;

	FFDataSink(Writer out, int pad, char padChar)
	{
		this.out = out;
		this.pad = pad;
		this.padChar = padChar;
	}

	public void write(String text) throws IOException
	{
		out.write(text);
	}

	/**
	 * Writes a field, padded to the minimum length where the pad mode asks for it.
	 */
	public void writeField(String value, int minLength) throws IOException
	{
		StringBuilder padding = new StringBuilder();
		if (pad != NO_PAD) {
			for (int i = value.length(); i < minLength; i++) {
				padding.append(padChar);
			}
		}
		out.write((pad == PAD_LEFT) ? padding + value : value + padding);
	}

	public void close() throws IOException
	{
		out.close();
	}
}
