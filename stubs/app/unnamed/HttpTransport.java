// Small stand-in for the ksoap2-style SOAP client that the app's code calls (own code, written from its callers):
// posts a SOAP 1.1 envelope over URL.openConnection(), so the app's HTTPS defaults and cookie handler apply.
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class HttpTransport {
    private String url;
    private final int timeout;

    /** timeout in milliseconds, used for connect and read. */
    public HttpTransport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sends envelope.bodyOut and fills envelope.bodyIn. A SOAP fault is put into bodyIn, not thrown.
     * An HTTP status other than 200 or 500 throws an IOException naming the status.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        envelope.bodyIn = null;
        byte[] request = envelope.writeRequest();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", soapAction);
        if (headers != null) {
            for (HeaderProperty header : headers) conn.setRequestProperty(header.key, header.value);
        }
        conn.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request);
        }
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            conn.disconnect();
            throw new IOException("HTTP status: " + status);
        }
        InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) throw new IOException("HTTP status: " + status + " without a body");
        try {
            envelope.readResponse(in);
        } finally {
            in.close();
        }
    }
}
