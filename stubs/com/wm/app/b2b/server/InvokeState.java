// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** What the host knows of the invocation running on a thread; each thread has its own. */
public class InvokeState
{
    private static final ThreadLocal<InvokeState> current = ThreadLocal.withInitial(InvokeState::new);

    private String listenerKey;
    private User user;
    private User sessionUser;
    private ProtocolInfoIf protocolInfo;
    private BaseService service;
    private ContentInfo contentInfo;
    private Session session;

    public static InvokeState getCurrentState()
    {
        return current.get();
    }

    public static void setCurrentState(InvokeState state)
    {
        current.set(state);
    }

    public static void setCurrentListenerKey(String key)
    {
        current.get().listenerKey = key;
    }

    public static void setCurrentUser(User user)
    {
        current.get().user = user;
    }

    public static void setSessionUser(User user)
    {
        current.get().sessionUser = user;
    }

    public ProtocolInfoIf getProtocolInfoIf()
    {
        return protocolInfo;
    }

    public void setProtocolInfoIf(ProtocolInfoIf info)
    {
        this.protocolInfo = info;
    }

    public void setService(BaseService service)
    {
        this.service = service;
    }

    public void setContentInfo(ContentInfo info)
    {
        this.contentInfo = info;
    }

    public void setSession(Session session)
    {
        this.session = session;
    }
}
