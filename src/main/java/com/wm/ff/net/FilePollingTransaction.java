/*
 * Handles one polled file from scheduling through to its final directory. The public no-arg
 * instance serves only as a prototype: its create builds a real transaction per file and resolves
 * the service by name from the namespace. setAuthorize and setListenerKey must be called before
 * the worker runs. processMessage builds the transport record and hands a RunService to the
 * ThreadManager. RunService sets up the invoke context, parses the file with a content handler and
 * invokes the service. It then moves the file to the completion or error directory and alerts the
 * child listener. The worker reads the outer fields gProp, user, listenerKey, baseService and
 * NFSDirectories when it runs.
 */
package com.wm.ff.net;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_CGI;
import com.wm.app.b2b.server.ContentHandler_Default;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.ContentManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MimeTypes;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.ff.log.Journal;
import com.wm.ff.net.resources.FilePollingExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

/**
 * Default implementation for transaction
 */
public class FilePollingTransaction implements FilePollingTransactionIf {
	/**
	 * Shared by all transactions; it is used only to list the supported types in
	 * isMimeTypeSupported.
	 */
	static ContentManager contentManager = new ContentManager();

	static final String FILENAME = "filename";
	static final String ORIGINALFILENAME = "originalFilename";
	static final String LENGTH = "length";
	static final String LASTMODIFIED = "lastModified";
	static final String CONTENTTYPE = "contenttype";
	/**
	 * If the service output contains this key, even with a null value, the file is treated as
	 * failed and moved to errorDir.
	 */
	static final String ERRORMSG = "errorMsg";

	/**
	 * This is the destination file from FileInfo, the one actually read and moved. originalFile is
	 * used only for its path in the transport record and as the suffix of generated names.
	 */
	File file; // the file to be processed
	File originalFile;
	long length;
	long lastModified;
	File completionDir;
	File errorDir;
	String defaultContentType;
	Values gProp;

	/**
	 * Stays null until setAuthorize runs; write calls user.getName(), so a user must be set before
	 * the worker runs.
	 */
	User user = null;

	BaseService baseService = null;
	String listenerKey = null;

	long started;

	Values msgInV;

	OutputInfo outputInfo = null;

	private boolean test = false;
	private FilePollingListener.ChildListener dirListener = null;

	/**
	 * When true, moveFile falls back to copy-then-delete if the rename fails.
	 */
	private boolean NFSDirectories = false;

	private class OutputInfo {
	}

	public FilePollingTransaction() {
	}

	/*
	 * create an invoke object for invoking a service
	 */
	public FilePollingTransactionIf create(FilePollingListener.ChildListener dirListener, FileInfo fileInfo,
			File completionDir, File errorDir, String defaultContentType, BaseService baseService
			, boolean NFSDirectories)
		throws FilePollingException {
			// The new transaction takes all of its state from the arguments; the fields of this
			// prototype play no part.
			return (new FilePollingTransaction(dirListener, fileInfo, completionDir, errorDir, defaultContentType, baseService, NFSDirectories));
	}
	
	
	/*
	 * Constructor to create an invoke object for invoking a service
	 */
	private FilePollingTransaction(FilePollingListener.ChildListener dirListener, FileInfo fileInfo, File completionDir, File errorDir,
			String defaultContentType, BaseService baseService, boolean NFSDirectories) throws FilePollingException {
		this();
		file = fileInfo.getDestinationFile();
		started = System.currentTimeMillis();

		originalFile = fileInfo.getOriginalFile();
		length = fileInfo.getLength();
		lastModified = fileInfo.getLastModified();

		this.completionDir = completionDir;
		this.errorDir = errorDir;
		// The argument is used only for its name. The service is looked up again below, and a null
		// argument is looked up under the empty name; a failed lookup throws
		// FILEPOLLING_INVALID_SVC.
		this.baseService = null;
		this.dirListener = dirListener;
		this.NFSDirectories = NFSDirectories;

		// get the service
		String sName = baseService == null ? "" : baseService.getNSName().getFullName();
		NSName s = NSName.create(sName);
		this.baseService = Namespace.getService(s);
		if (this.baseService == null) {
			throw new FilePollingException(FilePollingExceptionBundle.class, FilePollingExceptionBundle.FILEPOLLING_INVALID_SVC, "", sName);
		}

		// check contentType override
		if (defaultContentType != null)
			this.defaultContentType = defaultContentType.trim();

	}

	/**
	 * Builds the transport properties for the file and hands it to a worker thread for processing.
	 */
	public void processMessage(long time) throws Exception {
		// determine the mime type (default -> file name)
		String mimeType = null;
		// A configured type that is non-empty after trimming wins. A blank setting such as "  "
		// trims to "", so the type falls back to the one derived from the file name.
		if (defaultContentType != null && defaultContentType.length() > 0) {
			mimeType = defaultContentType;
		} else {
			mimeType = MimeTypes.getTypeFromName(file.getName());
		}
		Journal.fileListenerLog(36, 6, file.getName());
		if (test)
			System.out.println("mimeType: " + mimeType);

		outputInfo = null;
		msgInV = new Values();
		Values values = new Values();
		values.put(FILENAME, file.getPath());
		values.put(ORIGINALFILENAME, originalFile.getPath());
		values.put(LENGTH, length);
		values.put(LASTMODIFIED, new Date(lastModified));
		// The contenttype entry is left out when no type could be determined.
		if (mimeType != null && mimeType.length() > 0) {
			values.put(CONTENTTYPE, mimeType);
		}

		Values transport = new Values();
		transport.put("protocol", "filePolling");
		transport.put("filePolling", values);

		// This is replaced on every call and read by the worker only when it runs, not captured
		// when the task is scheduled.
		gProp = new Values();
		gProp.put("transport", transport);

		try {
			RunService rs = new RunService(dirListener, file, originalFile, completionDir, errorDir, msgInV, mimeType);
			ThreadManager.runTarget(rs, time);
		} catch (Exception e) {
			Journal.fileListenerLog(30, 0, e.getMessage());
			try {
				File dest = new File(errorDir, file.getName());
				// Each taken name is replaced by FILE_PREFIX plus a counter plus "." plus the
				// original name, for example FILE_PREFIX + "1234.a.txt", until an unused name is
				// found.
				while (dest.exists()) {
					dest = FileUtil.generateFile(FilePollingListener.FILE_PREFIX, "." + originalFile.getName(), errorDir);
				}
				if (!FileUtil.moveFile(file, dest, NFSDirectories))
				{
					Journal.fileListenerLog(37, 0, new String[] { file.toString(), dest.toString() });
				}
			} catch (IOException ioe) {
				Journal.fileListenerLog(34, 0, ioe.getMessage());
			}

			dirListener.alert();
		}
	}

	public void setAuthorize(String user) {
		this.user = UserManager.getUser(user);
	}

	public void setListenerKey(String listener_key) {
		this.listenerKey = listener_key;
	}

	private boolean isMimeTypeSupported(String mimeType) {
		for (Enumeration e = contentManager.getSupportedTypes(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			// The comparison ignores case, so "TEXT/XML" matches a supported "text/xml".
			if (mimeType.equalsIgnoreCase(k))
				return true;
		}
		return false;
	}

	/**
	 * Exposes gProp, whose only key is "transport", to the invoked service as read-only protocol
	 * properties. Setting always returns false and no response properties are returned.
	 */
	private class FilePollingProtocolInfo implements ProtocolInfoIf {
		Values props;

		public FilePollingProtocolInfo(Values value) {
			this.props = value;
		}

		public Object getProtocolProperty(String property) {
			return this.props == null ? null : this.props.get(property);
		}

		public boolean setProtocolProperty(String property, String value) {
			return false;
		}

		public String[] getProtocolPropertyList() {
			return props.getValueKeys();
		}

		public IData getResponseProtocolProperties() {
			return null;
		}
	}

	private class RunService implements Runnable {
		File file;
		File originalFile;
		File completionDir = null;
		File errorDir = null;

		Values msgInV;
		String mimeType;

		FilePollingListener.ChildListener dirListener;

		public RunService(FilePollingListener.ChildListener dirListener, File file, File originalFile,
				File completionDir, File errorDir, Values msgInV, String mimeType) {
			this.file = file;
			this.originalFile = originalFile;
			this.msgInV = msgInV;
			this.mimeType = mimeType;
			this.completionDir = completionDir;
			this.errorDir = errorDir;
			this.dirListener = dirListener;
		}

		public void run() {
			// verify that we have a non-null listener key
			if (listenerKey == null) {
				Journal.fileListenerLog(31, 0, null);
				return;
			}

			InvokeState.setCurrentListenerKey(listenerKey);
			InvokeState.setCurrentUser(user);
			InvokeState.setSessionUser(user);

			FilePollingProtocolInfo info = new FilePollingProtocolInfo(gProp);
			// The protocol info is attached only to an already existing state. A state that write
			// creates later does not receive it.
			if (InvokeState.getCurrentState() != null)
				InvokeState.getCurrentState().setProtocolInfoIf(info);

			// invoke the target service to handle the message
			boolean hasError = false;
			try {
				// A false result means the service reported errorMsg; any thrown exception is
				// treated as an error as well.
				if (!write(file, this.msgInV, this.mimeType))
				{
					hasError = true;
				}
				Journal.fileListenerLog(35, 6, new Boolean(hasError));

			} catch (AccessException ae) {
				Journal.fileListenerLog(32, 0, new String[] { user.toString(),
						baseService.toString() });
				hasError = true;
			} catch (Exception e) {
				Journal.fileListenerLog(33, 0, e.getMessage());
				hasError = true;
			}

			try {
				// The target directory follows the outcome, and the same renaming loop as in
				// processMessage avoids overwriting an existing file.
				File dest = new File(hasError ? errorDir : completionDir, file.getName());
				while (dest.exists()) {
					if (hasError) {
						dest = FileUtil.generateFile(FilePollingListener.FILE_PREFIX, "." + originalFile.getName(), errorDir);
					} else {
						dest = FileUtil.generateFile(FilePollingListener.FILE_PREFIX, "." + originalFile.getName(), completionDir);
					}
				}
				if(!FileUtil.moveFile(file, dest, NFSDirectories))
				{
					Journal.fileListenerLog(37, 0, new String[] { file.toString(), dest.toString() });
				}
			} catch (IOException e) {
				Journal.fileListenerLog(34, 0, e.getMessage());
			}

			// process output if exists
			if (!hasError && outputInfo != null)
				processOutput();

			// The alert comes after the move attempt, whether or not the move succeeded.
			if (dirListener != null) {
				dirListener.alert();
			}
		}

		public boolean write(File file, Values msgInV, String mimeType) throws IOException, FilePollingException,
				AccessException {
			InputStream is = null;
			Session session = null;

			try {
				is = new BufferedInputStream(new FileInputStream(file));
				ContentHandler ch = null;

				// get the content handler for the mime type
				// it must be a non-ICS content handler (i.e., a supported mime type)
				if (mimeType != null)
					ch = ServerAPI.getContentHandler(mimeType);
				if (ch == null) {
					// use the file type to get the content handler
					String mimeTypeFile = MimeTypes.getTypeFromName(file.getName());
					if (mimeTypeFile != null && isMimeTypeSupported(mimeTypeFile)) {
						mimeType = mimeTypeFile;
						ch = ServerAPI.getContentHandler(mimeType);
						if (ch == null)
							throw new FilePollingException(FilePollingExceptionBundle.class, FilePollingExceptionBundle.FILEPOLLING_UNKNOWN_CONTENT, "",
									mimeType);
					}
				}

				// A missing, default or CGI handler is replaced by the flat file handler, and
				// mimeType takes that handler's content type. For example, an unsupported ".dat"
				// name with no configured type ends up with the flat file handler.
				boolean contentTypeChosen = ch != null && !(ch instanceof ContentHandler_Default)
						&& !(ch instanceof ContentHandler_CGI);
				if (!contentTypeChosen) {
					// use FlatFile
					ch = new ContentHandler_FlatFile();
					mimeType = ch.getContentType();
				}

				// get the thread state and assign the service and content info
				InvokeState state = InvokeState.getCurrentState();
				// If the thread has no invoke state yet, one is created and installed so the
				// service and content info can be attached to it.
				if (state == null) {
					state = new InvokeState();
					InvokeState.setCurrentState(state);
				}
				state.setService(baseService);
				if (mimeType != null) {
					state.setContentInfo(new ContentInfo(mimeType));
				}

				// create a new session to use with the service
				session = StateManager.createContext(user.getName());
				state.setSession(session);

				Values inV = null;
				if (is != null && ch != null) {
					inV = ch.getInputValues(is, state);
				} else {
					inV = new Values();
				}
				// msgInV is merged in after the handler has parsed the stream into inputs.
				if (msgInV != null) {
					inV.copyFrom(msgInV);
				}

				Values outV = ServiceManager.invoke(baseService, inV, false);
				if(outV.containsKey(ERRORMSG))
					return false;

			} catch (AccessException ae) {
				// AccessException is rethrown unchanged so run can log it with the user and
				// service. Every other failure, including the unknown-content one above, is
				// wrapped as FILEPOLLING_SERVER_ERROR.
				throw ae;
			} catch (Exception e) {
				throw new FilePollingException(FilePollingExceptionBundle.class, FilePollingExceptionBundle.FILEPOLLING_SERVER_ERROR, "",
						e.getMessage());
			} finally {
				// The stream is closed on every path, and errors raised while closing are ignored.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException ioe) {
				}
			}
			return true;
		}

		private void processOutput() {
		}
	}

}
