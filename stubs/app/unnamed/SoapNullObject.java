// Small stand-in for the ksoap2-style SOAP client that the app's code calls (own code, written from its callers):
// the value of an element marked xsi:nil="true".
package unnamed;

public class SoapNullObject {
    /** "null", which the parsers treat as an empty value. */
    @Override
    public String toString() {
        return "null";
    }
}
