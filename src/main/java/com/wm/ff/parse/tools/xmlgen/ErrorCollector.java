package com.wm.ff.parse.tools.xmlgen;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors and warnings found in an FF Schema or FF Dictionary.
 */
public class ErrorCollector
{
	private String name;
	private int max;
	private boolean isGEFEG;
	private List<String> errors = new ArrayList<String>();
	private List<String> warnings = new ArrayList<String>();

	public ErrorCollector(String name)
	{
		this(name, -1);
	}

	/**
	 * @param name the name of the node, which the named forms put before each message
	 * @param max the most errors (and warnings) kept; -1 for no limit
	 */
	public ErrorCollector(String name, int max)
	{
		this.name = name;
		this.max = max;
	}

	/**
	 * For schemas exported by GEFEG EDIFIX, whose elements may share a name.
	 */
	public void setIsGEFEG(boolean isGEFEG)
	{
		this.isGEFEG = isGEFEG;
	}

	public void addError(String message)
	{
		add(errors, message);
	}

	public void addWarning(String message)
	{
		add(warnings, message);
	}

	/**
	 * Two elements of one record or composite share a name: a warning for GEFEG schemas, else an error.
	 */
	public void addNameClash(String message)
	{
		add(isGEFEG ? warnings : errors, message);
	}

	private void add(List<String> list, String message)
	{
		if ((max < 0) || (list.size() < max)) {
			list.add(message);
		}
	}

	public String[] getErrors() { return get(errors, ""); }
	public String[] getWarnings() { return get(warnings, ""); }
	public String[] getNamedErrors() { return get(errors, name + ": "); }
	public String[] getNamedWarnings() { return get(warnings, name + ": "); }

	private static String[] get(List<String> list, String prefix)
	{
		if (list.isEmpty()) {
			return null;
		}
		String[] messages = new String[list.size()];
		for (int i = 0; i < messages.length; i++) {
			messages[i] = prefix + list.get(i);
		}
		return messages;
	}
}
