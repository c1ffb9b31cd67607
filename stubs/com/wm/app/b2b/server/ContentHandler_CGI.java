// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** The host's handler for form data. */
public abstract class ContentHandler_CGI implements ContentHandler
{
}
