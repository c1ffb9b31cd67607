/*
 * Supplies message texts keyed by dotted number strings, with {0} and {1} placeholders to be
 * filled in by message formatting. The table is built lazily on the first getContents() call and
 * kept in a static field, so every instance shares it.
 */
package com.wm.ff.net.resources;

import java.util.ListResourceBundle;

public class FilePollingBundle extends ListResourceBundle {
	public FilePollingBundle() {
	}

	/**
	 * Returns the contents of this ResourceBundle.
	 *
	 * @return the contents of this ResourceBundle.
	 **/
	public Object[][] getContents() {
		// This check runs without a lock, and buildContents checks again once it holds one.
		if (contents == null) {
			buildContents();
		}
		return contents;
	}

	/**
	 * Because the field is static, the table is built at most once per loaded class while it stays
	 * set, not once per bundle.
	 */
	static Object contents[][] = null;

	synchronized private void buildContents() {
		// Checks again after taking the lock, so a caller that waited on this instance does not
		// rebuild a table another caller has just set.
		if (contents == null) {
			// The keys fall into groups by their text: 1.0 to 1.4 cover the cleanup service, 1.10
			// to 1.20 cover directory monitoring and lock files, and 1.30 to 1.37 cover processing
			// of polled files.
			contents = new Object[][]{
					{"1.0" ,"Error processing Cleanup service: {0}"},
					{"1.1" ,"Listener key not provided. Cleanup service not running"},
					{"1.2" ,"Cleanup service access denied. User {0} not allowed to run service {1}"},
					{"1.3" ,"Error processing service: {0}"},
					{"1.4" ,"Could not delete file: {0} - {1}"},
					{"1.10" ,"Monitoring files at {0}, filter: {1}"},
					{"1.11" ,"Monitoring files at {0}"},
					{"1.12" ,"Could not move source file {0} to working directory {1}"},
					{"1.13" ,"Error processing monitoring file. {0}."},
					{"1.14" ,"Error processing cleanup. {0}."},
					{"1.15" ,"Monitoring directory {0} is unavailable."},
					{"1.16" ,"Monitoring directory {0} is available."},
					{"1.17" ,"Could not create lock file {0}."},
					{"1.18" ,"Could not delete lock file {0}."},					
					{"1.20" ,"Could not get canonical path for monitoring directory: {0} - {1}"},					
					{"1.30" ,"Error processing file: {0}"},
					{"1.31" ,"Listener key not provided. File polling listener not running"},
					{"1.32" ,"File polling processing service access denied. User {0} not allowed to run service {1}"},
					{"1.33" ,"Error processing service: {0}"},
					{"1.34" ,"Could not move file to finished directory. {0}"},
					{"1.35" ,"File polling processing service indicated error - [{0}]"},
					{"1.36" ,"File polling processing file: {0}"},
					{"1.37" ,"Could not rename file {0} to {1}."}
			};
		}
	}    
}
