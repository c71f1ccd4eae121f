/*
 * Hands every socket creation to the wrapped factory and passes each result through configure.
 * Configure narrows an SSL socket's enabled protocols and cipher suites to those that are both in
 * the platform's default SSL parameters and supported by the socket. Plain sockets pass through
 * unchanged. The two cipher suite getters report the wrapped factory's lists as they are.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the socket factory that SslPinning builds. Each socket it makes gets the protocols and
 * cipher suites that the platform enables by default, as far as the wrapped factory supports them.
 */
public class TamperSocketFactoryHolder extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    public TamperSocketFactoryHolder(SSLSocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket is configured as well, so its protocols are already set when it
        // connects later.
        return configure(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return configure(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(factory.createSocket(address, port, localAddress, localPort));
    }

    private static Socket configure(Socket socket) throws IOException {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            try {
                // The defaults come from the platform's default context on each call. A missing
                // default context surfaces as NoSuchAlgorithmException, which is wrapped below so
                // callers only deal with IOException.
                SSLParameters defaults = SSLContext.getDefault().getDefaultSSLParameters();
                // For example, defaults TLSv1.2 and TLSv1.3 with supported TLSv1, TLSv1.1 and
                // TLSv1.2 leave just TLSv1.2 enabled.
                sslSocket.setEnabledProtocols(common(defaults.getProtocols(), sslSocket.getSupportedProtocols()));
                sslSocket.setEnabledCipherSuites(common(defaults.getCipherSuites(), sslSocket.getSupportedCipherSuites()));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        return socket;
    }

    /**
     * Keeps the names in wanted that also appear in supported, in wanted's order. A name missing
     * from supported is dropped, and the result is empty when the two share none.
     */
    private static String[] common(String[] wanted, String[] supported) {
        List<String> supportedList = Arrays.asList(supported);
        List<String> result = new ArrayList<>();
        for (String name : wanted) {
            if (supportedList.contains(name)) {
                result.add(name);
            }
        }
        return result.toArray(new String[0]);
    }
}
