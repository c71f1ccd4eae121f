package unnamed;

import java.util.ArrayList;

/**
 * Local addresses that DbusAuthDetector probes: the default port of a Frida server on loopback.
 */
public final class ConnectionListProvider
{
    public final ArrayList<ConnectionInformation> getConnections()
    {
        ArrayList<ConnectionInformation> connections = new ArrayList<ConnectionInformation>();
        connections.add(new ConnectionInformation("127.0.0.1", 27042));
        return connections;
    }
}
