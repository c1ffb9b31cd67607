// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import java.net.URLConnection;

public class MimeTypes
{
    /** The content type that the file name's ending stands for, null where it is not known. */
    public static String getTypeFromName(String fileName)
    {
        return URLConnection.guessContentTypeFromName(fileName);
    }
}
