package kd.fi.bcm.business.util;

import java.util.regex.Pattern;

/**
 * Numbers are letters, digits and underscores, starting with a letter or digit, at most 50 long.
 */
public class BCMNumberRule {

    /**
     * One leading letter or digit plus up to 49 more. For example, "A_1" passes and "_A" fails.
     */
    private static final Pattern NUMBER = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_]{0,49}$");

    private BCMNumberRule() {
    }

    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }
}
