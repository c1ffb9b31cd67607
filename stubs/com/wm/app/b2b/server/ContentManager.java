// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's registry of content handler factories by content type. */
public class ContentManager
{
    static final Map<String, ContentHandlerFactory> factories = new ConcurrentHashMap<>();

    public static void register(String contentType, ContentHandlerFactory factory)
    {
        factories.put(contentType.toLowerCase(), factory);
    }

    public static void unregister(String contentType)
    {
        factories.remove(contentType.toLowerCase());
    }

    public Enumeration getSupportedTypes()
    {
        return Collections.enumeration(factories.keySet());
    }
}
