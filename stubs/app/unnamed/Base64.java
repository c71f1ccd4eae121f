// Small stand-in for the Base64 helper bundled with the ksoap2-style SOAP client that the app's code calls
// (own code, written from its callers); java.util.Base64 does the work.
package unnamed;

public class Base64 {
    /** Without line breaks. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Line breaks and other whitespace in the input are skipped. */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
