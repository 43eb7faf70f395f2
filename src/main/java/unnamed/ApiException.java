/*
 * Exception for a failed request that keeps the HTTP status and adds it to its message;
 * attachErrorBody may set errorCode.
 */
package unnamed;

public final class ApiException extends Exception {
   public int statusCode;
   public String errorCode;
   private String message;

   public ApiException(int code, String message) {
      super(message + " with code "+code);
      this.statusCode = code;
      this.message = message;
   }
}
