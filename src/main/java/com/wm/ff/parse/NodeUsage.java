package com.wm.ff.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * A record's place in the structure of an FF Schema: how often it occurs, and its child records.
 */
public class NodeUsage implements interfaces.NodeUsageContainer
{
	private String name;
	private NodeDefinition definition;
	private int minOccurs;
	private int maxOccurs;
	private List<NodeUsage> children = new ArrayList<NodeUsage>();

	/**
	 * @param maxOccurs -1 for no limit
	 */
	public NodeUsage(String name, NodeDefinition definition, int minOccurs, int maxOccurs)
	{
		this.name = name;
		this.definition = definition;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
	}

	public String getName() { return name; }
	public NodeDefinition getDefinition() { return definition; }
	public int getMinOccurs() { return minOccurs; }
	public int getMaxOccurs() { return maxOccurs; }

	public List<NodeUsage> getNodeUsages()
	{
		return children;
	}
}
