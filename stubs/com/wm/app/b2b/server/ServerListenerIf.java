// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** A listener that the host runs: setup(), then loop() on a thread of its own; cleanup() stops it. */
public interface ServerListenerIf
{
    String getKey();

    void setup() throws ServerListenerException;

    void loop();

    void cleanup();
}
