// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.data;

/** An ordered document of key/value entries; keys may repeat. */
public interface IData
{
    IDataCursor getCursor();
}
