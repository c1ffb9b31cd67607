// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

/** The content type of a request. */
public class ContentInfo
{
    private final String contentType;

    public ContentInfo(String contentType)
    {
        this.contentType = contentType;
    }

    public String toString()
    {
        return contentType;
    }
}
