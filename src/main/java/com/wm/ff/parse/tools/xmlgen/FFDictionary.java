/*
 * Converts an FF Dictionary between three forms: the parser's DocumentPartHolder node, this bean,
 * and the IData form that IDataBean reads and writes by property name. The DocumentPartHolder
 * constructor copies each entry out of a node, while the IData constructor reads the properties
 * and then checks the entries of each type for names and definitions. getAsBoundClass goes the
 * other way and builds a new DocumentPartHolder from the entries. FFSchema uses hasEntry to look
 * up entries by name and type.
 */
package com.wm.ff.parse.tools.xmlgen;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.ff.parse.DocumentPartHolder;
import com.wm.ff.parse.NodeDefinition;
import com.wm.lang.ns.NSName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * The XML form of an FF Dictionary: its record, composite and field entries.
 */
public class FFDictionary extends IDataBean
{
	private RecordDictionaryEntry[] recordDictionaryEntry;
	private CompositeDictionaryEntry[] compositeDictionaryEntry;
	private FieldDictionaryEntry[] fieldDictionaryEntry;

	String[] properties()
	{
		return new String[] {"recordDictionaryEntry", "compositeDictionaryEntry", "fieldDictionaryEntry"};
	}

	public FFDictionary()
	{
	}

	public FFDictionary(DocumentPartHolder dict)
	{
		// The three arrays are filled in record, composite, field order, the same order in which
		// hasEntry indexes them.
		recordDictionaryEntry = entries(dict, NodeDefinition.RECORD, new RecordDictionaryEntry[0], RecordDictionaryEntry::new);
		compositeDictionaryEntry = entries(dict, NodeDefinition.COMPOSITE, new CompositeDictionaryEntry[0], CompositeDictionaryEntry::new);
		fieldDictionaryEntry = entries(dict, NodeDefinition.FIELD, new FieldDictionaryEntry[0], FieldDictionaryEntry::new);
	}

	// the dictionary's entries of the type
	private static <T extends DictionaryEntry> T[] entries(DocumentPartHolder dict, short type, T[] empty,
		BiFunction<String,NodeDefinition,T> entry)
	{
		String[] names = dict.getAllNames(type);
		// Arrays.copyOf on the empty typed array gives an array of the right runtime type, with
		// names.length null slots. For example, three record names give a
		// RecordDictionaryEntry[3].
		T[] entries = Arrays.copyOf(empty, names.length);
		for (int i = 0; i < names.length; i++) {
			entries[i] = entry.apply(names[i], dict.getDefinition(names[i], type));
		}
		return entries;
	}

	/**
	 * Reads the IData form and reports each problem to the collector.
	 */
	public FFDictionary(IData data, ErrorCollector errors)
	{
		read(data, "FFDictionary", errors);
		check(recordDictionaryEntry, errors);
		check(compositeDictionaryEntry, errors);
		check(fieldDictionaryEntry, errors);
	}

	private static void check(DictionaryEntry[] entries, ErrorCollector errors)
	{
		Set<String> names = new HashSet<String>();
		// A null array, which read leaves when the IData has no such key, is treated as having no
		// entries.
		for (int i = 0; (entries != null) && (i < entries.length); i++) {
			String name = entries[i].getEntryName();
			if (name == null) {
				// The count starts at 1. A nameless entry never enters the set, so two nameless
				// entries give two such errors and no duplicate error.
				errors.addError("dictionary entry " + (i + 1) + " has no EntryName");
			}
			else if (!names.add(name)) {
				// Each call has its own set, so names need to be unique only within one entry
				// type. A record and a field may share a name.
				errors.addError("two dictionary entries are named " + name);
			}
			if (entries[i].getDefinition() == null) {
				errors.addError("dictionary entry " + name + " has no Definition");
			}
			else {
				// getDefinition stamps the entry's kind on the definition before it is checked.
				entries[i].getDefinition().check(name, errors);
			}
		}
	}

	public RecordDictionaryEntry[] getRecordDictionaryEntry() { return recordDictionaryEntry; }
	public CompositeDictionaryEntry[] getCompositeDictionaryEntry() { return compositeDictionaryEntry; }
	public FieldDictionaryEntry[] getFieldDictionaryEntry() { return fieldDictionaryEntry; }

	public void setRecordDictionaryEntry(RecordDictionaryEntry[] entries)
	{
		recordDictionaryEntry = entries;
	}

	public void setCompositeDictionaryEntry(CompositeDictionaryEntry[] entries)
	{
		compositeDictionaryEntry = entries;
	}

	public void setFieldDictionaryEntry(FieldDictionaryEntry[] entries)
	{
		fieldDictionaryEntry = entries;
	}

	public IData getAsIData(ErrorCollector errors)
	{
		return toIData();
	}

	/**
	 * The FF Dictionary node; a dictionary reference to nothing is reported to the collector.
	 */
	public DocumentPartHolder getAsBoundClass(Namespace ns, Package pkg, NSName name, ErrorCollector errors)
	{
		DocumentPartHolder dict = new DocumentPartHolder(ns, pkg, name);
		DictionaryEntry[][] all = {recordDictionaryEntry, compositeDictionaryEntry, fieldDictionaryEntry};
		for (DictionaryEntry[] entries : all) {
			for (int i = 0; (entries != null) && (i < entries.length); i++) {
				// This relies on every entry having a Definition, which check reports when one is
				// missing. Each definition is bound with this dictionary, so that references
				// inside it can be resolved.
				dict.addDefinition(entries[i].getEntryName(), entries[i].getDefinition().getAsBoundClass(errors, name, this));
			}
		}
		return dict;
	}

	/**
	 * Whether the XML holds an entry of the name and type.
	 */
	boolean hasEntry(String entryName, short type)
	{
		// type is used as an index into the record, composite, field order, so it must be 0, 1 or
		// 2 in that order. Any other value throws ArrayIndexOutOfBoundsException.
		DictionaryEntry[] entries = new DictionaryEntry[][] {recordDictionaryEntry, compositeDictionaryEntry,
			fieldDictionaryEntry}[type];
		for (int i = 0; (entries != null) && (i < entries.length); i++) {
			if (entryName.equals(entries[i].getEntryName())) {
				return true;
			}
		}
		return false;
	}
}
