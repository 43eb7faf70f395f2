/*
 * Server error whose status is set at creation, with an optional value stored under "retry_after".
 */
package unnamed;

import com.box.boxjavalibv2.dao.BoxServerError;

public final class RetryAfterError extends BoxServerError {

    public final void setRetryAfter(Integer retryAfter) {
        put("retry_after", retryAfter);
    }

    public RetryAfterError(int status) {
        setStatus(status);
    }

}
