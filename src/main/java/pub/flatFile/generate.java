/*
 * Exposes pipeline services that turn flat file dictionary and schema nodes into XML and back,
 * delete them, list dictionary entries and report what a node references or is referenced by.
 * Export services look a node up through NodeUtil, wrap it in an FFDictionary or FFSchema bridge,
 * convert it to IData and render that with pub.xml:documentToXMLString. Save services run the
 * reverse path: XML string to XML node to document, a pub.schema:validate check, a bridge built
 * from the document with an ErrorCollector, then a binding pass whose node is stored only if
 * neither pass reported errors. Every service opens one cursor on the pipeline, reads its inputs
 * and writes its outputs through that cursor, and destroys it in a finally block. The nested
 * bridge classes only forward constructors of the parser-tool types.
 */
package pub.flatFile;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.DocumentPartHolder;
import com.wm.ff.parse.NodeDefinition;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.StorageException;
import com.wm.ff.parse.tools.xmlgen.CompositeDictionaryEntry;
import com.wm.ff.parse.tools.xmlgen.DictionaryEntry;
import com.wm.ff.parse.tools.xmlgen.ErrorCollector;
import com.wm.ff.parse.tools.xmlgen.FFDictionary;
import com.wm.ff.parse.tools.xmlgen.FFSchema;
import com.wm.ff.parse.tools.xmlgen.FieldDictionaryEntry;
import com.wm.ff.parse.tools.xmlgen.RecordDictionaryEntry;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import pub.resources.FFBundle;

/**
 * The public services available within this Java package allow the client to read 
 * <code>FF Dictionary</code> nodes and <code>FF Schema</code> nodes as XML; write XML as
 * <code>FF Dictionary</code> nodes and <code>FF Schema</code> nodes; and delete
 * <code>FF Dictionary</code> nodes and <code>FF Schema</code> nodes.
 */
public final class generate {

/**
 * Shared instance created at class load; every service below is static, so no instance state is
 * used.
 */
static final generate _instance = new generate();

static generate _newInstance() { return new generate(); }

static generate _cast(Object o) { return (generate)o; }

	// --- <<IS-START-SHARED>> ---

	// Key to entry within pipeline hashtable
	public static final String DICT_NAME_KEY = "FFDictionaryName";
	/**
	 * Both delete services write the string "true" or "false" under this key, never a Boolean.
	 */
	public static final String DELETED_KEY = "deleted";
	public static final String ENTRY_NAME_KEY = "EntryName";
	public static final String ENTRY_TYPE_KEY = "EntryType";
	public static final String SCHEMA_NAME_KEY = "FFSchemaName";
	public static final String FF_XML_KEY = "FFXML";
	public static final String PACKAGE_NAME_KEY = "PackageName";

	// Auxilliary inputs
	public static final String MAX_ERR_KEY = "maxNumOfErrors";

	// Auxilliary outputs
	public static final String SAVED_KEY = "saved";
	/**
	 * Errors and Warnings hold String arrays; validateDocument also writes to Errors, so
	 * schema-validation messages and bridge messages reach the caller under the same key.
	 */
	public static final String ERROR_KEY = "Errors";
	public static final String WARNING_KEY = "Warnings";

	/**
	 * When this key holds "false" in any case, the save services validate and report but store
	 * nothing and skip the package checks; any other value, or no key, means save.
	 */
	public static final String FORCE_NO_SAVE_KEY = "!@*SAVE_KEY";

	// --- <<IS-END-SHARED>> ---
/**
 * Returns the nodes referenced by the given <code>FF Dictionary</code> or
 * <code>FF Schema</code> node as <code>dependants</code>.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void findReferences (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required name
		// [o] record:1:required dependants
		IDataCursor cur = pipeline.getCursor();
		String name = null;
		try {
			// A missing key leaves name null, which is rejected just below before any lookup.
			if (cur.first("name")) {
				name = (String)cur.getValue();
			}
			if (name == null) {
				throw new ServiceException(FFBundle.class,"42","","");
			}
			// An unknown name gives null here and its own message key, separate from the
			// wrong-type case that follows.
			NSNode node = NodeUtil.getNode(name);
			if (node == null) {
				throw new ServiceException(FFBundle.class,"43","",name);
			}
			// Only dictionaries (DocumentPartHolder) and schemas (DocumentDefinition) are
			// accepted.
			if (!(node instanceof DocumentPartHolder) && !(node instanceof DocumentDefinition)) {
				throw new ServiceException(FFBundle.class,"44","",name);
			}
			DependencyManager manager = NSDependencyManager.current();
			// getReferenced returns the nodes this node points to under a "reference" array; if
			// data is null or lacks that key, no dependants output is written at all.
			IData data = manager.getReferenced(node,null);
			if (data != null) {
				IDataCursor dataCur = data.getCursor();
				if (dataCur.first("reference")) {
					IData[] reference = (IData[])dataCur.getValue();
					// Putting through the pipeline cursor places dependants back into the caller's
					// pipeline.
					IDataUtil.put(cur,"dependants",getReferenceInfo(reference));
				}
				// Only the result cursor is released here; the pipeline cursor is released in
				// finally.
				dataCur.destroy();
			}
		} catch (StorageException e) {
			// StorageException from the node layer is wrapped so the service surfaces only
			// ServiceException.
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}
	}
	
	/**
	 * Splits each reference name of the form "package/node" into its package name
	 * and node name.
	 */
	public static IData[] getReferenceInfo(IData[] references) {
		// Stays null for a null or empty input array, so callers then put a null dependants value.
		IData[] dependants = null;
		if ((references != null) && (references.length > 0)) {
			// Positional output: slot i belongs to references[i], and an element without a "name"
			// key leaves its slot null.
			dependants = new IData[references.length];
			for (int i = 0; i < references.length; i++) {
				IDataCursor tmp = references[i].getCursor();
				if (tmp.first("name")) {
					String string = (String)tmp.getValue();
					int index = string.indexOf('/');
					String dependantName = null;
					String packageName = null;
					// Splits at the first slash: "PkgA/folder:node" yields packageName "PkgA" and
					// name "folder:node". With no slash (index -1) or a slash at index 0 the whole
					// string is kept as the name and packageName stays null.
					if (index > 0) {
						dependantName = string.substring(index + 1);
						packageName = string.substring(0,index);
					}
					else {
						dependantName = string;
					}
					dependants[i] = IDataFactory.create(new Object[][] {
						{"packageName",packageName},{"name",dependantName}
					});
				}
				// Each element's cursor is released inside the loop, whether or not it had a name.
				tmp.destroy();
			}
		}
		return dependants;
	}
/**
 * Returns the nodes that depend on the given <code>FF Dictionary</code> as
 * <code>dependants</code>.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void findDependants (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required ffDictionaryName
		// [o] record:1:required dependants
		IDataCursor cur = pipeline.getCursor();
		// Declared outside the try so finally can release it only when it was actually opened.
		IDataCursor cur2 = null;
		try {
			String dictionaryName = null;
			if (cur.first("ffDictionaryName")) {
				dictionaryName = (String)cur.getValue();
			}
			if (dictionaryName == null) {
				// A missing name and an unknown node both raise message key "15" with the given
				// name as argument.
				throw new ServiceException(FFBundle.class,"15","",dictionaryName);
			}
			Object o = NodeUtil.getNode(dictionaryName);
			if (o == null) {
				throw new ServiceException(FFBundle.class,"15","",dictionaryName);
			}
			// Only dictionaries pass here; a schema node, accepted by findReferences, is rejected.
			if (!(o instanceof DocumentPartHolder)) {
				throw new ServiceException(FFBundle.class,"49","",dictionaryName);
			}
			DocumentPartHolder holder = (DocumentPartHolder)o;
			DependencyManager mgr = NSDependencyManager.current();
			// getDependent returns the nodes that point to this dictionary under "referencedBy";
			// their names go through the same package/name split as in findReferences.
			IData data = mgr.getDependent(holder,null);
			if (data != null) {
				cur2 = data.getCursor();
				if (cur2.first("referencedBy")) {
					IData[] references = (IData[])cur2.getValue();
					IData[] dependants = null;
					dependants = getReferenceInfo(references);
					IDataUtil.put(cur,"dependants",dependants);
				}
			}
		} catch (StorageException e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
			if (cur2 != null) {
				cur2.destroy();
			}
		}
	}
/**
 * Creates a document type from the given flat file schema by invoking
 * wm.server.ff:createDocumentType.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void createDocumentType (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FlatFileSchema
		// [i] field:0:required PackageName
		// [i] field:0:required DocumentTypeName
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		try	{
			String schema = null;
			String pkgName = null;
			String dtName = null;

			// Missing inputs stay null and are passed on as null; no check is made in this
			// service.
			if (cur.first("FlatFileSchema")) {
				schema = IDataUtil.getString(cur);
			}
			if (cur.first("PackageName")) {
				pkgName = IDataUtil.getString(cur);
			}
			if (cur.first("DocumentTypeName")) {
				dtName = IDataUtil.getString(cur);
			}
			// Inputs are renamed to the ffSchema, pkgName and documentTypeName keys of
			// wm.server.ff:createDocumentType; anything that service returns stays in newPipe and
			// is not copied back to the caller's pipeline.
			IData newPipe = IDataFactory.create(new Object[][] {{"ffSchema",schema},{"pkgName",pkgName},{"documentTypeName",dtName}});
			Service.doInvoke("wm.server.ff","createDocumentType",newPipe);
		} catch(ServiceException e) {
			// ServiceException is rethrown as is so the generic handler below does not wrap it a
			// second time.
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}		
	}
/**
 * Creates a node of type <code>FF Dictionary</code>.
 *  
 * <code>FF Dictionary</code> is a folder that contains re-usable flat file record definitions, composite field definitions, and field definitions.
 *  
 * Note: 
 * This service only creates the node, it does not populate it.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void createFFDictionary (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFDictionaryName
		// [i] field:0:required PackageName
		String dictName = null;
		String pkgName = null;
		com.wm.app.b2b.server.Package pkg = null;

		// pipeline
		IDataCursor cur = pipeline.getCursor();
		try	{
			
			if (cur.first(DICT_NAME_KEY)) {
				dictName = (String)cur.getValue();
			}
			
			if (cur.first(PACKAGE_NAME_KEY)) {
				pkgName = (String)cur.getValue();
				// The package is looked up only when PackageName is present; otherwise pkg stays
				// null and the check below fails with message key "45".
				pkg = PackageManager.getPackage(pkgName);
			}
			
			// Package checks run before the blank-name check, so a missing package reports "45"
			// even when the dictionary name is also missing; a disabled package reports "46".
			if (pkg == null) {
				throw new ServiceException(FFBundle.class,"45", "", pkgName);
			}
			if (!pkg.isEnabled()) {
				throw new ServiceException(FFBundle.class,"46", "", pkgName);
			}
			
			if ((pkgName == null) || (pkgName.trim().length() == 0) ||
				(dictName == null) || (dictName.trim().length() == 0))
			{
				throw new ServiceException(FFBundle.class,"31","","");
			}
				
			// The holder starts empty, bound to the current namespace, the package and the
			// dictionary's NSName; addDocumentPartHolder then registers it under dictName in
			// pkgName.
			DocumentPartHolder docDef = 
				new DocumentPartHolder(Namespace.current(),pkg,NSName.create(dictName));
				
			NodeUtil.addDocumentPartHolder(dictName,pkgName,docDef);
		}
		finally {cur.destroy();}	
	}
/**
 * Deletes a node of type <code>FF Dictionary</code>.
 *  
 * A flat file dictionary contains re-usable flat file record definitions, composite 
 * field definitions, and field definitions.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void deleteFFDictionary (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFDictionaryName
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		try	{
			String dictName = null;
			boolean deleted = false;
			if (cur.first(DICT_NAME_KEY)) {
				dictName = (String)cur.getValue();
			}
			// A null or blank name skips the lookup and the service reports deleted "false"
			// instead of failing.
			if ((dictName != null) && (dictName.trim().length() != 0))
			{
				NSNode node = NodeUtil.getNode(dictName);
				// instanceof is false for null, so an unknown name or a node of another type also
				// yields "false" without an error.
				if (node instanceof DocumentPartHolder) {
					String packageName = node.getPackage().getName();
					IData idata = IDataFactory.create( new Object[][] {
						{"node_nsName",dictName},{"node_pkg",packageName}
					});
					// Deletion is delegated to wm.server.ns:deleteNode with the node's own
					// package, so the caller supplies only the node name.
					Service.doInvoke("wm.server.ns","deleteNode",idata);
					deleted = true;
				}					
			}
			IDataUtil.put(cur,DELETED_KEY,(deleted?"true":"false"));
		} catch(ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}		
	}
/**
 * Deletes a node of type <code>FF Schema</code>.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void deleteFFSchema (IData pipeline) throws ServiceException {
	
		
		//[i] field:0:required FFSchemaName
		IDataCursor cur = pipeline.getCursor();
		try	{
			String schemaName = null;
			boolean deleted = false;
			if (cur.first(SCHEMA_NAME_KEY)) {
				schemaName = (String)cur.getValue();
			}
			if ((schemaName != null) && (schemaName.trim().length() != 0))
			{
				NSNode node = NodeUtil.getNode(schemaName);
				// The null test guards getPackage, which here is read before the type test.
				if (node != null) {
					
					String packageName = node.getPackage().getName();
					// Only a DocumentDefinition is deleted; any other node type leaves deleted
					// false.
					if (node instanceof DocumentDefinition) {
						IData idata = IDataFactory.create( new Object[][] {
							{"node_nsName",schemaName},{"node_pkg", packageName}
						});
						Service.doInvoke("wm.server.ns","deleteNode",idata);
						deleted = true;
					}
				}
			}
			IDataUtil.put(cur,DELETED_KEY,(deleted?"true":"false"));
		} catch(ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}		
	}
/**
 * Retrieves an entire <code>FF Dictionary</code> as an XML string, which is then 
 * returned.
 * <code>FF Dictionary</code> is a folder that contains re-usable flat file record definitions, composite field definitions, and field definitions.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void getFFDictionaryAsXML (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFDictionaryName
		// [o] field:0:required FFXML
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		String dictName = null;
		try	{
			if (cur.first(DICT_NAME_KEY)) {
				dictName = (String)cur.getValue();
			}
		
			// An unknown name gives null and message key "15" with the dictionary name.
			DocumentPartHolder dict = NodeUtil.getDocumentPartHolder(dictName);
			if (dict == null) {
				throw new ServiceException(FFBundle.class,"15", "", dictName);
			}
			FFDictBridge bridge = new FFDictBridge(dict);
			// The collector passed to getAsIData is not read afterwards, so none of its messages
			// reach the caller.
			ErrorCollector errors = new ErrorCollector(dictName,-1);
			IData idata = bridge.getAsIData(errors);
			// The IData is wrapped as an FFDictionary child so it matches the
			// pub.flatFile.generate:FFDictionary document type; encode "true" is passed to
			// documentToXMLString and the text comes back under xmldata.
			IData pipe = IDataFactory.create(new Object[][] {
				{"document",IDataFactory.create(new Object[][] {{"FFDictionary",idata}})},
				{"documentTypeName","pub.flatFile.generate:FFDictionary"},
				{"encode","true"}
			});
			Service.doInvoke("pub.xml","documentToXMLString",pipe);
			String xml = ValuesEmulator.getString(pipe,"xmldata");
			IDataUtil.put(cur,FF_XML_KEY,xml);
		} catch(ServiceException e) {
			throw e;
		} catch(ClassCastException e) {
			throw new ServiceException(FFBundle.class,"24","",dictName);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}		
	}
/**
 * Retrieves a specified dictionary entry from a <code>FF Dictionary</code> as an XML 
 * string, which is then returned.
 * <code>FF Dictionary</code> is a folder that contains re-usable flat file record definitions, composite field definitions, and field definitions.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void getFFDictionaryEntryAsXML (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFDictionaryName
		// [i] field:0:required EntryName
		// [i] field:0:required EntryType {"Record","Composite","Field"}
		// [o] field:0:required FFXML
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		String dictName = null;
		String entryName = null;
		// -1 marks the type unset: an absent EntryType leaves it so, while an unrecognized one
		// throws from getEntryType.
		short entryType = -1;
		
		try {
		
			if (cur.first(DICT_NAME_KEY)) {
				dictName = (String)cur.getValue();
			}
		
			if (cur.first(ENTRY_NAME_KEY)) {
				entryName = (String)cur.getValue();
			}
			
			if (cur.first(ENTRY_TYPE_KEY)) {
				String tmp = (String) cur.getValue();
				entryType = getEntryType(tmp);
			}
			
			DocumentPartHolder dict = NodeUtil.getDocumentPartHolder(dictName);
			if (dict == null) {
				throw new ServiceException(FFBundle.class,"15","",dictName);
			}
			
			// Looks the entry up by both name and type; a null result falls through to the switch
			// below.
			NodeDefinition def = dict.getDefinition(entryName,entryType);
			if (def != null) {
				// getDefAsIData wraps the single definition in a one-entry dictionary, so this XML
				// has the same FFDictionary root as a full dictionary export.
				IData idata = getDefAsIData(entryName,def);
				IData pipe = IDataFactory.create(new Object[][] {
					{"document",IDataFactory.create(new Object[][] {{"FFDictionary",idata}})},
					{"documentTypeName","pub.flatFile.generate:FFDictionary"},
					{"encode","true"}
				});
				Service.doInvoke("pub.xml","documentToXMLString",pipe);
				String xml = ValuesEmulator.getString(pipe,"xmldata");
				
				IDataUtil.put(cur,FF_XML_KEY,xml);
			}
			else {
				// The message key follows the requested type: "33" for Record, "34" for Composite,
				// "35" for Field. With type -1 no case matches, so the service returns normally
				// without writing FFXML.
				switch (entryType) {
					case NodeDefinition.RECORD : {
						throw new ServiceException(FFBundle.class,
							"33","",new Object[] { entryName, dictName });
					}
					case NodeDefinition.COMPOSITE : {
						throw new ServiceException(FFBundle.class,
							"34","",new Object[] { entryName, dictName });
					}
					case NodeDefinition.FIELD : {
						throw new ServiceException(FFBundle.class,
							"35","",new Object[] { entryName, dictName });
					}
				}
			}
			
		} catch(ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}		
	}
/**
 * Retrieves an entire <code>FF Schema</code> as an XML string, which is then returned.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void getFFSchemaAsXML (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFSchemaName
		// [o] field:0:required FFXML
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		String schemaName = null;
		try	{
		
			if (cur.first(SCHEMA_NAME_KEY)) {
				schemaName = (String)cur.getValue();
			}
		
			// An unknown schema name gives null and message key "11".
			DocumentDefinition schema = NodeUtil.getDocument(schemaName);
			if (schema == null) {
				throw new ServiceException(FFBundle.class,"11", "", schemaName);
			}
			// Same wrap-and-render path as the dictionary export, with an FFSchema root and
			// document type; a ClassCastException maps to message key "25".
			FFSchemaBridge bridge = new FFSchemaBridge(schema);
			ErrorCollector errors = new ErrorCollector(schemaName,-1);
			IData idata = bridge.getAsIData(errors);
			IData pipe = IDataFactory.create(new Object[][] {
				{"document",IDataFactory.create(new Object[][] {{"FFSchema",idata}})},
				{"documentTypeName","pub.flatFile.generate:FFSchema"},
				{"encode","true"}
			});
			Service.doInvoke("pub.xml","documentToXMLString",pipe);
			String xml = ValuesEmulator.getString(pipe,"xmldata");
			IDataUtil.put(cur,FF_XML_KEY,xml);
		} catch(ServiceException e) {
			throw e;
		} catch(ClassCastException e) {
			throw new ServiceException(FFBundle.class,"25","",schemaName);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			cur.destroy();
		}		
	}
/**
 * Lists the names of the dictionary entries of the given type in a specified 
 * <code>FF Dictionary</code> node.
 * <code>FF Dictionary</code> is a folder that contains re-usable flat file record 
 * definitions, composite field definitions, and field definitions.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void listFFDictionaryEntries (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFDictionaryName
		// [i] field:0:required EntryType {"Record","Composite","Field"}
		// [o] field:1:required EntryNames
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		String dictName = null;
		// Left at -1 when EntryType is absent, and passed to getAllNames as such.
		short entryType = -1;
		// No catch clause: unchecked exceptions propagate unwrapped, unlike in most services here.
		try	{
			if (cur.first(DICT_NAME_KEY)) {
				dictName = (String)cur.getValue();
			}
			if (cur.first(ENTRY_TYPE_KEY)) {
				String tmp = (String) cur.getValue();
				entryType = getEntryType(tmp);
			}
			DocumentPartHolder dictionary = NodeUtil.getDocumentPartHolder(dictName);
			if (dictionary == null) {
				throw new ServiceException(FFBundle.class,"15","",dictName);
			}
			// The name array is written under EntryNames as returned, with no sorting or copying.
			String[] entryNames = dictionary.getAllNames(entryType);
			IDataUtil.put(cur,"EntryNames",entryNames);
		}
		finally {cur.destroy();}	
	}
/**
 * Parses and validates an XML string describing a <code>FF Dictionary</code> and saves it
 * as a <code>FF Dictionary</code> node.
 * <code>FF Dictionary</code> is a folder that contains re-usable flat file record definitions, composite field definitions, and field definitions.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void saveXMLAsFFDictionary (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFDictionaryName
		// [i] field:0:required PackageName
		// [i] field:0:required FFXML
		// [i] field:0:optional maxNumOfErrors {"100"}
		// [o] field:1:required Errors
		// [o] field:1:required Warnings
		// [!@*SAVE_KEY:0:optional false]
		// [o] field:0:required saved {"false","true"}
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		String dictName = null;
		String packageName = null;
		com.wm.app.b2b.server.Package pkg = null;
		String xmldata = null;
		// Defaults to 100; a supplied value is parsed with Integer.parseInt, so a non-numeric
		// string throws NumberFormatException, which the generic handler wraps in a
		// ServiceException.
		int maxErr = 100;
		boolean save = true;
		
		try {
			// Read first because the package checks below depend on the save flag.
			if (cur.first(FORCE_NO_SAVE_KEY)) {
				String tmp = (String)cur.getValue();
				if ("false".equalsIgnoreCase(tmp)) {
					save = false;
				}
			}
			if (cur.first(DICT_NAME_KEY)) {
				dictName = (String)cur.getValue();
			}
			if (cur.first(PACKAGE_NAME_KEY)) {
				packageName = (String)cur.getValue();
				pkg = PackageManager.getPackage(packageName);
			}
			if (cur.first(FF_XML_KEY)) {
				xmldata = (String)cur.getValue();
			}
			if (cur.first(MAX_ERR_KEY)) {
				maxErr = Integer.parseInt((String)cur.getValue());
			}
			
			// In validate-only mode the package may be missing or disabled; pkg is then passed as
			// null to getAsBoundClass.
			if (save) {
				if (pkg == null) {
					throw new ServiceException(FFBundle.class,"45", "", packageName);
				}
				if (!pkg.isEnabled()) {
					throw new ServiceException(FFBundle.class,"46", "", packageName);
				}
			}

			// Both pub.xml calls share this one pipe: xmlNodeToDocument takes the node that
			// xmlStringToXMLNode left there and places its result under "document".
			IData pipe = IDataFactory.create(new Object[][] {
				{"xmldata",xmldata},{"makeArrays","false"},
				{"documentTypeName","pub.flatFile.generate:FFDictionary"}
			});
			Service.doInvoke("pub.xml","xmlStringToXMLNode",pipe);
			Service.doInvoke("pub.xml","xmlNodeToDocument",pipe);
			IData idata = (IData) ValuesEmulator.get(pipe,"document");
			
			// On a validation failure validateDocument has already written Errors and saved
			// "false", so the service just returns.
			if (!validateDictionary(idata,cur,maxErr)) {
				return;
			}
			
			// Unwraps the FFDictionary root; a document without it raises message key "28".
			idata = (IData) ValuesEmulator.get(idata,"FFDictionary");
			if (idata == null) {
				throw new ServiceException(FFBundle.class,"28","","");
			}

			// saved starts as "false" and becomes "true" only after the node is stored.
			IDataUtil.put(cur,SAVED_KEY,"false");
			ErrorCollector errors = new ErrorCollector(dictName,maxErr);
			// Building the bridge from the document records problems into errors; that collector
			// decides whether the binding pass runs.
			FFDictBridge bridge = new FFDictBridge(idata,errors);

			String[] errString = null;
			String[] warnString = null;

			// Saving reports getErrors and getWarnings; validate-only mode reports getNamedErrors
			// and getNamedWarnings instead.
			if (save) {
				errString = errors.getErrors();
				warnString = errors.getWarnings();
			}
			else {
				errString = errors.getNamedErrors();
				warnString = errors.getNamedWarnings();
			}

			if ((warnString != null) && (warnString.length > 0)) {
				IDataUtil.put(cur,WARNING_KEY,warnString);
			}

			if ((errString != null) && (errString.length > 0)) {
				IDataUtil.put(cur,ERROR_KEY,errString);
			}
			else {
				// The binding pass uses a new collector with the same limit; Warnings or Errors it
				// writes replace those of the first pass, since IDataUtil.put overwrites an
				// existing key.
				errors = new ErrorCollector(dictName,maxErr);
				DocumentPartHolder docDef = bridge.getAsBoundClass(
					Namespace.current(),pkg,NSName.create(dictName),errors);
				
				if (save) {
					errString = errors.getErrors();
					warnString = errors.getWarnings();
				}
				else {
					errString = errors.getNamedErrors();
					warnString = errors.getNamedWarnings();
				}
				if ((warnString != null) && (warnString.length > 0)) {
					IDataUtil.put(cur,WARNING_KEY,warnString);
				}
				if ((errString != null) && (errString.length > 0)) {
					IDataUtil.put(cur,ERROR_KEY,errString);
				}
				else {
					if (save) {
						// The node is stored only when saving and both passes produced no errors.
						NodeUtil.addDocumentPartHolder(dictName,packageName,docDef);
						IDataUtil.put(cur,SAVED_KEY,"true");
					}
				}
			}
		}
		catch (ServiceException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(e);
		}
		finally {cur.destroy();}

	}
/**
 * Parses and validates an XML string describing a <code>FF Schema</code> and saves it
 * as a <code>FF Schema</code> node.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void saveXMLAsFFSchema (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFSchemaName
		// [i] field:0:required PackageName
		// [i] field:0:required FFXML
		// [i] field:0:optional maxNumOfErrors {"100"}
		// [o] field:1:required Errors
		// [o] field:1:required Warnings
		// [!@*SAVE_KEY:0:optional false]
		// [o] field:0:required saved {"false","true"}
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		String schemaName = null;
		String packageName = null;
		com.wm.app.b2b.server.Package pkg = null;
		String xmldata = null;
		int maxErr = 100;
		// Computed from the raw XML text and set on both error collectors used in the bridge
		// passes.
		boolean isGEFEG = false;
		boolean save = true;
		
		try {
			if (cur.first(FORCE_NO_SAVE_KEY)) {
				String tmp = (String)cur.getValue();
				if ("false".equalsIgnoreCase(tmp)) {
					save = false;
				}
			}
			if (cur.first(SCHEMA_NAME_KEY)) {
				schemaName = (String)cur.getValue();
			}
			if (cur.first(PACKAGE_NAME_KEY)) {
				packageName = (String)cur.getValue();
				pkg = PackageManager.getPackage(packageName);
			}
			// Unlike the dictionary service, the package checks run before FFXML and
			// maxNumOfErrors are read, so a bad package fails before any parsing.
			if (save) {
				if (pkg == null) {
					throw new ServiceException(FFBundle.class,"45", "", packageName);
				}
				if (!pkg.isEnabled()) {
					throw new ServiceException(FFBundle.class,"46", "", packageName);
				}
			}				

			if (cur.first(FF_XML_KEY)) {
				xmldata = (String)cur.getValue();
				// The marker flag is taken from the unparsed text, before the pub.xml conversion.
				isGEFEG = testGEFEG(xmldata);
			}
			if (cur.first(MAX_ERR_KEY)) {
				maxErr = Integer.parseInt((String)cur.getValue());
			}

			IData pipe = IDataFactory.create(new Object[][] {
				{"xmldata",xmldata},{"makeArrays","false"},
				{"documentTypeName","pub.flatFile.generate:FFSchema"}
			});
			Service.doInvoke("pub.xml","xmlStringToXMLNode",pipe);
			Service.doInvoke("pub.xml","xmlNodeToDocument",pipe);
			IData idata = (IData) ValuesEmulator.get(pipe,"document");
			
			if (!validateSchema(idata,cur,maxErr)) {
				return;
			}

			idata = (IData) ValuesEmulator.get(idata,"FFSchema");
			if (idata == null) {
				// A document without the FFSchema root raises message key "26".
				throw new ServiceException(FFBundle.class,"26","","");
			}

			IDataUtil.put(cur,SAVED_KEY,"false");
			ErrorCollector errors = new ErrorCollector(schemaName,maxErr);
			errors.setIsGEFEG(isGEFEG);
			FFSchemaBridge bridge = new FFSchemaBridge(idata,errors);

			String[] errString = null;
			String[] warnString = null;

			if (save) {
				errString = errors.getErrors();
				warnString = errors.getWarnings();
			}
			else {
				errString = errors.getNamedErrors();
				warnString = errors.getNamedWarnings();
			}

			if ((warnString != null) && (warnString.length > 0)) {
				IDataUtil.put(cur,WARNING_KEY,warnString);
			}

			if ((errString != null) && (errString.length > 0)) {
				IDataUtil.put(cur,ERROR_KEY,errString);
			}
			else {
				errors = new ErrorCollector(schemaName,maxErr);
				// The flag has to be set again because the binding pass uses a new collector.
				errors.setIsGEFEG(isGEFEG);
				DocumentDefinition docDef = bridge.getAsBoundClass(
					Namespace.current(),pkg,NSName.create(schemaName),errors);
				
				
				if (save) {
					errString = errors.getErrors();
					warnString = errors.getWarnings();
				}
				else {
					errString = errors.getNamedErrors();
					warnString = errors.getNamedWarnings();
				}
				if ((warnString != null) && (warnString.length > 0)) {
					IDataUtil.put(cur,WARNING_KEY,warnString);
				}
				if ((errString != null) && (errString.length > 0)) {
					IDataUtil.put(cur,ERROR_KEY,errString);
				}
				else {
					if (save) {
						// Stores the bound schema under schemaName in packageName, then marks
						// saved "true".
						NodeUtil.addDocument(schemaName,packageName,docDef);
						IDataUtil.put(cur,SAVED_KEY,"true");
					}
				}
			}
		}
		catch (ServiceException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(e);
		}
		finally {cur.destroy();}

	}
/**
 * Parses and validates an XML string describing <code>FF Dictionary</code> entries and
 * adds those entries to an existing <code>FF Dictionary</code>, which is then saved.
 * <code>FF Dictionary</code> is a folder that contains re-usable flat file record definitions, composite field definitions, and field definitions.
 *
 * @param pipeline
 * @throws com.wm.app.b2b.server.ServiceException
 */
public static final void updateFFDictionaryEntryFromXML (IData pipeline) throws ServiceException {
	
		
		// [i] field:0:required FFDictionaryName
		// [i] field:0:required FFXML
		// [i] field:0:optional maxNumOfErrors {"100"}
		// [o] field:1:required Errors
		// [o] field:1:required Warnings
		// [o] field:0:required saved {"false","true"}
		// pipeline
		IDataCursor cur = pipeline.getCursor();
		
		String dictName = null;
		String xmldata = null;
		int maxErr = 100;

		try {
			if (cur.first(DICT_NAME_KEY)) {
				dictName = (String)cur.getValue();
			}

			if (cur.first(FF_XML_KEY)) {
				xmldata = (String)cur.getValue();
			}

			if (cur.first(MAX_ERR_KEY)) {
				maxErr = Integer.parseInt((String)cur.getValue());
			}

			// The target dictionary must already exist; it is fetched before parsing, so an
			// unknown name fails with "15" before any XML work.
			DocumentPartHolder dict = NodeUtil.getDocumentPartHolder(dictName);
			if (dict == null) {
				throw new ServiceException(FFBundle.class,"15", "", dictName);
			}

			IData pipe = IDataFactory.create(new Object[][] {
				{"xmldata",xmldata},{"makeArrays","false"},
				{"documentTypeName","pub.flatFile.generate:FFDictionary"}
			});
			Service.doInvoke("pub.xml","xmlStringToXMLNode",pipe);
			Service.doInvoke("pub.xml","xmlNodeToDocument",pipe);
			IData idata = (IData) ValuesEmulator.get(pipe,"document");
			
			if (!validateDictionary(idata,cur,maxErr)) {
				return;
			}
			
			idata = (IData) ValuesEmulator.get(idata,"FFDictionary");
			if (idata == null) {
				throw new ServiceException(FFBundle.class,"28","","");
			}
			
			IDataUtil.put(cur,SAVED_KEY,"false");
			ErrorCollector errors = new ErrorCollector(dictName,maxErr);
			// No validate-only mode here; getErrors and getWarnings are always used.
			FFDictBridge bridge = new FFDictBridge(idata,errors);
			
			String[] errString = errors.getErrors();
			String[] warnString = errors.getWarnings();

			if ((warnString != null) && (warnString.length > 0)) {
				IDataUtil.put(cur,WARNING_KEY,warnString);
			}

			if ((errString != null) && (errString.length > 0)) {
				IDataUtil.put(cur,ERROR_KEY,errString);
			}
			else {
				errors = new ErrorCollector(dictName,maxErr);
				// The second pass converts the bridge back to IData only to fill the new
				// collector; the returned IData is not kept.
				bridge.getAsIData(errors);
				errString = errors.getErrors();
				warnString = errors.getWarnings();

				if ((warnString != null) && (warnString.length > 0)) {
					IDataUtil.put(cur,WARNING_KEY,warnString);
				}

				if ((errString != null) && (errString.length > 0)) {
					IDataUtil.put(cur,ERROR_KEY,errString);
				}
				else {
					// addDictionaryEntries binds each record, composite and field entry, adds it
					// to the existing holder and saves the holder; saveDocumentPartHolder is then
					// called once more with dictName.
					addDictionaryEntries(bridge,dict);
					IDataUtil.put(cur,SAVED_KEY,"true");
					NodeUtil.saveDocumentPartHolder(dictName,dict);
				}
			}
		}
		catch (ServiceException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(e);
		}
		finally {cur.destroy();}		
	}
/**
 * Provides an internal reference to the pub.schema:validate service. This 
 * allows for easier invocation of this well known service.
 */
public static NSName VALIDATE_SVC = NSName.create("pub.schema:validate");
	
	// --- <<IS-END>> ---

                	
	static protected class FFSchemaBridge extends FFSchema {
		/**
		 * Forwards FFSchema's constructors: the node form is used by the schema export, the
		 * IData-and-collector form by the schema save.
		 */
		public FFSchemaBridge(DocumentDefinition def) 
		{
			super(def);
		}
		public FFSchemaBridge(IData idata, ErrorCollector errors) 
		{
			super(idata,errors);
		}
	}
	
	static protected class FFDictBridge extends FFDictionary {
		/**
		 * The no-argument form gives an empty dictionary that getDefAsIData fills with a single
		 * entry.
		 */
		public FFDictBridge() {}
		public FFDictBridge(DocumentPartHolder def) 
		{
			super(def);
		}
		public FFDictBridge(IData idata, ErrorCollector errors) 
		{
			super(idata,errors);
		}
	}
	
	/**
	 * Entry bridges pair an entry name with its bound NodeDefinition; getDefAsIData picks one by
	 * the definition's type.
	 */
	static protected class FFRecEntryBridge 
		extends RecordDictionaryEntry {
		public FFRecEntryBridge(String key, NodeDefinition def) {
			super(key,def);
		}
	}
	static protected class FFCompEntryBridge 
		extends CompositeDictionaryEntry {
		public FFCompEntryBridge(String key, NodeDefinition def) {
			super(key,def);
		}
	}
	static protected class FFFieldEntryBridge
		extends FieldDictionaryEntry {
		public FFFieldEntryBridge(String key, NodeDefinition def) {
			super(key,def);
		}
	}
	
	/**
	 * Validates the parsed document against the FFSchema document type through validateDocument,
	 * writing any errors to the caller's cursor.
	 */
	public static boolean validateSchema(IData document, IDataCursor cur, int maxErrs) throws Exception {
		return validateDocument(document,cur,maxErrs,"pub.flatFile.generate:FFSchema");
	}
	
	/**
	 * Validates the parsed document against the FFDictionary document type through
	 * validateDocument, writing any errors to the caller's cursor.
	 */
	public static boolean validateDictionary(IData document, IDataCursor cur, int maxErrs) throws Exception {
		return validateDocument(document,cur,maxErrs,"pub.flatFile.generate:FFDictionary");
	}

	/**
	 * Runs pub.schema:validate on the document against conformsTo, passing the error limit as a
	 * string. Returns true unless isValid comes back "false" in any case; on failure each error
	 * becomes "errorMessage : pathName", and the array goes under Errors with saved "false" on the
	 * caller's cursor.
	 */
	protected static boolean validateDocument(IData document, IDataCursor cur, int maxErrs, String conformsTo) throws Exception {
		boolean retval = true;
		IData pipe = IDataFactory.create(new Object[][] {
			{"object",document},{"conformsTo",conformsTo},{"maxErrors",String.valueOf(maxErrs)}
		});
		Service.doInvoke(VALIDATE_SVC,pipe);
		// Any isValid other than "false", including null, is treated as valid.
		String isValid = (String)ValuesEmulator.get(pipe,"isValid");
		if ("false".equalsIgnoreCase(isValid)) {
			retval = false;
			IData[] errors = (IData[])ValuesEmulator.get(pipe,"errors");
			String[] errMsg = new String[errors.length];
			for (int i = 0; i<errors.length; i++) {
				errMsg[i] = 
					(String)ValuesEmulator.get(errors[i],"errorMessage") + " : " +
					(String)ValuesEmulator.get(errors[i],"pathName");
			}
			IDataUtil.put(cur,ERROR_KEY,errMsg);
			IDataUtil.put(cur,SAVED_KEY,"false");
		}
		return retval;
	}
	
	/**
	 * Builds a one-entry dictionary around def, choosing the entry class and setter from
	 * def.getType(), and returns its IData form. A type other than record, composite or field
	 * leaves o null, so null is returned; the collector given to getAsIData is not read.
	 */
	public static IData getDefAsIData(String key, NodeDefinition def) {
		IData retval = null;
		Object o = null;
		FFDictBridge dict = new FFDictBridge();
			
		// 0 = record, 1 = composite, 2 = field
		switch(def.getType()) {
			case NodeDefinition.RECORD : {
				o = new FFRecEntryBridge(key,def);
				dict.setRecordDictionaryEntry(new RecordDictionaryEntry[] {(RecordDictionaryEntry)o});
				break;
			}
			case NodeDefinition.COMPOSITE : {
				o = new FFCompEntryBridge(key,def);
				dict.setCompositeDictionaryEntry(new CompositeDictionaryEntry[] {(CompositeDictionaryEntry)o});
				break;
			}
			case NodeDefinition.FIELD : {
				o = new FFFieldEntryBridge(key,def);
				dict.setFieldDictionaryEntry(new FieldDictionaryEntry[] {(FieldDictionaryEntry)o});
				break;
			}
		}
		
		if (o != null) {
			ErrorCollector errors = new ErrorCollector("");
			retval = dict.getAsIData(errors);
		}
		return retval;		
	}
	
	/**
	 * Maps the exact, case-sensitive names "Record", "Composite" and "Field" to the NodeDefinition
	 * constants; anything else, including null, throws message key "27".
	 */
	public static short getEntryType(String typeName)
		throws ServiceException {
			short retval = -1;
			if ("Record".equals(typeName)) {
				retval = NodeDefinition.RECORD;
			}
			else if ("Composite".equals(typeName)) {
				retval = NodeDefinition.COMPOSITE;
			}
			else if ("Field".equals(typeName)) {
				retval = NodeDefinition.FIELD;
			}
			else {
				throw new ServiceException(FFBundle.class,"27", "", "");
			}
			return retval;	
	}
	
	/**
	 * Binds each entry's definition and adds it to dict under the entry's own name; a null array
	 * adds nothing, and binding messages stay in a local collector that is not returned.
	 */
	public static void addDictionaryEntries(
		DocumentPartHolder dict,
		DictionaryEntry[] entries,  
		short type)
	{
		if (entries != null) {
			ErrorCollector errors = new ErrorCollector("dummy");
			for (int i=0; i < entries.length; i++) {
				String key = entries[i].getEntryName();
				NodeDefinition def = entries[i].getDefinition().getAsBoundClass(errors);
				dict.addDefinition(key,def);
			}
		}
	}
	
	/**
	 * Adds record entries, then composite, then field entries, and saves the holder under its own
	 * NSName.
	 */
	public static void addDictionaryEntries(FFDictBridge bridge, DocumentPartHolder dict) 
		throws Exception {
		addDictionaryEntries(dict,bridge.getRecordDictionaryEntry(),NodeDefinition.RECORD);
		addDictionaryEntries(dict,bridge.getCompositeDictionaryEntry(),NodeDefinition.COMPOSITE);
		addDictionaryEntries(dict,bridge.getFieldDictionaryEntry(),NodeDefinition.FIELD);
		NodeUtil.saveDocumentPartHolder(dict.getNSName().toString(),dict);
	}
	
	/**
	 * Checks the unparsed text for either of two marker substrings, the second in lowercase; the
	 * result only sets the flag on the schema error collectors.
	 */
	public static boolean testGEFEG(String xmlstring) {
		
		if (xmlstring.indexOf("GEFEG EDIFIX") > 0 || xmlstring.indexOf("gefeg") > 0) {
			return true;
		}
		
		return false;
	}
}
