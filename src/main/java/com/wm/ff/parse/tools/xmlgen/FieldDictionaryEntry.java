package com.wm.ff.parse.tools.xmlgen;

import com.wm.ff.parse.NodeDefinition;

/**
 * The XML form of an FF Dictionary entry that defines a field.
 */
public class FieldDictionaryEntry extends DictionaryEntry
{
	public FieldDictionaryEntry()
	{
		super(NodeDefinition.FIELD);
	}

	public FieldDictionaryEntry(String key, NodeDefinition def)
	{
		super(NodeDefinition.FIELD, key, def);
	}
}
