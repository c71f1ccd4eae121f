/*
 * A checked exception that carries an AuthUtils category. The category is either given with a
 * message or derived from the wrapped cause through AuthUtils.fromException.
 */
package unnamed;

public class WebserviceException extends Exception {
    private final AuthUtils errorCode;

    public WebserviceException(Exception error) {
        super(error);
        this.errorCode = AuthUtils.fromException(getCause());
    }

    public WebserviceException(AuthUtils errorCode, String errorMessage) {
        super(errorMessage, null);
        this.errorCode = errorCode;
    }

    public AuthUtils getErrorCode() {
        return errorCode;
    }
}
