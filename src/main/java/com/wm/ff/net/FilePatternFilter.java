package com.wm.ff.net;

import java.io.File;

import org.apache.oro.io.GlobFilenameFilter;

class FilePatternFilter extends GlobFilenameFilter
{
	long fileAge = -1L;
	String pattern = null;

	/**
	*	Set the pattern.
	*
	*	@param pattern the file name pattern
	*/
	public void setPattern(String pattern)
	{
		if (pattern != null && pattern.trim().length() > 0)
			this.pattern = pattern.trim();
		setFilterExpression(this.pattern);
	}

	/**
	*	Set the file Age
	*
	*	@param fileAge the file age in milli seconds
	*/
	public void setFileAge(long fileAge)
	{
		if (fileAge > 0)
			this.fileAge = fileAge;
	}

	/**
	*	Implementation of the filter
	*/
	public boolean accept(File dir, String name)
	{
		File f = new File(dir, name);
		if (f.isFile())
		{
			if (fileAge > 0)
			{
				long time = System.currentTimeMillis();
				if ((time - f.lastModified()) < fileAge)
					return false;
			}

			if (pattern == null)
				return true;

			return super.accept(dir, name);
		}
		return false;
	}

}
