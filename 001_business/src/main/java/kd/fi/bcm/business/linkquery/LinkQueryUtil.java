/*
 * Turns a cell's dimension-to-member map into the parameters needed to jump into a report
 * template, and checks whether selected members are leaves or stored. getLinkParam picks a
 * matching template and resolves member ids. It uses getMatchTemplate, which analyses each
 * template's spreadsheet, or getMatchTemplateForExtendModel, which relies on extension-model
 * references. Both draw their candidates from getTemplates, which applies template permissions,
 * version resolution and scenario range. getMatchTemplates instead loads stored template-member
 * records and matches page members, then fixed row/column members, then floating areas.
 */
package kd.fi.bcm.business.linkquery;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class LinkQueryUtil {

    /**
     * Timing logger; getMatchTemplates starts the watch and the later "spendtime" messages report
     * elapsed time from that start.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(LinkQueryUtil.class);

    private static final String ACCT = "ACCT";

    /**
     * Compared with the "method" entry of the ACCT formula's link-method map to decide whether the
     * new jump mode is available.
     */
    private static final String LINKMETHOD = "getLinkParam";

    /**
     * 是否支持新模式的跳转
     * @return true 支持新模式跳转, false不支持新模式跳转
     */
    public static boolean isSupportNewLink() {
        // The lambda computes the flag from the ACCT formula and is handed to the global cache
        // under the fixed key "supportNewLink".
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey("supportNewLink",() -> {
            Formula formula = ResourcesLoaderUtil.getFormulaByNumber(ACCT);
            Map<String, String> lm = formula.getLinkMethod();
            // True only when the link-method map exists, is non-empty and its "method" value
            // equals getLinkParam.
            return lm != null && !lm.isEmpty() && LINKMETHOD.equals(lm.get("method"));
        });
    }

    /**
     * 获取跳转参数
     *
     * @param modelId      模型ID
     * @param dimMemberMap 维度成员Map
     * @param extendModelId 扩展模型ID
     * @return 跳转参数，无匹配模板时返回null
     */
    public static Map<String, Object> getLinkParam(long modelId, Map<String, String> dimMemberMap, Long extendModelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Removing EntityId changes the caller's map, so the key is neither counted in the size
        // check below nor returned under numtomems or extendnumtomems.
        String entityId = dimMemberMap.remove("EntityId");
        Set<Long> matchTemplates;
        if(extendModelId == null){
            Map<String, String> dimShort2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
            // Only the counts are compared, not the keys: a model with 9 dimensions and a map of 8
            // entries returns null before any template is searched.
            if (dimMemberMap.size() != dimShort2Num.size()) {
                return null;
            }
            // 获取匹配的模板
            matchTemplates = getMatchTemplate(modelId, dimMemberMap);
        }else{
            // 获取匹配的扩展模板
            matchTemplates = getMatchTemplateForExtendModel(modelId, dimMemberMap, extendModelId);
        }
        if (matchTemplates.isEmpty()) {
            return null;
        }
        // When several templates match, whichever id the HashSet yields first is used; HashSet
        // defines no iteration order.
        long templateId = matchTemplates.iterator().next();

        Map<String, Object> result = new HashMap<>(16);
        // Each lookup goes by member number, so the map must hold Entity, Scenario, Year, Period
        // and Currency keys whose members exist in the model.
        result.put("entity", MemberReader.findEntityMemberByNum(modelNum, dimMemberMap.get("Entity")).getId());
        result.put("scene", MemberReader.findScenaMemberByNum(modelNum, dimMemberMap.get("Scenario")).getId());
        result.put("fyear", MemberReader.findFyMemberByNum(modelNum, dimMemberMap.get("Year")).getId());
        result.put("period", MemberReader.findPeriodMemberByNum(modelNum, dimMemberMap.get("Period")).getId());
        result.put("currency", MemberReader.findCurrencyMemberByNum(modelNum, dimMemberMap.get("Currency")).getId());
        result.put("tem", templateId);
        result.put("model", modelId);
        // Normal and extension jumps return the member map under different keys, so the receiving
        // side can tell the two modes apart.
        if(extendModelId == null){
            result.put("numtomems", dimMemberMap);
        }else{
            result.put("extendnumtomems", dimMemberMap);
        }

        return result;
    }

    /**
     * 根据维度成员查找匹配的模板
     *
     * @param modelId         模型ID
     * @param dimMemberMap  维度成员Map
     * @return 匹配的模板，key为模板ID，value为模板编号|名称
     */
    public static Map<Long, String> getMatchTemplates(long modelId, Map<String, String> dimMemberMap) {
        log.startWatch();
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
        String currency = dimMemberMap.get("Currency");
        // isEC is true when the requested currency is the entity's own currency, which lets "EC"
        // placeholders in templates count as matches below.
        boolean isEC = MemberReader.findEntityMemberById(modelId, memberIdMap.get("Entity")).getCurrency().equals(currency);
        // Unlike getTemplates, these ids are only permission-filtered and version-resolved, with
        // no scenario range check.
        Set<Long> templateIds = getTemplateIds(modelId, memberIdMap);

        QFBuilder builder = new QFBuilder("template", "in", templateIds);
        DynamicObject[] templateMembers = BusinessDataServiceHelper.load("bcm_templatemember",
                "template,pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat",
                builder.toArray());
        int size = templateMembers == null ? 0 : templateMembers.length;
        log.info("LinkQueryUtil queryTemplate size:" + size + " -->spendtime");
        Map<Long, String> matchTemplate = new HashMap<>(16);
        // With no permitted templates, or no member records for them, an empty map is returned.
        if (templateMembers == null || templateMembers.length == 0) {
            return matchTemplate;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);

        // The label lets a page-member mismatch skip straight to the next template record.
        templateLoop:
        for (DynamicObject templateMember : templateMembers) {
            String pageViewDimString = templateMember.getString("pageviewdim");
            if (!StringUtil.isEmptyString(pageViewDimString)) {
                // pageviewdim and pageviewmember are parallel "|"-separated lists paired by index,
                // e.g. "Entity|Scenario" with "E1|S1" gives Entity=E1 and Scenario=S1.
                String[] pageViewDim = pageViewDimString.split("\\|");
                String[] pageViewMember = templateMember.getString("pageviewmember").split("\\|");
                for (int i = 0; i < pageViewDim.length; i++) {
                    String dim = pageViewDim[i];
                    String member = pageViewMember[i];
                    Set<String> realMembers = getRealMembers(modelId, modelNum, dim, member);
                    // An Entity page member whose expansion contains the text "null" places no
                    // constraint on the entity.
                    if ("Entity".equals(dim) && realMembers.contains("null")){
                        continue;
                    }
                    // 页面维成员不匹配时跳过该模板
                    if (!realMembers.contains(dimMemberMap.get(dim))) {
                        continue templateLoop;
                    }
                }
            }
            // Each template is tested on its fixed rows/columns first; floating areas are examined
            // only when no fixed entry matches.
            DynamicObjectCollection rowColMembers = templateMember.getDynamicObjectCollection("rowcolinfo");
            boolean existFloat = false;
            String rowColDim = null;
            for (DynamicObject object : rowColMembers) {
                boolean isFloat = object.getBoolean("isfloat");
                if (isFloat) {
                    existFloat = true;
                    // Only the dimension string of the last floating entry seen is kept for the
                    // floating analysis below.
                    rowColDim = object.getString("dimension");
                    continue;
                }
                // A fixed entry is a "#"-separated list of "Dim:Member" pairs, and every pair must
                // match for the entry to match.
                String[] rowColMember = object.getString("member").split("#");
                int matchCount = 0;
                for (String member : rowColMember) {
                    String[] temp = member.split(":");
                    String dimension = temp[0];
                    // An EC currency member matches whenever isEC holds, whatever the requested
                    // currency number is.
                    if (isEC && "Currency".equals(dimension) && "EC".equals(temp[1])) {
                        matchCount++;
                    } else {
                        if (!temp[1].equals(dimMemberMap.get(temp[0]))) {
                            break;
                        }
                        matchCount++;
                    }
                }
                // Example: "Account:A1#Currency:EC" with Account=A1 and isEC true gives matchCount
                // 2, equal to the length, so this template is returned immediately and the map
                // holds one entry.
                if (matchCount == rowColMember.length) {
                    DynamicObject template = templateMember.getDynamicObject("template");
                    matchTemplate.put(template.getLong("id"), template.getString("number") + "|" + template.getString("name"));
                    log.info("LinkQueryUtil getMatchTemplate -->spendtime");
                    return matchTemplate;
                }
            }

            // Floating rows are resolved by analysing the template's spreadsheet data for the
            // stored dimensions.
            if (existFloat && rowColDim != null) {
                String[] dims = rowColDim.split("\\|");
                TemplateModel t = TemplateServiceHelper.getTemplateModelById(templateMember.getLong("template.id"));
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
                List<Map<String, Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(sm, t, dims);
                for (Map<String, Set<String>> member : members) {
                    // Adding the concrete currency to a set containing EC makes the membership
                    // test below succeed for the entity's own currency.
                    if (isEC && member.containsKey("Currency") && member.get("Currency").contains("EC")) {
                        member.get("Currency").add(currency);
                    }

                    boolean flag = true;
                    for (Map.Entry<String, Set<String>> entry : member.entrySet()) {
                        // An empty member set leaves that dimension unconstrained.
                        if (entry.getValue().isEmpty()) {
                            continue;
                        }
                        if (!entry.getValue().contains(dimMemberMap.get(entry.getKey()))) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        matchTemplate.put(t.getId(), t.getNumber() + "|" + t.getName());
                        log.info("LinkQueryUtil getMatchTemplate -->spendtime");
                        return matchTemplate;
                    }
                }
            }
        }
        log.info("LinkQueryUtil getMatchTemplate -->spendtime");
        return matchTemplate;
    }

    /**
     * Collects every permitted, in-range template in which some analysed member combination covers
     * each requested dimension and contains the requested member for each constrained one.
     */
    private static Set<Long> getMatchTemplate(long modelId, Map<String, String> dimMemberMap) {

        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);

        List<TemplateModel> templates = getTemplates(modelId, memberIdMap);
        String[] dims = dimMemberMap.keySet().toArray(new String[0]);
        Set<Long> matchTemplate = new HashSet<>();
        for (TemplateModel t : templates) {
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
            List<Map<String, Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(sm, t, dims);
            for (Map<String, Set<String>> member : members) {

                // Combinations that do not cover exactly as many dimensions as the request are
                // skipped.
                if (member.size() != dims.length) {
                    continue;
                }

                boolean flag = true;
                for (Map.Entry<String, Set<String>> entry : member.entrySet()) {
                    if (entry.getValue().isEmpty()) {
                        continue;
                    }
                    // A Currency set containing DC or EC accepts any requested currency; no
                    // own-currency check is made here, unlike getMatchTemplates.
                    if ("Currency".equals(entry.getKey()) && (entry.getValue().contains("DC") || entry.getValue().contains("EC"))){
                        continue;
                    }
                    if (!entry.getValue().contains(dimMemberMap.get(entry.getKey()))) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    matchTemplate.add(t.getId());
                }
            }
        }

        return matchTemplate;
    }

    /**
     * For an extension model, no member-level matching is done: a template matches when it is both
     * a permitted, in-range template and referenced for this model and extension with FORWEAVE
     * usage.
     */
    private static Set<Long> getMatchTemplateForExtendModel(long modelId, Map<String, String> dimMemberMap, Long extendModelId) {
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);

        List<TemplateModel> templates = getTemplates(modelId, memberIdMap);
        QFilter tempQFilter = new QFilter("model", "=", modelId);
        tempQFilter.and("extmodel.id", "=", extendModelId);
        tempQFilter.and("template.usage", "=", TemplateUsageEnum.FORWEAVE.getValue());
        Set<Long> refTemplates = QueryServiceHelper.query("bcm_extmodelref", "id,template.id",
                tempQFilter.toArray()
        ).stream().map(e -> e.getLong("template.id")).collect(Collectors.toSet());

        Set<Long> matchTemplate = new HashSet<>();
        for (TemplateModel t : templates) {
            if (refTemplates.contains(t.getId())) {
                matchTemplate.add(t.getId());
            }
        }

        return matchTemplate;
    }

    /**
     * Permitted template ids are replaced by the version valid for the given year and period, then
     * kept only if their range includes the scenario.
     */
    private static List<TemplateModel> getTemplates(long modelId, Map<String, Long> memberIdMap) {
        Set<Long> havePermIds = new HashSet<>(16);
        // Unboxing throws NullPointerException if the map has no Entity id; the same holds for
        // Year, Period and Scenario below.
        long orgId = memberIdMap.get("Entity");
        dealHavePermTemplates(orgId, modelId , havePermIds);
        List<TemplateModel> result = new ArrayList<>(10);
        if (havePermIds.size() > 0) {
            long yearId = memberIdMap.get("Year");
            long periodId = memberIdMap.get("Period");
            long scenarioId = memberIdMap.get("Scenario");
            // The result maps each source template id to its version for the year and period; only
            // these resolved ids are used from here on.
            Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, havePermIds);
            havePermIds.clear();
            havePermIds.addAll(source2Right.values());
            List<TemplateModel> templateModels = TemplateRangeService.getWholeTemplateModels(havePermIds);
            for (TemplateModel t : templateModels) {
                // Templates whose range in the scenario member tree excludes the requested
                // scenario are left out of the result.
                if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scenarioId)) {
                    // 模板范围剔除场景成员不属于时的模板
                    havePermIds.remove(t.getId());
                    continue;
                }
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Fills the caller-supplied set rather than returning one. A user with root permission on the
     * model gets every template distributed to the organisation. Otherwise templates listed under
     * key "1" of the template permission map are excluded.
     */
    private static void dealHavePermTemplates(long orgId, Long modelId, Set<Long> havePermIds) {
        Set<Long> templateIds = TemplateUtil.getTempDisOrgs(modelId, orgId, true);
        boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (ifUserHasRootPermByModel) {
            havePermIds.addAll(templateIds);
            return;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), RequestContext.get().getUserId());
        List<Long> noPermIds = map.get("1");
        //有权限的模板
        templateIds.forEach(e -> {
            // An empty or missing "1" list excludes nothing, so every distributed template is
            // kept.
            if (CollectionUtils.isEmpty(noPermIds) || !noPermIds.contains(e)) {
                havePermIds.add(e);
            }
        });
    }

    /**
     * Only Entity, Scenario, Period and Year are converted to member ids; any other keys in the
     * input are ignored.
     */
    private static Map<String, Long> getMemberNumIdMap(long modelId, Map<String, String> dimMemberMap) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, Long> result = new HashMap<>(4);
        dimMemberMap.forEach((k, v) -> {
            switch (k) {
                case "Entity":
                case "Scenario":
                case "Period":
                case "Year": {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, k, v);
                    result.put(k, node.getId());
                    break;
                }
            }
        });
        return result;
    }

    /**
     * Performs the same permission filtering and version resolution as getTemplates but returns
     * ids only and skips the scenario range check.
     */
    private static Set<Long> getTemplateIds(long modelId, Map<String, Long> memberIdMap) {
        Set<Long> havePermIds = new HashSet<>(16);
        long orgId = memberIdMap.get("Entity");
        dealHavePermTemplates(orgId, modelId , havePermIds);
        Set<Long> result = new HashSet<>(10);
        if (havePermIds.size() > 0) {
            long yearId = memberIdMap.get("Year");
            long periodId = memberIdMap.get("Period");
            Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, havePermIds);
            havePermIds.clear();
            havePermIds.addAll(source2Right.values());
            // The reused set now holds the version-resolved ids; the empty result set is returned
            // only when no template was permitted.
            return havePermIds;
        }
        return result;
    }

    /**
     * A member string may list several members separated by "@", and each may be "number#code" to
     * expand into a range. For example, "A@B#2" yields A plus the numbers the range query returns
     * for B with code 2.
     */
    private static Set<String> getRealMembers(long modelId, String modelNum, String dim, String member) {
        Set<String> result = new HashSet<>(16);
        // 支持以@分隔的多个成员，以及“成员#范围”形式的成员范围
        List<String> memberInfo = new ArrayList<>(10);
        if (member.contains("@")) {
            String[] mems = member.split("@");
            memberInfo.addAll(Arrays.asList(mems));
        } else {
            memberInfo.add(member);
        }

        memberInfo.forEach(m -> {
            if (m.contains("#")) {
                String[] temp = m.split("#");
                // The range base member is resolved by number in the given dimension, and its id
                // and number feed the range query against the dimension's member entity.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, temp[0]);
                Set<String> numbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(dim),
                        node.getId(),
                        node.getNumber(),
                        Integer.parseInt(temp[1]), String.valueOf(modelId), DetailTypeEnum.OTHERS);
                result.addAll(numbers);
            } else {
                result.add(m);
            }
        });

        return result;
    }

    /**
     * 数据追踪时判断选中的维度成员是否全部都是叶子节点，CSTE流程下不校验组织
     * @param modelNum  模型编号
     * @param memberMap 成员Map，key=维度编号，value=成员编号
     * @return boolean ，true：所有成员都是叶子  false：只要有一个成员不是叶子，即返回结果为false
     */
    public static boolean isAllLeaf4DataTrace(String modelNum, Map<String, String> memberMap) {
        // Under the CSTE process the entity member is not required to be a leaf.
        boolean isCSTE = "CSTE".equals(memberMap.get("Process"));
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            // The lookup runs before the CSTE skip, so the Entity member is still looked up even
            // when it is not checked.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(), entry.getValue());
            if (isCSTE && "Entity".equals(entry.getKey())){
                continue;
            }
            // Returns on the first non-leaf member; an empty map yields true.
            if (!node.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验所选的维度成员是否都存储（组织除外），判断依据：key=维度编号，value=成员编号，如果value不为叶子，则存储类型不一定为存储
     */
    public static boolean isStorage(String modelNum, Map<String, String> memberMap) {
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            // Entity is never checked here, whatever its storage type.
            if ("Entity".equals(entry.getKey())){
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(), entry.getValue());
            // 非叶子且存储类型不为存储，返回false
            if (!node.isLeaf() && node.getStorageType() != StorageTypeEnum.STORAGE) {
                return false;
            }
        }
        return true;
    }

}
