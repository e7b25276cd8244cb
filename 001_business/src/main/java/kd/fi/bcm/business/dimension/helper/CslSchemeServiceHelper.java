/*
 * Queries the organisation member tree of a model. A QueryOrgParam is created with of, tuned
 * through its setters, and then asked for rows. The model condition is always applied; extra
 * builder filters are and-ed onto it, and the scenario, year and period conditions are applied
 * only under the scheme switch.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Organisations of consolidation schemes.
 */
public class CslSchemeServiceHelper {

    /**
     * A query of organisation members (every version of each) of a model, with extra filters; the
     * scenario, year and period narrow it when the scheme filter is on.
     */
    public static class QueryOrgParam {

        private final String modelField;
        private final Object modelId;
        /**
         * True by default. When it is turned off, the scene, year and period setters have no
         * effect on the query.
         */
        private boolean needSchemeFilter = true;
        private String periodId;
        private String yearNum;
        private String sceneId;
        /**
         * Starts empty, so only the model condition applies. setBuilder replaces it as a whole
         * rather than adding to it.
         */
        private QFBuilder builder = new QFBuilder();

        private QueryOrgParam(String modelField, Object modelId) {
            this.modelField = modelField;
            this.modelId = modelId;
        }

        public static QueryOrgParam of(String modelField, Object modelId) {
            return new QueryOrgParam(modelField, modelId);
        }

        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }

        public void setPeriodId(String periodId) {
            this.periodId = periodId;
        }

        public void setYearNum(String yearNum) {
            this.yearNum = yearNum;
        }

        public void setSceneId(String sceneId) {
            this.sceneId = sceneId;
        }

        public void setBuilder(QFBuilder builder) {
            this.builder = builder;
        }

        /** The organisation rows (id, number, longnumber, parent, cslscheme). */
        public DynamicObjectCollection getOrgDynamicObjectCollection() {
            // modelField names the field that holds the model, so the same query can be run
            // against another model field.
            QFilter filter = new QFilter(modelField, "=", modelId);
            for (QFilter f : builder.toArray()) {
                filter.and(f);
            }
            // The year and period conditions sit inside this check, so they are dropped unless a
            // scene id is also set. For example, with only yearNum set, the query returns rows for
            // every year.
            if (needSchemeFilter && sceneId != null) {
                // The scene id must be numeric text, because Long.valueOf throws on anything else;
                // the same rule holds for the period id below.
                filter.and("cslscheme.scenario", "=", Long.valueOf(sceneId));
                if (yearNum != null) {
                    filter.and("cslscheme.year.number", "=", yearNum);
                }
                if (periodId != null) {
                    filter.and("cslscheme.period", "=", Long.valueOf(periodId));
                }
            }
            // Besides the fields listed above, the query also returns name and parent.number.
            return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,parent,parent.number,cslscheme", new QFilter[]{filter});
        }
    }
}
