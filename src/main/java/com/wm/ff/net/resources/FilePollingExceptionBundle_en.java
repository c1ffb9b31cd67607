package com.wm.ff.net.resources;

/**
 * English variant of FilePollingExceptionBundle.
 */


public class FilePollingExceptionBundle_en extends FilePollingExceptionBundle {
}
