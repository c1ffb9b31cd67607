package com.wm.ff.net.resources;

/**
 * Defines the ResourceBundle for FilePollingService Exceptions.
 *
*/


public class FilePollingExceptionBundle extends com.wm.util.B2BListResourceBundle {
  public FilePollingExceptionBundle() {
  }

  /**
   * Returns the error prod group
   * @return the error prod group
   */
  public String getProdGroup() {
    return "FP";
  }

  /**
   * Returns the error component
   * @return the error component
   */
  public String getProdComponent() {
    return "L";
  }
  
  public int getFacility() {
    return (2);
  }

  /**
   * Returns the contents of this ResourceBundle.
   * @return the contents of this ResourceBundle.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * @exclude
   */
  public static final String FILEPOLLING_INVALID_SVC			= "1";
  /**
   * @exclude
   */
  public static final String FILEPOLLING_NO_SVC             = "2";
  /**
   * Content handler not registered for content type
   */
  
  public static final String FILEPOLLING_UNKNOWN_CONTENT     = "3";
  /**
   * @exclude
   */
  public static final String FILEPOLLING_SERVER_ERROR        = "4";
  /**
   * @exclude
   */
  public static final String FILEPOLLING_INVALID_CLEANUPSVC	= "5";
  
 
  /**
   * @exclude
   */
  static final Object[][] contents = {
    { FILEPOLLING_INVALID_SVC	,"Invalid processing service: {0}"},
    { FILEPOLLING_NO_SVC	    ,"No such service: {0}"},
    { FILEPOLLING_UNKNOWN_CONTENT  ,"Unknown content type: {0}"},
    { FILEPOLLING_SERVER_ERROR     ,"Server Error: {0}"},
    { FILEPOLLING_INVALID_CLEANUPSVC ,"Invalid Cleanup service: {0}"},

  };
}
