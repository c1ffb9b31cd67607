// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class ServiceManager
{
    /** Runs the service on the inputs and returns them with its outputs; the flag is not used here. */
    public static Values invoke(BaseService service, Values input, boolean flag) throws Exception
    {
        service.invoke(input);
        return input;
    }
}
