package com.wm.ff.parse;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The definition of a record, a composite or a field. A definition that refers to an
 * FF Dictionary entry takes that entry's definition when it is used.
 */
public class NodeDefinition
{
	public static final short RECORD = 0;
	public static final short COMPOSITE = 1;
	public static final short FIELD = 2;

	private short type;
	private String name;
	private boolean mandatory;
	private int minLength = -1;
	private int maxLength = -1;
	private List<NodeDefinition> children = new ArrayList<NodeDefinition>();
	private String dictionaryName;
	private String entryName;

	public NodeDefinition(short type, String name, boolean mandatory, int minLength, int maxLength,
		String dictionaryName, String entryName)
	{
		this.type = type;
		this.name = name;
		this.mandatory = mandatory;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.dictionaryName = dictionaryName;
		this.entryName = entryName;
	}

	/** 0 record, 1 composite, 2 field */
	public short getType() { return type; }
	public String getName() { return name; }
	public boolean isMandatory() { return mandatory; }
	public int getMinLength() { return minLength; }
	public int getMaxLength() { return maxLength; }
	public List<NodeDefinition> getChildren() { return children; }
	public String getDictionaryName() { return dictionaryName; }
	public String getEntryName() { return entryName; }

	/**
	 * The definition to use: the FF Dictionary entry that this one refers to, as the
	 * dictionary holds it now, or this one.
	 */
	public NodeDefinition resolve()
	{
		if (dictionaryName == null) {
			return this;
		}
		Object dict = NodeUtil.getNode(dictionaryName);
		NodeDefinition def = (dict instanceof DocumentPartHolder) ?
			((DocumentPartHolder)dict).getDefinition(entryName, type) : null;
		return ((def == null) || (def == this)) ? this : def.resolve();
	}

	/**
	 * Adds the names of the dictionaries that this definition and its children refer to.
	 */
	void collectReferences(Set<NSName> names)
	{
		if (dictionaryName != null) {
			names.add(NSName.create(dictionaryName));
		}
		for (NodeDefinition child : children) {
			child.collectReferences(names);
		}
	}
}
