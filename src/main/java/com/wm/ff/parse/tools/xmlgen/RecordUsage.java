package com.wm.ff.parse.tools.xmlgen;

import com.wm.ff.parse.NodeUsage;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The XML form of a record's place in the structure of an FF Schema.
 */
public class RecordUsage extends IDataBean
{
	private String name;
	private String minOccurs;
	private String maxOccurs;
	private RecordUsage[] recordUsage;

	String[] properties()
	{
		return new String[] {"name", "minOccurs", "maxOccurs", "recordUsage"};
	}

	public RecordUsage()
	{
	}

	RecordUsage(NodeUsage usage)
	{
		name = usage.getName();
		minOccurs = toString(usage.getMinOccurs(), 0);
		maxOccurs = toString(usage.getMaxOccurs(), 1);
		recordUsage = of(usage.getNodeUsages());
	}

	static RecordUsage[] of(List<NodeUsage> usages)
	{
		RecordUsage[] list = new RecordUsage[usages.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = new RecordUsage(usages.get(i));
		}
		return list;
	}

	/**
	 * Reports usages without a name or of no defined record, occurrences that are no
	 * numbers, and a minimum over the maximum.
	 */
	static void check(RecordUsage[] usages, Set<String> records, ErrorCollector errors)
	{
		for (int i = 0; (usages != null) && (i < usages.length); i++) {
			RecordUsage u = usages[i];
			if (u.name == null) {
				errors.addError("a record usage has no name");
			}
			else if (!records.contains(u.name)) {
				errors.addError("record usage " + u.name + " names no defined record");
			}
			checkRange(u.name, "Occurs", u.minOccurs, 0, u.maxOccurs, 1, errors);
			check(u.recordUsage, records, errors);
		}
	}

	/**
	 * Adds the usages, with the record definitions that they name, to the list.
	 */
	static void bind(RecordUsage[] usages, Map<String,NodeUsage> records, List<NodeUsage> list,
		ErrorCollector errors)
	{
		for (int i = 0; (usages != null) && (i < usages.length); i++) {
			RecordUsage u = usages[i];
			NodeUsage usage = new NodeUsage(u.name, records.get(u.name).getDefinition(),
				toInt(u.minOccurs, 0, "MinOccurs", errors), toInt(u.maxOccurs, 1, "MaxOccurs", errors));
			bind(u.recordUsage, records, usage.getNodeUsages(), errors);
			list.add(usage);
		}
	}
}
