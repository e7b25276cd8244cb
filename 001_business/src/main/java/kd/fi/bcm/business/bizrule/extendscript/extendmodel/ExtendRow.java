package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.cache.MemberReader;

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

    /**
     * The setters replace the list; the getters return the held list itself, not a copy.
     */
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    public List<String> getMoneys() {
        return moneys;
    }

    public void setMoneys(List<String> moneys) {
        this.moneys = moneys;
    }

    /**
     * The row with the summed column only: the members of the dimension columns and the sum, e.g.
     * "{Entity=E01, Amount=12}"; columns that are not dimensions of the model are left out.
     */
    public String toOnlyColSumSetNumber(String sumCol, String modelNum) {
        StringBuilder sb = new StringBuilder("{");
        for (EDColumn c : getMetaData().getColMetaDatas()) {
            boolean isDim = MemberReader.isExistDimension(modelNum, c.getMdName());
            // Columns keep metadata order, and a column that is both a dimension and sumCol
            // appears once. sumCol must match the column name exactly.
            if (isDim || c.getMdName().equals(sumCol)) {
                // The separator goes before every entry but the first.
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(c.getMdName()).append('=').append(getValue(c.getColIndex()));
            }
        }
        return sb.append('}').toString();
    }
}
