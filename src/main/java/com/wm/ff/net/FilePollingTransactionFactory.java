package com.wm.ff.net;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.util.Vector;

/**
 * A static class used for registering transaction objects. When a transaction is requested it goes through a list
 * of registered transaction objects asking each one in order to create that particular transaction. If no
 * transactions created in this manner, a default transaction object is then created.
 */
public class FilePollingTransactionFactory
{
	private static IData registry = IDataFactory.create();
	private static FilePollingTransactionIf defaultTran = new FilePollingTransaction();
	
	/**
	 * Appends an invoker to the end the the list of known invokers.
	 * @param	name	the name to assign to the invoke object
	 * @param	obj		instance of the transaction object
	 * @return	whether the invoke object was added successfully
	 */
	public static synchronized boolean register(String name, FilePollingTransactionIf obj)
	{
		synchronized(registry)
		{
			if (name == null || obj == null)
			{
				return false;
			}
			
			IDataCursor c = registry.getCursor();
			c.last();
			c.insertAfter(name, obj);
			c.destroy();
			return true;
		}
	}
	
	/**
	 * remove the invoker from the list of known invokers.
	 * @param	name The name of the invoker object to be removed.
	 * @return	whether method succeeded
	 */
	public static boolean unregistry(String name)
	{
		synchronized(registry)
		{
			IDataCursor c = registry.getCursor();
			if(c.first(name))
			{
				c.delete();
				c.destroy();
				return true;
			}
			else
			{
				c.destroy();
				return false;
			}
		}
	}
	
	/**
	 * Goes through each registered transaction objects in respective 
	 * order asking for a process message to be created. If none of the 
	 * registered objects can create then a default process object is tried.
	 */
	public static FilePollingTransactionIf create(FilePollingListener.ChildListener dirListener, FileInfo fileInfo, File completionDir, File errorDir, String defaultContentType, BaseService baseService, boolean NFSDirectories) throws Exception
	{
		FilePollingTransactionIf[] list = null;
        
		synchronized(registry)
		{
			// create a dynamic list so we are not owning the objects from the registry
			Vector v = new Vector();
			IDataCursor c = registry.getCursor();
			while (c.next())
			{
				v.add(c.getValue());
			}        
			c.destroy();
        
			if (!v.isEmpty())
			{
				list = new FilePollingTransactionIf[v.size()];
				v.copyInto(list);
			}
		}
        
		if (list == null)
		{
			return(createDefault(dirListener, fileInfo, completionDir, errorDir, defaultContentType, baseService, NFSDirectories));
		}

		try
		{
			FilePollingTransactionIf o;
			for (int i=0; i<list.length; i++)
			{
				o = list[i].create(dirListener, fileInfo, completionDir, errorDir, defaultContentType, baseService, NFSDirectories);
				if (o != null)
				{
					return(o);
				}
			}

			o = createDefault(dirListener, fileInfo, completionDir, errorDir, defaultContentType, baseService, NFSDirectories);
			return(o);
		}
		catch(Exception e)
		{
			return(createDefault(dirListener, fileInfo, completionDir, errorDir, defaultContentType, baseService, NFSDirectories));
		}
	}    

	public static FilePollingTransactionIf createDefault(FilePollingListener.ChildListener dirListener, FileInfo fileInfo, File completionDir, File errorDir, String defaultContentType, BaseService baseService, boolean NFSDirectories) throws Exception
	{
		 return (defaultTran.create(dirListener, fileInfo, completionDir, errorDir, defaultContentType, baseService, NFSDirectories));
	}    
}
