/*
 * Builds, once per merge request, the configuration that the inner-trade merge works from. It
 * loads the paper template, resolves the working currency, reads the seller, buyer and merge field
 * definitions, derives the join and uniqueness key lists, parses the check formula and collects
 * leaf entities. The constructor does all of this loading in a fixed order. The getters return the
 * stored lists and maps themselves, so callers share them and any change they make is seen by
 * others. When the template usage is "1" (isCsl), the seller and buyer fields, join keys and leaf
 * entities are never loaded, and those collections stay empty.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.innertrade.MfFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 内部往来合并上下文信息
 */
public class IntrMergeContext implements Serializable {

    private static final long serialVersionUID = 1252181652882863825L;

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrMergeContext.class);

    /**
     * Request parameters. The template id, currency, entity, year, period, model and scenario are
     * all read from it during construction.
     */
    private IntrMergeParam param;

    /**
     * Resolved (id, number) of the working currency. After construction it is never null, because
     * initCurrency throws instead.
     */
    private Pair<Long, String> currency;// 币种

    //合并模板信息
    private Pair<String, String> tmpInfo;
    /**
     * Each extension model is an (id, number) pair read from the template. The id drives the field
     * query, and the number appears only in error messages.
     */
    private Pair<Long, String> sellerExtModel;
    private Pair<Long, String> buyerExtModel;
    private Pair<Long, String> mergeExtModel;
    /**
     * The formula text always comes from the template. The business number and the bill type and
     * field codes are filled only when that text is not blank.
     */
    private IntrCheckParam intrCheckParam = new IntrCheckParam();

    //字段信息
    private List<String> mergeFields = new ArrayList<>(16);// 参与join的合并方字段集合

    /**
     * The subset of mergeFields that the seller also defines, kept in merge field order.
     */
    private List<String> joinKeys = new ArrayList<>(16);// 用于关联销售方和采购方指标的字段集合
    private List<String> mergeUniqueKeys = new ArrayList<>(16);// 合并方唯一性的字段集合
    private List<String> buyerUniqueKeys = new ArrayList<>(16);// 采购方的唯一性字段集合
    private List<String> sellerUniqueKeys = new ArrayList<>(16);// 销售方的唯一性字段集合

    private List<IntrField> sellerFieldList = new ArrayList<>(16);// 销售方字段列表
    private List<IntrField> buyerFieldList = new ArrayList<>(16);// 采购方字段列表
    private List<IntrField> mergeFieldList = new ArrayList<>(16);// 合并方字段列表
    private List<IntrField> formulaFieldList = new ArrayList<>(16);// 有公式的字段列表

    /**
     * Keyed by field number. Collectors.toMap throws IllegalStateException if two fields share a
     * number.
     */
    private Map<String, IntrField> sellerFieldMap = new HashMap<>(16);
    private Map<String, IntrField> buyerFieldMap = new HashMap<>(16);
    private Map<String, IntrField> mergeFieldMap = new HashMap<>(16);

    /**
     * Set in initTemplateInfo. The constructor reads it afterwards to skip the seller, buyer, join
     * and leaf loading.
     */
    private boolean isCsl = false;//是否程序更新数据

    private boolean isHaveLyvFormula = false;//是否存在按既有规则取值的公式

    private boolean isHaveESPFormula = false;//是否存在股权比例取值的公式

    /**
     * Stays null unless an ESP formula exists and the entity row is found.
     */
    private String entityHolding= null;//当前主体的所属合并主体

    private Map<String, String> shareholderMap = new HashMap<>(16);
    // 股权比例缓存
    private Map<String, Map<String, BigDecimal>> espKvMapCache = new HashMap<>(16);
    /**
     * Keyed by the map keys that IntrEntityHelper.getSortEntity returns. Only leaf nodes are
     * included.
     */
    private Map<String, FourTuple<String, String, String, Long>> leafEntitys = new HashMap<>(16);// 组织number -> (name, longnumber, currency, id)

    /**
     * Order matters here. The template must load first because the seller and buyer model ids,
     * isCsl and tmpInfo come from it. initJoinField needs both the seller and merge fields already
     * loaded.
     */
    public IntrMergeContext(IntrMergeParam param) {
        this.param = param;
        initTemplateInfo();
        initCurrency();
        if (!isCsl){
            initSellerField();
            initBuyerField();
        }
        initMergeField();
        if (!isCsl){
            initJoinField();
            initLeafEntity();
        }
    }

    private void initTemplateInfo() {
        String selectFields = "id,number,name,usage,seller.id,seller.number,purchaser.id,purchaser.number,mergenode.id,mergenode.number,mfformula";
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", selectFields, new QFilter[]{new QFilter("id", "=", param.getTemplateId())});
        tmpInfo = Pair.onePair(template.getString("number"), template.getString("name"));// 模板编码，模板名称
        sellerExtModel = Pair.onePair(template.getLong("seller.id"), template.getString("seller.number"));// 销售方扩展模型
        buyerExtModel = Pair.onePair(template.getLong("purchaser.id"), template.getString("purchaser.number"));// 采购方扩展模型
        mergeExtModel = Pair.onePair(template.getLong("mergenode.id"), template.getString("mergenode.number"));// 合并方扩展模型
        intrCheckParam.setMfFormulaText(template.getString("mfformula"));// 校验公式
        // Usage is compared to "1" without regard to case. Any other value, including null, leaves
        // isCsl false.
        isCsl = "1".equalsIgnoreCase(template.getString("usage")); //1 ：程序更新数据  0：公式更新数据
    }

    private void initCurrency() {
        // For the EC and DC pseudo-currencies, the real currency is looked up for the entity in
        // that year and period. Any other currency pair is used exactly as passed in.
        if (CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2) || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2)) {
            DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(param.getEntity().p1, param.getYear().p1, param.getPeriod().p1);
            currency = Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
        } else {
            currency = param.getCurrency();
        }
        // When no currency resolves, the error names the entity, year and period, plus the
        // requested currency number.
        if (currency == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s，财年：%2$s，期间：%3$s 找不到%4$s币", "IntrMergeContext_0", "fi-bcm-business", new Object[0]), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, param.getCurrency().p2));
        }
    }

    private void initSellerField() {
        // An empty result aborts construction. Later steps expect at least one seller field.
        sellerFieldList = QueryIntrDataHelper.queryBuyerOrSellerFields(sellerExtModel.p1);
        if (CollectionUtils.isEmpty(sellerFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到销售方的字段配置信息，模型编码：%s", "IntrMergeContext_1", "fi-bcm-business", new Object[0]), sellerExtModel.p2));
        }
        sellerFieldMap = sellerFieldList.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
        log.info(String.format("销售方的字段：%s", sellerFieldList));
    }

    private void initBuyerField() {
        buyerFieldList = QueryIntrDataHelper.queryBuyerOrSellerFields(buyerExtModel.p1);
        if (CollectionUtils.isEmpty(buyerFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到采购方的字段配置信息，模型编码：%s", "IntrMergeContext_2", "fi-bcm-business", new Object[0]), buyerExtModel.p2));
        }
        buyerFieldMap = buyerFieldList.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
        log.info(String.format("采购方的字段：%s", buyerFieldList));
    }

    private void initMergeField() {
        mergeFieldList = QueryIntrDataHelper.queryMergeFieldsForMerge(param.getTemplateId());
        if (CollectionUtils.isEmpty(mergeFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到合并方的字段配置信息，模板编码：%s", "IntrMergeContext_3", "fi-bcm-business", new Object[0]), tmpInfo.p1));
        }
        // Formula fields are sorted by formulaSeq, so callers can evaluate them in that order.
        // Unique keys keep the declaration order of mergeFieldList.
        mergeFieldMap = mergeFieldList.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
        // 获取有公式的字段，按公式顺序排序
        formulaFieldList = mergeFieldList.stream()
                .filter(item -> !StringUtils.isBlank(item.getFormula()))
                .sorted(Comparator.comparing(IntrField::getFormulaSeq))
                .collect(Collectors.toList());
        // 唯一性字段
        mergeUniqueKeys = mergeFieldList.stream().filter(IntrField::isUnique).map(IntrField::getNumber).collect(Collectors.toList());
        // The two flags are plain substring checks on the formula text. Once a flag is true it
        // stays true; for example, one Esp formula among ten is enough to set isHaveESPFormula.
        for (IntrField field : formulaFieldList) {
            if (org.apache.commons.lang3.StringUtils.contains(field.getFormula(), FormulaEnum.Lyv.getCode())) {
                isHaveLyvFormula = true;
            }
            if (org.apache.commons.lang3.StringUtils.contains(field.getFormula(), FormulaEnum.Esp.getCode())) {
                isHaveESPFormula = true;
            }
        }
        //存在股权比例公式时，取当前主体的所属合并主体
        if (isHaveESPFormula){
            // The holding entity is the ctrlorg number of the current entity in the entity member
            // tree. It is fetched only when some formula uses Esp.
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,ctrlorg.number",
                    new QFilter[]{new QFilter("id", "=", param.getEntity().p1)});
            if (entity != null){
                entityHolding = entity.getString("ctrlorg.number");
            }
        }
        // This must run after initTemplateInfo, which supplies the formula text it parses.
        initIntrCheckParam();
        log.info(String.format("合并方的字段：%s", mergeFieldList));
    }

    private void initJoinField() {
        //合并方参与关联的字段与销售方字段取交集
        Set<String> sellerFileds = getSellerFieldList().stream().map(IntrField::getNumber).collect(Collectors.toSet());
        // INTR_001 is always included, even when it is not flagged as a join key.
        mergeFields = mergeFieldList.stream().filter(item -> (item.isJoinKey() || "INTR_001".equals(item.getNumber()))).map(IntrField::getNumber).collect(Collectors.toList());// 合并方的字段-参与关联的
        // Example: mergeFields [INTR_001, A, B] with seller fields {INTR_001, A, C} gives joinKeys
        // [INTR_001, A].
        joinKeys = mergeFields.stream().filter(sellerFileds::contains).collect(Collectors.toList());// 用于关联销售方和采购方指标的字段集合
        //唯一字段
        sellerUniqueKeys.addAll(joinKeys);
        buyerUniqueKeys.addAll(mergeFields);
        log.info(String.format("销售方的唯一字段：%s", sellerUniqueKeys));
        log.info(String.format("采购方的唯一字段：%s", buyerUniqueKeys));
        log.info(String.format("销售方和采购方的关联字段：%s", joinKeys));
    }

    /**
     * 获取所有叶子节点
     */
    private void initLeafEntity() {
        // The entity is passed as its (number, long-number) pair. Each returned key maps to a list
        // of ids, and only the first id is used to find the tree node.
        Map<String, List<Long>> orgByChangeType = IntrEntityHelper.getSortEntity(param.getModel().p1,
                param.getScenario().p1, param.getYear().p1, param.getPeriod().p1,
                Pair.onePair(param.getEntity().p2, param.getEntity().p3));
        for (Map.Entry<String, List<Long>> kv : orgByChangeType.entrySet()) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(param.getModelNumber(), "Entity", kv.getValue().get(0));
            // Non-leaf nodes are dropped, so only leaf organisations take part in the calculation.
            if (orgNode.isLeaf()) {
                leafEntitys.put(kv.getKey(), new FourTuple<>(orgNode.getName(), orgNode.getLongNumber(), orgNode.getCurrency(), orgNode.getId()));
            }
        }
        // The leaf set can be large, so it is logged only in debug mode.
        if (DebugServiceHelper.isDebugModel()) {
            log.info(String.format("参与运算的叶子节点集合：%s", leafEntitys.keySet()));
        }
    }

    /**
     * Returns early on a blank formula, which leaves the business number and the field codes
     * unset.
     */
    private void initIntrCheckParam(){
        if(org.apache.commons.lang3.StringUtils.isBlank(intrCheckParam.getMfFormulaText())){
            return;
        }
        intrCheckParam.setBisNum("INTR_001");
        MfFormula formula  = null;
        try {
            // Only the first parsed formula is used, and it is cast to MfFormula. A parse failure
            // or a failed cast is rethrown as KDBizException carrying the exception text.
            Pair<String, List<IFormula>> pair = new ExpressParser().parse(intrCheckParam.getMfFormulaText(), new EncoderService());
            formula = (MfFormula) pair.p2.get(0);
        }catch (Exception e){
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        if(formula != null){
            ParamList paramList = formula.getParamList();
            // Parameter 0 is the bill type and parameter 1 is not read. For parameters 2 and 3,
            // the text after '@' is kept and quotes are removed, so "\"x@AMT\"" becomes AMT.
            intrCheckParam.setFillBisType(paramList.get(0).getParam().toString().replace("\"",""));// 往来单据类型
            intrCheckParam.setSellFieldNum(paramList.get(2).getParam().toString().split("@")[1].replace("\"",""));// 销售方基准字段编码
            intrCheckParam.setBuyFieldNum(paramList.get(3).getParam().toString().split("@")[1].replace("\"",""));// 采购方基准字段编码
        }
    }

    public IntrMergeParam getParam() {
        return param;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Pair<Long, String> getSellerExtModel() {
        return sellerExtModel;
    }

    public Pair<Long, String> getBuyerExtModel() {
        return buyerExtModel;
    }

    public Pair<Long, String> getMergeExtModel() {
        return mergeExtModel;
    }

    public List<String> getJoinKeys() {
        return joinKeys;
    }

    public List<IntrField> getSellerFieldList() {
        return sellerFieldList;
    }

    public List<IntrField> getBuyerFieldList() {
        return buyerFieldList;
    }

    public List<IntrField> getMergeFieldList() {
        return mergeFieldList;
    }

    public List<IntrField> getFormulaFieldList() {
        return formulaFieldList;
    }

    public Map<String, FourTuple<String, String, String, Long>> getLeafEntitys() {
        return leafEntitys;
    }

    public List<String> getBuyerUniqueKeys() {
        return buyerUniqueKeys;
    }

    public List<String> getSellerUniqueKeys() {
        return sellerUniqueKeys;
    }

    public List<String> getMergeFields() {
        return mergeFields;
    }

    public IntrCheckParam getIntrCheckParam() {
        return intrCheckParam;
    }

    public Map<String, IntrField> getMergeFieldMap() {
        return mergeFieldMap;
    }

    /**
     * Starts empty. The context never fills it; callers populate and read it through this
     * reference.
     */
    public Map<String, Map<String, BigDecimal>> getEspKvMapCache() {
        return espKvMapCache;
    }

    public Map<String, IntrField> getSellerFieldMap() {
        return sellerFieldMap;
    }

    public Map<String, IntrField> getBuyerFieldMap() {
        return buyerFieldMap;
    }

    public boolean isHaveLyvFormula() {
        return isHaveLyvFormula;
    }

    public boolean isHaveESPFormula() {
        return isHaveESPFormula;
    }

    public String getEntityHolding() {
        return entityHolding;
    }

    /**
     * Never filled here; it is only handed out for callers to use.
     */
    public Map<String, String> getShareholderMap() {
        return shareholderMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public List<String> getMergeUniqueKeys() {
        return mergeUniqueKeys;
    }

}
