package kd.fi.bcm.common.disclosure.util;

import java.util.regex.Pattern;

/** Years and periods of disclosure data sets, written relative to the current one ("$cur-1"). */
public class DmPeriodAndFyUtil {
    /**
     * Case-insensitive; the offset is optional, needs a sign and at least one digit, e.g.
     * "$CUR+12".
     */
    private static final Pattern CUR = Pattern.compile("(?i)\\$cur([+-]\\d+)?");

    private DmPeriodAndFyUtil() {
    }

    /** Whether the member is "$cur" or "$cur" with an offset, e.g. "$cur-1" or "$cur+2". */
    public static boolean validCur(String member) {
        // Surrounding blanks are ignored; null gives false.
        return member != null && CUR.matcher(member.trim()).matches();
    }
}
