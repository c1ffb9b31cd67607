// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.data;

public class IDataUtil
{
    /** Sets the first entry of the key, or appends one. */
    public static void put(IDataCursor cur, String key, Object value)
    {
        if (cur.first(key)) {
            cur.setValue(value);
        }
        else {
            cur.last();
            cur.insertAfter(key, value);
        }
    }

    public static Object get(IDataCursor cur, String key)
    {
        return cur.first(key) ? cur.getValue() : null;
    }

    /** The value at the cursor, where it is a String. */
    public static String getString(IDataCursor cur)
    {
        Object value = cur.getValue();
        return (value instanceof String) ? (String)value : null;
    }

    public static void remove(IDataCursor cur, String key)
    {
        if (cur.first(key)) {
            cur.delete();
        }
    }
}
