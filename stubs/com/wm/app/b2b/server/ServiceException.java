// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

public class ServiceException extends LocalizedException
{
    public ServiceException(String message)
    {
        super(message);
    }

    /** Carries the cause's message. */
    public ServiceException(Throwable cause)
    {
        super(cause);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId, String parameter)
    {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId, Object[] subs)
    {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
