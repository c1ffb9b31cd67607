// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

public class ServerListenerException extends LocalizedException
{
    public ServerListenerException(Class bundleClass, String bundleKey, String sourceId)
    {
        super(bundleClass, bundleKey, sourceId);
    }

    public ServerListenerException(Class bundleClass, String bundleKey, String sourceId, String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }
}
