// Small stand-in for the ksoap2-style SOAP client that the app's code calls (own code, written from its callers):
// one HTTP request header sent with a SOAP call.
package unnamed;

public class HeaderProperty {
    final String key;
    final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
