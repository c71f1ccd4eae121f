// Small stand-in for the ksoap2-style SOAP client that the app's code calls (own code, written from its callers):
// a SOAP 1.1 fault; detail holds the children of the fault's <detail> element as kxml2 kdom nodes.
package unnamed;

import java.io.IOException;

import org.kxml2.kdom.Node;

public class SoapFault extends IOException {
    public String faultCode;
    public String faultString;
    public Node detail;

    public SoapFault(String faultCode, String faultString, Node detail) {
        this.faultCode = faultCode;
        this.faultString = faultString;
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        return faultString;
    }
}
