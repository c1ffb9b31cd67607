package pub;

import static org.junit.Assert.*;
import static pub.flatFile.FFTestSupport.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.Parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of the flatFileImpl services against the FF Schemas saved once in schemas(); every test
 * reads or writes through those schemas.
 */
public class FlatFileImplTest
{
	/**
	 * Two HDR records, each followed by its ITM children; Price is a composite of Amount and
	 * Currency split by ':'. The final \n must stay, or the round trip in
	 * convertToStringWritesTheParsedValuesBack no longer matches.
	 */
	static final String DATA = "HDR,1001,20261210\nITM,A-1,2,9.99:EUR\nITM,B-2,1,5.00:EUR\nHDR,1002,20261211\nITM,C-3,5,1.50:USD\n";
	/**
	 * Fixed-width X12 envelope; the tests swap its '*' and '~' to show the delimiters come from
	 * the envelope and not from the schema.
	 */
	static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *261210*1200*U*00401*000000001*0*P*>~";

	/**
	 * Runs once before all tests, which all depend on these schemas; asserting "saved" makes a bad
	 * schema fail here rather than in some later test.
	 */
	@BeforeClass
	public static void schemas() throws Exception
	{
		assertEquals("true", ValuesEmulator.get(saveSchema("test.ff:orders", exampleXML()), "saved"));
		// no structure, a default record, the ID in the second field, a record delimiter of \r\n
		assertEquals("true", ValuesEmulator.get(saveSchema("test.ff:plain", "<FFSchema><RecordDelimiter>\\r\\n</RecordDelimiter>"
			+ "<FieldDelimiter>;</FieldDelimiter><QuotedReleaseCharacter>\"</QuotedReleaseCharacter><RecordIdentifier>1</RecordIdentifier>"
			+ "<DefaultRecord>ANY</DefaultRecord><RecordDefinition><Name>ANY</Name><Element><Name>A</Name></Element>"
			+ "<Element><Name>B</Name><MinLength>3</MinLength></Element></RecordDefinition>"
			+ "<RecordDefinition><Name>R</Name><Element><Name>A</Name></Element><Element><Name>B</Name></Element></RecordDefinition>"
			+ "<RecordUsage><Name>R</Name><MaxOccurs>unbounded</MaxOccurs></RecordUsage>"
			+ "<RecordUsage><Name>ANY</Name><MaxOccurs>unbounded</MaxOccurs></RecordUsage></FFSchema>"), "saved"));
		// X12: delimiters from the envelope, a BIN record
		assertEquals("true", ValuesEmulator.get(saveSchema("test.ff:x12", "<FFSchema><RecordDelimiter>~</RecordDelimiter>"
			+ "<FieldDelimiter>*</FieldDelimiter><SubfieldDelimiter>></SubfieldDelimiter><EnvelopeDelimiters>true</EnvelopeDelimiters>"
			+ "<RecordDefinition><Name>ISA</Name></RecordDefinition><RecordDefinition><Name>BIN</Name>"
			+ "<Element><Name>Length</Name></Element><Element><Name>Data</Name></Element></RecordDefinition>"
			+ "<RecordDefinition><Name>IEA</Name><Element><Name>Count</Name></Element></RecordDefinition>"
			+ "<RecordUsage><Name>ISA</Name></RecordUsage><RecordUsage><Name>BIN</Name></RecordUsage>"
			+ "<RecordUsage><Name>IEA</Name></RecordUsage></FFSchema>"), "saved"));
	}

	/**
	 * Options are key/value pairs for the pipeline. ffData may be a String, a byte[] or an
	 * InputStream, and the outputs land in the returned pipeline.
	 */
	static IData parse(String schema, Object data, Object... options) throws Exception
	{
		IData pipeline = pipe(options);
		ValuesEmulator.put(pipeline, "ffData", data);
		ValuesEmulator.put(pipeline, "ffSchema", schema);
		flatFileImpl.convertToValues(pipeline);
		return pipeline;
	}

	/**
	 * Counterpart of parse: puts ffValues in the pipeline, and convertToString adds "string",
	 * "bytes" or "errorArray" to it.
	 */
	static IData write(String schema, IData values, Object... options) throws Exception
	{
		IData pipeline = pipe(options);
		ValuesEmulator.put(pipeline, "ffValues", values);
		ValuesEmulator.put(pipeline, "ffSchema", schema);
		flatFileImpl.convertToString(pipeline);
		return pipeline;
	}

	static String message(Exception e)
	{
		return e.getMessage();
	}

	@Test
	public void convertToValuesNamesRecordsAndNestsChildren() throws Exception
	{
		IData out = parse("test.ff:orders", DATA);
		assertEquals("1001", get(out, "ffValues/HDR/0/OrderNumber"));
		assertEquals("B-2", get(out, "ffValues/HDR/0/ITM/1/Sku"));
		assertEquals("USD", get(out, "ffValues/HDR/1/ITM/0/Price/Currency"));
	}

	@Test
	public void convertToStringWritesTheParsedValuesBack() throws Exception
	{
		IData out = write("test.ff:orders", (IData)get(parse("test.ff:orders", DATA), "ffValues"));
		assertEquals(DATA, ValuesEmulator.get(out, "string"));
	}

	@Test
	public void getSupportedEncodingsAndGetChar() throws Exception
	{
		IData pipeline = pipe();
		flatFileImpl.getSupportedEncodings(pipeline);
		assertTrue(Arrays.asList((String[])ValuesEmulator.get(pipeline, "encodings")).containsAll(
			Arrays.asList("UTF-8", "ISO-8859-1", "WM_JAVA-ISO8859-1")));
		assertEquals('*', flatFileImpl.getChar("*"));
		assertEquals('\n', flatFileImpl.getChar("\\n"));
		assertEquals('\t', flatFileImpl.getChar("\\t"));
		assertEquals('\\', flatFileImpl.getChar("\\\\"));
		assertEquals('A', flatFileImpl.getChar("\\u0041"));
		assertEquals(-1, flatFileImpl.getChar(""));
		assertEquals(-1, flatFileImpl.getChar(null));
	}

	@Test
	public void releaseQuotesRepeatsAndInputForms() throws Exception
	{
		// "?," is a released comma, so OrderNumber reads "10,01". The "|" separator turns the
		// Quantity "2|3" into a String[].
		IData out = parse("test.ff:orders", "HDR,10?,01\nITM,A,2|3,1:EUR\n".getBytes("UTF-8"), "RepeatingField_separator", "|");
		assertEquals("10,01", get(out, "ffValues/HDR/0/OrderNumber"));
		assertArrayEquals(new String[] {"2", "3"}, (String[])get(out, "ffValues/HDR/0/ITM/0/Quantity"));
		// getBytes("UTF-16") writes a byte order mark; the encoding has to be named for the stream
		// to be decoded.
		out = parse("test.ff:orders", new ByteArrayInputStream("HDR,1\n".getBytes("UTF-16")), "encoding", "UTF-16");
		assertEquals("1", get(out, "ffValues/HDR/0/OrderNumber"));
		// the default record, the ID in the second field, \r\n and the quoted release character of the schema
		out = parse("test.ff:plain", "x;R;\"1;2\"\r\ny;Q;z\r\n");
		assertEquals("1;2", get(out, "ffValues/R/0/B"));
		assertEquals("Q", get(out, "ffValues/ANY/0/B"));
	}

	@Test
	public void delimitersFromThePipelineWinAndAreChecked() throws Exception
	{
		// Pipeline delimiters use the same escapes as getChar and replace the schema's delimiters.
		IData delims = pipe("record", "!", "field", "\\t", "subfield", "/");
		IData out = parse("test.ff:orders", "HDR\t7!ITM\tS\t1\t2/USD!", "delimiters", delims);
		assertEquals("USD", get(out, "ffValues/HDR/0/ITM/0/Price/Currency"));
		// This delimiters document has no subfield, and the schema's ':' is not used in its place,
		// so 2 and USD are written with nothing between them.
		out = write("test.ff:orders", (IData)get(out, "ffValues"), "delimiters", pipe("record", "\\r\\n", "field", "|"));
		assertEquals("HDR|7\r\nITM|S|1|2USD\r\n", ValuesEmulator.get(out, "string"));
		try {
			// The same character may not serve as both record and field delimiter.
			parse("test.ff:orders", "HDR,1", "delimiters", pipe("record", ",", "field", ","));
			fail();
		}
		catch (ServiceException e) {
			assertTrue(message(e).contains("used twice"));
		}
		try {
			// On write the key is "Encoding"; é cannot be encoded in US-ASCII, so the delimiter is
			// refused.
			write("test.ff:orders", (IData)get(parse("test.ff:orders", DATA), "ffValues"), "Encoding", "US-ASCII",
				"delimiters", pipe("record", "\\u00e9"));
			fail();
		}
		catch (ServiceException e) {
			assertTrue(message(e).contains("cannot be written"));
		}
	}

	@Test
	public void ediEnvelopeDelimitersAndBinaryRecords() throws Exception
	{
		// Length 5 takes the next five characters a, |, b, !, c as Data, even though '|' and '!'
		// are the delimiters. The parse also has to get past the \r\n after the envelope.
		String data = ISA.replace('*', '|').replace('~', '!') + "\r\nBIN|5|a|b!c!IEA|1!";
		IData out = parse("test.ff:x12", data, "encoding", "WM_JAVA-ISO8859-1");
		assertEquals("a|b!c", get(out, "ffValues/BIN/Data"));
		assertEquals("1", get(out, "ffValues/IEA/Count"));
		// The UNA service string sets ':' '+' '.' '?' ' ' and '\'' for the rest of the data, so
		// "?+" is a released '+' and IEA's Count still reads 2.
		out = parse("test.ff:x12", "UNA:+.? 'ISA+x?+y'IEA+2'");
		assertEquals("2", get(out, "ffValues/IEA/Count"));
	}

	@Test
	public void validationOfFieldsAndRecords() throws Exception
	{
		// 11 digits are over the maximum of 10 and "2026" is under the minimum of 8. Sku and
		// Amount are empty, ZZZ is unknown, and NOTE sits under the second HDR.
		String bad = "HDR,12345678901,2026\nITM,,1\nHDR,9,20260101\nZZZ,1\nITM,S,1,:EUR\nNOTE,hi\nITM,T\n";
		// "both" puts the errors in the top-level list and also on each record that has them.
		IData out = parse("test.ff:orders", bad, "validate", "true", "returnErrors", "both");
		assertEquals("false", ValuesEmulator.get(out, "isValid"));
		String errors = Arrays.toString(messages((IData[])ValuesEmulator.get(out, "errors")));
		assertTrue(errors, errors.contains("OrderNumber (longer than the maximum length 10)"));
		assertTrue(errors, errors.contains("Date (shorter than the minimum length 8)"));
		assertTrue(errors, errors.contains("Sku (mandatory field is missing)"));
		assertTrue(errors, errors.contains("Price/Amount (mandatory field is missing)"));
		assertTrue(errors, errors.contains("unexpected record"));
		assertEquals("hi", get(out, "ffValues/HDR/1/NOTE/Text"));
		assertNotNull(get(out, "ffValues/HDR/0/ITM/0/errors"));
		// records out of their order, and a mandatory child record missing at the end
		out = parse("test.ff:orders", "ITM,S\nHDR,1\n", "validate", "true", "returnErrors", "asArray",
			"flags", pipe("reportUnexpectedSegments", "false"));
		errors = Arrays.toString(messages((IData[])ValuesEmulator.get(out, "errors")));
		assertTrue(errors, errors.contains("not expected at this position") && errors.contains("mandatory record ITM is missing"));
		// "asArray" keeps the errors off the records.
		assertNull(get(out, "ffValues/HDR/0/errors"));
		// detailed errors, and a parse that stops at maxErrors
		out = parse("test.ff:orders", bad, "validate", "true", "returnErrors", "asArray", "detailedErrors", "true", "maxErrors", "2");
		IData[] list = (IData[])ValuesEmulator.get(out, "errors");
		assertEquals(2, list.length);
		assertEquals("OrderNumber", ValuesEmulator.get(list[0], "fieldName"));
		assertEquals("1", ValuesEmulator.get(list[0], "recordNumber"));
		out = parse("test.ff:orders", DATA, "validate", "true");
		assertEquals("true", ValuesEmulator.get(out, "isValid"));
		assertNull(ValuesEmulator.get(out, "errors"));
	}

	static String[] messages(IData[] errors)
	{
		String[] m = new String[errors.length];
		for (int i = 0; i < m.length; i++) {
			m[i] = (String)ValuesEmulator.get(errors[i], "errorMessage");
		}
		return m;
	}

	@Test
	public void iterateGivesOneTopRecordACall() throws Exception
	{
		// Each call returns one top-level HDR with its children. ffIterator holds the Parser
		// between calls and is removed after the last record. resultAsArray keeps HDR an array of
		// one.
		IData pipeline = pipe("ffData", DATA, "ffSchema", "test.ff:orders", "iterate", "true", "flags", pipe("resultAsArray", "true"));
		flatFileImpl.convertToValues(pipeline);
		assertEquals("1001", get(pipeline, "ffValues/HDR/0/OrderNumber"));
		assertEquals(2, ((IData[])get(pipeline, "ffValues/HDR/0/ITM")).length);
		assertTrue(ValuesEmulator.get(pipeline, "ffIterator") instanceof Parser);
		flatFileImpl.convertToValues(pipeline);
		assertEquals("1002", get(pipeline, "ffValues/HDR/0/OrderNumber"));
		assertNull(ValuesEmulator.get(pipeline, "ffIterator"));
		// a missing child record is reported with the document that lacks it
		pipeline = pipe("ffData", "HDR,1\nHDR,2\nITM,S\n", "ffSchema", "test.ff:orders", "iterate", "true", "validate", "true",
			"returnErrors", "asArray");
		flatFileImpl.convertToValues(pipeline);
		assertEquals("[mandatory record ITM is missing]", Arrays.toString(messages((IData[])ValuesEmulator.get(pipeline, "errors"))));
		flatFileImpl.convertToValues(pipeline);
		assertEquals("true", ValuesEmulator.get(pipeline, "isValid"));
	}

	@Test
	public void parseOptions() throws Exception
	{
		// "junk" is skipped before the first known record. createIfNull turns the empty Date and
		// Quantity into "". @record# is 2 because the junk line counts.
		IData out = parse("test.ff:orders", "junk\n  HDR, 7 ,\nITM,S,,:X\n", "createIfNull", "true", "addRecordCount", "true",
			"flags", pipe("trimWhitespace", "both"));
		assertEquals("7", get(out, "ffValues/HDR/0/OrderNumber"));
		assertEquals("", get(out, "ffValues/HDR/0/Date"));
		assertEquals("", get(out, "ffValues/HDR/0/ITM/0/Quantity"));
		assertEquals("2", get(out, "ffValues/HDR/0/@record#"));
		// Without skipping whitespace, " HDR" is not an HDR record, so only one HDR remains. A
		// right trim keeps the leading space of " 7", and without createIfNull the empty Date
		// stays null.
		out = parse("test.ff:orders", " HDR,1\nHDR, 7 ,\n", "skipWhiteSpace", "false", "flags", pipe("trimWhitespace", "right"));
		assertEquals(" 7", get(out, "ffValues/HDR/0/OrderNumber"));
		assertEquals(1, ((IData[])get(out, "ffValues/HDR")).length);
		assertNull(get(out, "ffValues/HDR/0/Date"));
		// keepResults false is accepted here with validate true; the same option without validate
		// is refused in convertToValuesErrors.
		out = parse("test.ff:orders", "junk\nHDR,1\nITM,S\n", "validate", "true", "keepResults", "false", "returnErrors", "asArray",
			"flags", pipe("skipToFirstRecord", "false"));
		assertEquals("data before the first known record", messages((IData[])ValuesEmulator.get(out, "errors"))[0]);
		assertNull(get(out, "ffValues/HDR"));
	}

	@Test
	public void convertToValuesErrors() throws Exception
	{
		String[][] cases = {{"ffData is required"}, {"not java.lang.Integer"}, {"FF Schema test.ff:none does not exist"},
			{"keepResults can be false only"}, {"Unsupported encoding: NOPE"}, {"maxErrors must be a whole number, not x"}};
		// Each row pairs by index with cases: ffData, then schema, then options. An Integer is not
		// an accepted ffData form.
		Object[][] inputs = {{null, "test.ff:orders"}, {1, "test.ff:orders"}, {"a", "test.ff:none"},
			{"a", "test.ff:orders", "keepResults", "false"}, {"a", "test.ff:orders", "encoding", "NOPE"},
			{"a", "test.ff:orders", "maxErrors", "x"}};
		for (int i = 0; i < cases.length; i++) {
			Object[] in = inputs[i];
			try {
				parse((String)in[1], in[0], Arrays.copyOfRange(in, 2, in.length));
				fail(cases[i][0]);
			}
			catch (ServiceException e) {
				assertTrue(message(e), message(e).contains(cases[i][0]));
			}
		}
	}

	@Test
	public void convertToStringOptions() throws Exception
	{
		// sortInput writes R before ANY in the order of the schema's RecordUsage. "a;b" is quoted
		// because it holds the field delimiter, and the two repeats are joined by ^.
		IData out = write("test.ff:plain", pipe("ANY", pipe("A", "x", "B", "abc"), "R", pipe("A", "a;b", "B", new String[] {"2", "3"})),
			"sortInput", "true", "repeatFieldDelim", "^");
		assertEquals("\"a;b\";R;2^3\r\nx;abc\r\n", ValuesEmulator.get(out, "string"));
		// a quote in a quoted value is doubled, and read back as one
		out = write("test.ff:plain", pipe("R", pipe("A", "say \"hi;\"")));
		assertEquals("\"say \"\"hi;\"\"\";R\r\n", ValuesEmulator.get(out, "string"));
		assertEquals("say \"hi;\"", get(parse("test.ff:plain", ValuesEmulator.get(out, "string")), "ffValues/R/0/A"));
		// "S,1" is written with the release character as "S?,1". Left padding fills the empty Date
		// to its minimum of 8. The empty Currency keeps its trailing ':'.
		out = write("test.ff:orders", pipe("HDR", pipe("OrderNumber", "7", "ITM", pipe("Sku", "S,1", "Price", pipe("Amount", "1")))),
			"noEmptyTrailingFields", "false", "spacePad", "left", "returnAsBytes", "true", "Encoding", "UTF-16");
		assertEquals("HDR,7,        \nITM,S?,1,,1:\n", new String((byte[])ValuesEmulator.get(out, "bytes"), "UTF-16"));
		// With noEmptyTrailingSubFields the trailing ':' after Amount 1 is dropped, but the empty
		// trailing fields are kept.
		out = write("test.ff:orders", pipe("HDR", pipe("OrderNumber", "7", "ITM", pipe("Sku", "S", "Price", pipe("Amount", "1")))),
			"noEmptyTrailingFields", "false", "noEmptyTrailingSubFields", "true");
		assertEquals("HDR,7,\nITM,S,,1\n", ValuesEmulator.get(out, "string"));
		File file = File.createTempFile("ffout", ".txt");
		// Right padding turns Date "1" into "1" plus seven spaces, the minimum length 8.
		write("test.ff:orders", pipe("HDR", pipe("OrderNumber", "7", "Date", "1")), "outputFileName", file.getPath(), "spacePad", "right");
		assertEquals("HDR,7,1       \n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// the output file is closed when the delimiters are refused
		try {
			write("test.ff:orders", pipe("HDR", pipe()), "outputFileName", file.getPath(), "delimiters", pipe("record", ",", "field", ","));
			fail();
		}
		catch (ServiceException e) {
			// Linux only: no descriptor of this process may still point at the output file.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
			}
		}
		file.delete();
	}

	@Test
	public void convertToStringSignalsErrors() throws Exception
	{
		// The 9 characters are over the maximum of 8, OrderNumber is missing and BAD is unknown.
		// The string is still written without BAD, and the errors are gathered only in the
		// top-level errorArray.
		IData out = write("test.ff:orders", pipe("HDR", pipe("Date", "123456789"), "BAD", pipe("x", "1")), "signalError", "true");
		assertEquals("HDR,,123456789\n", ValuesEmulator.get(out, "string"));
		String errors = Arrays.toString(messages((IData[])ValuesEmulator.get(out, "errorArray")));
		assertTrue(errors, errors.contains("mandatory field is missing") && errors.contains("longer than the maximum length 8")
			&& errors.contains("record is not defined in the schema"));
		assertNull(get(out, "ffValues/HDR/errorArray"));
		try {
			write(null, pipe("HDR", pipe()));
			fail();
		}
		catch (ServiceException e) {
			assertEquals("ffSchema is required", message(e));
		}
	}
}
