// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** The host's own services that the package invokes by name, as plain working stand-ins. */
public class HostServices
{
    public static void install()
    {
        Namespace ns = Namespace.current();
        ns.putNode(new BaseService(null, "pub.xml:documentToXMLString", HostServices::documentToXMLString));
        ns.putNode(new BaseService(null, "pub.xml:xmlStringToXMLNode", HostServices::xmlStringToXMLNode));
        ns.putNode(new BaseService(null, "pub.xml:xmlNodeToDocument", HostServices::xmlNodeToDocument));
        ns.putNode(new BaseService(null, "pub.schema:validate", HostServices::validate));
        ns.putNode(new BaseService(null, "wm.server.ns:deleteNode", HostServices::deleteNode));
        ns.putNode(new BaseService(null, "wm.server.ff:createDocumentType", HostServices::createDocumentType));
    }

    /** document: an element a key, repeated elements for a list, text for a String; out: xmldata. */
    static void documentToXMLString(IData pipeline) throws Exception
    {
        IData document = (IData)ValuesEmulator.get(pipeline, "document");
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        IDataCursor cur = document.getCursor();
        Node root = xml;
        if (cur.next() && cur.next()) {
            root = xml.appendChild(xml.createElement("document"));
        }
        cur.first();
        do {
            append(xml, root, cur.getKey(), cur.getValue());
        } while (cur.next());
        cur.destroy();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(xml), new StreamResult(out));
        ValuesEmulator.put(pipeline, "xmldata", out.toString());
    }

    private static void append(Document xml, Node parent, String key, Object value)
    {
        if (value instanceof Object[]) {
            for (Object item : (Object[])value) {
                append(xml, parent, key, item);
            }
            return;
        }
        Element e = (Element)parent.appendChild(xml.createElement(key));
        if (value instanceof IData) {
            IDataCursor cur = ((IData)value).getCursor();
            while (cur.next()) {
                append(xml, e, cur.getKey(), cur.getValue());
            }
            cur.destroy();
        }
        else if (value != null) {
            e.setTextContent(value.toString());
        }
    }

    /** xmldata in, node out. */
    static void xmlStringToXMLNode(IData pipeline) throws Exception
    {
        String xml = ValuesEmulator.getString(pipeline, "xmldata");
        if (xml == null) {
            throw new ServiceException("xmldata is required");
        }
        Document node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
        ValuesEmulator.put(pipeline, "node", node);
    }

    /** node in, document out; with makeArrays "false" a single element stays single. */
    static void xmlNodeToDocument(IData pipeline)
    {
        Document node = (Document)ValuesEmulator.get(pipeline, "node");
        boolean makeArrays = !"false".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "makeArrays"));
        Element root = node.getDocumentElement();
        IData document = IDataFactory.create(new Object[][] {{root.getTagName(), toValue(root, makeArrays)}});
        ValuesEmulator.put(pipeline, "document", document);
    }

    private static Object toValue(Element e, boolean makeArrays)
    {
        Map<String, List<Element>> children = new LinkedHashMap<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.computeIfAbsent(((Element)n).getTagName(), k -> new ArrayList<>()).add((Element)n);
            }
        }
        if (children.isEmpty()) {
            return e.getTextContent();
        }
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        for (Map.Entry<String, List<Element>> entry : children.entrySet()) {
            List<Element> list = entry.getValue();
            Object[] values = new Object[list.size()];
            boolean records = false;
            for (int i = 0; i < values.length; i++) {
                values[i] = toValue(list.get(i), makeArrays);
                records |= values[i] instanceof IData;
            }
            Object value = values[0];
            if (values.length > 1 || makeArrays) {
                value = records ? new IData[values.length] : new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    ((Object[])value)[i] = (records && !(values[i] instanceof IData)) ? IDataFactory.create() : values[i];
                }
            }
            cur.insertAfter(entry.getKey(), value);
        }
        cur.destroy();
        return data;
    }

    /** isValid "false", with errors naming the path, where the object lacks the field that conformsTo names after its colon. */
    static void validate(IData pipeline)
    {
        // Unlike Integration Server's pub.schema:validate, which validates the whole object
        // against the named document type or schema, this stub only checks that one top-level
        // field exists.
        IData object = (IData)ValuesEmulator.get(pipeline, "object");
        String conformsTo = ValuesEmulator.getString(pipeline, "conformsTo");
        String field = conformsTo.substring(conformsTo.indexOf(':') + 1);
        boolean valid = object != null && ValuesEmulator.get(object, field) != null;
        ValuesEmulator.put(pipeline, "isValid", String.valueOf(valid));
        ValuesEmulator.put(pipeline, "errors", valid ? new IData[0] : new IData[] {
            IDataFactory.create(new Object[][] {{"pathName", "/" + field}, {"errorMessage", "Missing object " + field}})
        });
    }

    /** Removes node_nsName where package node_pkg holds it. */
    static void deleteNode(IData pipeline) throws ServiceException
    {
        NSName name = NSName.create(ValuesEmulator.getString(pipeline, "node_nsName"));
        NSNode node = Namespace.current().getNode(name);
        if (node == null || node.getPackage() == null
            || !node.getPackage().getName().equals(ValuesEmulator.getString(pipeline, "node_pkg"))) {
            throw new ServiceException("No node " + name + " in package " + ValuesEmulator.getString(pipeline, "node_pkg"));
        }
        Namespace.current().deleteNode(name);
    }

    /** Adds the document type node documentTypeName, made from the flat file schema ffSchema, to package pkgName. */
    static void createDocumentType(IData pipeline) throws ServiceException
    {
        String schema = ValuesEmulator.getString(pipeline, "ffSchema");
        String pkgName = ValuesEmulator.getString(pipeline, "pkgName");
        String typeName = ValuesEmulator.getString(pipeline, "documentTypeName");
        Package pkg = PackageManager.getPackage(pkgName);
        if (schema == null || Namespace.current().getNode(NSName.create(schema)) == null) {
            throw new ServiceException("No flat file schema " + schema);
        }
        if (pkg == null || typeName == null) {
            throw new ServiceException("No package " + pkgName + " or no document type name");
        }
        Namespace.current().putNode(new NSNode(Namespace.current(), pkg, NSName.create(typeName)));
    }
}
