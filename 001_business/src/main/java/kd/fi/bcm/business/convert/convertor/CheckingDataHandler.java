package kd.fi.bcm.business.convert.convertor;

/**
 * Helpers for checking data across organisations.
 */
public class CheckingDataHandler {

    /**
     * The long number of the nearest organisation above both: "A!B!C" and "A!B!D" give "A!B";
     * empty when they share none.
     */
    public static String getTheSameParentLongNum(String longNum1, String longNum2) {
        // A null long number shares no parent with anything, so the result is empty.
        if (longNum1 == null || longNum2 == null) {
            return "";
        }
        String[] a = longNum1.split("!");
        String[] b = longNum2.split("!");
        StringBuilder common = new StringBuilder();
        // The last part of the shorter number is never compared, so an organisation is not its own
        // common parent: "A!B" and "A!B!C" give "A".
        for (int i = 0; i < Math.min(a.length, b.length) - 1 && a[i].equals(b[i]); i++) {
            if (common.length() > 0) {
                common.append('!');
            }
            common.append(a[i]);
        }
        return common.toString();
    }
}
