// Small stand-in for the ksoap2-style SOAP client that the app's code calls (own code, written from its callers):
// the value of a text-only element of a reply; toString() is its text.
package unnamed;

public class SoapPrimitive {
    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
