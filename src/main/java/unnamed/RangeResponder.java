package unnamed;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

/**
 * Helper method to prepare response to a request with byte ranges, including only the appropriate headers and result
 * code but not the body of the response. It supports full content and single range requests.
 * <p>
 * Unsupported: If-Range with time stamps, multiple range queries.
 */
public abstract class RangeResponder {
    /**
     * Outputs of prepareResponse: status, range bounds and headers are only meaningful after a
     * call, and each call replaces them.
     */
    BaseHttpServer.Response.Status status;
    /**
     * rangeStart is inclusive and rangeEnd exclusive, so rangeEnd - rangeStart is the number of
     * body bytes.
     */
    long rangeStart, rangeEnd;
    ImmutableMultimap.Builder<String, String> headers;

    /**
     * Construct a new RangeResponder.
     */
    protected RangeResponder() {
    }

    /**
     * Helper to prepare the response to a request with byte range. Includes only the appropriate headers and code but
     * not the body of the response. If false is returned, <b>DO NOT SEND THE BODY</b>, simply send the response
     * HEADER.
     *
     * @param size        the size of the resource requested
     * @param resourceId  unique identifier for the resource, for If-Match checks
     * @param supportRanges whether range requests are supported
     * @return true if the body of the response should be send as is
     */
    public final boolean prepareResponse(long size, String resourceId, boolean supportRanges) {
        // Initialize the header builder
        headers = ImmutableMultimap.builder();

        // Check If-Match. Whenever there is a failure we return the ETag.
        String quotedResourceId = "\"" + resourceId + "\"";
        ImmutableList<String> ifMatch = this.getHeaderValues("If-Match");
        // If-Match is checked before anything else; a mismatch ends with 412 and the ETag, and no
        // body.
        if (!ifMatch.isEmpty() && !matchesEtag(ifMatch, quotedResourceId)) {
            status = BaseHttpServer.Response.Status.PRECONDITION_FAILED;
            headers.put("ETag", quotedResourceId);
            return false;
        }

        // Check for If-None-Match. If it matches, the client already knows the ETag so we don't need to send the
        // body as it has not changed.
        ImmutableList<String> ifNoneMatch = this.getHeaderValues("If-None-Match");
        // A match here means the client's copy is current, so 304 is returned with headers only.
        if (!ifNoneMatch.isEmpty() && matchesEtag(ifNoneMatch, quotedResourceId)) {
            status = BaseHttpServer.Response.Status.NOT_MODIFIED;
            headers.put("ETag", quotedResourceId);
            return false;
        }

        // Range: ignored when range requests are not supported (download entire resource)
        ImmutableList<String> rangeQuery = this.getHeaderValues("Range");
        // With ranges disabled, any Range header is dropped and the entire resource is served with
        // 200.
        if (!supportRanges) {
            rangeQuery = ImmutableList.of();
        }

        // If-Range: Check the If-Range. If the condition fails final effect is loosing the byte ranges parameters
        // and just sending the entire resource
        ImmutableList<String> ifRange = this.getHeaderValues("If-Range");
        // Any If-Range value other than the exact quoted ETag drops the range, so a date value
        // always yields full content.
        for (String ifRangeValue : ifRange) {
            if (!ifRangeValue.equals(quotedResourceId)) {
                rangeQuery = ImmutableList.of();
            }
        }

        // Range header parsing
        ByteRange range = ByteRange.parse(rangeQuery);
        boolean supportedRangeQuery = range != null;
        // A range starting at or past the end, or an empty suffix range, cannot be satisfied
        if (supportedRangeQuery && (range.start != null ? range.start >= size : range.end == 0)) {
            // Without If-Range return InvalidRange with Content-Range header field and total length.
            if (ifRange.isEmpty() && size > 0) {
                status = BaseHttpServer.Response.Status.RANGE_NOT_SATISFIABLE;
                headers.put("Content-Range", "bytes */" + size);
                return false;
            }
            // With If-Range present, or for an empty resource, an unsatisfiable range falls back
            // to the full 200 response instead of 416.
            supportedRangeQuery = false;
        }

        // Compute range bytes
        // Multi-range requests are not supported; such requests get an OK response and the entire content (if body
        // is sent).
        if (!supportedRangeQuery) {
            range = null;
            rangeStart = 0;
            rangeEnd = size; // exclusive
        } else if (range.start != null) {
            rangeStart = range.start;
            // An end past the last byte is clamped to size - 1. For example, "bytes=10-19" with
            // size 100 gives start 10 and end 20, so the header is "bytes 10-19/100" and the
            // length is 10.
            rangeEnd = Math.min(MoreObjects.firstNonNull(range.end, Long.MAX_VALUE), size - 1) + 1;
        } else {
            // Suffix range: "bytes=-30" with size 100 gives 70 to 100. A suffix longer than the
            // resource starts at 0.
            rangeStart = Math.max(0, size - range.end);
            rangeEnd = size; // exclusive
        }

        // Prepare the response asked for
        if (range == null) {
            // No range specified. Sending the entire resource
            status = BaseHttpServer.Response.Status.OK;
        } else {
            status = BaseHttpServer.Response.Status.PARTIAL_CONTENT;
            headers.put("Content-Range",
                    "bytes " + rangeStart + "-" + (rangeEnd - 1) + "/" + size);
        }

        // Accept-Ranges if accepting byte ranges
        if (supportRanges && (rangeQuery.isEmpty() || supportedRangeQuery)) {
            // Sent only when ranges are enabled and the request either had no range or a usable
            // one.
            headers.put("Accept-Ranges", "bytes");
        }

        // ETag, Content-Length - not Content-Type, that the caller must set
        headers.put("ETag", quotedResourceId);
        // This is the length of the selected range, not the total size.
        headers.put("Content-Length", String.valueOf(rangeEnd - rangeStart));

        // Return true signaling that the caller must send a body to make a complete response
        return true;
    }

    /**
     * Whether any of the requested etags matches the etag or is a wildcard.
     */
    private static boolean matchesEtag(ImmutableList<String> reqEtags, String etag) {
        // The comparison is exact, so only "*" or the identical quoted tag matches.
        for (String reqEtag : reqEtags) {
            if (reqEtag.equals(etag) || reqEtag.equals("*")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mandatory method returning the header value list for the specified key.
     */
    protected abstract ImmutableList<String> getHeaderValues(String key);
}
