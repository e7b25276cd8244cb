// Stand-in for the host platform's kd.bos.list.column.ListTemplateTextColumnDesc: the description of a template-text
// column.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListTemplateTextColumnDesc extends ColumnDesc {
    public ListTemplateTextColumnDesc(String fieldKey) {
        super(fieldKey);
    }

    public String getFieldKey() {
        return getKey();
    }
}
