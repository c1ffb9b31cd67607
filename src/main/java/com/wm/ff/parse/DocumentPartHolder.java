package com.wm.ff.parse;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An FF Dictionary node: record, composite and field definitions by name, which FF Schemas
 * may use by reference.
 */
public class DocumentPartHolder extends NSNode
{
	// by type: 0 record, 1 composite, 2 field
	private Map<String,NodeDefinition>[] definitions = new Map[] {
		new LinkedHashMap<String,NodeDefinition>(),
		new LinkedHashMap<String,NodeDefinition>(),
		new LinkedHashMap<String,NodeDefinition>()
	};

	public DocumentPartHolder(Namespace ns, Package pkg, NSName name)
	{
		super(ns, pkg, name);
	}

	/**
	 * The entry of the name and type, or null.
	 */
	public NodeDefinition getDefinition(String name, short type)
	{
		return ((type < 0) || (type > 2)) ? null : definitions[type].get(name);
	}

	/**
	 * The names of the entries of the type.
	 */
	public String[] getAllNames(short type)
	{
		return definitions[type].keySet().toArray(new String[0]);
	}

	/**
	 * Adds the definition under the name, replacing an entry of the same name and type.
	 */
	public void addDefinition(String name, NodeDefinition def)
	{
		definitions[def.getType()].put(name, def);
	}

	public NSName[] getReferencedNames()
	{
		Set<NSName> names = new LinkedHashSet<NSName>();
		for (Map<String,NodeDefinition> map : definitions) {
			for (NodeDefinition def : map.values()) {
				def.collectReferences(names);
			}
		}
		names.remove(getNSName());
		return names.toArray(new NSName[0]);
	}
}
