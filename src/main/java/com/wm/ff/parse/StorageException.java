package com.wm.ff.parse;

import com.wm.app.b2b.server.ServiceException;

import pub.resources.FFBundle;

/**
 * A node could not be stored in the namespace.
 */
public class StorageException extends ServiceException
{
	public StorageException(String nodeName, String reason)
	{
		super(FFBundle.class, "47", "", new Object[] {nodeName, reason});
	}
}
