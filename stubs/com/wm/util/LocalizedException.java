// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package com.wm.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** An exception whose message is a resource bundle's message with its substitutions filled in. */
public class LocalizedException extends Exception
{
    private Class bundleClass;
    private String bundleKey;
    private Object[] subs;

    public LocalizedException(String message)
    {
        super(message);
    }

    public LocalizedException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId)
    {
        this(bundleClass, bundleKey, sourceId, new Object[0]);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, String parameter)
    {
        this(bundleClass, bundleKey, sourceId, new Object[] {parameter});
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, Object[] subs)
    {
        super(bundleKey);
        this.bundleClass = bundleClass;
        this.bundleKey = bundleKey;
        this.subs = subs;
    }

    public String getMessage()
    {
        if (bundleClass == null) {
            return super.getMessage();
        }
        try {
            String pattern = ResourceBundle.getBundle(bundleClass.getName()).getString(bundleKey);
            return MessageFormat.format(pattern, subs);
        }
        catch (MissingResourceException e) {
            return bundleClass.getName() + " " + bundleKey;
        }
    }
}
