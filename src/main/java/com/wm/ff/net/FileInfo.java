package com.wm.ff.net;

import java.io.File;

/** 
 *	<br>
 *	Contains information about a file listed by FileListener;
 *	the file's original name, relocated renamed name,
 *	its original length, and last-modified date.
 *	<br><br>
 */
class FileInfo	
{	
	// Attributes
	private File srcFile;
	private File destFile;
	private long length;
	private long lastModified;


/* ------------------------------- */
/*		Public constructors		   */
/* ------------------------------- */
	
	public	FileInfo (File src, File dest)	
	{
		this.srcFile = src;
		this.destFile = dest;
		
		this.length = srcFile.length ();
		this.lastModified = srcFile.lastModified ();
	}
	
	
/* ------------------------------- */
/*			Public methods		   */
/* ------------------------------- */
	
	public File getOriginalFile ()
	{
		return srcFile;
	}
		
	
	public File getDestinationFile ()
	{
		return destFile;
	}
		
	
	public long getLength () 
	{
		return length;
	}
	
	
	public long getLastModified ()
	{
		return lastModified;
	}
	
}
