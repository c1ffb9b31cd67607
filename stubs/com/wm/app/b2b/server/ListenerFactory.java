// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.util.Values;

/** Makes the listeners of one kind from their properties. */
public interface ListenerFactory
{
    ServerListenerIf createListener(Values properties) throws ServerListenerException;

    String getConfigURL();

    String getKey();
}
