package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Value object holding a single byte range parsed from a Range header.
 */
public class ByteRange {
    /**
     * Only the single "bytes=first-last" form is accepted. Lists such as "bytes=0-1,5-6" fail to
     * match and parse returns null.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final cvc LOG = cvd.a(ByteRange.class);

    public final Long start;
    public final Long end;

    /**
     * Construct a new ByteRange.
     */
    private ByteRange(ValueList<String> rangeHeaderValues) {
        bij.a(rangeHeaderValues.size() == 1);
        Matcher matcher = RANGE_PATTERN.matcher(rangeHeaderValues.get(0));
        bij.a(matcher.matches());
        start = parseOptionalLong(matcher.group(1));
        end = parseOptionalLong(matcher.group(2));
        // Either bound may be empty but not both, and with both present the start must not exceed
        // the end.
        bij.a(start == null ? end != null : end == null || start <= end);
    }

    /**
     * Parse the specified byte range. Null is returned if the byte range could not be parsed.
     */
    public static ByteRange parse(ValueList<String> rangeQuery) {
        try {
            // An empty header and an unparsable one both give null. Overflowing digits throw
            // NumberFormatException, which is caught here as well.
            return rangeQuery.isEmpty() ? null : new ByteRange(rangeQuery);
        } catch (IllegalArgumentException e) {
            LOG.a("Unsupported byte range {}", rangeQuery, e);
            return null;
        }
    }

    /**
     * Helper, converting possibly empty string into null.
     */
    private static Long parseOptionalLong(String t) {
        return bio.c(t) ? null : Long.valueOf(t);
    }
}
