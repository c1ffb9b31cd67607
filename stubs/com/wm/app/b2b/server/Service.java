// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/** Invokes a service by name on a pipeline, which then holds the service's outputs. */
public class Service
{
    public static IData doInvoke(String folder, String service, IData pipeline) throws Exception
    {
        return doInvoke(NSName.create(folder + ":" + service), pipeline);
    }

    public static IData doInvoke(NSName name, IData pipeline) throws Exception
    {
        BaseService svc = Namespace.getService(name);
        if (svc == null) {
            throw new ServiceException("Service not found: " + name);
        }
        svc.invoke(pipeline);
        return pipeline;
    }
}
