package com.wm.ff.net;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.util.Vector;

/**
 *	Factory for <code>FilePollingCleanUpIf</code> instances. Registered implementations
 *	are tried in order; the default implementation is used when none of them creates one.
 */

public class FilePollingCleanUpFactory
{
	/**
	 * Entries keep registration order, and duplicate names are allowed.
	 */
	private static IData registry = IDataFactory.create();
	private static FilePollingCleanUpIf defaultCleanUp = new FilePollingCleanUp();

	/**
	*	Register a new <code>FilePollingCleanUpIf</code> with the factory
	*/
	public static synchronized boolean register(String name, FilePollingCleanUpIf obj)
	{
		// register also locks the class. The other methods lock only registry.
		synchronized(registry)
		{
			if (name == null || obj == null)
				return false;

			IDataCursor c = registry.getCursor();
			c.last();
			c.insertAfter(name, obj);
			c.destroy();
		}
		return true;
	}

	/**
	*	Remove <code>FilePollingCleanUpIf</code> from factory by name
	*/
	public static boolean unregistry(String name)
	{
		synchronized(registry)
		{
			IDataCursor c = registry.getCursor();
			// Removes only the first entry with this name.
			if (c.first(name))
			{
				c.delete();
				c.destroy();
				return true;
			}
			c.destroy();
		}
		return false;
	}

	/**
	*	Create a new <code>FilePollingCleanUpIf</code> from the registered implementations with caller data
	*/
	public static FilePollingCleanUpIf create(File file,
			File originalFile,
			boolean isError,
			BaseService baseService,
			LockFile lockFile)
		throws Exception
	{
		FilePollingCleanUpIf[] list = null;
		// Copies the entries under the lock so the create calls below run without holding it.
		synchronized(registry)
		{
			Vector v = new Vector();
			IDataCursor c = registry.getCursor();
			while (c.next())
			{
				v.addElement(c.getValue());
			}
			c.destroy();
			if (!v.isEmpty())
			{
				list = new FilePollingCleanUpIf[v.size()];
				v.copyInto(list);
			}
		}

		if (list == null)
			return createDefault(file, originalFile, isError, baseService, lockFile);

		try
		{
			// The first registered implementation that returns non-null wins.
			for (int i = 0; i < list.length; i++)
			{
				FilePollingCleanUpIf o = (list[i]).create(file, originalFile, isError, baseService, lockFile);
				if (o != null)
					return o;
			}
			return createDefault(file, originalFile, isError, baseService, lockFile);
		}
		catch(Exception e)
		{
		}
		// An exception from any registered create skips the rest, is discarded, and falls back to
		// the default.
		return createDefault(file, originalFile, isError, baseService, lockFile);
	}


	/**
	*	Create a new <code>FilePollingCleanUpIf</code> from the default implementation with caller data
	*/
	public static FilePollingCleanUpIf createDefault(File file,
			File originalFile,
			boolean isError,
			BaseService baseService,
			LockFile lockFile)
		throws Exception
	{
		return defaultCleanUp.create(file, originalFile, isError, baseService, lockFile);
	}

}
