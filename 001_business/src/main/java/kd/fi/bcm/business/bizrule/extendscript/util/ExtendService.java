/*
 * Gives rule scripts access to extended data models. It resolves a model by number, finds which of
 * a script's dimensions the model lacks, and builds query commands that feed either an
 * ExtendResultSet or a raw DataSet. Investment data is read and saved with scenario, year and
 * period taken from the scope items of the script's outline, and a category chosen by whether the
 * relation is customized.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * Extended data access for rule scripts.
 */
public class ExtendService {

    /** The extended model of this number in the model; an error when there is none. */
    public static ExtendsModel existExtendModel(String dataModelNum, String modelNum) {
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter[]{new QFilter("number", "=", dataModelNum).and("model.number", "=", modelNum)});
        // The lookup matches both the data model number and the owning model number, so the same
        // data model number under another model is not found.
        if (dy == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据模型%s不存在。", "ExtendService_0", "fi-bcm-business"), dataModelNum));
        }
        return new ExtendsModel(dy.getLong("id"));
    }

    /** The first of the given dimensions the extended model has no column for, or null. */
    public static String checkDim(ExtendsModel model, Set<String> dims) {
        // The model's own dimension numbers are gathered into a set first. For example, model
        // columns {Entity, Account} with dims {Entity, Audit} give Audit.
        Set<String> own = model.getDimFieldEntry().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toSet());
        return dims.stream().filter(d -> !own.contains(d)).findFirst().orElse(null);
    }

    public static QueryCommand getQueryCommand(ExtendsModel model, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter qf) {
        // dimNumMap becomes the dimension filter, while dimQcpMap stays on the command for
        // getFixDims; every dimension and extended field of the model is selected whatever the
        // filter.
        QueryCommand command = new QueryCommand(model.getModelShowNumber(), model.getExtendsGroupNumber(), model.getNumber(), outline, dimQcpMap);
        command.setDimFilter(dimNumMap);
        command.setCustomFilter(qf);
        command.setDimselects(model.getDimFieldEntry().stream().map(f -> f.getDimension().getNumber()).toArray(String[]::new));
        command.setExtselects(model.getExtFieldEntry().stream().map(FieldEntry::getNumber).toArray(String[]::new));
        return command;
    }

    public static ExtendResultSet queryData(ExtendsModel model, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter qf) {
        QueryCommand command = getQueryCommand(model, dimNumMap, dimQcpMap, outline, qf);
        return new ExtendResultSet(command, model, ExtDataServiceHelper.queryData(command));
    }

    public static DataSet queryDataSet(ExtendsModel model, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, IOutline outline, QFilter qf) {
        // Builds the same command as queryData, but ExtDataQueryService reads the rows into a
        // DataSet.
        return new ExtDataQueryService().queryDataset(getQueryCommand(model, dimNumMap, dimQcpMap, outline, qf));
    }

    /** The leaf members under an audit trail member (the member itself when it is a leaf). */
    public static Collection<String> getAllLeafAuditTrail(String modelNum, String audit) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.AUDITTRIAL.getNumber(), audit);
        List<String> leaves = new ArrayList<>();
        // An unknown audit trail number gives an empty list rather than an error.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return leaves;
        }
        if (node.isLeaf()) {
            leaves.add(node.getNumber());
        } else {
            // Non-leaf members returned by getAllChildren are dropped, so only leaf numbers reach
            // the list.
            node.getAllChildren().stream().filter(IDNumberTreeNode::isLeaf).forEach(n -> leaves.add(n.getNumber()));
        }
        return leaves;
    }

    public static int deleteDataBySaveInfo(List<Long> ids, SaveCommand command) {
        return ExtDataServiceHelper.deleteDataBySaveInfo(ids, command);
    }

    private static String scope(IOutline outline, String dim) {
        // The second part of the scope item is the member number used in the filters; a dimension
        // with no scope item gives null, and that null becomes the filter value.
        kd.fi.bcm.common.Pair<Long, String> item = outline.getComputingContext().getScopeItems().get(dim);
        return item == null ? null : item.p2;
    }

    private static String category(boolean isCustomed) {
        // Customized relations use the change type category code, all others the relation category
        // code.
        return (isCustomed ? InvRelationTypeConstant.CatalogEnum.change_type : InvRelationTypeConstant.CatalogEnum.relation).getCode();
    }

    /**
     * The investment data of an investor (investOrg) in an investee (investedOrg) for a relation
     * type in the script's scenario, year and period; extra filters by field.
     */
    public static InvEDResultSet queryInvestData(ExtendsModel model, IOutline outline, String investOrg, String investedOrg, String ownType,
                                                 boolean isCustomed, Map<?, ?> dimMap) {
        // investorg is filled with investedOrg and sharehold with investOrg, the same order the
        // save command below passes them.
        QFilter filter = new QFilter("modelnumber", "=", outline.getModelNum()).and("datamodel", "=", model.getNumber())
                .and("scenario", "=", scope(outline, DimTypesEnum.SCENARIO.getNumber()))
                .and("year", "=", scope(outline, DimTypesEnum.YEAR.getNumber()))
                .and("period", "=", scope(outline, DimTypesEnum.PERIOD.getNumber()))
                .and("investorg", "=", investedOrg).and("sharehold", "=", investOrg)
                .and("relationtype", "=", ownType).and("categorized", "=", category(isCustomed));
        // Each extra entry adds an equality on the field its key names; String.valueOf lets
        // non-string keys be used.
        dimMap.forEach((k, v) -> filter.and(String.valueOf(k), "=", v));
        return new InvEDResultSet(new ArrayList<>(QueryServiceHelper.query("bcm_extenddata_inv",
                "id,account,datatype,numext,textext,dateext", new QFilter[]{filter})));
    }

    /** A save of investment data for the same investor, investee and relation type. */
    public static InvEDSaveComInfo getInvestSaveCommand(ExtendsModel model, IOutline outline, String investOrg, String investedOrg, String ownType,
                                                        boolean isCustomed) {
        // Uses the same scope members, investee-before-investor order and category as
        // queryInvestData, so saved rows match what that query reads.
        return new InvEDSaveComInfo(outline.getModelNum(), model.getNumber(), scope(outline, DimTypesEnum.SCENARIO.getNumber()),
                scope(outline, DimTypesEnum.YEAR.getNumber()), scope(outline, DimTypesEnum.PERIOD.getNumber()), investedOrg, investOrg, ownType, category(isCustomed));
    }
}
