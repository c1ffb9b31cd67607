package com.wm.ff.net;

import com.wm.app.b2b.server.BaseService;

import java.io.File;

/**
 * Interface FilePollingTransactionIf is used by FilePollingTransactionFactory class to 
 * create one particular transaction.
 */
public interface FilePollingTransactionIf
{
	public FilePollingTransactionIf create(FilePollingListener.ChildListener dir, FileInfo fileInfo, File completionDir, File errorDir, String defaultContentType, BaseService baseService, boolean NFSDirectories) throws Exception;

	public void processMessage(long time) throws Exception;

	public void setAuthorize(String user);
	
	public void setListenerKey(String listener_key);

}
