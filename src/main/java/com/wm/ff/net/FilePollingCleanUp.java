/*
 * Runs a configured service over one polled file, then deletes that file and releases its lock.
 * The public no-argument instance acts as a prototype whose create returns a new instance bound to
 * a file, its original file, an error flag, a service and a lock file. Callers then set the
 * listener key and an authorized user before calling processMessage. processMessage runs
 * RunCleanupService on the calling thread, which sets the thread's invoke state, invokes the
 * service with the file's stream and names, deletes the file and removes the lock file, logging
 * failures rather than throwing them.
 */
package com.wm.ff.net;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ContentManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.ff.log.Journal;
import com.wm.ff.net.resources.FilePollingExceptionBundle;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePollingCleanUp implements FilePollingCleanUpIf
{
	static Namespace			ns					= Namespace.current();
	static ContentManager		contentManager		= new ContentManager();
	static final String			FILENAME					= "fileName";
	static final String			ORIGINALFILENAME			= "originalFileName";
	static final String			STREAM						= "stream";

	File			file;
	File            originalFile;
	boolean			isError;
	User			user			= null;
	BaseService		baseService		= null;
	String			listenerKey		= null;
	long			started;
	LockFile		lockFile;

	/**
	 * Holds no file; the factory keeps one as the default prototype and only calls create on it.
	 */
	public FilePollingCleanUp()
	{
	}

	/**
	 *	Create a new <code>FilePollingCleanUp</code>
	 *
	 *	@param file the file that should be removed
	 */
	public FilePollingCleanUpIf create(File file,
				   File originalFile,
				   boolean isError,
				   BaseService baseService,
				   LockFile lockFile)
		throws Exception
	{
		// The new instance shares nothing with this one, so its listener key and user must still
		// be set.
		return new FilePollingCleanUp(file, originalFile, isError, baseService, lockFile);
	}

	private FilePollingCleanUp(File file,
				   File originalFile,
				   boolean isError,
				   BaseService baseService,
				   LockFile lockFile)
		throws FilePollingException
	{
		this();
		this.file = file;
		this.started = System.currentTimeMillis();
		this.originalFile = originalFile;
		this.isError = isError;
		this.baseService = baseService;
		this.lockFile = lockFile;
	}

	/**
	*	Process the file and remove the file when done
	*/
	public void processMessage(long timeout)
		throws Exception
	{
		try
		{
			// run is called directly, not on a new thread, so the invoke state it sets belongs to
			// the caller's thread.
			RunCleanupService rs = new RunCleanupService(file, originalFile, isError, lockFile);
			rs.run();
		}
		catch(Exception e)
		{
			Journal.fileListenerLog(0, 0, e.getMessage());
		}
	}

	public void setAuthorize(String acl)
	{
		user = UserManager.getUser(acl);
	}

	public void setListenerKey(String listener_key)
	{
		this.listenerKey = listener_key;
	}

	private class RunCleanupService
			implements Runnable
	{
		File file;
		File originalFile;
		boolean isError;
		LockFile lockFile = null;

		public RunCleanupService(File file, File originalFile, boolean isError, LockFile lockFile)
		{
			this.file = file;
			this.originalFile = originalFile;
			this.isError = isError;
			this.lockFile = lockFile;
		}

		public void run()
		{
			// With no listener key the service is not invoked and the file and lock file are left
			// in place.
			if (listenerKey == null)
			{
				Journal.fileListenerLog(1, 0, null);
				return ;
			}
			// The service runs under this listener and the user resolved by setAuthorize, bound to
			// the current thread.
			InvokeState.setCurrentListenerKey(listenerKey);
			InvokeState.setCurrentUser(user);
			InvokeState.setSessionUser(user);

			try
			{
				if (baseService != null)
					write(file, originalFile, isError);
			}
			catch(AccessException ae)
			{
				Journal.fileListenerLog(2, 0, new String[]{user.toString(), baseService.toString()});
			}
			catch(Exception e)
			{
				Journal.fileListenerLog(3, 0, e.getMessage());
			}

			// Deletion follows the service call whatever its outcome; only thrown exceptions are
			// logged, not a false result from delete.
			try
			{
				file.delete();
			}
			catch(Exception e)
			{
				Journal.fileListenerLog(4, 0, new String[]{file.toString(), e.getMessage()});
			}

			// The lock is released only after the file has been deleted.
			if (lockFile != null)
			{
				//remove lock file
				if (!lockFile.removeLockFile())
				{ //failed to remove lock file
				}
			}
		}

		public void write(File file, File originalFile, boolean isError)
			throws IOException, FilePollingException, AccessException
		{
			InputStream is = null;
			try
			{

				//get input stream from file

				is = new BufferedInputStream(new FileInputStream(file));
				InvokeState state = InvokeState.getCurrentState();

				// Reuses the thread's current state when there is one, otherwise installs a new
				// one.
				if (state == null)
				{
					state = new InvokeState();
					InvokeState.setCurrentState(state);
				}

				state.setService(baseService);

				// Needs a non-null user; otherwise the failure is wrapped below and logged by run.
				Session session = StateManager.createContext(user.getName());
				state.setSession(session);

				Values values = new Values();
				values.put(STREAM, is);
				values.put(FILENAME, file.getName());
				// originalFileName is added only when an original file was given.
				if (originalFile != null)
					values.put(ORIGINALFILENAME, originalFile.getPath());

				ServiceManager.invoke(baseService, values, false);

			}
			catch (AccessException ae)
			{
				ae.printStackTrace();
				throw ae;
			}
			catch (Exception e)
			{
				// AccessException is rethrown as is so run can log the user and service; every
				// other failure becomes a FilePollingException carrying the message.
				throw new FilePollingException(FilePollingExceptionBundle.class, FilePollingExceptionBundle.FILEPOLLING_SERVER_ERROR, "", e.getMessage());
			}
			finally
			{
				// Closing here releases the file before run deletes it.
				try
				{
					if (is != null)
					{
						is.close();
					}
				}
				catch (IOException io)
				{
					// ignored
				}
			}
		}

	}

}
