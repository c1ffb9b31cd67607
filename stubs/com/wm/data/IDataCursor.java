// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.data;

/** A position in an IData; before the first entry until it is moved. */
public interface IDataCursor
{
    boolean first();

    /** Moves to the first entry of the key. */
    boolean first(String key);

    boolean next();

    boolean last();

    String getKey();

    /** The value at the cursor, null where the cursor stands on no entry. */
    Object getValue();

    void setValue(Object value);

    /** Inserts an entry after the cursor and moves to it. */
    void insertAfter(String key, Object value);

    /** Removes the entry at the cursor; next() then moves to the entry that followed it. */
    boolean delete();

    void destroy();
}
