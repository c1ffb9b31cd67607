package com.wm.ff.net.resources;

/**
 * Defines the ResourceBundle for FilePollingListener Exceptions.
 *
*/


public class FilePollingListenerExceptionBundle extends com.wm.util.B2BListResourceBundle {
  public FilePollingListenerExceptionBundle() {
  }

  /**
   * Returns the contents of this ResourceBundle.
   * @return the contents of this ResourceBundle.
   */
  public Object[][] getContents() {
    return contents;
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
    return (3);
  }

  /**
   * @exclude
   */
  public static final String MONITORDIR_REQUIRED	= "1";
  /**
   * Working directory does not exist or can not be created
   */
  public static final String WORKDIR_REQUIRED	= "2";
  /**
   * @exclude
   */
  public static final String FILENAMEFILTER_REQUIRED	= "3";
  /**
   * @exclude
   */
  public static final String MONITORDIR_NOTEXIST	= "4";
  /**
   * @exclude
   */
  public static final String WORKDIR_NOTEXIST	= "5";
  
  /**
   * @exclude
   */
  public static final String RUNUSER_REQUIRED	= "6";
  /**
   * @exclude
   */
  public static final String PROCESSINGSRV_REQUIRED	= "7";  
  /**
   * @exclude
   */
  public static final String INVALID_PROCESSING_SERVICE	= "8"; 
  /**
   * @exclude
   */
  public static final String MONITORDIR_NOTEXISTS	= "9";
  /**
   * @exclude
   */
  public static final String COMPDIR_NOTEXIST	= "10";
  /**
   * @exclude
   */
  public static final String ERRORDIR_NOTEXIST	= "11";
  /**
   * @exclude
   */
  public static final String INVALID_CLEANUP_SERVICE	= "12";
  /**
   * @exclude
   */
  public static final String INVALID_WORKDIR	= "13";
  /**
   * @exclude
   */
  public static final String INVALID_COMPDIR	= "14";
  /**
   * @exclude
   */
  public static final String INVALID_ERRORDIR	= "15";
  
  
 
  /**
   * @exclude
   */
  static final Object[][] contents = {
    { MONITORDIR_REQUIRED ,"Must provide Monitoring Directory"},
    { WORKDIR_REQUIRED	           ,"Working Directory does not exist or can not be created"},
    { FILENAMEFILTER_REQUIRED      ,"Must provide File Name Filter"},
    { MONITORDIR_NOTEXIST   ,"Monitoring Directory does not exist"},
    { WORKDIR_NOTEXIST   ,"Working Directory does not exist"},
    { RUNUSER_REQUIRED   ,"Must provide User Name"},
    { PROCESSINGSRV_REQUIRED   ,"Must provide Processing service"},
    { INVALID_PROCESSING_SERVICE   ,"Invalid processing service {0}"},
    { MONITORDIR_NOTEXISTS    ,"Monitor Directory {0} does not exist"},
    { COMPDIR_NOTEXIST    ,"Completion Directory does not exist or can not be created"},
    { ERRORDIR_NOTEXIST    ,"Error Directory does not exist or can not be created"},
    { INVALID_CLEANUP_SERVICE    ,"Invalid Cleanup service {0}"},
    { INVALID_WORKDIR    ,"Invalid Working Directory"},
    { INVALID_COMPDIR    ,"Invalid Completion Directory"},
    { INVALID_ERRORDIR    ,"Invalid Error Directory"}
  };
}
