// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageManager
{
    private static final Map<String, Package> packages = new ConcurrentHashMap<>();

    /** Loads a package into the host, as an installed package is at start. */
    public static Package addPackage(String name, boolean enabled)
    {
        Package pkg = new Package(name, enabled);
        packages.put(name, pkg);
        return pkg;
    }

    public static Package getPackage(String name)
    {
        return (name == null) ? null : packages.get(name);
    }
}
