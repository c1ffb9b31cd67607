/*
 * Builds flat-file content handlers: each create call returns a new ContentHandler_FlatFile
 * carrying the content type fixed at construction.
 */
package com.wm.ff.net;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandlerFactory;

public class ContentHandlerFactory_FlatFile extends ContentHandlerFactory
{
    private String contentType;

    public ContentHandlerFactory_FlatFile()
    {
        // Default type when none is given.
        this.contentType = "application/x-wmflatfile";
    }

    public ContentHandlerFactory_FlatFile(String contenttype)
    {
        // Stored unchecked, so a null value reaches every created handler.
        this.contentType = contenttype;
    }

    public ContentHandler create()
    {
        return new ContentHandler_FlatFile(contentType);
    }
};
