// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** A user's session with the host. */
public class Session
{
    private final String userName;

    Session(String userName)
    {
        this.userName = userName;
    }

    public String toString()
    {
        return "Session of " + userName;
    }
}
