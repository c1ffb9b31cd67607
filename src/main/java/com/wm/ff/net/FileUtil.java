package com.wm.ff.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/*
 * File utility functions Design issues: - what happens if directory does not exist or is not a directory - what happens
 * if dir read fails before all files obtained - how to handle sorting & filtering output of this operation
 */
public class FileUtil {
	public static final int GETFILES_SORTBY_LASTMODIFIED = 0x0001;

	private static boolean test = false;

	/**
	 * Return the list of files within a directory and sub-directories matching the file name filter
	 * 
	 * @param dir
	 *            top level directory to search
	 * @param fileNameFilter
	 *            file name pattern
	 * @param recursive
	 *            flag indicating to include sub-directories
	 */
	public static String[] getFiles(File dir, String fileNameFilter, boolean recursive) {
		// -1 turns off the age filter, which only applies when fileAge is greater than 0.
		return (getFiles(dir, fileNameFilter, recursive, -1));
	}

	public static String[] getFiles(File dir, String fileNameFilter, boolean recursive, long fileAge) {
		File[] ff = getFiles(dir, fileNameFilter, recursive, fileAge, GETFILES_SORTBY_LASTMODIFIED);
		String[] fs = new String[ff.length];
		for (int i = 0; i < ff.length; i++) {
			String s = dir.getPath();
			// Paths are returned relative to dir. For example, dir "/in" and file "/in/a/b.txt"
			// give "a/b.txt"; the +1 drops the separator.
			fs[i] = ff[i].getPath().substring(s.length() + 1);
		}

		return (fs);
	}

	// --------- Private utility methods ---------

	final static Comparator FILE_LASTMODIFIED = new Comparator() {
		public int compare(Object o1, Object o2) {
			File f1 = (File) o1;
			File f2 = (File) o2;
			long l1 = f1.lastModified();
			long l2 = f2.lastModified();
			// Oldest first. Equal timestamps are ordered by path, so the order is stable across
			// calls.
			if (l1 > l2)
				return (1);
			else if (l1 < l2)
				return (-1);
			else
				return f1.compareTo(f2);
		}
	};

	private static File[] getFiles(File dir, String fileNameFilter, boolean recursive, long fileAge, int sortOption) {
		FilePatternFilter fileFilter = new FilePatternFilter();
		if (fileNameFilter != null && fileNameFilter.length() > 0)
			fileFilter.setPattern(fileNameFilter);
		if (fileAge > 0)
			fileFilter.setFileAge(fileAge);

		// listFiles returns null when dir is not a readable directory; that case is treated as an
		// empty list.
		File[] list = dir.listFiles((java.io.FilenameFilter)fileFilter);
		ArrayList al;

		// create a temporary list of files
		if (list != null)
			al = new ArrayList(Arrays.asList(list));
		else
			al = new ArrayList(); // empty list

		// add subdirectories if recursive operation
		if (recursive) {
			File[] subdir = dir.listFiles(new DirectoryFilter());

			for (int i = 0; subdir != null && i < subdir.length; i++) {
				// Subdirectories are collected unsorted (sortOption -1), so the top-level call
				// sorts files from all levels together.
				File[] fs = getFiles(subdir[i], fileNameFilter, recursive, fileAge, -1);
				if (fs != null)
					al.addAll(Arrays.asList(fs));
			}
		}

		// sort them if required
		if (sortOption == GETFILES_SORTBY_LASTMODIFIED)
			Collections.sort(al, FILE_LASTMODIFIED);

		return ((File[]) al.toArray(new File[0]));
	}

	public static void copyFile(File src, File dest) throws FileNotFoundException, IOException 
	{
		try (FileInputStream fi = new FileInputStream(src);
			FileOutputStream fo = new FileOutputStream(dest))
		{
			byte[] buffer = new byte[1024];
			int c;
			while ((c = fi.read(buffer)) != -1) 
			{
				fo.write(buffer, 0, c);
			}
		}
	}

	private static int counter = -1;

	/**
	 * Generate a temporary file name based on a global counter.
	 * 
	 * @param prefix
	 * @param suffix
	 * @param dir
	 */
	public static synchronized File generateFile(String prefix, String suffix, File dir) throws IOException {
		// The counter starts at a random value from 0 to 65535 and then increments, wrapping from
		// Integer.MAX_VALUE to 0. The name is not checked for existence, so callers loop while it
		// exists.
		if (counter == -1)
			counter = (new Random()).nextInt() & 0x0000ffff;
		else if (counter == Integer.MAX_VALUE)
			counter = 0;
		else
			counter++;

		return (new File(dir, prefix + Integer.toString(counter) + suffix));
	}

	public static boolean moveFile(File src, File dest, boolean tryCopy)
	{
		// Rename is tried first. The copy fallback is used only when tryCopy is set.
		if(src.renameTo(dest))	//performs probably move on same filesystem
		{
			return(true);
		}
		else if(!tryCopy)
			return(false);
		else
		{
			if(doCopy(src, dest))  	//filestreams to move onto different filesystem
			{
				if(test)System.out.println("file copyed");
				if(src.delete())
					return(true);
				else
				{
					if(test)System.out.println("deletion of source file failed");
					// If the source cannot be deleted after a copy, the copy is removed so that
					// the file does not end up in both places, and false is returned.
					if(!dest.delete())
						if(test)System.out.println("deletion of dest file failed");
					return(false);
				}
			}
			else
			{
				//do nothing exception already was handled
				return(false);
			}
		}
	}

	public final static boolean doCopy(File src, File dest)
	{
        boolean success = false;
		BufferedInputStream is=null;
		BufferedOutputStream os=null;
		ArrayList errorList = new ArrayList();
		try
		{
			is = new BufferedInputStream(new FileInputStream(src));
			os = new BufferedOutputStream(new FileOutputStream(dest));
			
			int c=0;
			byte [] buffer = new byte [1024];

			while((c = is.read(buffer, 0, 1024)) > -1)
			{
				os.write(buffer, 0, c);
			}
			os.close();
			is.close(); 
			// The lengths are compared after both streams are closed, so a short copy is detected
			// and its destination deleted.
			if(src.length() != dest.length())
			{
				errorList.add("length != equal");
				//delete broken destination file
				dest.delete(); 
			}
			else
				success=true;

		}  
		catch(IOException e1)
		{
			errorList.add("error during copy: "+e1.getMessage());
		}
		try
		{
			// This runs after both success and failure. After an IOException the streams may still
			// be open, and an incomplete destination is deleted.
			if(os!=null)
				os.close();
			if(is!=null)
				is.close();

			//delete corrupted destination file on error
			if(!success && dest.exists())
				if(!dest.delete())
				errorList.add("dest.delete() failed");
		}
		catch(Exception e2)
		{
			errorList.add("error here: "+e2.getMessage());
		}
		if(test && !errorList.isEmpty())
		{
			Object [] s = errorList.toArray();
			for (int j=0;j<s.length;j++)
				System.out.println((String)s[j]);
		}

		return success;
	}	

	public static boolean isChildOf(File root, File child) {
		try {
			String rootCanonicalPath = root.getCanonicalPath();

			File parent = child;
			// Only proper ancestors are checked: a child equal to root gives false, and any
			// exception also gives false.
			while ((parent = parent.getParentFile()) != null) {
				if (parent.getCanonicalPath().equals(rootCanonicalPath))
					return true;
			}
		} catch (Exception ex) {
		}

		return false;
	}
}
