package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
    private static final Logger LOG = LoggerFactory.getLogger(ByteRange.class);

    public final Long start;
    public final Long end;

    /**
     * Construct a new ByteRange.
     */
    private ByteRange(ImmutableList<String> rangeHeaderValues) {
        Preconditions.checkArgument(rangeHeaderValues.size() == 1);
        Matcher matcher = RANGE_PATTERN.matcher(rangeHeaderValues.get(0));
        Preconditions.checkArgument(matcher.matches());
        start = parseOptionalLong(matcher.group(1));
        end = parseOptionalLong(matcher.group(2));
        // Either bound may be empty but not both, and with both present the start must not exceed
        // the end.
        Preconditions.checkArgument(start == null ? end != null : end == null || start <= end);
    }

    /**
     * Parse the specified byte range. Null is returned if the byte range could not be parsed.
     */
    public static ByteRange parse(ImmutableList<String> rangeQuery) {
        try {
            // An empty header and an unparsable one both give null. Overflowing digits throw
            // NumberFormatException, which is caught here as well.
            return rangeQuery.isEmpty() ? null : new ByteRange(rangeQuery);
        } catch (IllegalArgumentException e) {
            LOG.debug("Unsupported byte range {}", rangeQuery, e);
            return null;
        }
    }

    /**
     * Helper, converting possibly empty string into null.
     */
    private static Long parseOptionalLong(String text) {
        return Strings.isNullOrEmpty(text) ? null : Long.valueOf(text);
    }
}
