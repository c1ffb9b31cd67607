// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

/** A service node: Java code that runs on a pipeline and leaves its outputs in it. */
public class BaseService extends NSNode
{
    public interface Code
    {
        void invoke(IData pipeline) throws Exception;
    }

    private final Code code;

    public BaseService(Package pkg, String name, Code code)
    {
        super(Namespace.current(), pkg, NSName.create(name));
        this.code = code;
    }

    void invoke(IData pipeline) throws Exception
    {
        code.invoke(pipeline);
    }
}
