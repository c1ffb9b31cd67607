// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

public class StateManager
{
    public static Session createContext(String userName)
    {
        return new Session(userName);
    }
}
