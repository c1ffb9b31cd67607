package com.wm.ff.parse;

/**
 * The package's settings, read from system properties.
 */
public class Config
{
	/**
	 * Setting <code>ff.spacePad.justifies</code>: true where spacePad "left" or "right" names the
	 * side that the value stands on; false (default) where it names the side that the spaces go.
	 */
	public static boolean spacePadJustifies()
	{
		return Boolean.getBoolean("ff.spacePad.justifies");
	}
}
