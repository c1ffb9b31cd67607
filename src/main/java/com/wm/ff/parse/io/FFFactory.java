package com.wm.ff.parse.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams of flat file data in an encoding. Besides the JVM's encodings it knows the
 * <code>WM_JAVA-ISO8859-n</code> names, which read each byte as one character, so that
 * binary data goes through unchanged.
 */
public class FFFactory
{
	private static final String WM_JAVA = "WM_JAVA-";

	public static Charset getCharset(String encoding) throws UnsupportedEncodingException
	{
		String name = (encoding == null) ? "UTF-8" : encoding;
		if (name.startsWith(WM_JAVA + "ISO8859")) {
			name = "ISO-8859" + name.substring((WM_JAVA + "ISO8859").length());
		}
		try {
			return Charset.forName(name);
		}
		catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * The encodings that this JVM can read and write.
	 */
	public static String[] getEncodings()
	{
		List<String> names = new ArrayList<String>();
		for (Charset c : Charset.availableCharsets().values()) {
			if (c.canEncode()) {
				names.add(c.name());
				if (c.name().startsWith("ISO-8859")) {
					names.add(WM_JAVA + "ISO8859" + c.name().substring("ISO-8859".length()));
				}
			}
		}
		return names.toArray(new String[0]);
	}

	public static InputStream getInputStream(String data, String encoding) throws UnsupportedEncodingException
	{
		return new ByteArrayInputStream(data.getBytes(getCharset(encoding)));
	}

	public static Reader getReader(InputStream in, String encoding) throws UnsupportedEncodingException
	{
		return new InputStreamReader(in, getCharset(encoding));
	}

	/**
	 * A sink that writes in the encoding, padding fields as the pad mode says; null for an
	 * unknown encoding.
	 *
	 * @param pad FFDataSink.PAD_LEFT, PAD_RIGHT or NO_PAD
	 */
	public static FFDataSink createFFDataSink(OutputStream os, String encoding, int pad, char padChar)
	{
		try {
			return new FFDataSink(new OutputStreamWriter(os, getCharset(encoding)), pad, padChar);
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String decode(byte[] bytes, String encoding) throws UnsupportedEncodingException
	{
		return new String(bytes, getCharset(encoding));
	}
}
