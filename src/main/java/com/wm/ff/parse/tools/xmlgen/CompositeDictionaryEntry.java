package com.wm.ff.parse.tools.xmlgen;

import com.wm.ff.parse.NodeDefinition;

/**
 * The XML form of an FF Dictionary entry that defines a composite.
 */
public class CompositeDictionaryEntry extends DictionaryEntry
{
	public CompositeDictionaryEntry()
	{
		super(NodeDefinition.COMPOSITE);
	}

	public CompositeDictionaryEntry(String key, NodeDefinition def)
	{
		super(NodeDefinition.COMPOSITE, key, def);
	}
}
