// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** Makes the content handler of one content type for each request. */
public abstract class ContentHandlerFactory
{
    public abstract ContentHandler create();
}
