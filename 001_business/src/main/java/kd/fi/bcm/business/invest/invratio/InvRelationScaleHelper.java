/*
 * Writes and removes the confirmed ownership ratios that business rules set. The info's
 * categorized value picks the store: "1" means change-type rows of bcm_dynamicstockratio, keyed by
 * the merge field; any other value means relations of bcm_invrelation, keyed by orgunit. Both
 * methods resolve the info's member numbers to ids through MemberReader. Both build the same
 * model, scenario, year, period and node filter through scope, then narrow it by holder, investee
 * and type.
 */
package kd.fi.bcm.business.invest.invratio;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Ratios set or removed by rules: static ones (categorized "0") are confirmed ratios of relations
 * (bcm_invrelation), dynamic ones ("1") are confirmed ratios of change-type rows
 * (bcm_dynamicstockratio), both of the merge node in the info.
 */
public class InvRelationScaleHelper {

    /**
     * Compared as DYNAMIC.equals(...), so a null categorized value is treated as static.
     */
    private static final String DYNAMIC = "1";

    private InvRelationScaleHelper() {
    }

    /** Writes the ratios of the map (FinPOWN, FinBegPOWN, FinEndPOWN, FinMovPOWN, in percent) as changed by hand. */
    public static void saveScale(InvRelationScaleInfo info) {
        String modelNum = MemberReader.findModelNumberById(info.getModel());
        // The base tree node id is used, so rows are keyed to the base member rather than to this
        // tree node.
        long orgUnit = MemberReader.findEntityMemberByNum(modelNum, info.getOrgUnit()).getBaseTreeNode().getId();
        // The shareholder is looked up in the InternalCompany dimension, while the investee is
        // looked up in the entity dimension.
        long holder = MemberReader.findMemberByNumber(modelNum, "InternalCompany", info.getShareholder()).getId();
        long invest = MemberReader.findEntityMemberByNum(modelNum, info.getInvestCompany()).getId();
        boolean dynamic = DYNAMIC.equals(info.getCategorized());
        QFBuilder qf = scope(info, dynamic ? "merge" : "orgunit", orgUnit).add("shareholder", "=", holder).add("investeecompany", "=", invest);
        if (dynamic) {
            qf.add("invchangetype.number", "=", info.getRelationType())
                    .add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        } else {
            qf.add("invrelatype", "=", relationType(info.getRelationType()));
        }
        String entity = dynamic ? "bcm_dynamicstockratio" : "bcm_invrelation";
        // Only the first match is edited; when there is none a new row is created, so each save
        // either updates one row or inserts one.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", qf.toArray());
        // Reloaded in full, since the query above loaded only the id.
        DynamicObject row = rows.length > 0 ? BusinessDataServiceHelper.loadSingle(rows[0].getPkValue(), entity)
                : BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("model", info.getModel());
        row.set("scenario", info.getScenario());
        row.set("year", info.getYear());
        row.set("period", info.getPeriod());
        row.set("shareholder", holder);
        row.set("investeecompany", invest);
        // Keys missing from the map leave the stored confirmed ratio untouched through setIfGiven;
        // on a new row they keep the field default.
        Map<String, BigDecimal> scales = info.getConfirmScaleMap();
        if (dynamic) {
            row.set("merge", orgUnit);
            // A change type the model does not know is stored as 0 instead of failing.
            ChangeTypeModel changeType = InvestServiceHelper.getInvChangetypeModel(info.getModel()).get(info.getRelationType());
            row.set("invchangetype", changeType == null ? 0L : changeType.id());
            row.set("level", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            row.set("status", "1");
            setIfGiven(row, "confirmopenscale", scales.get("FinBegPOWN"));
            setIfGiven(row, "confirmsharescale", scales.get("FinEndPOWN"));
            setIfGiven(row, "confirmchangescale", scales.get("FinMovPOWN"));
            // Dynamic rows record the user in modifierid, static rows in modifier.
            row.set("modifierid", RequestContext.get().getCurrUserId());
        } else {
            row.set("orgunit", orgUnit);
            row.set("invrelatype", relationType(info.getRelationType()));
            setIfGiven(row, "confirmscale", scales.get("FinPOWN"));
            // Static rows are flagged as changed by hand and set to saved status, which also turns
            // a relation marked deleted back into a live one.
            row.set("ismodified", true);
            row.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
            row.set("modifier", RequestContext.get().getCurrUserId());
        }
        row.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Removes the ratios of the type; holder and investee narrow it when set. Static relations are marked deleted. */
    public static void deleteScale(InvRelationScaleInfo info) {
        String modelNum = MemberReader.findModelNumberById(info.getModel());
        long orgUnit = MemberReader.findEntityMemberByNum(modelNum, info.getOrgUnit()).getBaseTreeNode().getId();
        boolean dynamic = DYNAMIC.equals(info.getCategorized());
        QFBuilder qf = scope(info, dynamic ? "merge" : "orgunit", orgUnit);
        // Holder and investee are matched here by number and only when given; a null value widens
        // the delete to every holder or every investee.
        if (info.getShareholder() != null) {
            qf.add("shareholder.number", "=", info.getShareholder());
        }
        if (info.getInvestCompany() != null) {
            qf.add("investeecompany.number", "=", info.getInvestCompany());
        }
        if (dynamic) {
            qf.add("invchangetype.number", "=", info.getRelationType());
            // Dynamic rows are physically deleted, change-type and detail rows alike, since no
            // level is filtered.
            DeleteServiceHelper.delete("bcm_dynamicstockratio", qf.toArray());
            return;
        }
        qf.add("invrelatype", "=", relationType(info.getRelationType()));
        // Static relations are kept and only flagged deleted; when nothing matches, update gets an
        // empty array.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_invrelation", "id,isdelete", qf.toArray());
        for (DynamicObject row : rows) {
            row.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode());
        }
        SaveServiceHelper.update(rows);
    }

    private static QFBuilder scope(InvRelationScaleInfo info, String orgField, long orgUnit) {
        return new QFBuilder("model", "=", info.getModel()).add("scenario", "=", info.getScenario())
                .add("year", "=", info.getYear()).add("period", "=", info.getPeriod()).add(orgField, "=", orgUnit);
    }

    /** Rules name static types by code (D, A, M ...); relations store the type. */
    private static String relationType(String code) {
        // A preset code mapped in the enum is replaced by the type relations store; any unmapped
        // value, including one already in stored form, passes through unchanged.
        InvRelaTypeEnum type = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(code);
        return type == null ? code : type.getType();
    }

    private static void setIfGiven(DynamicObject row, String field, BigDecimal value) {
        // A null value never clears a field.
        if (value != null) {
            row.set(field, value);
        }
    }
}
