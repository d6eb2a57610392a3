/*
 * Parses, compares and prints two-part version numbers of the form MAJOR.MINOR, with both parts
 * non-negative. Instances come only from fromString or fromNumbers, which log or return null on
 * bad input instead of throwing, so callers must test for null. Ordering is numeric, on major and
 * then minor.
 */
package upem.jarret.worker;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionNumber implements Comparable<VersionNumber> {
    private static final Logger Logger = LoggerFactory.getLogger(VersionNumber.class);

    /**
     * Each alternative must match the whole string. The minor part may not start with a zero
     * unless it is exactly 0, so "1.0" and "1.10" match but "1.05" does not; a leading zero in the
     * major part is accepted, so "01.2" gives 1.2.
     */
    private static final String MAJOR_DOT_MINOR = "(\\d+\\.[1-9]\\d*)|(\\d+\\.0)"; // MAJOR.MINOR or MAJOR.0
    private static final String MAJOR = "\\d+"; // MAJOR
    private static final int EQUAL = 0;
    private static final int LESSER = -1;
    private static final int GREATER = 1;
    private final int major;
    private final int minor;

    /**
     * Compares numerically, so 1.10 sorts after 1.9; compareTo delegates here.
     */
    public static Comparator<VersionNumber> naturalComparator = Comparator.comparing(VersionNumber::getMajor).thenComparing(VersionNumber::getMinor);

    private VersionNumber(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VersionNumber)) return false;
        VersionNumber other = (VersionNumber) o;
        return other.major == major && other.minor == minor;
    }

    @Override
    public int hashCode() {
        // Moves minor into the high half so that swapped pairs such as 1.2 and 2.1 differ: 1.2
        // gives 1 ^ 0x20000 = 131073.
        return major ^ Integer.rotateLeft(minor, 16);
    }

    /**
     * Surrounding whitespace is trimmed and a bare MAJOR becomes MAJOR.0, so " 2 " parses to 2.0
     * and prints as "2.0". A part above Integer.MAX_VALUE makes parseInt throw, which is logged
     * and turned into null.
     */
    public static VersionNumber fromString(String s) {
        s = s.trim();
        if (s.matches(MAJOR_DOT_MINOR)) { // MAJOR.MINOR or MAJOR.0
            String[] numbers = s.split("\\.");
            if (numbers.length != 2) {
                Logger.error("The string \"{}\" matches MAJOR_DOT_MINOR but does not split correctly.", s);
                return null;
            }
            try {
                int major = Integer.parseInt(numbers[0]);
                int minor = Integer.parseInt(numbers[1]);
                return fromNumbers(major, minor);
            } catch (NumberFormatException e) {
                Logger.error("In string \"{}\" describes a number which is too large", s);
                return null;
            }
        } else if (s.matches(MAJOR)) { // MAJOR
            try {
                int major = Integer.parseInt(s);
                return fromNumbers(major, 0);
            } catch (NumberFormatException e) {
                Logger.error("In string \"{}\" describes a number which is too large", s);
                return null;
            }
        } else {
            Logger.error("In string \"{}\" does not match MAJOR_DOT_MINOR or MAJOR", s);
            return null;
        }
    }


    public static VersionNumber fromNumbers(int major, int minor) {
        if (major >= 0 && minor >= 0)
            return new VersionNumber(major, minor);
        else
            return null;
    }

    @Override
    public int compareTo(VersionNumber o) {
        return naturalComparator.compare(this, o);
    }
}
