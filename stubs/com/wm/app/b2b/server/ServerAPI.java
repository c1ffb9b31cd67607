// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

public class ServerAPI
{
    /** A handler made by the factory registered for the content type, null where none is. */
    public static ContentHandler getContentHandler(String contentType)
    {
        ContentHandlerFactory factory = ContentManager.factories.get(contentType.toLowerCase());
        return (factory == null) ? null : factory.create();
    }
}
