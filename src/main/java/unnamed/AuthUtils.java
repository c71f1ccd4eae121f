/*
 * Names the error categories used for web service failures, pairing each with a name and a number.
 * ApiRequest looks up server fault names with fromErrorName, and WebserviceException derives a
 * category from its cause with fromException. isAuthenticationError recognises both "NOT OK"
 * strings containing the name and exceptions carrying that category.
 */
package unnamed;

import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLProtocolException;

import org.xmlpull.v1.XmlPullParserException;

public enum AuthUtils {
    INVALID_PARAMETER("InvalidParameterError", 100),
    SAVE_ERROR("SaveError", 101),
    GENERAL_ERROR("GeneralError", 102),
    AUTHENTICATION_ERROR("AuthenticationError", 103),
    XML_PARSING_ERROR("XmlPullParserException", 104),
    TIME_OUT_ERROR("SocketTimeoutException", 105),
    NO_INTERNET_CONNECTION("NoInternetConnection", 106),
    SOAP_FAULT_EXCEPTION("SoapFaultException", 107),
    CONNECTION_FORBIDDEN("ConnectionForbidden", 108),
    SSL_PROTOCOL_EXCEPTION("SSLProtocolException", 109);

    public final String errorName;
    public final int errorNumber;

    private AuthUtils(String errorName, int errorNumber) {
        this.errorName = errorName;
        this.errorNumber = errorNumber;
    }

    /**
     * An exact, case-sensitive match; an unknown or null name gives null.
     */
    public static AuthUtils fromErrorName(String errorName) {
        for (AuthUtils value : values()) {
            if (value.errorName.equals(errorName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Anything not matched, including null, is GENERAL_ERROR. Certificate failures are reported as
     * CONNECTION_FORBIDDEN.
     */
    public static AuthUtils fromException(Throwable error) {
        AuthUtils type = GENERAL_ERROR;
        if (error instanceof XmlPullParserException) {
            type = XML_PARSING_ERROR;
        } else if (error instanceof SocketTimeoutException) {
            type = TIME_OUT_ERROR;
        } else if (error instanceof SSLProtocolException) {
            type = SSL_PROTOCOL_EXCEPTION;
        } else if (error instanceof CertificateException) {
            type = CONNECTION_FORBIDDEN;
        }
        return type;
    }

    /**
     * Strings match by substring, such as the verbatim fault codes returned by readError, while
     * exceptions match by error number 103.
     */
    public static boolean isAuthenticationError(Object error) {
        return (error instanceof String && ((String) error).contains(AUTHENTICATION_ERROR.errorName))
                || (error instanceof WebserviceException && ((WebserviceException) error).getErrorCode().errorNumber == AUTHENTICATION_ERROR.errorNumber);
    }
}
