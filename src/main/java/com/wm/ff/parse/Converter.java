/*
 * Turns an IData tree into flat file text by following the schema's record usages. cvtToString
 * builds one Converter that holds the options. writeRecords picks the record values at one level
 * and matches each key to a usage. writeRecord then writes that record's fields, its ID and its
 * record terminator, and afterwards reads child records from the same record's values. Each field
 * value passes through composite for its subfields, through check for errors when signalError is
 * set, and through the record parser's releaseValue for escaping, and all text goes to the
 * FFDataSink.
 */
package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ff.parse.io.FFDataSink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes values as flat file records with an FF Schema.
 */
public class Converter
{
	private FFDataSink sink;
	/**
	 * Gives the field position at which a record's name is written as its ID.
	 */
	private interfaces.RecordIdentifier ri;
	private interfaces.RecordParser rp;
	private DelimiterHolder delimiters;
	private boolean removeEmptyField;
	private boolean removeEmptySubField;
	/**
	 * find matches this usage at any level after the level's own usages and the floating record;
	 * its records are written without an ID.
	 */
	private NodeUsage defaultRecord;
	private boolean sort;
	/**
	 * The floating record usage, which find matches at any level before the default record.
	 */
	private NodeUsage floatUsage;
	/**
	 * When false, check returns at once and records the schema lacks are skipped without any entry
	 * in errorArray.
	 */
	private boolean signalError;

	private Converter(FFDataSink sink, interfaces.RecordIdentifier ri, interfaces.RecordParser rp,
		DelimiterHolder delimiters, boolean removeEmptyField, boolean removeEmptySubField,
		NodeUsage defaultRecord, boolean sort, NodeUsage floatUsage, boolean signalError)
	{
		this.sink = sink;
		this.ri = ri;
		this.rp = rp;
		this.delimiters = delimiters;
		this.removeEmptyField = removeEmptyField;
		this.removeEmptySubField = removeEmptySubField;
		this.defaultRecord = defaultRecord;
		this.sort = sort;
		this.floatUsage = floatUsage;
		this.signalError = signalError;
	}

	/**
	 * Writes the records of the values: in their order, or with sort in the schema's; each
	 * record with its ID (none for the default record), its fields in definition order, then
	 * its child records. With signalError a missing mandatory field, a value over its maximum
	 * length or a record that the schema lacks goes into the record's <code>errorArray</code>.
	 */
	public static void cvtToString(FFDataSink sink, String encoding, IData values,
		interfaces.NodeUsageContainer onc, interfaces.RecordIdentifier ri, interfaces.RecordParser rp,
		DelimiterHolder delimiters, boolean removeEmptyField, boolean removeEmptySubField,
		NodeUsage defaultRecord, boolean sort, NodeUsage floatUsage, boolean signalError)
		throws IOException
	{
		// Starts at the schema's top usages with top set, so only records named at the top level
		// can be reported as undefined.
		new Converter(sink, ri, rp, delimiters, removeEmptyField, removeEmptySubField,
			defaultRecord, sort, floatUsage, signalError).writeRecords(values, onc.getNodeUsages(), true);
	}

	private void writeRecords(IData values, List<NodeUsage> usages, boolean top) throws IOException
	{
		// Keys and values are copied first so that sorting can pick them by index in schema order
		// before anything is written.
		List<String> keys = new ArrayList<String>();
		List<Object> items = new ArrayList<Object>();
		IDataCursor cur = values.getCursor();
		while (cur.next()) {
			keys.add(cur.getKey());
			items.add(cur.getValue());
		}
		cur.destroy();
		List<Integer> order = new ArrayList<Integer>();
		// Sort takes every key that matches each usage, in usage order. Example: usages A, B and
		// keys B, X, A, B give the order 2, 0, 3, 1, with X last because it matches no usage.
		if (sort) {
			for (NodeUsage u : usages) {
				for (int i = 0; i < keys.size(); i++) {
					if (keys.get(i).equals(u.getName()) && !order.contains(i)) {
						order.add(i);
					}
				}
			}
		}
		// Keys that match no usage, or all keys when sort is off, follow in their original order.
		for (int i = 0; i < keys.size(); i++) {
			if (!order.contains(i)) {
				order.add(i);
			}
		}
		for (int i : order) {
			String key = keys.get(i);
			Object item = items.get(i);
			// Plain field values held in the same record are skipped here; only IData and IData[]
			// values can be records.
			if (!(item instanceof IData) && !(item instanceof IData[])) {
				continue;
			}
			NodeUsage usage = find(usages, key);
			IData[] records = (item instanceof IData) ? new IData[] {(IData)item} : (IData[])item;
			for (IData record : records) {
				if (usage != null) {
					writeRecord(usage, record);
				}
				else if (top && signalError && (record != null)) {
					signal(record, key, null, "record is not defined in the schema");
				}
			}
		}
	}

	/**
	 * Usages of this level win over the floating record, which wins over the default record; null
	 * where none has the name.
	 */
	private NodeUsage find(List<NodeUsage> usages, String name)
	{
		for (NodeUsage u : usages) {
			if (u.getName().equals(name)) {
				return u;
			}
		}
		if ((floatUsage != null) && floatUsage.getName().equals(name)) {
			return floatUsage;
		}
		return ((defaultRecord != null) && defaultRecord.getName().equals(name)) ? defaultRecord : null;
	}

	private void writeRecord(NodeUsage usage, IData record) throws IOException
	{
		// The resolved definition gives the element list, and each element is resolved again so
		// that dictionary references are followed field by field.
		List<NodeDefinition> elements = usage.getDefinition().resolve().getChildren();
		List<String> fields = new ArrayList<String>();
		List<Integer> minLengths = new ArrayList<Integer>();
		IDataCursor rc = record.getCursor();
		for (NodeDefinition e : elements) {
			NodeDefinition def = e.resolve();
			Object value = IDataUtil.get(rc, e.getName());
			String text;
			if (def.getType() == NodeDefinition.COMPOSITE) {
				IData[] parts = (value instanceof IData) ? new IData[] {(IData)value} :
					(value instanceof IData[]) ? (IData[])value : new IData[0];
				String[] texts = new String[parts.length];
				for (int i = 0; i < parts.length; i++) {
					texts[i] = composite(def, parts[i], record, usage.getName(), e.getName());
				}
				text = join(texts, delimiters.getRepeatFieldDelimiter());
				// With no composite value the text is empty, and the empty string is still checked
				// so that a missing mandatory composite is reported.
				if (parts.length == 0) {
					check(def, "", record, usage.getName(), e.getName());
				}
			}
			else {
				// A String[] is a repeating field: each part is checked and escaped on its own,
				// then the parts are joined with the repeat delimiter, or with nothing where it is
				// -1.
				String[] parts = (value instanceof String[]) ? (String[])value :
					new String[] {(value == null) ? "" : value.toString()};
				for (int i = 0; i < parts.length; i++) {
					check(def, parts[i], record, usage.getName(), e.getName());
					parts[i] = rp.releaseValue(parts[i], delimiters);
				}
				text = join(parts, delimiters.getRepeatFieldDelimiter());
			}
			fields.add(text);
			// minLengths stays parallel to fields, so each written field gets the minimum of its
			// own definition.
			minLengths.add(def.getMinLength());
		}
		rc.destroy();
		int idPos = -1;
		// The default record has no ID, so idPos stays -1, which also lets removeEmptyField drop
		// every trailing empty field.
		if ((defaultRecord == null) || !defaultRecord.getName().equals(usage.getName())) {
			idPos = ri.getIdPosition();
			// Example: with ID position 2 and the single field a, padding gives a and an empty
			// field, then the name is inserted, giving a, empty, name; the padding and the ID get
			// a minimum length of -1.
			while (fields.size() < idPos) {
				fields.add("");
				minLengths.add(-1);
			}
			fields.add(idPos, rp.releaseValue(usage.getName(), delimiters));
			minLengths.add(idPos, -1);
		}
		int count = fields.size();
		// Only trailing empty fields after the ID are dropped. Example: with idPos 1 and fields x,
		// NAME, empty, empty, count falls to 2.
		while (removeEmptyField && (count > idPos + 1) && (fields.get(count - 1).length() == 0)) {
			count--;
		}
		int[] delims = delimiters.getDelimiters();
		for (int i = 0; i < count; i++) {
			// The field delimiter goes between fields and not after the last one; where it is -1
			// the fields run together.
			if ((i > 0) && (delims[1] != -1)) {
				sink.write(String.valueOf((char)delims[1]));
			}
			sink.writeField(fields.get(i), minLengths.get(i));
		}
		// The record ends with CRLF, else with the record delimiter, else with nothing.
		sink.write(delimiters.useCRLF() ? "\r\n" : (delims[0] == -1) ? "" : String.valueOf((char)delims[0]));
		// Child records are read from the same record's values, after the parent's own line has
		// been written.
		writeRecords(record, usage.getNodeUsages(), false);
	}

	private String composite(NodeDefinition def, IData value, IData record, String recordName, String name)
	{
		List<NodeDefinition> children = def.getChildren();
		String[] subs = new String[children.size()];
		IDataCursor vc = value.getCursor();
		// Each subfield is checked under the path field/subfield and then escaped.
		for (int k = 0; k < subs.length; k++) {
			Object v = IDataUtil.get(vc, children.get(k).getName());
			subs[k] = (v == null) ? "" : v.toString();
			check(children.get(k).resolve(), subs[k], record, recordName, name + "/" + children.get(k).getName());
			subs[k] = rp.releaseValue(subs[k], delimiters);
		}
		vc.destroy();
		int count = subs.length;
		// Trailing empty subfields are dropped; all of them may go, which gives an empty
		// composite.
		while (removeEmptySubField && (count > 0) && (subs[count - 1].length() == 0)) {
			count--;
		}
		String[] kept = new String[count];
		System.arraycopy(subs, 0, kept, 0, count);
		return join(kept, delimiters.getDelimiters()[2]);
	}

	private void check(NodeDefinition def, String value, IData record, String recordName, String name)
	{
		if (!signalError) {
			return;
		}
		// An empty value is checked only for being mandatory, and the minimum length is not
		// checked when writing. A maximum of -1 means no limit; with a maximum of 3, abcd is
		// reported.
		if ((value.length() == 0) && def.isMandatory()) {
			signal(record, recordName, name, "mandatory field is missing");
		}
		else if ((def.getMaxLength() >= 0) && (value.length() > def.getMaxLength())) {
			signal(record, recordName, name, "longer than the maximum length " + def.getMaxLength());
		}
	}

	private static String join(String[] parts, int delim)
	{
		// Example: a and b with '+' give a+b; a delimiter of -1 gives ab.
		return String.join((delim == -1) ? "" : String.valueOf((char)delim), parts);
	}

	// adds an error to the record's errorArray
	private static void signal(IData record, String recordName, String fieldName, String message)
	{
		// fieldName is null for a record the schema lacks.
		Util.addValues(record, "errorArray", IDataFactory.create(new Object[][] {
			{"recordName", recordName}, {"fieldName", fieldName}, {"errorMessage", message}
		}), true);
	}
}
