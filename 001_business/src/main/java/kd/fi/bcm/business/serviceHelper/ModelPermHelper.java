package kd.fi.bcm.business.serviceHelper;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ModelPermHelper {

    private ModelPermHelper() {
    }

    /**
     * A user may work in a model he manages or where he holds member permissions.
     */
    public static boolean hasModelPerm(long modelId) {
        // Model managers pass without the lookup; anyone else needs at least one bcm_permrecord
        // row for this model and the current user.
        return MemberPermHelper.isModelManager(modelId) || QueryServiceHelper.exists("bcm_permrecord",
                new QFilter("model", "=", modelId).and("user", "=", RequestContext.get().getCurrUserId()).toArray());
    }
}
