package com.wm.ff.parse;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An FF Schema node: how records and fields are delimited, how a record is identified,
 * the record definitions and the structure of the records.
 */
public class DocumentDefinition extends NSNode implements interfaces.NodeUsageContainer
{
	private DelimiterParser recordParser;
	private Object delimiterExtractor;
	private interfaces.RecordIdentifier recordIdentifier;
	private LinkedHashMap<String,NodeUsage> allRecords;
	private List<NodeUsage> usages;
	private String defaultRecord;
	private String floatingRecord;

	/**
	 * @param ediExtractor the delimiters come from the EDI envelope at the start of the data;
	 * those of the record parser are then used for writing
	 * @param idPosition the field that holds a record's ID, counted from 0
	 * @param allRecords each record name with a usage of its definition
	 * @param usages the top records of the structure
	 */
	public DocumentDefinition(Namespace ns, Package pkg, NSName name, DelimiterParser recordParser,
		EDIExtractor ediExtractor, int idPosition, LinkedHashMap<String,NodeUsage> allRecords,
		List<NodeUsage> usages, String defaultRecord, String floatingRecord)
	{
		super(ns, pkg, name);
		this.recordParser = recordParser;
		this.delimiterExtractor = (ediExtractor != null) ? ediExtractor : recordParser;
		this.recordIdentifier = () -> idPosition;
		this.allRecords = allRecords;
		this.usages = usages;
		this.defaultRecord = defaultRecord;
		this.floatingRecord = floatingRecord;
	}

	public interfaces.RecordParser getRecordParser()
	{
		return recordParser;
	}

	/**
	 * The source of the delimiters: the <code>DelimiterParser</code>, or an <code>EDIExtractor</code>.
	 */
	public Object getDelimiterExtractorContainer()
	{
		return delimiterExtractor;
	}

	public interfaces.RecordIdentifier getRecordIdentifier()
	{
		return recordIdentifier;
	}

	public interfaces.NodeUsageContainer getNodeUsageContainer()
	{
		return this;
	}

	public List<NodeUsage> getNodeUsages()
	{
		return usages;
	}

	public HashMap getAllRecords()
	{
		return allRecords;
	}

	/**
	 * The record used for records whose ID matches no record, or null.
	 */
	public NodeUsage getRecordWithNoID()
	{
		return (defaultRecord == null) ? null : allRecords.get(defaultRecord);
	}

	/**
	 * The name of the record that may stand anywhere, or null.
	 */
	public String getFloatingRecord()
	{
		return floatingRecord;
	}

	public NSName[] getReferencedNames()
	{
		Set<NSName> names = new LinkedHashSet<NSName>();
		for (NodeUsage usage : allRecords.values()) {
			usage.getDefinition().collectReferences(names);
		}
		return names.toArray(new NSName[0]);
	}
}
