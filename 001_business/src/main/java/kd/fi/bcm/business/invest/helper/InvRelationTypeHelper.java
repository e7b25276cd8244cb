package kd.fi.bcm.business.invest.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * Shareholding relation types (bcm_invrelatype).
 */
public class InvRelationTypeHelper {

    private InvRelationTypeHelper() {
    }

    /** Receives a relation type: the value relations store, its name and whether it is in use. */
    @FunctionalInterface
    public interface RelationTypeConsumer {
        void accept(String type, LocaleString name, boolean isUse);
    }

    /**
     * Hands out the model's static (relation category) types; preset codes (D, A, M ...) are given
     * as the type relations store ("1", "2", "3" ...).
     */
    public static void consumeStaticRelationsType(long modelId, RelationTypeConsumer consumer) {
        // Rows of model 0 come along with the model's own, so preset types are handed out for
        // every model.
        QFilter qf = new QFilter("model", "in", new Long[]{0L, modelId})
                .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
        // Ordered by number, so the consumer sees types in number order.
        for (DynamicObject dy : BusinessDataServiceHelper.load("bcm_invrelatype", "number,name,enable", qf.toArray(), "number")) {
            InvRelaTypeEnum preset = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(dy.getString("number"));
            // Numbers outside the preset map are passed through unchanged as the type.
            consumer.accept(preset == null ? dy.getString("number") : preset.getType(), dy.getLocaleString("name"), dy.getBoolean("enable"));
        }
    }
}
