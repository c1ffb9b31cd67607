/*
 * Polls one directory on a fixed interval and hands each found file to a pool of worker threads,
 * which move it into a work directory and run a configured processing service on it. A separate
 * thread periodically runs cleanup on aged files in the completion and error directories. The
 * server calls the listener in this order: setup resolves the services and checks or creates the
 * directories, loop runs the master polling cycle, and cleanup or preShutdown stops the workers.
 * The master fills the shared newFiles queue through putNewFile and workers drain it through
 * getNewFile; both synchronize on the listener, which is also the monitor idle workers wait on.
 * With cluster mode on, a lock file beside each source file decides which listener claims it.
 */
package com.wm.ff.net;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.ff.log.Journal;
import com.wm.ff.net.resources.FilePollingListenerExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import wm.server.net.Listener;

public class FilePollingListener extends Listener implements ServerListenerIf {
  private static final String DEFAULT_WORKDIR = "work";
  private static final String DEFAULT_COMPDIR = "done";
  private static final String DEFAULT_ERRORDIR = "error";
  public static final String FILE_PREFIX = "FilePolling.";
  private String monitorDir = null;
  private String workDir = null;
  private String completionDir = null;
  private String errorDir = null;
  /**
   * Suffix for lock files; the constructor ensures it starts with a dot. In cluster mode it is
   * used both to skip lock files while polling and to build lock-file names.
   */
  private String lockFileExtension = LOCKFILE_EXTENSION;
  private String fileNameFilter = null;
  /**
   * Minimum file age in seconds; it is multiplied by 1000 before being passed to
   * FileUtil.getFiles.
   */
  private int fileAge = 0;
  private String defaultContentType = null;
  private boolean recursive = false;
  private boolean clusterEnabled = false;
  private boolean cleanupAtStartup = true;
  private String runUser = null;
  private String processingService = null;
  private String cleanUpService = null;
  /**
   * Poll interval in seconds; the master sleeps this times 1000 ms between polls, and timeout is
   * derived from it.
   */
  private int filePollingInterval;
  /**
   * Age in days for cleanup candidates; CleanUpListener converts it to milliseconds.
   */
  private int cleanUpFileAge = 7;
  /**
   * Hours between cleanup passes.
   */
  private int cleanUpInterval = 24;
  private int maxThreads = 1;
  /**
   * Values of zero or below mean no cap on files queued per poll.
   */
  private int maxFilesPerCycle = -1;
  private boolean logMinMessage = false;
  /**
   * Previous poll's view of whether the monitor directory existed; with logMinMessage set, only
   * changes in availability are logged.
   */
  private boolean lastMonitorDirIsAvailable = true;
  private boolean NFSDirectories = false;
  private BaseService baseService = null;
  private BaseService cleanUpBaseService = null;
  private ThreadGroup threadGroup = null;
  private Thread[] childThreads = null;
  private ChildListener[] childListeners = null;
  private Thread cleanUpThread = null;
  private CleanUpListener cleanUpListener = null;
  private File monitorDirectory = null;
  private File workDirectory = null;
  private File completionDirectory = null;
  private File errorDirectory = null;
  protected String pkg = "WmFlatFile";
  public static final String LOCKFILE_EXTENSION = ".lock";
  /**
   * FIFO queue of source files waiting for a worker, guarded by this listener's monitor;
   * putNewFile rejects duplicates.
   */
  private Vector newFiles = new Vector();
  /**
   * Volatile because the master loop reads it without holding the lock while stopChildListeners
   * clears it.
   */
  private volatile boolean _childrenRunning = true;
  /**
   * Single permit, held by execute for the whole polling run.
   */
  private Semaphore _stopped = new Semaphore(1);
  /**
   * One tenth of the poll interval in milliseconds, computed in integer math (an interval of 60
   * gives 6000). It is passed to every processMessage call.
   */
  private long timeout;
  public static FilePollingListener primary = null;

  static boolean _debug = false;
  static boolean _warning = true;
  static boolean _error = true;
  private Thread fpMasterThread = null;


  /**
   * Combines the monitor directory with the optional filter, so "/in" with "*.txt" gives
   * "FilePollingListener:/in@*.txt", and two listeners on one directory with different filters get
   * distinct keys. The key is also stamped on lock files, transactions and cleanups.
   */
  public String getKey()
  {
      if (fileNameFilter != null && fileNameFilter.length() > 0)
          return "FilePollingListener:" + monitorDir + "@" + fileNameFilter;
      else
          return "FilePollingListener:" + monitorDir;
  }


  /**
   * Reads the configuration from Values. String entries are trimmed and blank ones become null. A
   * flag is enabled only by an exact trimmed "yes", except cleanupAtStartup, which only an exact
   * "no" turns off; any other value keeps the default.
   */
  public FilePollingListener(Values properties)
  {
      pkg = trim(properties.getString("pkg"));
      if(pkg == null)
          pkg = "WmFlatFile";
      _package = pkg;
      monitorDir = trim(properties.getString("monitorDir"));
      workDir = trim(properties.getString("workDir"));
      completionDir = trim(properties.getString("completionDir"));
      errorDir = trim(properties.getString("errorDir"));
      fileNameFilter = trim(properties.getString("fileNameFilter"));
      fileAge = properties.getInt("fileAge");
      defaultContentType = trim(properties.getString("defaultContentType"));
      recursive = false;
      clusterEnabled = false;
      _portAlias = trim(properties.getString("portAlias"));
      _description = trim(properties.getString("portDescription"));
      cleanupAtStartup = true;
      if(properties.getString("recursive") != null && properties.getString("recursive").trim().equals("yes"))
          recursive = true;
      if(properties.getString("clusterEnabled") != null && properties.getString("clusterEnabled").trim().equals("yes"))
          clusterEnabled = true;
      if(properties.getString("cleanupAtStartup") != null && properties.getString("cleanupAtStartup").trim().equals("no"))
          cleanupAtStartup = false;
      runUser = trim(properties.getString("runUser"));
      processingService = trim(properties.getString("processingService"));
      cleanUpService = trim(properties.getString("cleanUpService"));
      filePollingInterval = properties.getInt("filePollingInterval");
      // Uses the raw interval, so an interval of 0 yields a timeout of 0.
      timeout = filePollingInterval * 1000 / 10;
      cleanUpFileAge = properties.getInt("cleanUpFileAge");
      cleanUpInterval = properties.getInt("cleanUpInterval");
      maxFilesPerCycle = properties.getInt("maxFilesPerCycle");
      logMinMessage = false;
      if(properties.getString("logMinMessage") != null && properties.getString("logMinMessage").trim().equals("yes"))
          logMinMessage = true;
      NFSDirectories = false;
      if(properties.getString("NFSDirectories") != null && properties.getString("NFSDirectories").trim().equals("yes"))
          NFSDirectories = true;
      maxThreads = properties.getInt("maxThreads");
      setEnabled(properties.getBoolean("enabled"));
      setProtocol("FilePolling");
      lockFileExtension = LOCKFILE_EXTENSION;
      // Normalizes a custom extension, so "lck" becomes ".lck"; a missing or blank value keeps
      // ".lock".
      if(properties.getString("lockFileExtension") != null && !properties.getString("lockFileExtension").trim().equals(""))
      {
          String lockFileExtension = properties.getString("lockFileExtension").trim();
          if(!lockFileExtension.startsWith("."))
              lockFileExtension = "." + lockFileExtension;
          this.lockFileExtension = lockFileExtension;
      }
  }

  public String getProtocol()
  {
      return "FilePolling";
  }

  public String getStatus()
  {
      return isRunning() ? "Active" : "Inactive";
  }

  public boolean isPrimary()
  {
      return this == primary;
  }

  /**
   * Writes back the same keys the constructor reads, so the stored properties can rebuild an
   * equivalent listener. Optional entries are left out when null, and fileAge is left out when it
   * is 0.
   */
  public Values getProperties()
  {
      Values props = super.getProperties();
      if(fileNameFilter != null && fileNameFilter.length() > 0)
          props.put("port", monitorDir + "@" + fileNameFilter);
      else
          props.put("port", monitorDir);
      props.put("factoryKey", "webMethods/FilePolling");
      if(ListenerAdmin.getFactory("webMethods/FilePolling") != null)
          props.put("configURL", ListenerAdmin.getFactory("webMethods/FilePolling").getConfigURL());
      props.put("pkg", pkg);
      props.put("protocol", "FilePolling");
      props.put("provider", "webMethods");
      props.put("key", getKey());
      props.put("monitorDir", monitorDir);
      if(workDir != null)
          props.put("workDir", workDir);
      if(completionDir != null)
          props.put("completionDir", completionDir);
      if(errorDir != null)
          props.put("errorDir", errorDir);
      if(fileNameFilter != null)
          props.put("fileNameFilter", fileNameFilter);
      if(fileAge > 0)
          props.put("fileAge", fileAge);
      if(defaultContentType != null)
          props.put("defaultContentType", defaultContentType);
      props.put("recursive", recursive ? "yes" : "no");
      props.put("clusterEnabled", clusterEnabled ? "yes" : "no");
      props.put("cleanupAtStartup", cleanupAtStartup ? "yes" : "no");
      props.put("runUser", runUser);
      props.put("processingService", processingService);
      if(cleanUpService != null)
          props.put("cleanUpService", cleanUpService);
      props.put("filePollingInterval", filePollingInterval);
      props.put("logMinMessage", logMinMessage ? "yes" : "no");
      props.put("NFSDirectories", NFSDirectories ? "yes" : "no");
      props.put("cleanUpFileAge", cleanUpFileAge);
      props.put("cleanUpInterval", cleanUpInterval);
      props.put("maxThreads", maxThreads);
      props.put("maxFilesPerCycle", maxFilesPerCycle);
      props.put("lockFileExtension", lockFileExtension);
      return props;
  }

  public void setup()
      throws ServerListenerException
  {
      // The processing service is required; a missing or unresolvable name fails setup before any
      // directory is touched.
      if(processingService != null && processingService.length() > 0)
      {
          baseService = Namespace.getService(NSName.create(processingService));
      }
      if(baseService == null)
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.INVALID_PROCESSING_SERVICE, "", processingService);
      // A cleanup service is optional, but if one is named it must resolve.
      if(cleanUpService != null && cleanUpService.length() > 0)
      {
          cleanUpBaseService = Namespace.getService(NSName.create(cleanUpService));
          if(cleanUpBaseService == null)
              throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.INVALID_CLEANUP_SERVICE, "", cleanUpService);
      }
      // setup must succeed before loop, because the polling and worker code read the File fields
      // built here.
      monitorDirectory = new File(monitorDir);
      // Default work, done and error directories are siblings of the monitor directory, so a
      // monitor dir of /data/in defaults to /data/work, /data/done and /data/error. They are
      // created on demand, while configured ones must already exist.
      File parent = monitorDirectory.getParentFile();
      if(!monitorDirectory.exists() || !monitorDirectory.isDirectory())
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.MONITORDIR_NOTEXIST, "");
      if(workDir == null)
      {
          workDirectory = new File(parent, DEFAULT_WORKDIR);
          workDirectory.mkdirs();
      } else
      {
          workDirectory = new File(workDir);
      }
      if(!workDirectory.exists() || !workDirectory.isDirectory())
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.WORKDIR_NOTEXIST, "");
      // A work directory equal to the monitor directory would put moved files back where they are
      // polled, so it is rejected.
      if(workDirectory.equals(monitorDirectory))
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.INVALID_WORKDIR, "");
      if(completionDir == null)
      {
          completionDirectory = new File(parent, DEFAULT_COMPDIR);
          completionDirectory.mkdirs();
      } else
      {
          completionDirectory = new File(completionDir);
      }
      if(!completionDirectory.exists() || !completionDirectory.isDirectory())
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.COMPDIR_NOTEXIST, "");
      // Completion and error directories may coincide with each other but not with the monitor or
      // work directory.
      if(completionDirectory.equals(monitorDirectory) || completionDirectory.equals(workDirectory))
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.INVALID_COMPDIR, "");
      if(errorDir == null)
      {
          errorDirectory = new File(parent, DEFAULT_ERRORDIR);
          errorDirectory.mkdirs();
      } else
      {
          errorDirectory = new File(errorDir);
      }
      if(!errorDirectory.exists() || !errorDirectory.isDirectory())
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.ERRORDIR_NOTEXIST, "");
      if(errorDirectory.equals(monitorDirectory) || errorDirectory.equals(workDirectory))
          throw new ServerListenerException(FilePollingListenerExceptionBundle.class, FilePollingListenerExceptionBundle.INVALID_ERRORDIR, "");
  }

  /**
   * Only stops threads when startChildListeners has run; any exception while stopping or
   * destroying the thread group ends the call quietly.
   */
  public void cleanup()
  {
      try
      {
          if(childThreads != null || cleanUpThread != null)
          {
              stopChildListeners();
              threadGroup.destroy();
          }
      }
      catch(Exception e) { return; }
  }

  public void preShutdown()
  {
      cleanup();
  }

  /**
   * Server entry point; the calling thread becomes the master polling thread for as long as
   * execute runs, and exceptions are only printed.
   */
  public void loop()
  {
      try
      {
          execute();
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }

  /**
   * stopChildListeners interrupts the master thread recorded here, which cuts the sleep short so
   * the loop test sees the cleared flag and exits.
   */
  private void execute() throws Exception {
      int freq = filePollingInterval * 1000;
      _stopped.acquire();

      fpMasterThread = Thread.currentThread();
      startChildListeners(); 
      // Runs at least one poll even if stopping has already begun.
      do
      {
          addFiles();
          try {
              Thread.sleep(freq);
          }
          catch(InterruptedException ie) {}
      } while(_childrenRunning);

      _stopped.release();

  }

  private void addFiles() {
      if(fileNameFilter != null)
          Journal.fileListenerLog(10, 6, new String[] {
              monitorDirectory.toString(), fileNameFilter
          });
      else
          Journal.fileListenerLog(11, 6, monitorDirectory.toString());
      // Returns names relative to the monitor directory, which is why each one is rebuilt against
      // it below.
      String fileList[] = FileUtil.getFiles(monitorDirectory, fileNameFilter, recursive, fileAge * 1000);
      boolean currentDirIsAvailable = monitorDirectory.isDirectory();
      // An empty result from a missing directory is logged on every poll, or only on the first
      // poll after it disappears when logMinMessage is set.
      if(fileList.length == 0 && !currentDirIsAvailable)
      {
          if(!logMinMessage || lastMonitorDirIsAvailable != currentDirIsAvailable)
              Journal.fileListenerLog(15, 4, monitorDirectory.toString());
          lastMonitorDirIsAvailable = currentDirIsAvailable;
      }
      // Recovery is logged only in logMinMessage mode, and only when the previous poll saw the
      // directory missing.
      if(currentDirIsAvailable)
      {
          if(logMinMessage && lastMonitorDirIsAvailable != currentDirIsAvailable)
              Journal.fileListenerLog(16, 4, monitorDirectory.toString());
          lastMonitorDirIsAvailable = currentDirIsAvailable;
      }
      int noOfFilesToMove = fileList.length;
      // With 50 files found and a cap of 10, only the first 10 names are examined; the rest are
      // picked up by later polls if still present. Lock files that are skipped still count against
      // the cap.
      if(maxFilesPerCycle > 0 && maxFilesPerCycle < noOfFilesToMove)
          noOfFilesToMove = maxFilesPerCycle;
      for(int i = 0; i < noOfFilesToMove; i++)
      {
          File srcFile = new File(monitorDirectory, fileList[i]);
          if(clusterEnabled && fileList[i].endsWith(lockFileExtension))
              continue;
          // With recursive polling, the work, completion or error directory can sit under the
          // monitor directory; files there are skipped so processed files are not polled again.
          if(FileUtil.isChildOf(workDirectory, srcFile) || FileUtil.isChildOf(completionDirectory, srcFile) || FileUtil.isChildOf(errorDirectory, srcFile))
          {
              Journal.fileListenerLog(12, 0, new String[] {
                  srcFile.toString(), workDirectory.toString()
              });
              continue;
          }
          putNewFile(srcFile);
      }

  }

  /**
   * Runs on the master thread at the start of each execute. It builds maxThreads workers plus one
   * cleanup thread in a fresh thread group, and clears files queued during a previous run.
   */
  private synchronized void startChildListeners() {
      childThreads = new Thread[maxThreads];
      childListeners = new ChildListener[maxThreads];
      threadGroup = new ThreadGroup("FilePolling Child Monitors");
      _childrenRunning = true;
      newFiles.removeAllElements();
      for(int i = 0; i < maxThreads; i++)
      {
          ChildListener child = new ChildListener(this, i + 1);
          childListeners[i] = child;
          childThreads[i] = new Thread(threadGroup, child, "Childlistener #" + (i + 1) + " of " + monitorDir);
          childThreads[i].start();
      }

      // stopChildListeners sets cleanUpListener to null, so every restart after a stop gets a new
      // cleanup listener.
      if(cleanUpListener == null)
          cleanUpListener = new CleanUpListener(this);
      cleanUpThread = new Thread(threadGroup, cleanUpListener, "Cleanuplistener of " + monitorDir);
      cleanUpThread.start();
  }

  /**
   * The order matters. Clearing the flag first makes getNewFile return null. Each worker's
   * stopRunning wakes it from waitForAlert, notifyAll wakes workers blocked on this monitor in
   * getNewFile, and the interrupts end the cleanup thread's sleep and the master's sleep.
   */
  private synchronized void stopChildListeners()
      throws Exception
  {
      _childrenRunning = false;
      if(!newFiles.isEmpty()) newFiles.removeAllElements();
      for(int i = 0; i < maxThreads; i++)
          childListeners[i].stopRunning();
      this.notifyAll();
      cleanUpListener.stopRunning();
      cleanUpThread.interrupt();
      cleanUpListener = null;
      fpMasterThread.interrupt();

  }

  /**
   * Duplicates are detected with File.equals, so a file still queued from an earlier poll is not
   * added twice. notify wakes one waiting worker.
   */
  synchronized boolean putNewFile(File f)
  {
      if(f == null || newFiles.contains(f))
          return false;
      newFiles.addElement(f);
      this.notify();
      return true;
  }

  /**
   * Waits at most once when the queue is empty. After waking it may still return null, because
   * stopping began or another worker took the file first, and callers treat null as no work.
   */
  synchronized FileInfo getNewFile() throws IOException, FileNotFoundException, InterruptedException
  {
      FileInfo ff = null;
      if(_childrenRunning && newFiles.isEmpty())
          this.wait();
      if(_childrenRunning && !newFiles.isEmpty())
      {
          File src = (File)newFiles.firstElement();
          newFiles.removeElementAt(0);
          // The file may have disappeared since it was polled, for example if another cluster node
          // claimed it.
          if(src != null && src.exists())
          {
              LockFile lockFile = null;
              boolean lockFileCreated = false;
              if(clusterEnabled)
              {
                  // The lock sits beside the source file, so "a.txt" is guarded by "a.txt.lock".
                  lockFile = new LockFile(new File(src.getParentFile(), src.getName() + lockFileExtension), lockFileExtension);
                  lockFile.setListenerKey(getKey());
                  lockFileCreated = lockFile.lock();
                  if(!lockFileCreated)
                      Journal.fileListenerLog(17, 6, new String[] {
                          src.toString()
                      });
              }
              if(!clusterEnabled || lockFileCreated)
              {
                  File dest;
                  // Generates names until one is unused, so each claimed file gets its own work
                  // file ending with its original name.
                  do
                      dest = FileUtil.generateFile(FILE_PREFIX, "." + src.getName(), workDirectory);
                  while(dest.exists());
                  ff = new FileInfo(src, dest);
                  boolean moved = FileUtil.moveFile(src, dest, NFSDirectories);
                  if(!moved)
                  {
                      // In cluster mode a source that is gone after a failed move was most likely
                      // taken by another node, so that case is not logged.
                      if(src.exists() || !clusterEnabled)
                          Journal.fileListenerLog(12, 0, new String[] {
                              src.toString(), workDirectory.toString()
                          });
                      ff = null;
                  }
              }
              // The lock is released whether or not the move succeeded, so a file that failed to
              // move can be claimed again on a later poll.
              if(lockFile != null)
                  lockFile.removeLockFile();
          }
      }
      return ff;
  }

  /**
   * Maps null, empty and whitespace-only strings to null, so later code only has to check for
   * null.
   */
  private static String trim(String str)
  {
      if(str != null)
      {
          String newStr = str.trim();
          return newStr.length() <= 0 ? null : newStr;
      } else
      {
          return null;
      }
  }





      /**
       * Worker loop: take a file from getNewFile, build a transaction, run it, then block in
       * waitForAlert until alert is called. The worker passes itself to the transaction factory.
       * It is run as the Runnable of a separate Thread in the listener's group.
       */
      public class ChildListener extends Thread {

          FilePollingListener mainListener;
          private File workDirectory;
          private File completionDirectory;
          private File errorDirectory;
          private boolean _isAlerted = false;
          private boolean _isWaiting = false;
          protected boolean _running = true;

          ChildListener(FilePollingListener mainListener, int i)
          {
              this.mainListener = mainListener;
              // Copies the directories resolved by setup, which has already run by the time
              // startChildListeners builds workers.
              workDirectory = mainListener.workDirectory;
              completionDirectory = mainListener.completionDirectory;
              errorDirectory = mainListener.errorDirectory;
          }

          /**
           * Setting the flag as well as notifying keeps an alert that arrives before waitForAlert
           * from being lost.
           */
          public synchronized void alert()
          {
              if(_isWaiting)
                  notify();
              _isAlerted = true;
          }

          public synchronized boolean isAlerted()
          {
              return _isAlerted;
          }

          /**
           * Consumes the alert flag, so each alert releases exactly one wait.
           */
          public synchronized void waitForAlert()
              throws InterruptedException
          {
              if(!isAlerted())
              {
                  _isWaiting = true;
                  wait();
              }
              _isAlerted = false;
          }

          /**
           * The notify wakes this worker if it is blocked in waitForAlert, so it can see _running
           * is false.
           */
          public synchronized void stopRunning()
          {
              _running = false;
              notify();
          }

          public void run()
          {
              while(_running)
                  try
                  {
                      FileInfo ff = mainListener.getNewFile();
                      FilePollingTransactionIf transaction = null;
                      if(ff != null)
                      {
                          try
                          {
                              // If no transaction can be built, the working file is moved to the
                              // error directory. It keeps its work name unless a file of that name
                              // already exists there, in which case a fresh name is generated.
                              transaction = FilePollingTransactionFactory.create(this, ff, completionDirectory, errorDirectory, defaultContentType, baseService, NFSDirectories);
                          }
                          catch(FilePollingException fpe)
                          {
                              Journal.fileListenerLog(13, 0, fpe.getMessage());
                              try
                              {
                                  File workingFile = ff.getDestinationFile();
                                  File dest = new File(errorDirectory, workingFile.getName());
                                  while(dest.exists())
                                      dest = FileUtil.generateFile(FILE_PREFIX, "." + ff.getOriginalFile().getName(), errorDirectory);
                                  boolean moved = FileUtil.moveFile(workingFile, dest, NFSDirectories);
                                  if(!moved)
                                      Journal.fileListenerLog(37, 0, new String[] {
                                          workingFile.toString(), dest.toString()
                                      });
                              }
                              catch(IOException ioe)
                              {
                                  Journal.fileListenerLog(34, 0, ioe.getMessage());
                              }
                          }
                          if(transaction != null)
                          {
                              transaction.setAuthorize(runUser);
                              transaction.setListenerKey(getKey());
                              transaction.processMessage(timeout);

                              waitForAlert();
                          }
                      }
                  }
                  catch(InterruptedException ee)
                  {
                      break;
                  }
                  catch(NullPointerException npe)
                  {
                      Journal.fileListenerLog(14, 5, npe.getMessage());
                  }
                  catch(Exception e)
                  {
                      Journal.fileListenerLog(13, 0, e.getMessage());
                  }
          }
      }

      /**
       * Periodically runs cleanup on aged files in the completion and error directories. Its
       * settings are copied from the listener when it is constructed.
       */
      public class CleanUpListener extends Thread {

          FilePollingListener mainListener;
          private File completionDirectory;
          private File errorDirectory;
          private int cleanUpFileAge;
          private int cleanUpInterval;
          private int maxFilesPerCycle;
          private boolean cleanupAtStartup;
          protected boolean _running = true;

          public synchronized void stopRunning()
          {
              _running = false;
          }

          /**
           * Lock files found in cluster mode are passed to LockFile.deleteOldLockFile instead of
           * being cleaned up. Other files are locked first in cluster mode and then handed to the
           * cleanup factory, along with the original name recovered from the work name.
           */
          private void doCleanUp(File file, boolean isError)
              throws Exception
          {
              if(clusterEnabled && file.getName().endsWith(lockFileExtension))
              {
                  LockFile.deleteOldLockFile(file, lockFileExtension);
                  return;
              }
              if(file.exists())
              {
                  LockFile lf = null;
                  boolean locked = false;
                  if(clusterEnabled)
                  {
                      lf = new LockFile(new File(file.getParentFile(), file.getName() + lockFileExtension), lockFileExtension);
                      lf.setListenerKey(getKey());
                      locked = lf.lock();
                      if(!locked)
                          Journal.fileListenerLog(17, 6, new String[] {
                              file.toString()
                          });
                  }
                  if(!clusterEnabled || locked)
                  {
                      FilePollingCleanUpIf cleanup = FilePollingCleanUpFactory.create(file, getOriginalFile(file), isError, cleanUpBaseService, lf);
                      // The factory may return null, in which case nothing is done for this file.
                      if(cleanup != null)
                      {
                          cleanup.setAuthorize(runUser);
                          cleanup.setListenerKey(getKey());
                          cleanup.processMessage(timeout);
                      }
                  }
              }
          }


          CleanUpListener(FilePollingListener mainListener)
          {

              this.mainListener = mainListener;
              completionDirectory = mainListener.completionDirectory;
              errorDirectory = mainListener.errorDirectory;
              cleanUpInterval = mainListener.cleanUpInterval;
              cleanUpFileAge = mainListener.cleanUpFileAge;
              cleanupAtStartup = mainListener.cleanupAtStartup;
          }

          public void run()
          {
              // The long casts keep the arithmetic from overflowing. An interval of 24 hours gives
              // 86,400,000 ms, and an age of 30 days gives 2,592,000,000 ms, which is too large
              // for an int.
              long freq = (long)cleanUpInterval * 60L * 60L * 1000L;
              long fileAge = (long)cleanUpFileAge * 24L * 60L * 60L * 1000L;
              // In cluster mode, leftover lock files in the monitor directory are handled once at
              // thread start, before the first cleanup pass.
              if(clusterEnabled)
              {
                  String lockFiles[] = FileUtil.getFiles(monitorDirectory, null, recursive, -1L);
                  for(int i = 0; i < lockFiles.length; i++)
                  {
                      File file = new File(monitorDirectory, lockFiles[i]);
                      if(file.getName().endsWith(lockFileExtension))
                          LockFile.deleteOldLockFile(file, lockFileExtension);
                  }

              }
              while(_running)
                  try
                  {
                      // When cleanupAtStartup is false only the first pass is skipped, because the
                      // flag is forced true after every iteration.
                      if(cleanupAtStartup)
                      {
                          String compFiles[] = FileUtil.getFiles(completionDirectory, null, false, fileAge);
                          String errorFiles[] = FileUtil.getFiles(errorDirectory, null, false, fileAge);
                          for(int i = 0; i < compFiles.length && _running; i++)
                          {
                              File file = new File(completionDirectory, compFiles[i]);
                              doCleanUp(file, false);
                          }
                          for(int i = 0; i < errorFiles.length && _running; i++)
                          {
                              File file = new File(errorDirectory, errorFiles[i]);
                              doCleanUp(file, true);
                          }

                      }
                      cleanupAtStartup = true;
                      // stopRunning alone does not end the sleep; stopChildListeners also
                      // interrupts this thread, which breaks out of the loop.
                      if(_running)
                          Thread.sleep(freq);
                  }
                  catch(InterruptedException ie)
                  {
                      break;
                  }
                  catch(Exception e)
                  {
                      Journal.fileListenerLog(14, 0, e.getMessage());
                  }
          }
      }

    /**
     * Recovers the original name from a work file name by dropping the prefix and everything up to
     * the next dot, so "FilePolling.<token>.report.csv" yields "report.csv" as a relative path.
     * Names without the prefix yield null. If no dot follows the prefix, the whole name is
     * returned.
     */
    private File getOriginalFile(File f)
    {
        String s = f.getName();
        if(s.startsWith(FILE_PREFIX))
        {
            int i = s.indexOf('.', FILE_PREFIX.length());
            return new File(s.substring(i + 1));
        } else
        {
            return null;
        }
    }


}
