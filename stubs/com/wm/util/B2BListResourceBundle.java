// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.util;

import java.util.ListResourceBundle;

/** The base of the host's message bundles. */
public abstract class B2BListResourceBundle extends ListResourceBundle
{
}
