// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** Runs work on server threads; each starts with an InvokeState of its own. */
public class ThreadManager
{
    /** Starts the target on a new server thread; the stand-in has no pool to wait for, so the timeout is not used. */
    public static void runTarget(Runnable target, long timeout)
    {
        Thread thread = new Thread(target, "ServerThread " + target);
        thread.setDaemon(true);
        thread.start();
    }
}
