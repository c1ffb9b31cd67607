package wm.flatFile;

import com.wm.app.b2b.server.ContentManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.data.IData;
import com.wm.ff.net.ContentHandlerFactory_FlatFile;
import com.wm.ff.net.FilePollingListenerFactory;

/**
 * The package's startup and shutdown services, which the host runs when it loads and
 * unloads the package.
 */
public final class admin
{
	private static final String CONTENT_TYPE = "application/x-wmflatfile";

	/**
	 * Registers the FilePolling listener factory and the flat file content handler.
	 */
	public static final void startup(IData pipeline)
	{
		ListenerAdmin.registerFactory(new FilePollingListenerFactory());
		ContentManager.register(CONTENT_TYPE, new ContentHandlerFactory_FlatFile(CONTENT_TYPE));
	}

	/**
	 * Removes what startup registered.
	 */
	public static final void shutdown(IData pipeline)
	{
		ListenerAdmin.unregisterFactory(new FilePollingListenerFactory().getKey());
		ContentManager.unregister(CONTENT_TYPE);
	}
}
