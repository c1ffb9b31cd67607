package com.wm.ff.parse.tools.xmlgen;

import com.wm.ff.parse.DocumentPartHolder;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUtil;
import com.wm.lang.ns.NSName;

import java.util.HashSet;
import java.util.Set;

/**
 * The XML form of a record, composite or field definition. One that names a dictionary
 * (and an entry, by default its own name) uses that FF Dictionary entry.
 */
public class Definition extends IDataBean
{
	private static final String[] TYPES = {"Record", "Composite", "Field"};

	private String name;
	private String type;
	private String mandatory;
	private String minLength;
	private String maxLength;
	private String dictionaryName;
	private String entryName;
	private Definition[] element;

	// the type where Type is not given, set by what holds the definition
	short kind = NodeDefinition.FIELD;

	String[] properties()
	{
		return new String[] {"name", "type", "mandatory", "minLength", "maxLength",
			"dictionaryName", "entryName", "element"};
	}

	public Definition()
	{
	}

	Definition(NodeDefinition def)
	{
		name = def.getName();
		type = TYPES[def.getType()];
		mandatory = def.isMandatory() ? "true" : null;
		minLength = toString(def.getMinLength(), -1);
		maxLength = toString(def.getMaxLength(), -1);
		dictionaryName = def.getDictionaryName();
		entryName = (dictionaryName == null) ? null : def.getEntryName();
		element = new Definition[def.getChildren().size()];
		for (int i = 0; i < element.length; i++) {
			element[i] = new Definition(def.getChildren().get(i));
		}
	}

	String getName()
	{
		return name;
	}

	private short type(ErrorCollector errors, String path)
	{
		for (short i = 0; (type != null) && (i < TYPES.length); i++) {
			if (TYPES[i].equals(type)) {
				return i;
			}
		}
		if ((type != null) && (errors != null)) {
			errors.addError(path + ": unknown Type " + type);
		}
		return kind;
	}

	/**
	 * Reports elements without a name or of one name, lengths that are no numbers, and a
	 * minimum over the maximum.
	 */
	void check(String path, ErrorCollector errors)
	{
		type(errors, path);
		checkRange(path, "Length", minLength, -1, maxLength, -1, errors);
		Set<String> names = new HashSet<String>();
		for (int i = 0; (element != null) && (i < element.length); i++) {
			Definition e = element[i];
			if (e.name == null) {
				errors.addError(path + ": element " + (i + 1) + " has no name");
				continue;
			}
			if (!names.add(e.name)) {
				errors.addNameClash(path + ": two elements are named " + e.name);
			}
			e.check(path + "/" + e.name, errors);
		}
	}

	/**
	 * The definition as the parser uses it; a dictionary or entry that does not exist is an error.
	 */
	public NodeDefinition getAsBoundClass(ErrorCollector errors)
	{
		return getAsBoundClass(errors, null, null);
	}

	/**
	 * As above, in the FF Dictionary of the name that is being saved: a reference to that
	 * dictionary is checked against the entries of its XML.
	 */
	NodeDefinition getAsBoundClass(ErrorCollector errors, NSName savedName, FFDictionary saved)
	{
		short t = type(null, null);
		String entry = (entryName != null) ? entryName : name;
		if (dictionaryName != null) {
			boolean own = NSName.create(dictionaryName).equals(savedName);
			Object dict = own ? null : NodeUtil.getNode(dictionaryName);
			if (!own && !(dict instanceof DocumentPartHolder)) {
				errors.addError("FF Dictionary " + dictionaryName + " used by " + name + " does not exist");
			}
			else if (own ? !saved.hasEntry(entry, t) : (((DocumentPartHolder)dict).getDefinition(entry, t) == null)) {
				errors.addError("FF Dictionary " + dictionaryName + " has no " + TYPES[t] + " " + entry);
			}
		}
		NodeDefinition def = new NodeDefinition(t, name, "true".equalsIgnoreCase(mandatory),
			toInt(minLength, -1, "MinLength", errors), toInt(maxLength, -1, "MaxLength", errors),
			dictionaryName, entry);
		for (int i = 0; (element != null) && (i < element.length); i++) {
			def.getChildren().add(element[i].getAsBoundClass(errors, savedName, saved));
		}
		return def;
	}
}
