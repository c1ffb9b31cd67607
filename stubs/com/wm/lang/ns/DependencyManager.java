// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.lang.ns;

import com.wm.data.IData;

/** Tells which nodes a node uses, and which nodes use it. */
public interface DependencyManager
{
    /** {reference: records of {name: "package/node"}} for the nodes that the node uses. */
    IData getReferenced(NSNode node, IData options);

    /** {referencedBy: records of {name: "package/node"}} for the nodes that use the node. */
    IData getDependent(NSNode node, IData options);
}
