/*
 * Subclasses pass in the show number, group and extended model number, which never change
 * afterwards. The model's id and number are read from bcm_model by show number the first time
 * either getter is called, and are kept from then on. The parent org is the only state that can be
 * set later.
 */
package kd.fi.bcm.business.extdata.sql;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** What a query and a save of extended data share: the model (by show number, loaded on first use), group, extended model and parent org. */
public abstract class EDComInfo {

    private final String showNumber;
    private final String extGroup;
    private final String datamodel;
    private Long modelId;
    private String modelNum;
    private String parentOrg;

    protected EDComInfo(String showNumber, String extGroup, String datamodel) {
        this.showNumber = showNumber;
        this.extGroup = extGroup;
        this.datamodel = datamodel;
    }

    private void loadModel() {
        // A null modelId marks the model as not yet loaded. Both fields are filled from the same
        // row, so one query serves both getters.
        if (modelId == null) {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{new QFilter("shownumber", "=", showNumber)});
            // An unknown show number fails on the first getter that needs the model, not when the
            // object is constructed.
            if (model == null) {
                throw new KDBizException(String.format("model %s not found", showNumber));
            }
            modelId = model.getLong("id");
            modelNum = model.getString("number");
        }
    }

    public String getShowNumber() {
        return showNumber;
    }

    public Long getModelId() {
        loadModel();
        return modelId;
    }

    public String getModelNum() {
        loadModel();
        return modelNum;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getDatamodel() {
        return datamodel;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }
}
