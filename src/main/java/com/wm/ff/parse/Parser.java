package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.ff.parse.io.FFFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses flat file data into values with an FF Schema: records are named by their ID and
 * placed as the structure says; with validation, fields and records are checked. With
 * iterate, each call of parseDocument gives one top record with its children.
 */
public class Parser extends ParseStatus
{
	private InputStream in;
	private DocumentDefinition docDef;
	private boolean isBinaryData;
	private BufferedReader reader;
	private int recordNumber;
	private int errorCount;
	private boolean done;
	private boolean knownSeen;
	private Record pending;
	private List<Level> levels = new ArrayList<Level>();

	/**
	 * Holds the fields with the ID field already removed when the ID was known.
	 */
	private static class Record
	{
		int number;
		NodeUsage usage;
		List<List<List<String>>> fields;
	}

	// a record (or the schema) whose child records are being read
	private static class Level
	{
		interfaces.NodeUsageContainer container;
		IData values;
		String name;
		int number;
		int index = -1;
		int[] counts;

		Level(interfaces.NodeUsageContainer container, IData values, String name, int number)
		{
			this.container = container;
			this.values = values;
			this.name = name;
			this.number = number;
			this.counts = new int[container.getNodeUsages().size()];
		}
	}

	/**
	 * @param isBinaryData X12 BIN records hold binary data of the length that they give
	 */
	public Parser(InputStream in, String encoding, DocumentDefinition docDef, boolean isBinaryData)
	{
		this.in = in;
		this.encoding = encoding;
		this.docDef = docDef;
		this.isBinaryData = isBinaryData;
		// The record parser must be a DelimiterParser, or the cast throws.
		DelimiterParser p = (DelimiterParser)docDef.getRecordParser();
		delimiters = p.getDelimiters();
		releaseChar = p.getReleaseChar();
		quoteEscape = p.getQuotedReleaseChar();
		trueCRLF = p.useCRLF();
		dynamicDelimiters = docDef.getDelimiterExtractorContainer() instanceof EDIExtractor;
	}

	public boolean isDone()
	{
		return done;
	}

	/**
	 * Parses the data, or with iterate its next top record with its children.
	 */
	public IData parseDocument() throws IOException
	{
		// Errors are per call, so each iterate call reports only its own.
		errors.clear();
		IData results = IDataFactory.create();
		// The first call opens the data and sets up level 0 for the schema; later calls carry on
		// with the same levels.
		if (reader == null) {
			open();
			levels.add(new Level(docDef, results, null, 0));
		}
		// Level 0 gets the fresh results, so each call's top records land in a new IData.
		levels.get(0).values = results;
		boolean topPlaced = false;
		while (!done) {
			Record rec = (pending != null) ? pending : readRecord();
			pending = null;
			if (rec == null) {
				// At the end of the data the open levels are closed to report missing records.
				// When errorMax already stopped parsing, this is skipped.
				if (!done) {
					closeLevels(0);
				}
				done = true;
				break;
			}
			int[] found = find(rec.usage.getName());
			// With iterate, a second top-level record ends the call. It waits in pending for the
			// next call, and levels below the top are closed.
			if (iterate && topPlaced && (found != null) && (found[0] == 0)) {
				closeLevels(1);
				pending = rec;
				break;
			}
			place(rec, found);
			topPlaced |= (found != null) && (found[0] == 0);
		}
		// Without keepResults, records are still parsed and checked, but an empty IData is
		// returned.
		return keepResults ? results : IDataFactory.create();
	}

	private void open() throws IOException
	{
		reader = new BufferedReader(FFFactory.getReader(in, encoding));
		Object extractor = docDef.getDelimiterExtractorContainer();
		// Delimiters are taken from the first 512 characters, once. The mark covers the whole
		// head, so reset lets that head be read again as data.
		if (dynamicDelimiters && (formatInfo == null) && (extractor instanceof EDIExtractor)) {
			char[] head = new char[512];
			reader.mark(head.length);
			int n = readFully(head);
			reader.reset();
			DelimiterParser p = ((EDIExtractor)extractor).extract(new String(head, 0, n));
			if (p != null) {
				delimiters = p.getDelimiters();
				releaseChar = p.getReleaseChar();
				quoteEscape = p.getQuotedReleaseChar();
				// Extracted delimiters never use CRLF.
				trueCRLF = false;
			}
		}
	}

	// reads until the buffer is full or the data ends; the number of characters read
	private int readFully(char[] buffer) throws IOException
	{
		int n = 0;
		// read may return fewer characters than asked; Math.max keeps the final -1 out of the
		// count.
		for (int r = 0; (n < buffer.length) && (r != -1); n += Math.max(r, 0)) {
			r = reader.read(buffer, n, buffer.length - n);
		}
		return n;
	}

	/**
	 * The next record of a known name (or the default record), or null at the end of the data.
	 */
	private Record readRecord() throws IOException
	{
		// Records with an unknown ID and no default record are skipped, with an error depending on
		// the flags. The loop also ends once errorMax sets done.
		while (!done) {
			String[] raw = readRaw();
			if (raw == null) {
				return null;
			}
			Record rec = new Record();
			rec.number = ++recordNumber;
			rec.fields = docDef.getRecordParser().parseRecord(raw[0], this);
			// The binary data replaces the last field as one single value.
			if (raw[1] != null) {
				rec.fields.set(rec.fields.size() - 1, List.of(List.of(raw[1])));
			}
			int idPos = docDef.getRecordIdentifier().getIdPosition();
			// The ID is the first repetition of the field at idPos, with its subfields joined.
			String id = (idPos < rec.fields.size()) ? join(rec.fields.get(idPos).get(0)) : null;
			rec.usage = (id == null) ? null : (NodeUsage)docDef.getAllRecords().get(id);
			if (rec.usage != null) {
				// With the ID field removed, the rest line up with the record's definition.
				rec.fields.remove(idPos);
			}
			else {
				// For the default record, all fields stay, including the one at idPos.
				rec.usage = docDef.getRecordWithNoID();
			}
			if (rec.usage != null) {
				knownSeen = true;
				return rec;
			}
			if (!knownSeen) {
				if (reportErrorsAtStart) {
					addError(rec.number, id, null, "data before the first known record", null);
				}
			}
			else if (validation && reportUnexpectedSegments) {
				addError(rec.number, id, null, "unexpected record", null);
			}
		}
		return null;
	}

	/**
	 * The text of the next record, with its release and quote characters, and the data of
	 * a binary record; null at the end of the data.
	 */
	private String[] readRaw() throws IOException
	{
		// Leading whitespace is skipped, but a whitespace field delimiter is kept so an empty
		// first field survives.
		int c = reader.read();
		while (skipWhiteSpace && (c != -1) && Character.isWhitespace(c) && (c != delimiters[1])) {
			c = reader.read();
		}
		if (c == -1) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String binary = null;
		boolean quoted = false;
		int fieldCount = 0;
		for (; c != -1; c = reader.read()) {
			// Quote characters are kept in the text and only toggle the quoting, so delimiters
			// inside quotes do not end the record; parseRecord removes the quotes.
			if (quoted || (c == quoteEscape)) {
				quoted = (c == quoteEscape) ? !quoted : quoted;
			}
			else if (c == releaseChar) {
				sb.append((char)c);
				if ((c = reader.read()) == -1) {
					break;
				}
			}
			else if (c == delimiters[0]) {
				break;
			}
			sb.append((char)c);
			// At the second field delimiter of a "BIN" record, the text between "BIN" plus one
			// delimiter and this delimiter is the length. "BIN*12*" gives 12 characters read as
			// data. A non-numeric length throws NumberFormatException.
			if (isBinaryData && (c == delimiters[1]) && (++fieldCount == 2) && sb.toString().startsWith("BIN")) {
				// BIN, the length, then the data: read by its length
				char[] data = new char[Integer.parseInt(sb.substring(4, sb.length() - 1).trim())];
				readFully(data);
				binary = new String(data);
			}
		}
		// With CRLF only the '\r' before the '\n' is removed.
		if (trueCRLF && (sb.length() > 0) && (sb.charAt(sb.length() - 1) == '\r')) {
			sb.setLength(sb.length() - 1);
		}
		return new String[] {sb.toString(), binary};
	}

	/**
	 * The level and the child usage where a record of the name goes, the deepest first; null where
	 * it goes nowhere.
	 */
	private int[] find(String name)
	{
		if (name.equals(docDef.getFloatingRecord())) {
			return null;
		}
		for (int l = levels.size() - 1; l >= 0; l--) {
			Level lv = levels.get(l);
			List<NodeUsage> kids = lv.container.getNodeUsages();
			for (int j = Math.max(lv.index, 0); j < kids.size(); j++) {
				NodeUsage u = kids.get(j);
				boolean full = (j == lv.index) && (u.getMaxOccurs() != -1) && (lv.counts[j] >= u.getMaxOccurs());
				if (u.getName().equals(name) && !full) {
					return new int[] {l, j};
				}
			}
		}
		return null;
	}

	/**
	 * A record with no place goes into the deepest open level. It is an error there unless it is
	 * the floating record.
	 */
	private void place(Record rec, int[] found)
	{
		String name = rec.usage.getName();
		if (found == null) {
			// the floating record, or a record out of place: kept where the data stands
			Level lv = levels.get(levels.size() - 1);
			IData values = recordValues(rec, rec.usage);
			if (validation && !name.equals(docDef.getFloatingRecord())) {
				// The current usage having the same name means maxOccurs was exceeded.
				boolean repeated = (lv.index >= 0) && lv.container.getNodeUsages().get(lv.index).getName().equals(name);
				addError(rec.number, name, null, repeated ? "record occurs more often than allowed" :
					"record is not expected at this position", values);
			}
			Util.addValues(lv.values, name, values, false);
			return;
		}
		// Deeper levels are closed first, which reports their missing records.
		closeLevels(found[0] + 1);
		Level lv = levels.get(found[0]);
		List<NodeUsage> kids = lv.container.getNodeUsages();
		// The usages passed over on the way to the new one are checked against their minOccurs.
		checkMissing(lv, found[1]);
		lv.index = found[1];
		lv.counts[lv.index]++;
		NodeUsage usage = kids.get(lv.index);
		IData values = recordValues(rec, usage);
		// Stored as a list when more than one occurrence is allowed. Under iterate, a top record
		// is always single, since each call holds only one.
		Util.addValues(lv.values, name, values, (usage.getMaxOccurs() != 1) && !(iterate && (found[0] == 0)));
		// A level is opened only for records that can have children.
		if (!usage.getNodeUsages().isEmpty()) {
			levels.add(new Level(usage, values, name, rec.number));
		}
	}

	/**
	 * Leaves the levels from the given one down: their records whose minimum occurrences were not reached are errors.
	 */
	private void closeLevels(int from)
	{
		while (levels.size() > from) {
			Level lv = levels.remove(levels.size() - 1);
			checkMissing(lv, lv.container.getNodeUsages().size());
		}
	}

	// the usages from the current one up to (not including) the given one are left behind
	private void checkMissing(Level lv, int to)
	{
		List<NodeUsage> kids = lv.container.getNodeUsages();
		// Starts at the current usage, or at 0 before any.
		for (int k = Math.max(lv.index, 0); validation && (k < to); k++) {
			if (lv.counts[k] < kids.get(k).getMinOccurs()) {
				addError(lv.number, lv.name, null, "mandatory record " + kids.get(k).getName() + " is missing",
					(lv.name == null) ? null : lv.values);
			}
		}
	}

	/**
	 * The values of a record by its definition: fields as Strings (a list where they repeat),
	 * composites as records of their subfields; with validation its fields are checked.
	 */
	private IData recordValues(Record rec, NodeUsage usage)
	{
		IData values = IDataFactory.create();
		IDataCursor vc = values.getCursor();
		List<String[]> problems = new ArrayList<String[]>();
		List<NodeDefinition> elements = usage.getDefinition().resolve().getChildren();
		for (int i = 0; i < elements.size(); i++) {
			NodeDefinition e = elements.get(i);
			NodeDefinition def = e.resolve();
			// Missing trailing fields count as one empty repetition.
			List<List<String>> reps = (i < rec.fields.size()) ? rec.fields.get(i) : List.of(List.of(""));
			Object value = (def.getType() == NodeDefinition.COMPOSITE) ?
				compositeValue(def, reps, e.getName(), problems) : fieldValue(def, reps, e.getName(), problems);
			// A null value (an empty nullable field) is left out.
			if (value != null) {
				vc.last();
				vc.insertAfter(e.getName(), value);
			}
		}
		if (addRecordCount) {
			vc.last();
			vc.insertAfter("@record#", String.valueOf(rec.number));
		}
		vc.destroy();
		String name = usage.getName();
		// One error per problem, or a single one such as "invalid fields: A (mandatory field is
		// missing)".
		if (detailSyntaxErrors) {
			for (String[] p : problems) {
				addError(rec.number, name, p[0], p[1], values);
			}
		}
		else if (!problems.isEmpty()) {
			StringBuilder sb = new StringBuilder("invalid fields:");
			for (String[] p : problems) {
				sb.append(' ').append(p[0]).append(" (").append(p[1]).append(')');
			}
			addError(rec.number, name, null, sb.toString(), values);
		}
		return values;
	}

	private Object fieldValue(NodeDefinition def, List<List<String>> reps, String name, List<String[]> problems)
	{
		String[] parts = new String[reps.size()];
		boolean empty = true;
		for (int i = 0; i < parts.length; i++) {
			// The subfields of a simple field are joined back with the subfield delimiter.
			parts[i] = trim(join(reps.get(i)));
			check(def, parts[i], name, problems);
			empty &= (parts[i].length() == 0);
		}
		if (empty) {
			// An all-empty field is left out when nullable, else it is "".
			return isNullable ? null : "";
		}
		// One repetition gives a String, several give a String[].
		return (parts.length == 1) ? parts[0] : parts;
	}

	private Object compositeValue(NodeDefinition def, List<List<String>> reps, String name, List<String[]> problems)
	{
		List<IData> list = new ArrayList<IData>();
		for (List<String> subs : reps) {
			IData sub = IDataFactory.create();
			IDataCursor sc = sub.getCursor();
			boolean empty = true;
			List<NodeDefinition> children = def.getChildren();
			for (int k = 0; k < children.size(); k++) {
				String v = (k < subs.size()) ? trim(subs.get(k)) : "";
				empty &= (v.length() == 0);
				// When nullable, empty subfields are left out.
				if ((v.length() > 0) || !isNullable) {
					sc.last();
					sc.insertAfter(children.get(k).getName(), v);
				}
			}
			// Subfields are checked only when the composite has a value; an empty one is checked
			// once as a whole.
			for (int k = 0; !empty && (k < children.size()); k++) {
				check(children.get(k).resolve(), (k < subs.size()) ? trim(subs.get(k)) : "",
					name + "/" + children.get(k).getName(), problems);
			}
			sc.destroy();
			if (empty) {
				check(def, "", name, problems);
			}
			if (!empty || !isNullable) {
				list.add(sub);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		return (list.size() == 1) ? list.get(0) : list.toArray(new IData[0]);
	}

	private void check(NodeDefinition def, String value, String name, List<String[]> problems)
	{
		if (!validation) {
			return;
		}
		// An empty value is only checked for being mandatory; the length limits apply only to
		// non-empty values.
		if (value.length() == 0) {
			if (def.isMandatory()) {
				problems.add(new String[] {name, "mandatory field is missing"});
			}
		}
		else if (value.length() < def.getMinLength()) {
			problems.add(new String[] {name, "shorter than the minimum length " + def.getMinLength()});
		}
		else if ((def.getMaxLength() >= 0) && (value.length() > def.getMaxLength())) {
			problems.add(new String[] {name, "longer than the maximum length " + def.getMaxLength()});
		}
	}

	private String join(List<String> subfields)
	{
		return String.join((delimiters[2] == -1) ? "" : String.valueOf((char)delimiters[2]), subfields);
	}

	private String trim(String s)
	{
		// 1 strips leading, 2 trailing and 3 both; any other value keeps the text.
		switch (trimOption) {
			case 1 : return s.stripLeading();
			case 2 : return s.stripTrailing();
			case 3 : return s.strip();
			default : return s;
		}
	}

	private void addError(int number, String recordName, String fieldName, String message, IData values)
	{
		IData error = IDataFactory.create(new Object[][] {
			{"recordNumber", String.valueOf(number)}, {"recordName", recordName},
			{"fieldName", fieldName}, {"errorMessage", message}
		});
		errors.add(error);
		if (errorsInStruct && (values != null)) {
			Util.addValues(values, "errors", error, true);
		}
		// A positive errorMax stops parsing when reached; with 1, parsing stops at the first
		// error.
		if ((errorMax > 0) && (++errorCount >= errorMax)) {
			done = true;
		}
	}
}
