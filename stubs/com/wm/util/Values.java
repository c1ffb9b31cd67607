// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/** The host's document: an ordered list of key/value entries, and a map-like view of it. */
public class Values implements IData
{
    private final List<Object[]> entries = new ArrayList<>();

    /** The document as Values: itself where it is one, else a copy of its entries. */
    public static Values use(IData data)
    {
        if (data instanceof Values) {
            return (Values)data;
        }
        Values values = new Values();
        IDataCursor cur = data.getCursor();
        while (cur.next()) {
            values.put(cur.getKey(), cur.getValue());
        }
        cur.destroy();
        return values;
    }

    public IDataCursor getCursor()
    {
        return new Cursor();
    }

    private synchronized int indexOf(String key)
    {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i)[0].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void put(String key, Object value)
    {
        int i = indexOf(key);
        if (i < 0) {
            entries.add(new Object[] {key, value});
        }
        else {
            entries.get(i)[1] = value;
        }
    }

    public synchronized Object get(String key)
    {
        int i = indexOf(key);
        return (i < 0) ? null : entries.get(i)[1];
    }

    public String getString(String key)
    {
        Object value = get(key);
        return (value == null) ? null : value.toString();
    }

    /** The value as a String, null where it is missing or blank. */
    public String getNonEmptyString(String key)
    {
        String value = getString(key);
        return (value == null || value.trim().length() == 0) ? null : value;
    }

    /** The value as a number, 0 where it is missing or no number. */
    public int getInt(String key)
    {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }
        try {
            return (value == null) ? 0 : Integer.parseInt(value.toString().trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key)
    {
        Object value = get(key);
        return (value instanceof Boolean) ? (Boolean)value : "true".equalsIgnoreCase(getString(key));
    }

    public synchronized Object remove(String key)
    {
        int i = indexOf(key);
        return (i < 0) ? null : entries.remove(i)[1];
    }

    public boolean containsKey(String key)
    {
        return indexOf(key) >= 0;
    }

    /** Puts every entry of the other document into this one. */
    public void copyFrom(Values other)
    {
        for (String key : other.getValueKeys()) {
            put(key, other.get(key));
        }
    }

    public synchronized String[] getValueKeys()
    {
        String[] keys = new String[entries.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (String)entries.get(i)[0];
        }
        return keys;
    }

    private class Cursor implements IDataCursor
    {
        private int pos = -1;

        public boolean first()
        {
            pos = entries.isEmpty() ? -1 : 0;
            return pos == 0;
        }

        public boolean first(String key)
        {
            pos = indexOf(key);
            return pos >= 0;
        }

        public boolean next()
        {
            if (pos + 1 < entries.size()) {
                pos++;
                return true;
            }
            return false;
        }

        public boolean last()
        {
            pos = entries.size() - 1;
            return pos >= 0;
        }

        private boolean on()
        {
            return pos >= 0 && pos < entries.size();
        }

        public String getKey()
        {
            return on() ? (String)entries.get(pos)[0] : null;
        }

        public Object getValue()
        {
            return on() ? entries.get(pos)[1] : null;
        }

        public void setValue(Object value)
        {
            if (on()) {
                entries.get(pos)[1] = value;
            }
        }

        public void insertAfter(String key, Object value)
        {
            synchronized (Values.this) {
                pos = Math.min(pos + 1, entries.size());
                entries.add(pos, new Object[] {key, value});
            }
        }

        public boolean delete()
        {
            if (!on()) {
                return false;
            }
            entries.remove(pos--);
            return true;
        }

        public void destroy()
        {
            pos = -1;
        }
    }
}
