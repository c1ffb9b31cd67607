// Stand-in for webMethods Integration Server (IS): not part of the WmFlatFile package.
package wm.server.net;

import com.wm.util.Values;

/** What the host keeps for every listener. */
public class Listener
{
    protected String _package;
    protected String _portAlias;
    protected String _description;
    private boolean enabled;
    private String protocol;
    private volatile boolean running;

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public boolean isRunning()
    {
        return running;
    }

    /** Set by the host while the listener's loop runs. */
    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public Values getProperties()
    {
        Values props = new Values();
        props.put("pkg", _package);
        props.put("portAlias", _portAlias);
        props.put("portDescription", _description);
        props.put("enabled", String.valueOf(enabled));
        props.put("protocol", protocol);
        return props;
    }
}
