package com.wm.ff.parse;

import java.util.List;

/**
 * The parts of an FF Schema that the parser and the converter work through.
 */
public final class interfaces
{
	/**
	 * Holds record usages in their order: the schema itself, and each record usage for its children.
	 */
	public interface NodeUsageContainer
	{
		List<NodeUsage> getNodeUsages();
	}

	/**
	 * Tells where a record's ID stands: its Nth field, counted from 0.
	 */
	public interface RecordIdentifier
	{
		int getIdPosition();
	}

	/**
	 * Splits a record into its fields, and protects values from the delimiters when records are written.
	 */
	public interface RecordParser
	{
		/**
		 * Splits a record: each field a list of its repetitions, each repetition a list of its subfields.
		 */
		List<List<List<String>>> parseRecord(String record, ParseStatus status);

		/**
		 * The value as it must be written so that no delimiter in it is read as one.
		 */
		String releaseValue(String value, DelimiterHolder delimiters);
	}
}
