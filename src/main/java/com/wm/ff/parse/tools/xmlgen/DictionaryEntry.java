package com.wm.ff.parse.tools.xmlgen;

import com.wm.ff.parse.NodeDefinition;

/**
 * The XML form of an FF Dictionary entry: its name and its definition.
 */
public abstract class DictionaryEntry extends IDataBean
{
	private String entryName;
	private Definition definition;
	private short kind;

	String[] properties()
	{
		return new String[] {"entryName", "definition"};
	}

	DictionaryEntry(short kind)
	{
		this.kind = kind;
	}

	DictionaryEntry(short kind, String key, NodeDefinition def)
	{
		this(kind);
		this.entryName = key;
		this.definition = new Definition(def);
	}

	public String getEntryName()
	{
		return entryName;
	}

	/**
	 * The definition, of the entry's type.
	 */
	public Definition getDefinition()
	{
		if (definition != null) {
			definition.kind = kind;
		}
		return definition;
	}
}
