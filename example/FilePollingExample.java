// An example, not part of the package: it does the host's part of running WmFlatFile in the
// Integration Server stand-in (stubs/). It loads the package and runs its startup service,
// saves the example FF Schema, registers a processing service that converts each polled file
// with that schema, and runs a FilePolling listener on the directory named on the command line
// until the command is stopped.

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import pub.flatFile.generate;
import pub.flatFileImpl;
import wm.flatFile.admin;

/**
 * Sets up a host for the package, saves an FF Schema, registers a service that uses it, and starts
 * a listener on a directory. The main thread then blocks. For each polled file, the listener calls
 * examples:processOrders with the file's data in the pipeline. That service converts the data with
 * validation, prints it as XML, and sets errorMsg when the data is invalid. A shutdown hook stops
 * the listener before it shuts the package down.
 */
public class FilePollingExample
{
    public static void main(String[] args) throws Exception
    {
        // With no argument, polling/in relative to the working directory is used; mkdirs lets the
        // listener start even when the directory is new.
        File monitorDir = new File((args.length > 0) ? args[0] : "polling/in");
        monitorDir.mkdirs();
        Package pkg = PackageManager.addPackage("WmFlatFile", true);
        admin.startup(IDataFactory.create());

        String xml;
        // The schema XML must be on the classpath under /examples; otherwise in is null and
        // reading fails before anything is saved.
        try (InputStream in = FilePollingExample.class.getResourceAsStream("/examples/OrderSchema.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        IData save = IDataFactory.create(new Object[][] {
            {"FFSchemaName", "examples:OrderSchema"}, {"PackageName", "WmFlatFile"}, {"FFXML", xml}});
        generate.saveXMLAsFFSchema(save);
        // The services write their results into the IData they were given, so saved is read back
        // from save.
        System.out.println("FF Schema examples:OrderSchema saved: " + ValuesEmulator.get(save, "saved"));

        Namespace.current().putNode(new BaseService(pkg, "examples:processOrders", pipeline -> {
            // The listener's pipeline carries the file content under ffdata and its name under
            // originalFileName.
            IData convert = IDataFactory.create(new Object[][] {
                {"ffData", ValuesEmulator.get(pipeline, "ffdata")}, {"ffSchema", "examples:OrderSchema"},
                {"validate", "true"}});
            flatFileImpl.convertToValues(convert);
            IData print = IDataFactory.create(new Object[][] {
                {"document", IDataFactory.create(new Object[][] {{"ffValues", ValuesEmulator.get(convert, "ffValues")}})}});
            // The XML string comes back in print under xmldata.
            Service.doInvoke("pub.xml", "documentToXMLString", print);
            System.out.println(ValuesEmulator.get(pipeline, "originalFileName") + ":\n" + ValuesEmulator.get(print, "xmldata"));
            // isValid is compared as the string "false", so a missing value counts as valid.
            if ("false".equals(ValuesEmulator.get(convert, "isValid"))) {
                ValuesEmulator.put(pipeline, "errorMsg", "the data is not valid");
            }
        }));

        Values props = new Values();
        props.put("monitorDir", monitorDir.getPath());
        props.put("runUser", "Administrator");
        props.put("processingService", "examples:processOrders");
        props.put("filePollingInterval", "2");
        props.put("enabled", "true");
        ServerListenerIf listener = ListenerAdmin.addListener("webMethods/FilePolling", props);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                ListenerAdmin.stopListener(listener);
            }
            catch (InterruptedException e) {
                // stopping anyway
            }
            admin.shutdown(IDataFactory.create());
        }));
        System.out.println("Polling " + monitorDir.getAbsolutePath() + "; processed files go to "
            + new File(monitorDir.getAbsoluteFile().getParentFile(), "done") + " or error. Ctrl-C stops.");
        // A thread joining itself never returns, so the process runs until it is interrupted from
        // outside and the shutdown hook runs.
        Thread.currentThread().join();
    }
}
