/*
 * Box API error that carries an HTTP status and either its own message or a server error body.
 */
package unnamed;

import com.box.boxjavalibv2.dao.BoxServerError;

public class BoxApiException extends BoxException {
    private BoxServerError serverError;
    public int statusCode;
    private String message;

    protected BoxApiException() {
        super();
    }

    public BoxApiException(String message, int statusCode) {
        this.message = message;
        this.statusCode = statusCode;
    }
    
    public BoxApiException(BoxServerError error) {
        this.serverError = error;
        Integer status = error.getStatus();
        // A null status leaves statusCode at 0.
        if (status != null) {
            this.statusCode = status;
        }
    }
    
    @Override
    public String getMessage() {
        // An explicit message wins, for example "404:not found"; otherwise the server error's
        // message is used, and null when neither is present.
        if (message != null) {
            return String.format("%s:%s", statusCode, message);
        }
        else if (serverError != null) {
            return serverError.getMessage();
        }
        
        return null;
    }

}
