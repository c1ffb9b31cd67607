package com.wm.ff.parse;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

/**
 * Keeps FF Schema and FF Dictionary nodes in the host's namespace.
 */
public class NodeUtil
{
	/**
	 * The node of the name, or null.
	 */
	public static NSNode getNode(String name)
	{
		if ((name == null) || (name.trim().length() == 0)) {
			return null;
		}
		return Namespace.current().getNode(NSName.create(name));
	}

	/**
	 * The FF Schema of the name, or null; a ClassCastException where the node is of another kind.
	 */
	public static DocumentDefinition getDocument(String name)
	{
		return (DocumentDefinition)getNode(name);
	}

	/**
	 * The FF Dictionary of the name, or null; a ClassCastException where the node is of another kind.
	 */
	public static DocumentPartHolder getDocumentPartHolder(String name)
	{
		return (DocumentPartHolder)getNode(name);
	}

	public static void addDocument(String name, String packageName, DocumentDefinition def)
		throws StorageException
	{
		store(name, packageName, def);
	}

	public static void addDocumentPartHolder(String name, String packageName, DocumentPartHolder def)
		throws StorageException
	{
		store(name, packageName, def);
	}

	public static void saveDocumentPartHolder(String name, DocumentPartHolder def)
		throws StorageException
	{
		store(name, (def.getPackage() == null) ? null : def.getPackage().getName(), def);
	}

	private static void store(String name, String packageName, NSNode node)
		throws StorageException
	{
		Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null) {
			throw new StorageException(name, "package " + packageName + " does not exist");
		}
		NSNode old = getNode(name);
		if ((old != null) && (old.getClass() != node.getClass())) {
			throw new StorageException(name, "a node of another kind has this name");
		}
		Namespace.current().putNode(node);
	}
}
