// Small stand-in for the ksoap2-style SOAP client that the app's code calls (own code, written from its callers):
// a SOAP 1.1 envelope. It writes bodyOut (a SoapObject) with headerOut, and reads a reply into bodyIn.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Children are written in the request namespace (the only mode the app uses). */
    public boolean dotNet;
    /** No xsi:type is written (the only mode the app uses). */
    public boolean implicitTypes;
    public String xsd;
    public Object bodyOut;
    /** A SoapObject, a SoapFault, or null when the reply body is empty. */
    public Object bodyIn;
    public Element[] headerOut;

    /** Only 110 (SOAP 1.1) is supported. */
    public SoapSerializationEnvelope(int version) {
        // ksoap2 also accepts 100 (SOAP 1.0) and 120 (SOAP 1.2); this stub throws
        // IllegalArgumentException for every version but 110.
        if (version != 110) throw new IllegalArgumentException("Only SOAP 1.1 (110) is supported");
    }

    byte[] writeRequest() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer xw = new KXmlSerializer();
        xw.setOutput(out, "UTF-8");
        xw.startDocument("UTF-8", null);
        xw.setPrefix("i", XSI);
        if (xsd != null) xw.setPrefix("d", xsd);
        xw.setPrefix("v", ENV);
        xw.startTag(ENV, "Envelope");
        if (headerOut != null) {
            xw.startTag(ENV, "Header");
            for (Element element : headerOut) element.write(xw);
            xw.endTag(ENV, "Header");
        }
        xw.startTag(ENV, "Body");
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            String ns = body.namespace == null ? "" : body.namespace;
            xw.setPrefix("", ns);
            writeValue(xw, ns, body.name, body);
        }
        xw.endTag(ENV, "Body");
        xw.endTag(ENV, "Envelope");
        xw.endDocument();
        return out.toByteArray();
    }

    /**
     * The dotNet and implicitTypes fields are never read, so the output always matches the field
     * comments; ksoap2 instead writes xsi:type attributes whenever implicitTypes is false.
     */
    private static void writeValue(XmlSerializer xw, String ns, String name, Object value) throws IOException {
        if (value instanceof SoapObject && ((SoapObject) value).namespace != null) {
            ns = ((SoapObject) value).namespace;
        }
        xw.startTag(ns, name);
        if (value == null || value instanceof SoapNullObject) {
            xw.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            for (int i = 0; i < object.values.size(); i++) {
                writeValue(xw, ns, object.names.get(i), object.values.get(i));
            }
        } else {
            xw.text(value.toString());
        }
        xw.endTag(ns, name);
    }

    void readResponse(InputStream in) throws IOException, XmlPullParserException {
        bodyIn = null;
        XmlPullParser p = new KXmlParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG && "Body".equals(p.getName())) {
                if (p.nextTag() == XmlPullParser.START_TAG) {
                    String ns = p.getNamespace();
                    String name = p.getName();
                    if ("Fault".equals(name)) {
                        bodyIn = readFault(p);
                    } else {
                        Object value = readValue(p);
                        bodyIn = value instanceof SoapObject ? value : new SoapObject(ns, name);
                    }
                }
                return;
            }
        }
        throw new XmlPullParserException("No SOAP Body in the reply");
    }

    /** Parser at the start tag; returns at its end tag. */
    private static Object readValue(XmlPullParser p) throws IOException, XmlPullParserException {
        String ns = p.getNamespace();
        String name = p.getName();
        boolean nil = false;
        for (int i = 0; i < p.getAttributeCount(); i++) {
            if ("nil".equals(p.getAttributeName(i))) {
                nil = "true".equals(p.getAttributeValue(i)) || "1".equals(p.getAttributeValue(i));
            }
        }
        SoapObject object = new SoapObject(ns, name);
        StringBuilder text = new StringBuilder();
        for (int ev = p.next(); ev != XmlPullParser.END_TAG; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String child = p.getName();
                object.addProperty(child, readValue(p));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of reply in " + name);
            }
        }
        if (nil) return new SoapNullObject();
        if (object.getPropertyCount() == 0 && text.length() > 0) return new SoapPrimitive(ns, name, text.toString());
        return object;
    }

    /** faultcode and faultstring by local name; detail keeps the children of the detail element. */
    private static SoapFault readFault(XmlPullParser p) throws IOException, XmlPullParserException {
        SoapFault fault = new SoapFault(null, null, null);
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String name = p.getName();
            if ("detail".equals(name)) {
                fault.detail = new Node();
                p.nextToken();
                fault.detail.parse(p);
            } else {
                Object value = readValue(p);
                if ("faultcode".equals(name)) fault.faultCode = value.toString();
                else if ("faultstring".equals(name)) fault.faultString = value.toString();
            }
        }
        return fault;
    }
}
