package com.wm.ff.parse.tools.xmlgen;

import com.wm.ff.parse.NodeDefinition;

/**
 * The XML form of an FF Dictionary entry that defines a record.
 */
public class RecordDictionaryEntry extends DictionaryEntry
{
	/**
	 * Both constructors fix the entry type to RECORD.
	 */
	public RecordDictionaryEntry()
	{
		super(NodeDefinition.RECORD);
	}

	public RecordDictionaryEntry(String key, NodeDefinition def)
	{
		super(NodeDefinition.RECORD, key, def);
	}
}
