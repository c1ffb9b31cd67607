package com.wm.ff.net;

import com.wm.util.LocalizedException;

public class FilePollingException extends LocalizedException
{
	/**
	*	Instantiates a new <code>FilePollingException</code> with the
	*	specified detail message.
	*
	*	@param	message		detail message
	*/
	public FilePollingException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new FilePollingException that obtains its localized error message from the
	 * specified resource bundle.
	 *
	 * @param bundleClass The Class object associated with the resource bundle.
	 * @param bundleKey The string key used to look up the resource in the bundle.
	 * @param sourceId The source identifier.
	 * @param parameter A substitution to be inserted into the localized message.
	 */
	public FilePollingException(Class bundleClass, String bundleKey, String sourceId, String parameter)
	{
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	/**
	*	Creates a new FilePollingException that obtains its localized error message from the
	*	specified resource bundle.
	*
	*	@param bundleClass The Class object associated with the resource bundle.
	*	@param bundleKey The string key used to look up the resource in the bundle.
	*	@param sourceId The source identifier.
	*/
	public FilePollingException(Class bundleClass, String bundleKey, String sourceId)
	{
		super(bundleClass, bundleKey, sourceId);
	}

	/**
	*	Creates a new FilePollingException that obtains its localized error message from the
	*	specified resource bundle.
	*
	*	@param bundleClass The Class object associated with the resource bundle.
	*	@param bundleKey The string key used to look up the resource in the bundle.
	*	@param sourceId The source identifier.
	*	@param subs An elleipsis (...) or array of object substitutions to be inserted into
	*	the localized message.
	*/
	public FilePollingException(Class bundleClass, String bundleKey, String sourceId, Object[] subs)
	{
		super(bundleClass, bundleKey, sourceId, subs);
	}

}
