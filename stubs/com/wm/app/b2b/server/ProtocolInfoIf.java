// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** What the transport that brought a request knows of it. */
public interface ProtocolInfoIf
{
    Object getProtocolProperty(String property);
}
