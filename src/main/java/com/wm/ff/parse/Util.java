package com.wm.ff.parse;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.ff.parse.io.FFFactory;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharsetEncoder;

import pub.resources.FFBundle;

public class Util
{
	/**
	 * The character of a delimiter notation: one character, \n, \r, \t, \\ or \\uXXXX;
	 * -1 for none or an unknown notation.
	 */
	public static int getChar(String notation)
	{
		if ((notation == null) || (notation.length() == 0)) {
			return -1;
		}
		if (notation.length() == 1) {
			return notation.charAt(0);
		}
		if ("\\n".equals(notation)) return '\n';
		if ("\\r".equals(notation)) return '\r';
		if ("\\t".equals(notation)) return '\t';
		if ("\\\\".equals(notation)) return '\\';
		if (notation.startsWith("\\u") && (notation.length() == 6)) {
			try {
				return Integer.parseInt(notation.substring(2), 16);
			}
			catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Refuses two equal delimiters, and a delimiter that the encoding cannot write.
	 */
	public static void validateDelimiters(int[] delimiters, String encoding)
		throws ServiceException, UnsupportedEncodingException
	{
		CharsetEncoder encoder = FFFactory.getCharset(encoding).newEncoder();
		for (int i = 0; i < delimiters.length; i++) {
			if (delimiters[i] == -1) {
				continue;
			}
			for (int j = i + 1; j < delimiters.length; j++) {
				if (delimiters[i] == delimiters[j]) {
					throw new ServiceException(FFBundle.class, "17", "", String.valueOf((char)delimiters[i]));
				}
			}
			if (!encoder.canEncode((char)delimiters[i])) {
				throw new ServiceException(FFBundle.class, "18", "",
					new Object[] {String.valueOf((char)delimiters[i]), encoding});
			}
		}
	}

	/**
	 * Adds values under the name: appended to its list where asArray, else as an entry of its own.
	 */
	public static void addValues(IData container, String name, IData values, boolean asArray)
	{
		IDataCursor c = container.getCursor();
		if (asArray && c.first(name) && (c.getValue() instanceof IData[])) {
			IData[] old = (IData[])c.getValue();
			IData[] all = new IData[old.length + 1];
			System.arraycopy(old, 0, all, 0, old.length);
			all[old.length] = values;
			c.setValue(all);
		}
		else {
			c.last();
			c.insertAfter(name, asArray ? new IData[] {values} : values);
		}
		c.destroy();
	}

	public static void setValue(IDataCursor cur, String key, Object value)
	{
		IDataUtil.put(cur, key, value);
	}
}
