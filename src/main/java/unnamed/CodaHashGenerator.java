/*
 * Builds a request hash: a two-hex-digit prefix from three digits of the current millisecond
 * clock, followed by the lowercase hex SHA-256 of that prefix, three path segments and all string
 * values of the response tree. If the path has too few segments or hashing fails, only the prefix
 * is returned.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Locale;

public class CodaHashGenerator {

    /**
     * Computes the hash for the provided request path and response data.
     */
    public static String generateHash(String codaPath, SoapObject responseData) {
        // Digits at indices 7, 8 and 9 of the epoch milliseconds are summed, giving 0 to 27; e.g.
        // 1234567890123 gives 8+9+0 = 17.
        int sumDigits = sumTimestampDigits(Long.toString(new Timestamp(System.currentTimeMillis()).getTime()));
        String startString = "";
        // The zero keeps the prefix at two characters: 6 becomes 06, while 17 becomes 11.
        if (sumDigits < 16) {
            startString = "0";
        }
        String hash = startString + Integer.toHexString(sumDigits);
        try {
            // A leading slash yields an empty first element, so /a/b/c/d puts b, c and d at
            // indices 2 to 4.
            String[] codaArgs = codaPath.split("/");
            String sbs = String.format("%s-%s-%s-%s%s", hash, codaArgs[2], codaArgs[3], codaArgs[4], joinStrings(responseData));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(sbs.getBytes("UTF-8"));
            StringBuilder buffer = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking makes the byte unsigned, and the padding keeps each byte at two hex
                // digits.
                int b = 0xFF & aByte;
                if (b < 0x10) {
                    buffer.append('0');
                }
                buffer.append(Integer.toHexString(b).toLowerCase(Locale.US));
            }
            return hash + buffer;
        } catch (NoSuchAlgorithmException | IndexOutOfBoundsException | UnsupportedEncodingException | NullPointerException ex) {
            DebugLog.logDebug("CodaHashGenerator", ex.toString());
            return hash;
        }
    }

    /**
     * Concatenates String properties depth-first in index order, recursing into nested objects and
     * skipping other types.
     */
    private static String joinStrings(SoapObject responseData) {
        StringBuilder buf = new StringBuilder();
        if (responseData != null) {
            for (int i = 0; i < responseData.getPropertyCount(); i++) {
                Object field = responseData.getProperty(i);
                if (field instanceof String) {
                    buf.append(field);
                } else if (field instanceof SoapObject) {
                    buf.append(joinStrings((SoapObject)field));
                }
            }
        }
        return buf.toString();
    }

    private static int sumTimestampDigits(String data) {
        if (data.length() >= 10) {
            try {
                return Integer.parseInt(String.valueOf(data.charAt(7)))
                        + Integer.parseInt(String.valueOf(data.charAt(8)))
                        + Integer.parseInt(String.valueOf(data.charAt(9)));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        return 0;
    }
}
