package kd.fi.bcm.business.extdata.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;

/**
 * An extended data model as stored: its number, model, group, whether it is enabled, and its
 * extended-field and dimension columns in sequence.
 */
public class ExtendsModel {

    private final long id;
    private final String number;
    private final long modelId;
    private final String modelShowNumber;
    private final String enable;
    private final String extendsGroupNumber;
    private final String extendsGroupType;
    private final List<ExtFieldEntry> extFieldEntry = new ArrayList<>();
    private final List<DimFieldEntry> dimFieldEntry = new ArrayList<>();

    public ExtendsModel(Long id) {
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel",
                "id,number,enable,model.id,model.shownumber,extendsgroup.number,extendsgroup.grouptype", new QFilter[]{new QFilter("id", "=", id)});
        if (dy == null) {
            // An unknown id throws instead of giving an empty model.
            throw new KDBizException(String.format("extended model %s not found", id));
        }
        this.id = id;
        this.number = dy.getString("number");
        this.enable = dy.getString("enable");
        this.modelId = dy.getLong("model.id");
        this.modelShowNumber = dy.getString("model.shownumber");
        this.extendsGroupNumber = dy.getString("extendsgroup.number");
        this.extendsGroupType = dy.getString("extendsgroup.grouptype");
        // Fields and dimensions are both selected by this extended model's id.
        QFilter byModel = new QFilter("extmodelid", "=", id);
        for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield",
                "extfield.id,extfield.number,extfield.datatype,extfield.fieldmapped,extfield.enumitem,isnecessary,uniquecheck,sequence",
                new QFilter[]{byModel}, "sequence")) {
            extFieldEntry.add(new ExtFieldEntry(new ExtField(f, "extfield."), f.getBoolean("isnecessary"), f.getBoolean("uniquecheck")));
        }
        for (DynamicObject d : QueryServiceHelper.query("bcm_extmodeldim", "dimension,isnecessary,uniquecheck", new QFilter[]{byModel})) {
            // One query per dimension row.
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,shortnumber,fieldmapped,issysdimension,membermodel",
                    new QFilter[]{new QFilter("id", "=", d.getLong("dimension"))});
            // A dimension row whose dimension is not found is dropped without error.
            if (dim != null) {
                dimFieldEntry.add(new DimFieldEntry(Dimension.of(dim), d.getBoolean("isnecessary"), d.getBoolean("uniquecheck")));
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public String getEnable() {
        return enable;
    }

    public String getExtendsGroupNumber() {
        return extendsGroupNumber;
    }

    public String getExtendsGroupType() {
        return extendsGroupType;
    }

    public List<ExtFieldEntry> getExtFieldEntry() {
        return extFieldEntry;
    }

    public List<DimFieldEntry> getDimFieldEntry() {
        return dimFieldEntry;
    }

    /** Dimension columns, then extended-field columns. */
    public List<FieldEntry> getFieldEntry() {
        // Dimensions come first, so on a shared number lookups find the dimension.
        List<FieldEntry> all = new ArrayList<>(dimFieldEntry);
        all.addAll(extFieldEntry);
        return all;
    }

    public FieldEntry getFieldEntryByNumber(String number) {
        // Null when no column has that number.
        return getFieldEntry().stream().filter(f -> f.getNumber().equals(number)).findFirst().orElse(null);
    }
}
