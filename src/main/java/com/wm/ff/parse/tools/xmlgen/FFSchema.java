/*
 * Converts an FF Schema between the parser's DocumentDefinition, this bean and its IData form. The
 * IData constructor reads the properties and reports bad delimiter notations, a bad
 * RecordIdentifier, unnamed or duplicate records, bad usages and undefined default or floating
 * records. The DocumentDefinition constructor turns the delimiter characters into notations and
 * copies the records and usages. getAsBoundClass reverses this: it builds a DelimiterParser and
 * binds the usage tree to the named record definitions.
 */
package com.wm.ff.parse.tools.xmlgen;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.ff.parse.DelimiterParser;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.EDIExtractor;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.Util;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The XML form of an FF Schema: the delimiters (in the notation of <code>Util.getChar</code>,
 * a record delimiter may be "\r\n"), or EnvelopeDelimiters "true" to take them from the EDI
 * envelope of the data; the field that holds a record's ID (RecordIdentifier, from 0); the
 * record definitions; the structure as record usages; the default and the floating record.
 */
public class FFSchema extends IDataBean
{
	/**
	 * This is the four-character notation of backslash, r, backslash, n, not the two control
	 * characters. Util.getChar cannot map it to a single char, so it is handled apart from the
	 * other notations.
	 */
	private static final String CRLF = "\\r\\n";

	private String recordDelimiter;
	private String fieldDelimiter;
	private String subfieldDelimiter;
	private String releaseCharacter;
	private String quotedReleaseCharacter;
	private String envelopeDelimiters;
	private String recordIdentifier;
	private String defaultRecord;
	private String floatingRecord;
	private Definition[] recordDefinition;
	private RecordUsage[] recordUsage;

	String[] properties()
	{
		return new String[] {"recordDelimiter", "fieldDelimiter", "subfieldDelimiter", "releaseCharacter",
			"quotedReleaseCharacter", "envelopeDelimiters", "recordIdentifier", "defaultRecord",
			"floatingRecord", "recordDefinition", "recordUsage"};
	}

	/**
	 * Reads the IData form and reports each problem to the collector.
	 */
	public FFSchema(IData data, ErrorCollector errors)
	{
		read(data, "FFSchema", errors);
		String[] notations = {recordDelimiter, fieldDelimiter, subfieldDelimiter, releaseCharacter, quotedReleaseCharacter};
		for (int i = 0; i < notations.length; i++) {
			// Only the record delimiter, at index 0, may use the CRLF notation. The same text in
			// any other delimiter is reported as unknown.
			if ((notations[i] != null) && (Util.getChar(notations[i]) == -1) && !((i == 0) && CRLF.equals(notations[i]))) {
				errors.addError("unknown delimiter notation " + notations[i]);
			}
		}
		// Blank defaults to 0. "unbounded" gives -1 through toInt and so is reported here as
		// negative.
		if (toInt(recordIdentifier, 0, "RecordIdentifier", errors) < 0) {
			errors.addError("RecordIdentifier must not be negative");
		}
		Set<String> names = new HashSet<String>();
		for (int i = 0; (recordDefinition != null) && (i < recordDefinition.length); i++) {
			Definition d = recordDefinition[i];
			// Record definitions in the XML carry no kind of their own, so it is set before check
			// runs.
			d.kind = NodeDefinition.RECORD;
			if (d.getName() == null) {
				errors.addError("record definition " + (i + 1) + " has no name");
				// A nameless record is left out of names, so usages cannot resolve to it.
				continue;
			}
			if (!names.add(d.getName())) {
				errors.addError("two records are named " + d.getName());
			}
			d.check(d.getName(), errors);
		}
		// Usages are checked only against the names collected above.
		RecordUsage.check(recordUsage, names, errors);
		if ((defaultRecord != null) && !names.contains(defaultRecord)) {
			errors.addError("default record " + defaultRecord + " is not defined");
		}
		if ((floatingRecord != null) && !names.contains(floatingRecord)) {
			errors.addError("floating record " + floatingRecord + " is not defined");
		}
	}

	public FFSchema(DocumentDefinition def)
	{
		DelimiterParser p = (DelimiterParser)def.getRecordParser();
		int[] delims = p.getDelimiters();
		// When the parser uses CRLF, the CRLF notation replaces delims[0].
		recordDelimiter = p.useCRLF() ? CRLF : notation(delims[0]);
		fieldDelimiter = notation(delims[1]);
		subfieldDelimiter = notation(delims[2]);
		releaseCharacter = notation(p.getReleaseChar());
		quotedReleaseCharacter = notation(p.getQuotedReleaseChar());
		// Only "true" or null is written. The reader accepts any case of "true".
		envelopeDelimiters = (def.getDelimiterExtractorContainer() instanceof EDIExtractor) ? "true" : null;
		recordIdentifier = String.valueOf(def.getRecordIdentifier().getIdPosition());
		defaultRecord = (def.getRecordWithNoID() == null) ? null : def.getRecordWithNoID().getName();
		floatingRecord = def.getFloatingRecord();
		List<Definition> records = new ArrayList<Definition>();
		for (Object usage : def.getAllRecords().values()) {
			records.add(new Definition(((NodeUsage)usage).getDefinition()));
		}
		recordDefinition = records.toArray(new Definition[0]);
		recordUsage = RecordUsage.of(def.getNodeUsages());
	}

	// the notation of a delimiter character
	private static String notation(int c)
	{
		switch (c) {
			case -1 : return null;
			case '\n' : return "\\n";
			case '\r' : return "\\r";
			case '\t' : return "\\t";
			case '\\' : return "\\\\";
			default : return ((c <= ' ') || (c > '~')) ? String.format("\\u%04x", c) : String.valueOf((char)c);
		}
	}

	public IData getAsIData(ErrorCollector errors)
	{
		return toIData();
	}

	/**
	 * The FF Schema node; a dictionary reference to nothing is reported to the collector.
	 */
	public DocumentDefinition getAsBoundClass(Namespace ns, Package pkg, NSName name, ErrorCollector errors)
	{
		boolean crlf = CRLF.equals(recordDelimiter);
		// For CRLF the parser gets '\n' as the record character together with the crlf flag.
		DelimiterParser p = new DelimiterParser(crlf ? '\n' : Util.getChar(recordDelimiter),
			Util.getChar(fieldDelimiter), Util.getChar(subfieldDelimiter), Util.getChar(releaseCharacter),
			Util.getChar(quotedReleaseCharacter), crlf);
		LinkedHashMap<String,NodeUsage> records = new LinkedHashMap<String,NodeUsage>();
		for (int i = 0; (recordDefinition != null) && (i < recordDefinition.length); i++) {
			Definition d = recordDefinition[i];
			// Each definition is wrapped in a NodeUsage of 0 to 1 keyed by name, and the
			// LinkedHashMap keeps the XML order. A repeated name replaces the earlier entry.
			records.put(d.getName(), new NodeUsage(d.getName(), d.getAsBoundClass(errors), 0, 1));
		}
		List<NodeUsage> usages = new ArrayList<NodeUsage>();
		// bind looks each usage's record up by name in records and fills usages recursively.
		RecordUsage.bind(recordUsage, records, usages, errors);
		// RecordIdentifier is parsed again here, so a bad value is reported a second time and
		// falls back to 0.
		return new DocumentDefinition(ns, pkg, name, p,
			"true".equalsIgnoreCase(envelopeDelimiters) ? new EDIExtractor() : null,
			toInt(recordIdentifier, 0, "RecordIdentifier", errors), records, usages, defaultRecord, floatingRecord);
	}
}
