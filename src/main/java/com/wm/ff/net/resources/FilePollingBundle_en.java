package com.wm.ff.net.resources;

/**
 * English variant of FilePollingBundle.
 */


public class FilePollingBundle_en extends FilePollingBundle{
}
