// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.lang.ns;

/** The name of a namespace node: "folder.subfolder:node". */
public class NSName
{
    private final String fullName;

    private NSName(String fullName)
    {
        this.fullName = fullName;
    }

    public static NSName create(String fullName)
    {
        return new NSName(fullName.trim());
    }

    public String getFullName()
    {
        return fullName;
    }

    public String toString()
    {
        return fullName;
    }

    public boolean equals(Object o)
    {
        return (o instanceof NSName) && ((NSName)o).fullName.equals(fullName);
    }

    public int hashCode()
    {
        return fullName.hashCode();
    }
}
