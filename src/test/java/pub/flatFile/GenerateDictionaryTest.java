/*
 * Exercises the generate services for FF Dictionaries, each of which takes a pipeline and leaves
 * its outputs in it. The tests create, save from XML, read back as XML, list and read single
 * entries, update one entry, and delete. They also find references between schemas and
 * dictionaries, and check the error each service reports. Every dictionary and schema goes into
 * the test package that FFTestSupport adds when it loads. The namespace is static, so names must
 * stay distinct across tests. Failures that a service throws are checked by message through fails.
 * Faults found in the XML come back in the pipeline instead.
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

import pub.flatFileImpl;

public class GenerateDictionaryTest
{
	/**
	 * One entry of each kind: record ITM with element Sku, composite Money with Amount and
	 * Currency, and field Sku with a maximum length of 5.
	 */
	static final String DICT = "<FFDictionary><RecordDictionaryEntry><EntryName>ITM</EntryName><Definition>"
		+ "<Element><Name>Sku</Name></Element></Definition></RecordDictionaryEntry>"
		+ "<CompositeDictionaryEntry><EntryName>Money</EntryName><Definition><Element><Name>Amount</Name></Element>"
		+ "<Element><Name>Currency</Name></Element></Definition></CompositeDictionaryEntry>"
		+ "<FieldDictionaryEntry><EntryName>Sku</EntryName><Definition><MaxLength>5</MaxLength></Definition></FieldDictionaryEntry>"
		+ "</FFDictionary>";

	/**
	 * Finds the public static service of that name on generate and runs it on a pipeline built
	 * from the key and value pairs, then returns that same pipeline, now holding the outputs.
	 */
	static IData call(String service, Object... keysAndValues) throws Exception
	{
		IData pipeline = pipe(keysAndValues);
		generate.class.getMethod(service, IData.class).invoke(null, pipeline);
		return pipeline;
	}

	/**
	 * Reflection wraps what the service throws in an InvocationTargetException; the cause is cast
	 * to ServiceException, so any other kind of failure breaks the test with a ClassCastException.
	 */
	static String fails(String service, Object... keysAndValues) throws Exception
	{
		try {
			call(service, keysAndValues);
		}
		catch (java.lang.reflect.InvocationTargetException e) {
			return ((ServiceException)e.getCause()).getMessage();
		}
		// Reached only when the service returned normally.
		throw new AssertionError(service + " did not fail");
	}

	static IData saveDictionary(String name, String xml) throws Exception
	{
		return call("saveXMLAsFFDictionary", generate.DICT_NAME_KEY, name, generate.PACKAGE_NAME_KEY, PKG, generate.FF_XML_KEY, xml);
	}

	static String dictionaryXML(String name) throws Exception
	{
		return (String)ValuesEmulator.get(call("getFFDictionaryAsXML", generate.DICT_NAME_KEY, name), generate.FF_XML_KEY);
	}

	@Test
	public void createSaveReadListAndDeleteDictionaries() throws Exception
	{
		// A new dictionary lists an empty array of entry names, not null.
		call("createFFDictionary", generate.DICT_NAME_KEY, "test.dict:empty", generate.PACKAGE_NAME_KEY, PKG);
		assertEquals(0, ((String[])ValuesEmulator.get(call("listFFDictionaryEntries", generate.DICT_NAME_KEY, "test.dict:empty",
			generate.ENTRY_TYPE_KEY, "Record"), "EntryNames")).length);
		assertEquals("true", ValuesEmulator.get(saveDictionary("test.dict:a", DICT), "saved"));
		String xml = dictionaryXML("test.dict:a");
		// Saving the read-back XML under a second name and reading it again must give the
		// identical text, so reading and saving round-trip without change.
		assertEquals("true", ValuesEmulator.get(saveDictionary("test.dict:b", xml), "saved"));
		assertEquals(xml, dictionaryXML("test.dict:b"));
		// The entry XML holds only the named entry: Money and its Currency element, but nothing of
		// the Sku entries.
		String entry = (String)ValuesEmulator.get(call("getFFDictionaryEntryAsXML", generate.DICT_NAME_KEY, "test.dict:a",
			generate.ENTRY_NAME_KEY, "Money", generate.ENTRY_TYPE_KEY, "Composite"), generate.FF_XML_KEY);
		assertTrue(entry, entry.contains("<EntryName>Money</EntryName>") && entry.contains("<Name>Currency</Name>")
			&& !entry.contains("Sku"));
		assertArrayEquals(new String[] {"Sku"}, (String[])ValuesEmulator.get(call("listFFDictionaryEntries",
			generate.DICT_NAME_KEY, "test.dict:a", generate.ENTRY_TYPE_KEY, "Field"), "EntryNames"));
		// Deleting twice reports "true" and then "false" instead of failing, and the node is gone
		// after the first.
		assertEquals("true", ValuesEmulator.get(call("deleteFFDictionary", generate.DICT_NAME_KEY, "test.dict:b"), "deleted"));
		assertNull(NodeUtil.getNode("test.dict:b"));
		assertEquals("false", ValuesEmulator.get(call("deleteFFDictionary", generate.DICT_NAME_KEY, "test.dict:b"), "deleted"));
	}

	@Test
	public void schemasFollowTheirDictionaryEntries() throws Exception
	{
		saveDictionary("test.dict:shared", DICT);
		// The Sku element has no EntryName and still binds to the field entry Sku, as the later
		// update proves; Price names the composite entry Money explicitly.
		String schema = "<FFSchema><RecordDelimiter>\\n</RecordDelimiter><FieldDelimiter>,</FieldDelimiter><SubfieldDelimiter>:</SubfieldDelimiter>"
			+ "<RecordDefinition><Name>ITM</Name><Element><Name>Sku</Name><DictionaryName>test.dict:shared</DictionaryName></Element>"
			+ "<Element><Name>Price</Name><Type>Composite</Type><DictionaryName>test.dict:shared</DictionaryName><EntryName>Money</EntryName>"
			+ "</Element></RecordDefinition><RecordUsage><Name>ITM</Name><MaxOccurs>unbounded</MaxOccurs></RecordUsage></FFSchema>";
		assertEquals("true", ValuesEmulator.get(saveSchema("test.dict:schema", schema), "saved"));
		// With ',' between fields and ':' between subfields, ABC (3 characters, within 5) fills
		// Sku and "1:EUR" splits into Amount 1 and Currency EUR.
		IData parse = pipe("ffData", "ITM,ABC,1:EUR\n", "ffSchema", "test.dict:schema", "validate", "true");
		flatFileImpl.convertToValues(parse);
		assertEquals("true", ValuesEmulator.get(parse, "isValid"));
		// ITM is an array because its usage is unbounded, hence the index 0 in the path.
		assertEquals("EUR", get(parse, "ffValues/ITM/0/Price/Currency"));

		// Only the Sku field entry changes, to a maximum length of 2; the schema is not saved
		// again.
		IData update = call("updateFFDictionaryEntryFromXML", generate.DICT_NAME_KEY, "test.dict:shared", generate.FF_XML_KEY,
			"<FFDictionary><FieldDictionaryEntry><EntryName>Sku</EntryName><Definition><MaxLength>2</MaxLength></Definition>"
			+ "</FieldDictionaryEntry></FFDictionary>");
		assertEquals("true", ValuesEmulator.get(update, "saved"));
		// The same data now fails, since ABC has 3 characters, so parsing takes the dictionary's
		// current entries, not a copy made when the schema was saved.
		flatFileImpl.convertToValues(parse);
		assertEquals("false", ValuesEmulator.get(parse, "isValid"));

		// findReferences on a schema lists the dictionaries it uses with their package;
		// findDependants answers the reverse question for a dictionary.
		IData refs = call("findReferences", "name", "test.dict:schema");
		assertEquals(PKG, get(refs, "dependants/0/packageName"));
		assertEquals("test.dict:shared", get(refs, "dependants/0/name"));
		IData users = call("findDependants", "ffDictionaryName", "test.dict:shared");
		assertEquals("test.dict:schema", get(users, "dependants/0/name"));

		call("createDocumentType", "FlatFileSchema", "test.dict:schema", "PackageName", PKG, "DocumentTypeName", "test.dict:orderDoc");
		assertNotNull(NodeUtil.getNode("test.dict:orderDoc"));

		// One element now names a dictionary that does not exist and another an entry the
		// dictionary lacks; both are reported, so checking goes on past the first fault.
		IData bad = saveSchema("test.dict:badRef", schema.replace("<EntryName>Money</EntryName>", "<EntryName>Cash</EntryName>")
			.replace("<Name>Sku</Name><DictionaryName>test.dict:shared", "<Name>Sku</Name><DictionaryName>test.dict:none"));
		String errors = Arrays.toString((String[])ValuesEmulator.get(bad, generate.ERROR_KEY));
		assertTrue(errors, errors.contains("FF Dictionary test.dict:none used by Sku does not exist")
			&& errors.contains("FF Dictionary test.dict:shared has no Composite Cash"));
	}

	@Test
	public void dictionaryEntriesUseTheirOwnDictionary() throws Exception
	{
		// Zip and Phone point at the dictionary being defined, while Street has no dictionary;
		// Phone carries no EntryName and so is looked up as Phone.
		String xml = "<FFDictionary><RecordDictionaryEntry><EntryName>ADDR</EntryName><Definition><Element><Name>Street</Name></Element>"
			+ "<Element><Name>Zip</Name><DictionaryName>test.dict:own</DictionaryName></Element><Element><Name>Phone</Name>"
			+ "<Type>Composite</Type><DictionaryName>test.dict:own</DictionaryName></Element></Definition></RecordDictionaryEntry>"
			+ "<CompositeDictionaryEntry><EntryName>Phone</EntryName><Definition><Element><Name>Area</Name></Element>"
			+ "<Element><Name>Number</Name></Element></Definition></CompositeDictionaryEntry><FieldDictionaryEntry>"
			+ "<EntryName>Zip</EntryName><Definition><MaxLength>5</MaxLength></Definition></FieldDictionaryEntry></FFDictionary>";
		call("createFFDictionary", generate.DICT_NAME_KEY, "test.dict:own", generate.PACKAGE_NAME_KEY, PKG);
		assertEquals("true", ValuesEmulator.get(saveDictionary("test.dict:own", xml), "saved"));
		saveSchema("test.dict:ownSchema", "<FFSchema><RecordDelimiter>\\n</RecordDelimiter><FieldDelimiter>*</FieldDelimiter>"
			+ "<SubfieldDelimiter>-</SubfieldDelimiter><RecordDefinition><Name>ADDR</Name><DictionaryName>test.dict:own</DictionaryName>"
			+ "</RecordDefinition><RecordUsage><Name>ADDR</Name></RecordUsage></FFSchema>");
		// With '*' and '-' as delimiters, Zip gets 123456 (6 characters, over 5) and Phone splits
		// into 030 and 555.
		IData parse = pipe("ffData", "ADDR*Main St 1*123456*030-555\n", "ffSchema", "test.dict:ownSchema", "validate", "true");
		flatFileImpl.convertToValues(parse);
		assertEquals("555", get(parse, "ffValues/ADDR/Phone/Number"));
		// The over-long Zip does not stop parsing; it is recorded in the record's own errors list.
		assertEquals("invalid fields: Zip (longer than the maximum length 5)", get(parse, "ffValues/ADDR/errors/0/errorMessage"));

		// All references now point at test.dict:own2, which was never created, and the composite
		// is renamed Tel. The only error is the missing Phone, so Zip resolves against the entries
		// in the XML being saved, not against a stored dictionary.
		IData bad = saveDictionary("test.dict:own2", xml.replace("test.dict:own<", "test.dict:own2<")
			.replace("<EntryName>Phone</EntryName>", "<EntryName>Tel</EntryName>"));
		assertArrayEquals(new String[] {"FF Dictionary test.dict:own2 has no Composite Phone"},
			(String[])ValuesEmulator.get(bad, generate.ERROR_KEY));
	}

	@Test
	public void faultyDictionariesAreReported() throws Exception
	{
		// The first field entry has no EntryName and is reported by its position, counting from 1.
		// The second is named a and has no Definition, and the third repeats a with a MinLength
		// that is no number.
		String xml = "<FFDictionary><FieldDictionaryEntry><Definition/></FieldDictionaryEntry><FieldDictionaryEntry><EntryName>a</EntryName>"
			+ "</FieldDictionaryEntry><FieldDictionaryEntry><EntryName>a</EntryName><Definition><MinLength>x</MinLength></Definition>"
			+ "</FieldDictionaryEntry></FFDictionary>";
		IData out = saveDictionary("test.dict:bad", xml);
		assertEquals("false", ValuesEmulator.get(out, "saved"));
		String errors = Arrays.toString((String[])ValuesEmulator.get(out, generate.ERROR_KEY));
		for (String e : new String[] {"dictionary entry 1 has no EntryName", "dictionary entry a has no Definition",
			"two dictionary entries are named a", "a MinLength is not a number: x"}) {
			assertTrue(errors, errors.contains(e));
		}
		// With the error limit at 1, only the first error comes back, prefixed with the dictionary
		// name and ": ", and nothing is stored.
		out = call("saveXMLAsFFDictionary", generate.DICT_NAME_KEY, "test.dict:bad", generate.FF_XML_KEY, xml,
			generate.FORCE_NO_SAVE_KEY, "false", generate.MAX_ERR_KEY, "1");
		assertArrayEquals(new String[] {"test.dict:bad: dictionary entry 1 has no EntryName"},
			(String[])ValuesEmulator.get(out, generate.ERROR_KEY));
		assertNull(NodeUtil.getNode("test.dict:bad"));
	}

	@Test
	public void dictionaryServiceErrors() throws Exception
	{
		PackageManager.addPackage("FFTestDisabled", false);
		saveDictionary("test.dict:errs", DICT);
		// A schema node is needed to get the errors for a node of the wrong kind.
		saveSchema("test.dict:aSchema", FFTestSupport.exampleXML());
		String d = generate.DICT_NAME_KEY, p = generate.PACKAGE_NAME_KEY, n = generate.ENTRY_NAME_KEY, t = generate.ENTRY_TYPE_KEY;
		assertEquals("Package nope does not exist", fails("createFFDictionary", d, "x", p, "nope"));
		assertEquals("Package FFTestDisabled is not enabled", fails("createFFDictionary", d, "x", p, "FFTestDisabled"));
		assertEquals("FFDictionaryName and PackageName are required", fails("createFFDictionary", p, PKG));
		assertEquals("FF Dictionary test.dict:no does not exist", fails("getFFDictionaryAsXML", d, "test.dict:no"));
		assertEquals("test.dict:aSchema is not an FF Dictionary", fails("getFFDictionaryAsXML", d, "test.dict:aSchema"));
		// The lookup goes by type and name: Sku exists only as a Field and Money only as a
		// Composite, so asking under the other type fails.
		assertEquals("Record X is not defined in FF Dictionary test.dict:errs",
			fails("getFFDictionaryEntryAsXML", d, "test.dict:errs", n, "X", t, "Record"));
		assertEquals("Composite Sku is not defined in FF Dictionary test.dict:errs",
			fails("getFFDictionaryEntryAsXML", d, "test.dict:errs", n, "Sku", t, "Composite"));
		assertEquals("Field Money is not defined in FF Dictionary test.dict:errs",
			fails("getFFDictionaryEntryAsXML", d, "test.dict:errs", n, "Money", t, "Field"));
		assertEquals("EntryType must be Record, Composite or Field", fails("listFFDictionaryEntries", d, "test.dict:errs", t, "Other"));
		assertEquals("name is required", fails("findReferences"));
		assertEquals("Node test.dict:no does not exist", fails("findReferences", "name", "test.dict:no"));
		// The node exists but is of neither kind, which gives a different message from a missing
		// node.
		assertEquals("pub.xml:documentToXMLString is neither an FF Schema nor an FF Dictionary",
			fails("findReferences", "name", "pub.xml:documentToXMLString"));
		assertEquals("FF Dictionary test.dict:no does not exist", fails("findDependants", "ffDictionaryName", "test.dict:no"));
		assertEquals("test.dict:aSchema is not an FF Dictionary", fails("findDependants", "ffDictionaryName", "test.dict:aSchema"));
	}
}
