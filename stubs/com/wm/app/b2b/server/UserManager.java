// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.TreeMap;

/** The host's users: those that a new server has. */
public class UserManager
{
    private static final Map<String, User> users = new TreeMap<>();

    static {
        for (String name : new String[] {"Administrator", "Default", "Developer"}) {
            users.put(name, new User(name));
        }
    }

    /** The user, null for a name that the host does not know. */
    public static User getUser(String name)
    {
        return (name == null) ? null : users.get(name);
    }
}
