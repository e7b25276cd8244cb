package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * A row of an extended data set in a rule script; a summed row keeps the ids and amounts of the
 * rows it stands for.
 */
public class ExtendRow extends EDRow {

    private ExtendResultSet extendResultSet;
    private List<Long> pkIds = new ArrayList<>();
    private List<String> moneys = new ArrayList<>();

    public ExtendRow(EDResultSetMetaData metaData) {
        super(metaData);
    }


    public void setExtendResultSet(ExtendResultSet extendResultSet) {
        this.extendResultSet = extendResultSet;
    }

    public List<Long> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    public List<String> getMoneys() {
        return moneys;
    }

    public void setMoneys(List<String> moneys) {
        this.moneys = moneys;
    }
}
