// Stand-in for the host platform's kd.bos.list.ListShowParameter: shows a list (e.g. an F7 lookup) with its filters.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final FilterParameter listFilterParameter = new FilterParameter();
    private final FilterParameter treeFilterParameter = new FilterParameter();

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public FilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
