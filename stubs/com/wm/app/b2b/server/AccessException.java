// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** A user may not run a service. */
public class AccessException extends ServiceException
{
    public AccessException(String message)
    {
        super(message);
    }
}
