// Stand-in for the host platform's kd.bos.list.column.TemplateTextItem: the shown value of a template-text cell: a
// template and the items that fill it.
package kd.bos.list.column;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TemplateTextItem implements Serializable {
    private String tem;
    private List<Map<String, Object>> data;

    public String getTem() {
        return tem;
    }

    public void setTem(String tem) {
        this.tem = tem;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
