package pub.flatFile;

import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Pipelines, a test package and the example FF Schema, for the tests. */
public class FFTestSupport
{
	/**
	 * Package that receives every FF Schema and FF Dictionary saved by the tests.
	 */
	public static final String PKG = "FFTest";

	static {
		// Runs once per JVM when the class loads, so the package exists and is enabled before any
		// save.
		PackageManager.addPackage(PKG, true);
	}

	/**
	 * Pairs arguments as key, value; an odd last key is dropped by the integer division.
	 */
	public static IData pipe(Object... keysAndValues)
	{
		Object[][] rows = new Object[keysAndValues.length / 2][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new Object[] {keysAndValues[2 * i], keysAndValues[2 * i + 1]};
		}
		return IDataFactory.create(rows);
	}

	/**
	 * A numeric path step indexes an IData[], and any other step is a key lookup, e.g.
	 * "ffValues/HDR/0/OrderNumber".
	 */
	public static Object get(IData data, String path)
	{
		Object value = data;
		for (String key : path.split("/")) {
			value = (value instanceof IData[]) ? ((IData[])value)[Integer.parseInt(key)] : ValuesEmulator.get((IData)value, key);
		}
		return value;
	}

	public static String exampleXML() throws Exception
	{
		// The resource must be on the test classpath; when it is missing, getResourceAsStream
		// returns null and this line fails.
		try (InputStream in = FFTestSupport.class.getResourceAsStream("/examples/OrderSchema.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Saves the XML as an FF Schema of the test package; the pipeline holds the outcome. */
	public static IData saveSchema(String name, String xml) throws Exception
	{
		IData pipeline = pipe(generate.SCHEMA_NAME_KEY, name, generate.PACKAGE_NAME_KEY, PKG, generate.FF_XML_KEY, xml);
		generate.saveXMLAsFFSchema(pipeline);
		return pipeline;
	}
}
