// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HostServices;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's nodes by name: services, document types, and the nodes that packages add. */
public class Namespace
{
    private static final Namespace current = new Namespace();

    static {
        HostServices.install();
    }

    private final Map<NSName, NSNode> nodes = new ConcurrentHashMap<>();

    public static Namespace current()
    {
        return current;
    }

    public static BaseService getService(NSName name)
    {
        NSNode node = current.getNode(name);
        return (node instanceof BaseService) ? (BaseService)node : null;
    }

    public NSNode getNode(NSName name)
    {
        return nodes.get(name);
    }

    public void putNode(NSNode node)
    {
        nodes.put(node.getNSName(), node);
    }

    public NSNode deleteNode(NSName name)
    {
        return nodes.remove(name);
    }

    public List<NSNode> getNodes()
    {
        return new ArrayList<>(nodes.values());
    }
}
