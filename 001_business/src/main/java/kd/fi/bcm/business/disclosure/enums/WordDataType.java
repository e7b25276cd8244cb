/*
 * Kinds of stored JSON content, keyed by string codes "1" to "3". getByType maps a code back to
 * its constant.
 */
package kd.fi.bcm.business.disclosure.enums;

public enum  WordDataType {

    // 披露报表json
    ReportResultJson("1"),
    // 章节预览json
    ChapterPreviewJson("2"),
    //章节设计json
    ChapterDeginJson("3")

    ;

    private final String type;

    WordDataType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * A null or unknown code returns null rather than throwing, so callers must check the result.
     */
    public static WordDataType getByType(String type) {
        for (WordDataType value : WordDataType.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }



}
