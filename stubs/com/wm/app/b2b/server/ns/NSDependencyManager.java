// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Works out the dependencies from the names that each node says it uses. */
public class NSDependencyManager implements DependencyManager
{
    private static final NSDependencyManager current = new NSDependencyManager();

    public static DependencyManager current()
    {
        return current;
    }

    public IData getReferenced(NSNode node, IData options)
    {
        List<NSNode> used = new ArrayList<>();
        for (NSName name : node.getReferencedNames()) {
            NSNode other = Namespace.current().getNode(name);
            if (other != null && !used.contains(other)) {
                used.add(other);
            }
        }
        return IDataFactory.create(new Object[][] {{"reference", records(used)}});
    }

    public IData getDependent(NSNode node, IData options)
    {
        List<NSNode> users = new ArrayList<>();
        for (NSNode other : Namespace.current().getNodes()) {
            if (Arrays.asList(other.getReferencedNames()).contains(node.getNSName())) {
                users.add(other);
            }
        }
        return IDataFactory.create(new Object[][] {{"referencedBy", records(users)}});
    }

    private static IData[] records(List<NSNode> nodes)
    {
        IData[] records = new IData[nodes.size()];
        for (int i = 0; i < records.length; i++) {
            NSNode n = nodes.get(i);
            String pkg = (n.getPackage() == null) ? "" : n.getPackage().getName() + "/";
            records[i] = IDataFactory.create(new Object[][] {{"name", pkg + n.getNSName().getFullName()}});
        }
        return records;
    }
}
