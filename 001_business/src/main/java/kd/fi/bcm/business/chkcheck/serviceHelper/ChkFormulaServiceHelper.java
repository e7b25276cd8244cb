package kd.fi.bcm.business.chkcheck.serviceHelper;

/**
 * Helpers for check formula text.
 */
public class ChkFormulaServiceHelper {

    /** Removes the blanks outside quoted text. */
    public static String replaceSpace(String formula) {
        StringBuilder sb = new StringBuilder(formula.length());
        boolean quoted = false;
        for (char c : formula.toCharArray()) {
            // Each double quote toggles quoting and is itself kept. After an unclosed quote, all
            // blanks are kept.
            if (c == '"') {
                quoted = !quoted;
            }
            if (quoted || !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
