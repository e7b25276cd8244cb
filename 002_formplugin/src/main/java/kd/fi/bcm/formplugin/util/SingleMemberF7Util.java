package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * Builds the member lookups of a dimension.
 */
public class SingleMemberF7Util {

    /**
     * A lookup of the dimension's members in the model: leaf members only for LEAF, with the
     * given members left out; the chosen member comes back under callBackId. The lookup picks one
     * member and lists enabled and disabled members alike, whatever multiSelect, showDisabled and
     * the model type say.
     */
    public static BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7Dm(IFormView view, IDataModel model, Long modelId,
            Long dimId, String callBackId, Long[] excludeIds, boolean multiSelect, SingleF7TypeEnum type, boolean showDisabled, int modelType) {
        // Used only for the member entity name. When no dimension has this id, the lookup gets an
        // empty name.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter("id", "=", dimId).toArray());
        // Model and dimension always restrict the list. LEAF and the exclusions only narrow it
        // further.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimId));
        if (type == SingleF7TypeEnum.LEAF) {
            filter.and(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        // Null or empty excludeIds add no condition, so no "not in" with an empty list is built.
        if (excludeIds != null && excludeIds.length > 0) {
            filter.and(new QFilter("id", "not in", excludeIds));
        }
        return new BasedataEditSingleMemberF7(view, dim == null ? "" : dim.getString("membermodel"), callBackId, filter);
    }
}
