/*
 * Tests the generate services for FF Schemas: saving XML into the test package and reading it
 * back, deleting, reporting faulty XML, and refusing unknown packages or nodes of the wrong kind.
 * Faults in the XML come back in the pipeline as "saved" set to "false", with a String array under
 * ERROR_KEY. An unknown or disabled package, a missing schema or a node of another kind is
 * expected to throw a ServiceException instead.
 */
package pub.flatFile;

import static org.junit.Assert.*;
import static pub.flatFile.FFTestSupport.*;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.NodeUtil;

import java.util.Arrays;

import org.junit.Test;

public class GenerateSchemaTest
{
	/**
	 * getFFSchemaAsXML leaves the XML under FF_XML_KEY and throws for a name that is no FF Schema.
	 */
	static String xmlOf(String name) throws Exception
	{
		IData pipeline = pipe(generate.SCHEMA_NAME_KEY, name);
		generate.getFFSchemaAsXML(pipeline);
		return (String)ValuesEmulator.get(pipeline, generate.FF_XML_KEY);
	}

	static String errors(IData pipeline)
	{
		// Joins the errors into one string for contains checks; a missing array prints as "null",
		// so those checks fail.
		return Arrays.toString((String[])ValuesEmulator.get(pipeline, generate.ERROR_KEY));
	}

	@Test
	public void saveReadAndSaveAgainGivesTheSameSchema() throws Exception
	{
		assertEquals("true", ValuesEmulator.get(saveSchema("test.schema:a", exampleXML()), "saved"));
		String xml = xmlOf("test.schema:a");
		assertTrue(xml, xml.contains("<Name>ITM</Name>") && xml.contains("<FieldDelimiter>,</FieldDelimiter>"));
		// Reading and saving again must round-trip: the second schema reads back as the very same
		// text.
		assertEquals("true", ValuesEmulator.get(saveSchema("test.schema:b", xml), "saved"));
		assertEquals(xml, xmlOf("test.schema:b"));
	}

	@Test
	public void deleteFFSchema() throws Exception
	{
		saveSchema("test.schema:gone", exampleXML());
		IData pipeline = pipe(generate.SCHEMA_NAME_KEY, "test.schema:gone");
		generate.deleteFFSchema(pipeline);
		assertEquals("true", ValuesEmulator.get(pipeline, "deleted"));
		assertNull(NodeUtil.getNode("test.schema:gone"));
		// A second delete reports "false" instead of failing.
		generate.deleteFFSchema(pipeline);
		assertEquals("false", ValuesEmulator.get(pipeline, "deleted"));
		IData dict = pipe(generate.DICT_NAME_KEY, "test.schema:dict", generate.PACKAGE_NAME_KEY, PKG);
		generate.createFFDictionary(dict);
		pipeline = pipe(generate.SCHEMA_NAME_KEY, "test.schema:dict");
		// deleteFFSchema refuses a dictionary: it reports "false" and the node stays.
		generate.deleteFFSchema(pipeline);
		assertEquals("false", ValuesEmulator.get(pipeline, "deleted"));
		assertNotNull(NodeUtil.getNode("test.schema:dict"));
	}

	@Test
	public void faultySchemasAreReported() throws Exception
	{
		// Each part is wrong in one way: an unknown delimiter notation, MinLength 5 over MaxLength
		// 2, a second element with no name, g twice, A defined twice, a third definition with no
		// name, a usage of the undefined Z with MinOccurs 2 over MaxOccurs 1, and undefined
		// default and floating records.
		String xml = "<FFSchema><RecordDelimiter>xy</RecordDelimiter><DefaultRecord>D</DefaultRecord><FloatingRecord>F</FloatingRecord>"
			+ "<RecordDefinition><Name>A</Name><Element><Name>f</Name><MinLength>5</MinLength><MaxLength>2</MaxLength></Element>"
			+ "<Element><MaxLength>1</MaxLength></Element><Element><Name>g</Name></Element><Element><Name>g</Name></Element></RecordDefinition>"
			+ "<RecordDefinition><Name>A</Name></RecordDefinition><RecordDefinition/>"
			+ "<RecordUsage><Name>Z</Name><MinOccurs>2</MinOccurs><MaxOccurs>1</MaxOccurs></RecordUsage></FFSchema>";
		IData out = saveSchema("test.schema:bad", xml);
		assertEquals("false", ValuesEmulator.get(out, "saved"));
		assertNull(NodeUtil.getNode("test.schema:bad"));
		String errors = errors(out);
		for (String e : new String[] {"unknown delimiter notation xy", "MinLength 5 is over MaxLength 2", "element 2 has no name",
			"two elements are named g", "two records are named A", "record definition 3 has no name", "record usage Z names no defined record",
			"MinOccurs 2 is over MaxOccurs 1", "default record D is not defined", "floating record F is not defined"}) {
			assertTrue(errors, errors.contains(e));
		}
		// at most maxNumOfErrors; only checked: named errors and nothing saved; GEFEG: a shared name is a warning
		out = pipe(generate.SCHEMA_NAME_KEY, "test.schema:bad", generate.FF_XML_KEY, xml, generate.MAX_ERR_KEY, "2",
			generate.FORCE_NO_SAVE_KEY, "false");
		generate.saveXMLAsFFSchema(out);
		String[] list = (String[])ValuesEmulator.get(out, generate.ERROR_KEY);
		// The limit of 2 caps the list, and each entry starts with the schema name and ": ".
		assertEquals(2, list.length);
		assertTrue(list[0].startsWith("test.schema:bad: "));
		// With this leading XML comment, the duplicate element names become a warning under
		// WARNING_KEY and the save succeeds.
		out = saveSchema("test.schema:gefeg", "<!-- GEFEG EDIFIX --><FFSchema><RecordDefinition><Name>A</Name>"
			+ "<Element><Name>g</Name></Element><Element><Name>g</Name></Element></RecordDefinition></FFSchema>");
		assertEquals("true", ValuesEmulator.get(out, "saved"));
		assertTrue(Arrays.toString((String[])ValuesEmulator.get(out, generate.WARNING_KEY)).contains("two elements are named g"));
		// A root other than FFSchema is reported with the path /FFSchema in the error text.
		out = saveSchema("test.schema:none", "<Other/>");
		assertEquals("false", ValuesEmulator.get(out, "saved"));
		assertTrue(errors(out), errors(out).contains("/FFSchema"));
	}

	@Test
	public void schemaServiceErrors() throws Exception
	{
		PackageManager.addPackage("FFTestOff", false);
		String[][] cases = {{"FFTestNone", "Package FFTestNone does not exist"}, {"FFTestOff", "Package FFTestOff is not enabled"}};
		for (String[] c : cases) {
			try {
				// An unknown or disabled package makes the save throw, not report "saved" as
				// "false".
				generate.saveXMLAsFFSchema(pipe(generate.SCHEMA_NAME_KEY, "test.schema:x", generate.PACKAGE_NAME_KEY, c[0],
					generate.FF_XML_KEY, exampleXML()));
				fail();
			}
			catch (ServiceException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
		try {
			xmlOf("test.schema:unknown");
			fail();
		}
		catch (ServiceException e) {
			assertEquals("FF Schema test.schema:unknown does not exist", e.getMessage());
		}
		// A dictionary node is needed to get the error for reading a node of the wrong kind as a
		// schema.
		generate.createFFDictionary(pipe(generate.DICT_NAME_KEY, "test.schema:aDict", generate.PACKAGE_NAME_KEY, PKG));
		try {
			xmlOf("test.schema:aDict");
			fail();
		}
		catch (ServiceException e) {
			assertEquals("test.schema:aDict is not an FF Schema", e.getMessage());
		}
	}
}
