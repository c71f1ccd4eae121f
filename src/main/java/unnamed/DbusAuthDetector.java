/*
 * Probes each endpoint in a list by connecting, sending an AUTH command line and checking whether
 * the first reply line is the D-Bus mechanism rejection. Probing stops at the first match, and the
 * result is kept in a flag read through isDetected(). That flag is never reset, so later calls to
 * detect() on the same instance keep it true and skip probing. Socket and stream creation are
 * protected factory methods that subclasses can replace.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Objects;

public class DbusAuthDetector
{
    private boolean detected;

    public final boolean isDetected()
    {
        return this.detected;
    }

    public final void detect(ArrayList<ConnectionInformation> connections) throws IOException
    {
        Objects.requireNonNull(connections, "connections");

        int i = 0;
        // The unconnected socket gives the finally block something to close even when createSocket
        // fails on the first endpoint.
        Socket socket = new Socket();
        int size = connections.size();

        // The loop stops after the first endpoint that gives a match.
        while(size > i && !this.detected)
        {
            try
            {
                socket = this.createSocket(connections.get(i).getHost(), connections.get(i).getPort());
                PrintWriter writer = this.createWriter(socket);
                writer.print(" AUTH\r\n");
                writer.flush();
                BufferedReader reader = this.createReader(socket);
                // readLine waits until a line arrives or the peer closes; no read timeout is set
                // on the socket here.
                this.detected = isRejectedResponse(reader);
                writer.close();
            }
            catch (IOException e)
            {
                // A failure on one endpoint is logged and the loop moves on, but an IOException
                // from socket.close in finally leaves detect().
                DebugLog.logDebug(getClass().getName(), e.toString());
            }
            finally
            {
                socket.close();
            }
            ++i;
        }
    }

    protected Socket createSocket(String host, int port) throws IOException
    {
        return new Socket(host, port);
    }

    protected PrintWriter createWriter(Socket socket) throws IOException
    {
        Objects.requireNonNull(socket, "socket");

        return new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
    }

    protected BufferedReader createReader(Socket socket) throws IOException
    {
        Objects.requireNonNull(socket, "socket");

        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    private static boolean isRejectedResponse(BufferedReader reader) throws IOException
    {
        // Only the first line is read, and the reader is closed right after, which also closes
        // the socket stream. A closed connection gives null, which is no D-Bus reply.
        String response = reader.readLine();
        reader.close();
        if (response == null)
        {
            return false;
        }

        // A D-Bus server answers the AUTH command with its list of supported mechanisms
        return response.contains("REJECTED EXTERNAL ANONYMOUS DBUS_COOKIE_SHA1");
    }
}
