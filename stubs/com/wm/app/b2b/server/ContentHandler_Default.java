// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** The host's handler for content types that nothing else handles. */
public abstract class ContentHandler_Default implements ContentHandler
{
}
