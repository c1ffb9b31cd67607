// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns a request stream of one content type into service inputs, and the outputs into a response. */
public interface ContentHandler
{
    Values getInputValues(InputStream is, InvokeState state) throws IOException;

    void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException;

    String getContentType();
}
