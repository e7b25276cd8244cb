// Stand-in for the host platform's kd.bos.list.BillList: the grid of a list form. refresh() asks the set-filter listeners
// for their filters, queries the entity's rows (their plain fields) through them and the filter parameter, lets the before-package listeners
// replace the page and the package-data listeners format each cell; keeps the selection and focused row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
    private final String entityId;
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<Consumer<BeforePackageDataEvent>> beforePackageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();
    private String orderBy;
    private String defaultView;
    private DynamicObjectCollection rows;
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public BillList(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addBeforePackageDataListener(Consumer<BeforePackageDataEvent> listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    /** Queries the rows again through the listeners' filters and the filter parameter, and formats them. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(filterParameter.allFilters());
        String order = orderBy != null ? orderBy : filterParameter.getOrderBy();
        SetFilterEvent e = new SetFilterEvent(this, filters, order);
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(e);
        }
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty p : getEntityType().getProperties()) {
            if (!((DynamicProperty) p).isCollection()) {
                fields.append(fields.length() == 0 ? "" : ",").append(p.getName());
            }
        }
        rows = QueryServiceHelper.query(entityId, fields.toString(), filters.toArray(new QFilter[0]), e.getOrderBy());
        BeforePackageDataEvent be = new BeforePackageDataEvent(this, rows);
        for (Consumer<BeforePackageDataEvent> l : new ArrayList<>(beforePackageDataListeners)) {
            l.accept(be);
        }
        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", row.getPkValue());
            for (IListColumn c : columns) {
                String key = c.getListFieldKey();
                Object value = row.containsProperty(key) ? row.get(key) : null;
                PackageDataEvent pe = new PackageDataEvent(((ListColumn) c).createColumnDesc(), row, value == null ? "" : value);
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(pe);
                }
                shown.put(key, pe.getFormatValue());
            }
            shownRows.add(shown);
        }
    }

    /** The rows as shown: id and each column's formatted value. */
    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }

    public void clearData() {
        if (rows != null) {
            rows.clear();
        }
        shownRows.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The user selects the shown rows with these primary keys. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            DynamicObject row = findRow(pk);
            if (row != null) {
                selectedRows.add(new ListSelectedRow(row.getPkValue(), string(row, "name")));
            }
        }
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user clicks the row with this primary key: it is focused and selected. */
    public void clickRow(Object pk) {
        selectRows(pk);
        focusRowPkId = selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
        ListRowClickEvent e = new ListRowClickEvent(this);
        for (ListRowClickListener l : new ArrayList<>(listRowClickListeners)) {
            l.listRowClick(e);
        }
    }

    /** The user clicks the link in column {@code fieldName} of the row with this primary key. */
    public void clickHyperLink(String fieldName, Object pk) {
        selectRows(pk);
        focusRowPkId = selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rows == null ? -1 : rows.indexOf(findRow(pk)));
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }

    private DynamicObject findRow(Object pk) {
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    return row;
                }
            }
        }
        return null;
    }

    private static String string(DynamicObject row, String key) {
        return row.containsProperty(key) ? row.getString(key) : null;
    }
}
