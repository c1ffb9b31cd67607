package com.wm.ff.net;

import java.io.File;
import java.io.FileFilter;

/**
 *	Accepts the directories of a directory, so that polling can go down into them.
 */
class DirectoryFilter implements FileFilter
{
	public boolean accept(File f)
	{
		return f.isDirectory();
	}
}
