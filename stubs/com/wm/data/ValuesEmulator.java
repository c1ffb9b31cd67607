// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.data;

public class ValuesEmulator
{
    public static Object get(IData data, String key)
    {
        IDataCursor cur = data.getCursor();
        Object value = IDataUtil.get(cur, key);
        cur.destroy();
        return value;
    }

    public static String getString(IData data, String key)
    {
        Object value = get(data, key);
        return (value instanceof String) ? (String)value : null;
    }

    public static void put(IData data, String key, Object value)
    {
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, key, value);
        cur.destroy();
    }
}
