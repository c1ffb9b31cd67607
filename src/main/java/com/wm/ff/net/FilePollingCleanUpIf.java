package com.wm.ff.net;

import com.wm.app.b2b.server.BaseService;

import java.io.File;

/**
 *	Processes a polled file with a service and removes it afterwards.
 *	Instances are created through <code>FilePollingCleanUpFactory</code>.
 */

public interface FilePollingCleanUpIf
{
	/**
	 * Create a new FilePollingCleanUpIf.
	 *
	 * This method should throw an exception if it encounters problems creating the instance
	 */
	public FilePollingCleanUpIf create(File file,
				   File originalFile,
				   boolean isError,
				   BaseService baseService,
				   LockFile lockFile)
		throws Exception;

	/**
	*	Processes the file with the service and removes it when done.
	*/
	public void processMessage(long timeout) throws Exception;

	/**
	*	set the user to execute the service
	*/
	public void setAuthorize(String acl);

	/**
	*	Sets the listener key used when executing the service
	*/
	public void setListenerKey(String listener_key);
}
