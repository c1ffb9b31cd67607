// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory
{
    public static IData create()
    {
        return new Values();
    }

    /** A document of the rows' {key, value} pairs, in their order. */
    public static IData create(Object[][] rows)
    {
        IData data = new Values();
        IDataCursor cur = data.getCursor();
        for (Object[] row : rows) {
            cur.insertAfter((String)row[0], row[1]);
        }
        cur.destroy();
        return data;
    }
}
