/*
 * Recalculates share ratios for one consolidation node and a set of organisations. The constructor
 * normalises the organisations to base tree node ids, maps them to share cases, and reads
 * precision and rule-execution settings from the relation set. doCheck only collects validation
 * messages. doCalculate repeats one check silently, runs one static and one dynamic task per share
 * case in a thread pool, and throws if any task failed. It can then execute business rules per
 * organisation and returns the distinct messages.
 */
package kd.fi.bcm.business.invest.shareholder;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationExcRuleService;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRuleContext;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 股比服务类
 */
public class InvCalculateShareRelaService {
    private static Log log = LogFactory.getLog(InvCalculateShareRelaService.class);

    private final boolean supportRuleExc;
    /**
     * Decimal precision kept as text and parsed with Integer.parseInt in doCalcStaticStock.
     */
    private final String accuracy;
    private final InvRelationSearchConfig searchConfig;

    private final boolean isCalcStaticStock;
    private final boolean isCalcDynamicStock;

    private final int calcType;
    private final int calcRange;

    private final Set<Long> orgSet;
    private final Map<Long, Long> orgToCaseMap;

    public InvCalculateShareRelaService(InvRelationSearchConfig searchConfig, boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, Set<Long> orgSet) {
        this.searchConfig = searchConfig;
        this.isCalcStaticStock = isCalcStaticStock;
        this.isCalcDynamicStock = isCalcDynamicStock;
        this.calcType = calcType;
        this.calcRange = calcRange;
        // Ids are replaced by their base tree node ids, so two input ids sharing one base collapse
        // into one entry; the share case lookup and every task use these normalised ids.
        this.orgSet = orgSet.stream().map(orgId -> MemberReader.findEntityMemberById(Long.valueOf(searchConfig.getModelId()), orgId))
                .map(IDNumberTreeNode::getBaseTreeNode).map(IDNumberTreeNode::getId)
                .collect(Collectors.toSet());
        this.orgToCaseMap = InvShareCaseSetHelper.findShareCaseByOrg(searchConfig.getModelId(), searchConfig.getScenarioId(), this.orgSet);
        DynamicObject config = InvRelationSetHelper.queryRelationSet(searchConfig.getModelId());
        if (Objects.nonNull(config)) {
            // A blank accuracy falls back to "2", and a non-blank one is trimmed, so " 4 " becomes
            // "4"; the same default applies when no relation set exists.
            this.accuracy = !StringUtils.isBlank(config.getString("accuracy")) ? config.getString("accuracy").trim() : "2";
            this.supportRuleExc = config.getBoolean("supportruleexc");
        } else {
            this.accuracy = "2";
            this.supportRuleExc = false;
        }
    }

    public boolean isSupportRuleExc() {
        return supportRuleExc;
    }

    /**
     * All three checks run and their messages are concatenated, so the caller sees every problem
     * at once.
     */
    public List<String> doCheck() {
        List<String> checkRsList = new ArrayList<>();
        checkRsList.addAll(checkF7());
        checkRsList.addAll(checkMergeOrg());
        checkRsList.addAll(checkOrgSet());
        return checkRsList;
    }

    public List<String> doCalculate() {
        // Unlike doCheck, a failed check here returns an empty list with no message, so the
        // reasons are only available from doCheck.
        List<String> checkRs = checkF7();
        if (!checkRs.isEmpty()) {
            return Collections.emptyList();
        }
        if (orgSet.isEmpty()) {
            return Collections.emptyList();
        }
        long mergeOrgId = searchConfig.getMergeOrgId();
        String modelNumber = MemberReader.findModelNumberById(searchConfig.getModelId());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, Long.valueOf(mergeOrgId));
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            return Collections.emptyList();
        }
        List<Callable<ResultBox>> calcTask = new ArrayList<>(2);
        // Distinct share cases across all organisations; two organisations mapped to one case give
        // one case and so one pair of tasks.
        Set<Long> invShareCases = orgToCaseMap.values().stream().collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(invShareCases)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection dynamicObjects = InvShareCaseHelper.queryBy(invShareCases);
        Map<Long, DynamicObject> id2Dy = dynamicObjects.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        invShareCases.forEach(caseId -> {
            // A case id with no queried record falls back to an empty DynamicObject and still gets
            // its two tasks.
            DynamicObject caseDy = id2Dy.getOrDefault(caseId, new DynamicObject());
            // Each case contributes a static and a dynamic task, so three cases put six callables
            // into the pool.
            calcTask.add(() -> doCalcStaticStock(orgNode, caseDy));
            calcTask.add(() -> doCalcDynamicStock(caseDy));
        });
        List<ResultBox> calcMsg = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(calcTask.toArray(new Callable[0]));
        // Only the first error of each failed box is kept, and duplicates merge in the set. They
        // are joined by newlines into one exception, so none of the success messages are returned
        // in that case.
        Set<String> error = calcMsg.stream().filter(ResultBox::isError).map(ResultBox::getErrorList).filter(CollectionUtils::isNotEmpty)
                .map(list -> list.get(0)).map(MessageInfo::getMessage).collect(Collectors.toSet());
        if (!error.isEmpty()) {
            throw new KDBizException(String.join("\n", error));
        }
        // Likewise only the first message of each box is kept; two cases can give up to four
        // distinct messages, one static and one dynamic each.
        Set<String> rs = calcMsg.stream().map(ResultBox::getMessageList).filter(CollectionUtils::isNotEmpty).map(list -> list.get(0)).map(MessageInfo::getMessage).collect(Collectors.toSet());
        if (supportRuleExc) {
            // Rules run once per organisation, each in its own pooled task; the node is looked up
            // again by id to pass its number as the merge node.
            List<Callable<ResultBox>> tasks = orgSet.stream().map(orgId -> MemberReader.findEntityMemberById(Long.valueOf(searchConfig.getModelId()), orgId)).map(IDNumberTreeNode::getNumber).map(number -> (Callable<ResultBox>) () -> excRule(number)).collect(Collectors.toList());
            List<ResultBox> resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));
            List<String> msg = resultList.stream().map(ResultBox::getMessageList).filter(CollectionUtils::isNotEmpty).map(result -> result.get(0)).filter(Objects::nonNull).map(MessageInfo::getMessage).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            // The generic success text is added only when no rule task returns a non-blank first
            // message; otherwise those messages are added in its place.
            if (msg.isEmpty()) {
                rs.add(ResManager.loadKDString("执行规则成功！", "InvLimSheetPlugin_32", "fi-bcm-formplugin", new Object[0]));
            } else {
                rs.addAll(msg);
            }
        }
        return Lists.newArrayList(rs);
    }

    /**
     * Any exception is caught and recorded as an error in the returned box, which doCalculate
     * inspects after the pool returns.
     */
    private ResultBox doCalcDynamicStock(DynamicObject caseDy) {
        ResultBox resultBox = ResultBox.of();
        try {
            if (isCalcDynamicStock) {
                // A new context is built for each task, so parallel case tasks do not share
                // structure state.
                InvStructureContext ctx = new InvStructureContext(searchConfig.getModelId(), searchConfig.getScenarioId(), searchConfig.getFyId(), searchConfig.getPeriodId());
                //准备参数
                InvDynamicStockParam calParam = new InvDynamicStockParam();
                //合并主体主键
                calParam.setMergeId(searchConfig.getMergeOrgId());
                //动态计算方式
                calParam.setCalType(this.calcType);
                //目标公司（可多个组织）
                calParam.setOrgUnitNumLists(orgSet.stream()
                        .map(org -> MemberReader.findEntityMemberById(Long.valueOf(searchConfig.getModelId()), org).getNumber())
                        .collect(Collectors.toSet()));
                // The task covers a single share case, yet it receives the full
                // organisation-to-case map and every target organisation number.
                calParam.setShareCaseId(caseDy.getLong("id"));
                calParam.setOrgToCaseMap(orgToCaseMap);
                new InvDynamicStockService(ctx, calParam).calcShareHolding();
                String msg = ResManager.loadKDString("方案%1$s,动态股比重算成功。", "CalculateShareRelaService_0", "fi-bcm-business", new Object[0]);
                resultBox.addSuccess(String.format(msg, caseDy.getString("number")));
            } else {
                resultBox.addSuccess(ResManager.loadKDString("不执行动态股比重算。", "CalculateShareRelaService_1", "fi-bcm-business", new Object[0]));
            }
        } catch (Exception e) {
            log.error(e);
            // When the exception has no message, its string form plus the first stack frame is
            // used as the error text instead.
            String message = e.getMessage() == null ? (e.fillInStackTrace() + "\n" + e.getStackTrace()[0].toString()) : e.getMessage();
            String format = ResManager.loadKDString("方案%1$s动态股比重算失败：%2$s", "CalculateShareRelaService_5", "fi-bcm-business", new Object[0]);
            resultBox.addError(String.format(format, caseDy.getString("number"), message));
        }
        return resultBox;
    }

    private ResultBox doCalcStaticStock(IDNumberTreeNode orgNode, DynamicObject caseDy) {
        ResultBox resultBox = ResultBox.of();
        try {
            if (isCalcStaticStock) {
                long caseId = caseDy.getLong("id");
                // Organisation ids are passed as strings and accuracy is parsed here, so a
                // non-numeric accuracy raises NumberFormatException, which the catch turns into an
                // error for this case.
                ShareHoldingCalcService service = new ShareHoldingCalcService(searchConfig.getModelId(), searchConfig.getScenarioId(), searchConfig.getFyId(), searchConfig.getPeriodId(), orgNode.getNumber())
                        .setCalcType(this.calcType)
                        .setCalcRange(this.calcRange)
                        .setOrgUnitIdLists(orgSet.stream().map(Object::toString).collect(Collectors.toList()))
                        .setAccuracy(Integer.parseInt(accuracy))
                        .setCaseId(caseId)
                        .setOrgToCaseMap(orgToCaseMap);
                service.calcShareHolding(null);
                // The key joins the fixed prefix, model, scenario, year and period numbers, and
                // the case id with underscores, for example
                // invCalcStaticWalkPaths_M1_S1_F1_P1_101. The walk paths for that case are stored
                // under it in the common cache.
                StringJoiner key = new StringJoiner("_");
                key.add("invCalcStaticWalkPaths");
                key.add(searchConfig.getModelNum());
                key.add(searchConfig.getScenariodNum());
                key.add(searchConfig.getFyNum());
                key.add(searchConfig.getPeriodNum());
                key.add(String.valueOf(caseId));
                Table<String, String, Object> holderWalkPaths = service.getHolderWalkPaths();
                CacheGenFactory.getCommonCache().put(key.toString(), holderWalkPaths);
                String msg = ResManager.loadKDString("方案%1$s,静态股比重算成功。", "CalculateShareRelaService_2", "fi-bcm-business", new Object[0]);
                resultBox.addSuccess(String.format(msg, caseDy.getString("number")));
            } else {
                resultBox.addSuccess(ResManager.loadKDString("不执行静态股比重算。", "CalculateShareRelaService_3", "fi-bcm-business", new Object[0]));
            }
        } catch (Exception e) {
            log.error(e);
            String message = e.getMessage() == null ? (e.fillInStackTrace() + "\n" + e.getStackTrace()[0].toString()) : e.getMessage();
            String format = ResManager.loadKDString("方案%1$s静态股比重算失败：%2$s", "CalculateShareRelaService_4", "fi-bcm-business", new Object[0]);
            resultBox.addError(String.format(format, caseDy.getString("number"), message));
        }
        return resultBox;
    }

    /**
     * When any result record has FAILED status, the numbers of those rules are queried and joined
     * with commas into one message naming this merge node. Otherwise the raw results are kept as
     * data, and no results give an empty box.
     */
    private ResultBox excRule(String parentNumber) {
        InvRelationRuleContext ctx = new InvRelationRuleContext(searchConfig.getModelId(), searchConfig.getScenarioId(), searchConfig.getFyId(), searchConfig.getPeriodId());
        ctx.setCalcdynamicStock(isCalcDynamicStock);
        ctx.setCalcStaticstock(isCalcStaticStock);
        ctx.setOrgUnitNumber(parentNumber);
        Object[] results = new InvRelationExcRuleService(ctx).excBizRule();
        ResultBox resultBox = ResultBox.of();
        StringJoiner msg = new StringJoiner(",");
        if (results.length > 0) {
            List<Long> failedIds = Arrays.stream(results).filter(record -> BRExecStatusEnum.FAILED.getIndex().equals(((DynamicObject) record).get("execstatus"))).map(record -> ((DynamicObject) record).getLong("bizrule")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(failedIds)) {
                DynamicObjectCollection bizrules = QueryServiceHelper.query("bcm_bizruleentity", "id,number", new QFilter[]{new QFilter("id", "in", failedIds)});
                bizrules.stream().forEach(rule -> msg.add(rule.getString("number")));
                String msgStr = msg.toString();
                msgStr = String.format(ResManager.loadKDString("合并节点【%1$s】规则【%2$s】执行失败，请前往业务规则列表查看【执行情况】", "InvRelationSearchPlugin_111", "fi-bcm-formplugin", new Object[0]), parentNumber, msgStr);
                resultBox.add(msgStr);
            } else {
                resultBox.setData(results);
            }
        }
        return resultBox;
    }

    /**
     * The constructor always builds the set through a stream collector, so in practice it is empty
     * rather than null when no organisation is left.
     */
    private List<String> checkOrgSet() {
        if (Objects.nonNull(orgSet) && !orgSet.isEmpty()) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(ResManager.loadKDString("无可用组织，请检查组织期间是否开启或者权限是否分配。", "InvCalculateShareRelaService_1", "fi-bcm-business", new Object[0]));
    }

    private List<String> checkMergeOrg() {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(searchConfig.getModelId()), Long.valueOf(searchConfig.getMergeOrgId()));
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(ResManager.loadKDString("组织成员不存在", "IntelligentSchedulePlan_6", "fi-bcm-business", new Object[0]));
    }

    /**
     * Any of model, scenario, year, period or merge organisation id equal to 0 counts as
     * unselected and yields one combined message.
     */
    private List<String> checkF7() {
        if (searchConfig.getModelId() == 0 || searchConfig.getScenarioId() == 0 || searchConfig.getFyId() == 0 ||
                searchConfig.getPeriodId() == 0 || searchConfig.getMergeOrgId() == 0) {
            return Lists.newArrayList(ResManager.loadKDString("体系，情景，财年，期间不能为空。", "InvRelationSearchPlugin_11", "fi-bcm-business", new Object[0]));
        }
        return Collections.emptyList();
    }
}
