package com.wm.ff.net;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wm.flatFile.admin;

public class FilePollingTest
{
	/**
	 * The services run on listener threads, hence concurrent maps.
	 */
	static final Map<String,IData> processed = new ConcurrentHashMap<String,IData>();
	static final Map<String,String> cleaned = new ConcurrentHashMap<String,String>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void host()
	{
		// The package and both services are registered once for all tests.
		com.wm.app.b2b.server.Package pkg = PackageManager.addPackage("WmFlatFile", true);
		admin.startup(null);
		Namespace.current().putNode(new BaseService(pkg, "test.net:process", pipeline -> {
			String data = new String(((InputStream)ValuesEmulator.get(pipeline, "ffdata")).readAllBytes(), "UTF-8");
			ValuesEmulator.put(pipeline, "data", data);
			// Keyed by the original name, since the working file carries a prefix.
			processed.put(new File((String)ValuesEmulator.get(pipeline, "originalFileName")).getName(), pipeline);
			// Both a thrown exception and an errorMsg send the file to the error directory, which
			// is why two files end up there.
			if (data.contains("boom")) {
				throw new IllegalStateException("boom");
			}
			if (data.contains("bad")) {
				ValuesEmulator.put(pipeline, "errorMsg", "bad data");
			}
		}));
		Namespace.current().putNode(new BaseService(pkg, "test.net:cleanup", pipeline -> {
			cleaned.put((String)ValuesEmulator.get(pipeline, "originalFileName"),
				new String(((InputStream)ValuesEmulator.get(pipeline, "stream")).readAllBytes(), "UTF-8"));
		}));
	}

	/**
	 * Checks every 50 ms and fails after 20 s.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static int count(File dir)
	{
		String[] names = dir.list();
		// -1 while the directory does not exist yet, so waiting can start before the listener
		// creates it.
		return (names == null) ? -1 : names.length;
	}

	File write(File dir, String name, String data) throws Exception
	{
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data.getBytes("UTF-8"));
		return f;
	}

	/**
	 * The least settings that start a listener, polling every second; extra settings come as
	 * key/value pairs.
	 */
	Values props(File monitor, Object... more)
	{
		Values props = new Values();
		props.put("monitorDir", monitor.getPath());
		props.put("runUser", "Administrator");
		props.put("processingService", "test.net:process");
		props.put("filePollingInterval", "1");
		props.put("enabled", "true");
		for (int i = 0; i < more.length; i += 2) {
			props.put((String)more[i], more[i + 1]);
		}
		return props;
	}

	@Test
	public void pollsFilesToTheServiceAndMovesThemToDoneOrError() throws Exception
	{
		File in = tmp.newFolder("in");
		write(in, "good.txt", "HDR,1");
		write(in, "bad.txt", "bad");
		write(in, "boom.txt", "boom");
		ServerListenerIf listener = ListenerAdmin.addListener("webMethods/FilePolling", props(in, "maxThreads", "2"));
		// By default done, error and work are created beside the monitored directory.
		File done = new File(tmp.getRoot(), "done");
		File error = new File(tmp.getRoot(), "error");
		waitFor(() -> (count(done) == 1) && (count(error) == 2) && (count(in) == 0));
		IData good = processed.get("good.txt");
		assertEquals("HDR,1", ValuesEmulator.get(good, "data"));
		assertEquals("text/plain", ValuesEmulator.get(good, "Content-type"));
		assertTrue(((String)ValuesEmulator.get(good, "fileName")).startsWith(new File(tmp.getRoot(), "work").getPath()));
		// Done files keep the original name after a prefix.
		assertTrue(done.list()[0].endsWith(".good.txt"));
		assertEquals("webMethods/FilePolling", ((FilePollingListener)listener).getProperties().get("factoryKey"));
		ListenerAdmin.stopListener(listener);
		assertEquals("Inactive", ((FilePollingListener)listener).getStatus());
	}

	@Test
	public void filtersAgeLimitsAndSubdirectories() throws Exception
	{
		File in = tmp.newFolder("in");
		write(in, "sub/deep.csv", "x");
		write(in, "skip.dat", "x");
		File young = write(in, "young.csv", "x");
		File a = write(in, "a.csv", "x");
		File b = write(in, "b.csv", "x");
		// Old files are 60 s old against a fileAge of 30. Only young.csv is too new, skip.dat
		// misses the filter, and recursive picks up sub/deep.csv.
		long old = System.currentTimeMillis() - 60000;
		new File(in, "sub/deep.csv").setLastModified(old);
		a.setLastModified(old);
		b.setLastModified(old);
		ServerListenerIf listener = ListenerAdmin.addListener("webMethods/FilePolling", props(in, "fileNameFilter", "*.csv",
			"fileAge", "30", "recursive", "yes", "maxFilesPerCycle", "1", "defaultContentType", "application/x-wmflatfile"));
		File done = new File(tmp.getRoot(), "done");
		// One file per cycle, so exactly one is done first and three in all.
		waitFor(() -> count(done) == 1);
		assertEquals(1, count(done));
		waitFor(() -> count(done) == 3);
		assertTrue(young.exists() && new File(in, "skip.dat").exists());
		assertEquals("application/x-wmflatfile", ValuesEmulator.get(processed.get("deep.csv"), "Content-type"));
		ListenerAdmin.stopListener(listener);
	}

	@Test
	public void cleanUpOfOldFiles() throws Exception
	{
		File in = tmp.newFolder("in");
		File done = tmp.newFolder("done");
		File error = tmp.newFolder("error");
		// Eight days old.
		long old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
		write(done, "FilePolling.1.old.txt", "old done").setLastModified(old);
		write(error, "FilePolling.2.err.txt", "old error").setLastModified(old);
		File recent = write(done, "FilePolling.3.new.txt", "new");
		// Without startup cleanup the old files stay, and fresh.txt makes three in done.
		ServerListenerIf off = ListenerAdmin.addListener("webMethods/FilePolling", props(in, "cleanUpService", "test.net:cleanup",
			"cleanupAtStartup", "no"));
		write(in, "fresh.txt", "x");
		waitFor(() -> count(done) == 3);
		ListenerAdmin.stopListener(off);
		assertTrue(new File(done, "FilePolling.1.old.txt").exists());
		// Cleanup at startup removes the old done and error files; the recent file and fresh.txt
		// remain.
		ServerListenerIf listener = ListenerAdmin.addListener("webMethods/FilePolling", props(in, "cleanUpService", "test.net:cleanup"));
		waitFor(() -> (count(done) == 2) && (count(error) == 0));
		assertTrue(recent.exists());
		// The cleanup service gets the original name without the "FilePolling.n." prefix, and the
		// content as a stream.
		assertEquals("old done", cleaned.get("old.txt"));
		assertEquals("old error", cleaned.get("err.txt"));
		ListenerAdmin.stopListener(listener);
	}

	@Test
	public void clusterLockFiles() throws Exception
	{
		File in = tmp.newFolder("in");
		// A lock file without its data file is removed.
		File stale = write(in, "gone.csv.lck", "");
		File held = write(in, "held.csv", "x");
		File lock = write(in, "held.csv.lck", "");
		lock.setLastModified(System.currentTimeMillis() + 60000);
		File done = new File(tmp.getRoot(), "done");
		ServerListenerIf listener;
		// A lock held by this JVM stands for another node; while it is held, held.csv stays in
		// place.
		try (RandomAccessFile raf = new RandomAccessFile(lock, "rw"); FileLock other = raf.getChannel().lock()) {
			listener = ListenerAdmin.addListener("webMethods/FilePolling", props(in, "clusterEnabled", "yes", "lockFileExtension", "lck"));
			waitFor(() -> !stale.exists());
			Thread.sleep(1500); // a polling cycle while the other node holds the lock
			assertTrue(held.exists());
		}
		// Once released, the file is processed and its lock file removed.
		waitFor(() -> (count(done) == 1) && !lock.exists());
		ListenerAdmin.stopListener(listener);
	}

	@Test
	public void listenerErrors() throws Exception
	{
		File in = tmp.newFolder("in");
		File other = tmp.newFolder("other");
		File work = new File(tmp.getRoot(), "work");
		// Each setting must fail with exactly this message. A null value stands for a setting that
		// is left out.
		Object[][] cases = {
			{"Must provide Monitoring Directory", props(in, "monitorDir", null)},
			{"Must provide User Name", props(in, "runUser", null)},
			{"Must provide Processing service", props(in, "processingService", null)},
			{"Invalid processing service test.net:none", props(in, "processingService", "test.net:none")},
			{"Invalid Cleanup service test.net:none", props(in, "cleanUpService", "test.net:none")},
			{"Monitoring Directory does not exist", props(new File(in, "no"))},
			{"Working Directory does not exist", props(in, "workDir", new File(in, "no").getPath())},
			{"Completion Directory does not exist or can not be created", props(in, "completionDir", new File(in, "no").getPath())},
			{"Error Directory does not exist or can not be created", props(in, "errorDir", new File(in, "no").getPath())},
			{"Invalid Working Directory", props(in, "workDir", in.getPath())},
			{"Invalid Completion Directory", props(in, "completionDir", work.getPath())},
			{"Invalid Error Directory", props(in, "errorDir", work.getPath(), "completionDir", other.getPath())},
		};
		for (Object[] c : cases) {
			Values props = (Values)c[1];
			for (String key : props.getValueKeys()) {
				if (props.get(key) == null) {
					props.remove(key);
				}
			}
			try {
				ListenerAdmin.addListener("webMethods/FilePolling", props);
				fail((String)c[0]);
			}
			catch (ServerListenerException e) {
				assertEquals(c[0], e.getMessage());
			}
		}
	}

	/**
	 * create makes a new instance per file, so the registered one serves only as a prototype.
	 * processMessage records the file, deletes the working copy and alerts the directory listener.
	 */
	static class Transaction implements FilePollingTransactionIf
	{
		FilePollingListener.ChildListener dir;
		FileInfo info;

		public FilePollingTransactionIf create(FilePollingListener.ChildListener dir, FileInfo info, File completionDir,
			File errorDir, String defaultContentType, BaseService baseService, boolean NFSDirectories)
		{
			Transaction t = new Transaction();
			t.dir = dir;
			t.info = info;
			return t;
		}

		public void processMessage(long time)
		{
			processed.put("mine:" + info.getOriginalFile().getName(), processed.get("good.txt"));
			info.getDestinationFile().delete();
			dir.alert();
		}

		public void setAuthorize(String user) {}
		public void setListenerKey(String key) {}
	}

	static class CleanUp implements FilePollingCleanUpIf
	{
		File file;

		public FilePollingCleanUpIf create(File file, File originalFile, boolean isError, BaseService baseService, LockFile lockFile)
		{
			CleanUp c = new CleanUp();
			c.file = file;
			return c;
		}

		public void processMessage(long timeout)
		{
			cleaned.put("mine:" + file.getName(), "");
			file.delete();
		}

		public void setAuthorize(String acl) {}
		public void setListenerKey(String key) {}
	}

	@Test
	public void registeredImplementationsComeBeforeTheDefault() throws Exception
	{
		File in = tmp.newFolder("in");
		File done = tmp.newFolder("done");
		// A time of 0 makes the file old enough for cleanup at startup.
		write(done, "FilePolling.9.mine.txt", "x").setLastModified(0);
		assertTrue(FilePollingTransactionFactory.register("mine", new Transaction()));
		assertTrue(FilePollingCleanUpFactory.register("mine", new CleanUp()));
		try {
			write(in, "r.txt", "x");
			ServerListenerIf listener = ListenerAdmin.addListener("webMethods/FilePolling", props(in));
			waitFor(() -> processed.containsKey("mine:r.txt") && cleaned.containsKey("mine:FilePolling.9.mine.txt"));
			ListenerAdmin.stopListener(listener);
		}
		finally {
			// Unregistered in finally so later tests get the default implementations. A second
			// unregistry then returns false.
			assertTrue(FilePollingTransactionFactory.unregistry("mine"));
			assertTrue(FilePollingCleanUpFactory.unregistry("mine"));
		}
		assertFalse(FilePollingTransactionFactory.unregistry("mine"));
		write(in, "s.txt", "x");
		ServerListenerIf listener = ListenerAdmin.addListener("webMethods/FilePolling", props(in));
		// With "mine" gone, the default transaction runs the test service again.
		waitFor(() -> processed.containsKey("s.txt"));
		ListenerAdmin.stopListener(listener);
	}
}
