// Stand-in for the host platform's kd.bos.list.TemplateTextListColumn: a list column whose cells are template text items.
package kd.bos.list;

import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.column.ListTemplateTextColumnDesc;

public class TemplateTextListColumn extends ListColumn {
    @Override
    public ColumnDesc createColumnDesc() {
        return new ListTemplateTextColumnDesc(getListFieldKey());
    }
}
