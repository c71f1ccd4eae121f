/*
 * Immutable host and port pair with value equality, used as one endpoint to probe.
 */
package unnamed;

import java.util.Objects;

public final class ConnectionInformation
{
    private final String host;
    private final int    port;

    public ConnectionInformation(String host, int port)
    {
        // Host is never null, so the null branch in hashCode is never taken.
        Objects.requireNonNull(host, "host");
        
        this.host = host;
        this.port = port;
    }

    public final String getHost()
    {
        return this.host;
    }

    public final int getPort()
    {
        return this.port;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equal when both are this type and host and port match; the same instance is equal
        // without any checks.
        if (this != other)
        {
            if (other instanceof ConnectionInformation)
            {
                ConnectionInformation info = (ConnectionInformation)other;
                if (Objects.equals(this.host, info.host))
                {
                    if (this.port == info.port)
                    {
                        return true;
                    }
                }

                return false;
            }

            return false;
        }
        else
        {
            return true;
        }    
    }

    @Override
    public int hashCode()
    {
        // Example: a host whose hashCode is 97 with port 80 gives 97 * 31 + 80 = 3087.
        return ((this.host != null ? this.host.hashCode() : 0) * 31 + this.port);
    }

    @Override
    public String toString()
    {
        return "ConnectionInformation(host=" + this.host + ", port=" + this.port + ")";
    }
}
