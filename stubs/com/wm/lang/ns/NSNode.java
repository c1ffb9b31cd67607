// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;

/** A node of the namespace, held by a package. */
public class NSNode
{
    private final Package pkg;
    private final NSName name;

    public NSNode(Namespace ns, Package pkg, NSName name)
    {
        this.pkg = pkg;
        this.name = name;
    }

    public NSName getNSName()
    {
        return name;
    }

    public Package getPackage()
    {
        return pkg;
    }

    /** The names of the nodes that this node uses; the dependency manager reads them. */
    public NSName[] getReferencedNames()
    {
        return new NSName[0];
    }

    public String toString()
    {
        return name.getFullName();
    }
}
