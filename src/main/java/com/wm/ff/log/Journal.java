package com.wm.ff.log;

import com.wm.ff.net.resources.FilePollingBundle;

import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Writes the package's log messages. A message is a <code>FilePollingBundle</code> entry;
 * its level is 0 for an error, 4 for a warning, 5 and 6 for detail. The levels up to the
 * setting <code>ff.log.level</code> are written (default 4: detail is hidden).
 */
public class Journal
{
	private static final int maxLevel = Integer.getInteger("ff.log.level", 4);

	/**
	 * Writes the file polling message <code>"1.&lt;id&gt;"</code> with its arguments filled in.
	 *
	 * @param id message number within the file polling messages
	 * @param level 0 error, 4 warning, 5 and 6 detail
	 * @param args a String, a String list, any object, or null
	 */
	public static void fileListenerLog(int id, int level, Object args)
	{
		if (level > maxLevel)
			return;
		Object[] subs = (args instanceof Object[]) ? (Object[])args : new Object[] {args};
		String pattern = ResourceBundle.getBundle(FilePollingBundle.class.getName()).getString("1." + id);
		String label = (level == 0) ? "Error" : (level <= 4) ? "Warning" : "Debug";
		System.err.println(new Date() + " [FF.1." + id + "] " + label + ": " + MessageFormat.format(pattern, subs));
	}
}
