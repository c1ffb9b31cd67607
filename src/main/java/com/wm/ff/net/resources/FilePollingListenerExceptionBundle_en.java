package com.wm.ff.net.resources;

/**
 * English variant of FilePollingListenerExceptionBundle.
 */


public class FilePollingListenerExceptionBundle_en extends FilePollingListenerExceptionBundle {
}
