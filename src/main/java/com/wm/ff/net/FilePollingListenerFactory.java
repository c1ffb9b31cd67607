/*
 * Checks and completes the property set for a file polling listener, then builds a
 * FilePollingListener from that same object. The values are read first and then written back in
 * place, so the listener sees the filled-in defaults. The other methods supply the configuration
 * page path, the protocol key and the display name, all of which are built from the two constants.
 */
package com.wm.ff.net;

import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.ff.net.resources.FilePollingListenerExceptionBundle;
import com.wm.util.Values;

import java.io.File;

/**
 * Factory for file polling listeners
 */

public class FilePollingListenerFactory implements ListenerFactory
	{
    	
    /**
     * Both constants are joined into the key by getKey ("webMethods/FilePolling") and into the
     * display name by getName.
     */
    public static final String provider = "webMethods";
	public static final String protocol = "FilePolling";

	/*
	 * Validates the listener properties, fills in defaults and creates the listener
	 */
	public ServerListenerIf createListener(Values protocol_properties)
		throws ServerListenerException
		{
		String monitorDir = protocol_properties.getString("monitorDir");
		String recursive = protocol_properties.getString("recursive");
		String clusterEnabled = protocol_properties.getString("clusterEnabled");
		String cleanupAtStartup = protocol_properties.getString("cleanupAtStartup");
		String runUser = protocol_properties.getString("runUser"); 		//runAs
		String processingService = protocol_properties.getString("processingService");
		String logMinMessage = protocol_properties.getString("logMinMessage");
		String NFSDirectories = protocol_properties.getString("NFSDirectories");
			
		// Numeric settings are read as ints; zero or negative values are replaced with defaults
		// further down.
		int cleanUpFileAge = protocol_properties.getInt("cleanUpFileAge");
		int cleanUpInterval = protocol_properties.getInt("cleanUpInterval");
		int maxThreads = protocol_properties.getInt("maxThreads");
		int maxFilesPerCycle = protocol_properties.getInt("maxFilesPerCycle");
		
		// monitorDir, runUser and processingService are required. The defaults written before the
		// runUser and processingService checks stay in protocol_properties even when one of those
		// checks throws.
		if (monitorDir==null) {
			throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.MONITORDIR_REQUIRED, "");
		}		
		
		File dir = new File(monitorDir);
		// An existing directory is stored back in its File.getPath() form. A path that is missing
		// or is not a directory is kept exactly as given and raises no error here.
		if (dir.exists() && dir.isDirectory()) {
			protocol_properties.put("monitorDir", dir.getPath());
		}
		
		if (recursive==null) {
			protocol_properties.put("recursive", "No");
		}
		
		if (clusterEnabled==null) {
			protocol_properties.put("clusterEnabled", "No");
		}
		
		if (cleanupAtStartup==null) {
			protocol_properties.put("cleanupAtStartup", "Yes");
		}
		
		if (runUser==null) {
			throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.RUNUSER_REQUIRED, "");
		}		
		
		if (processingService==null) {
			throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.PROCESSINGSRV_REQUIRED, "");
		} 
		
		// For example, cleanUpFileAge 0 becomes 7, cleanUpInterval -1 becomes 24 and maxThreads 0
		// becomes 1.
		if (cleanUpFileAge<=0) {
			protocol_properties.put("cleanUpFileAge", 7);
		}	
		
		if (cleanUpInterval<=0) {
			protocol_properties.put("cleanUpInterval", 24);
		}	
		
		if (maxThreads<=0) {
			protocol_properties.put("maxThreads", 1);
		}		
		// maxFilesPerCycle is written back in every case, whatever int was read, including zero or
		// negative values.
		protocol_properties.put("maxFilesPerCycle", maxFilesPerCycle);
		
		if (logMinMessage==null) {
			protocol_properties.put("logMinMessage", "No");
		}				
		
		if (NFSDirectories==null) {
			protocol_properties.put("NFSDirectories", "No");
		}				
		
		return(new FilePollingListener(protocol_properties));		
		}


	/*
	 * Provides the URL for the listener component's DSP
	 */	
	public String getConfigURL()
		{
		return("/WmFlatFile/configFilePolling.dsp");
		}


	/*
	 * Provides the listener's protocol key
	 */		
    public String getKey()
	    {
    	StringBuffer buf = new StringBuffer();
		buf.append(provider);
		buf.append("/");
		buf.append(protocol);
		return(buf.toString());
	    }


  	/*
  	 * Provides a "friendly" or descriptive name of the listener (for use on user interfaces).
  	 */	
	public String getName()
		{
		return(provider + " " + protocol + " Listener");
		}
	}
