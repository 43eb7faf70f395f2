/*
 * Contract for renewing auth data, with failure reported as BoxAuthException.
 */
package unnamed;

public interface TokenRefresher {

    void refresh() throws BoxAuthException ;
    
}
