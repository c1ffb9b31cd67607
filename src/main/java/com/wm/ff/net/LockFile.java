/*
 * Guards a resource across processes with an operating-system lock on a file. lock() creates or
 * opens that file and tries a non-blocking channel lock. removeLockFile() releases the lock and
 * closes the file, then deletes it only if this instance created or locked it, so lock() must run
 * first for any deletion to happen. finalize() also calls removeLockFile(). The static helper
 * removes lock files left behind for a missing or newer guarded file.
 */
package com.wm.ff.net;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class LockFile {
	private File lockFile = null;
	private boolean lockFileDeletable = false;
	private FileLock lock = null;
	private RandomAccessFile raf = null;

	public LockFile(File lockFile, String key){
		this.lockFile = lockFile;
	}
	public LockFile(File lockFile){
		this.lockFile = lockFile;
	}
	public void setListenerKey(String key){
	}
	
	public File getLockFile(){
		return this.lockFile;
	}
	
	public boolean lock(){
		boolean ret=false;
		try {
			// createNewFile returns true only when this call made the file, so a file made here is
			// still removed if a later step throws.
			lockFileDeletable = lockFile.createNewFile();
			raf = new RandomAccessFile(lockFile, "rw");
			FileChannel channel = raf.getChannel();
			if(channel!=null){
				// tryLock returns null at once, without waiting, when another process holds an
				// overlapping lock.
				lock = channel.tryLock();
				if(lock!=null){
					ret=true;
					// Once locked, the file may be deleted even if it already existed.
					lockFileDeletable =true;
				}else{
					lockFileDeletable = false;
					channel.close();
					raf.close();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			removeLockFile();
		}
		return ret;
	}
	
	private void closeLockFile(){
		try {
			if(lock!=null)
				lock.release();
			if(raf!=null)
				raf.close();
			// Clearing both after a normal close lets a repeated call skip the release and close.
			lock = null;
			raf=null;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	public boolean removeLockFile(){
		closeLockFile();
		if(lockFileDeletable){
			boolean d = lockFile.delete();
			if(d)lockFileDeletable=false;
			return d;
		}
		// Having nothing to delete counts as success.
		return true;
	}
	protected void finalize() {
		removeLockFile();
	}
	
	/**
	 * Deletes a leftover lock file when the file it guards (its name without
	 * the given suffix) is missing or was modified after the lock file.
	 * @param lockFile
	 */	
	public static boolean deleteOldLockFile(File lockFile, String key){
		boolean ret = false;
		String name = lockFile.getName();
		// For example, a name of data.csv.lck with key .lck gives t = 12 - 4 = 8, so the guarded
		// file is data.csv in the same directory.
		int t = name.length()-key.length();
		if(t>0){
			File f = new File(lockFile.getParentFile(),name.substring(0, t));
			if(!f.exists() || lockFile.lastModified()<f.lastModified()){
				ret = lockFile.delete();
			}
		}
		return ret;
	}
}
