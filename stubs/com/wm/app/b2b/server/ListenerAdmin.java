// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wm.server.net.Listener;

/** Keeps the listener factories by key, and creates and runs listeners as the host does. */
public class ListenerAdmin
{
    private static final Map<String, ListenerFactory> factories = new ConcurrentHashMap<>();
    private static final Map<ServerListenerIf, Thread> running = new ConcurrentHashMap<>();

    public static void registerFactory(ListenerFactory factory)
    {
        factories.put(factory.getKey(), factory);
    }

    public static void unregisterFactory(String key)
    {
        factories.remove(key);
    }

    public static ListenerFactory getFactory(String key)
    {
        return factories.get(key);
    }

    /** Creates a listener with the factory of the key and starts it where it is enabled. */
    public static ServerListenerIf addListener(String factoryKey, Values properties) throws ServerListenerException
    {
        ListenerFactory factory = factories.get(factoryKey);
        if (factory == null) {
            throw new IllegalArgumentException("No listener factory " + factoryKey);
        }
        ServerListenerIf listener = factory.createListener(properties);
        if (((Listener)listener).isEnabled()) {
            startListener(listener);
        }
        return listener;
    }

    public static void startListener(ServerListenerIf listener) throws ServerListenerException
    {
        listener.setup();
        Listener state = (Listener)listener;
        state.setRunning(true);
        Thread thread = new Thread(() -> {
            try {
                listener.loop();
            }
            finally {
                state.setRunning(false);
            }
        }, listener.getKey());
        running.put(listener, thread);
        thread.start();
    }

    /** Stops a running listener and waits for its loop to end. */
    public static void stopListener(ServerListenerIf listener) throws InterruptedException
    {
        Thread thread = running.remove(listener);
        listener.cleanup();
        if (thread != null) {
            thread.join(10000);
        }
    }
}
