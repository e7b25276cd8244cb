/*
 * Wraps a status query together with an EffCombChecker that builds the member sets the checks
 * share: the working paper audit trails, and the change types that have a data source. Each set is
 * built on first use and kept in the checker, so repeated checks on the same context reuse it
 * instead of reading again.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;

/**
 * A status query and the member sets its checks share, read once.
 */
public class BizStatusContext {

    /** Members of the model the checks treat specially. */
    public static class EffCombChecker {
        private final String modelNumber;
        private Set<String> atCWPNums;
        private Set<String> specialCTNumbers;

        EffCombChecker(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        /** The consolidation working paper audit trails (CWP, AutoCWP) and those below them. */
        public Set<String> getAtCWPNums() {
            if (atCWPNums == null) {
                atCWPNums = new HashSet<>();
                for (String root : new String[]{"CWP", "AutoCWP"}) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.AUDITTRIAL.getNumber(), root);
                    // A root missing from the model is skipped, so the set may hold only one tree
                    // or none.
                    if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                        atCWPNums.add(node.getNumber());
                        node.getAllChildren().forEach(c -> atCWPNums.add(c.getNumber()));
                    }
                }
            }
            return atCWPNums;
        }

        /** Change types whose data is carried from another change type (a creation source is set). */
        public Set<String> getSpecialCTNumbers() {
            if (specialCTNumbers == null) {
                specialCTNumbers = new HashSet<>();
                // Only rows of this model whose datafrom differs from the NULL enum value are
                // read; the set stays empty when none match.
                for (DynamicObject ct : QueryServiceHelper.query("bcm_changetypemembertree", "number,datafrom",
                        new QFilter[]{new QFilter("model.number", "=", modelNumber), new QFilter("datafrom", "!=", DataFromEnum.NULL.getValue())})) {
                    specialCTNumbers.add(ct.getString("number"));
                }
            }
            return specialCTNumbers;
        }
    }

    private final QueryStatusCommandInfo queryCommandInfo;
    private final EffCombChecker effCombChecker;

    public BizStatusContext(QueryStatusCommandInfo queryCommandInfo) {
        this.queryCommandInfo = queryCommandInfo;
        // The checker is bound to the query's model number, and its sets are filled only when a
        // check first asks for them.
        this.effCombChecker = new EffCombChecker(queryCommandInfo.getModelNumber());
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryCommandInfo;
    }

    public EffCombChecker getEffCombChecker() {
        return effCombChecker;
    }
}
