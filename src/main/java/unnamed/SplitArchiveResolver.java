/*
 * Given any volume of a split archive, finds the first volume in the same directory. It tries
 * three name styles in order: a three-digit numeric extension, ".partN.rar" and ".partN.b1". If
 * none yields an existing first volume, it returns the input file itself.
 */
package unnamed;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves first volume for split archives
 *
 */
public final class SplitArchiveResolver {

    /**
     * Matches names ending in a dot and exactly three digits; for example, "data.zip.003" captures
     * "data.zip." and "003".
     */
    private static final Pattern numberedPartPattern = Pattern.compile(
            "(.*\\.)(\\d{3})",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern rarPartPattern = Pattern.compile(
            "(.*\\.part)(\\d+)(\\.rar)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern b1PartPattern = Pattern.compile(
            "(.*\\.part)(\\d+)(\\.b1)",
            Pattern.CASE_INSENSITIVE);
    
    /**
     * Resolves first volume in a series of split archive files
     *
     * @param file File
     * @return First volume in a series
     */
    public static File resolveFirstVolume(File file) {
        File firstVolume = null;
        Matcher matcher = numberedPartPattern.matcher(file.getName());
        if (matcher.matches()) {
            File testFile = new File(file.getParentFile(),
                matcher.group(1) + "001");
            if (testFile.isFile()) {
                firstVolume = testFile;
            }
        }
        if (firstVolume == null) {
            // Tried only when the numeric style found no existing file; the b1 style is then tried
            // the same way.
            firstVolume = findPartFile(file, rarPartPattern);
        }
        if (firstVolume == null) {
            firstVolume = findPartFile(file, b1PartPattern);
        }
        if (firstVolume == null) {
            // This IS probably the first volume
            firstVolume = file;
        }
        return firstVolume;
    }

    /**
     * Finds part file
     * 
     * @param file File
     * @param filter Pattern
     * @return Part file or null if not found
     */
    private static File findPartFile(File file, Pattern filter) {

        File partFile = null;
        Matcher matcher = filter.matcher(file.getName());
        // Tries part number 1 zero-padded to the width of the matched number, then shrinks the
        // width one digit at a time. For example, "x.part07.rar" tests "x.part01.rar", then
        // "x.part1.rar", and returns the first that exists, or null.
        if (matcher.matches()) {
            String prefix = matcher.group(1);
            String partStr = matcher.group(2);
            String suffix = matcher.group(3);
            int length = partStr.length();
            // \d+ guarantees a width of at least one, so the loop runs at least once.
            while (length > 0) {
                partStr = "1";
                while (partStr.length() < length) {
                    partStr = "0" + partStr;
                }
                // The captured groups keep the original case of the name, so "X.PART3.RAR" is
                // tested as "X.PART1.RAR".
                File testFile = new File(file.getParentFile(),
                        prefix
                        + partStr
                        + suffix);
                if (testFile.isFile()) {
                    partFile = testFile;
                    break;
                }
                length--;
            }
        }
        return partFile;
    }

}
