/*
 * Transfers general-ledger data into the OLAP model. GLDataProvider loads rows, each row is
 * matched against mapping rows that share its key, matched amounts are collected as ValueItems in
 * the context's result, and OlapOutput writes them. beforeExecute first builds lookup state from
 * the scheme: grouped mapping rows, source dimension keys, single-dimension mappings, source
 * default members and target default members. match reads that state for every row. It resolves
 * targets from the mapping row's own source items, fills the remaining source dimensions in
 * single-dimension sequence order through matchSingleMemMap, and filters by source defaults before
 * adding a value.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.gl.GLDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-run lookup state; the maps other than the two final fields stay null until
 * beforeExecute has run, so match relies on execute calling it first.
 */
public class GLIntegrateService extends AbstractIntegrateService {
    private static final String ALL = "*"; // 表示全部成员的成员编码
    private static final String IGNORE = "IGNORE"; // 表示忽略该维度的成员编码

    private Map<String, MappedGroup> comboGroupMap;// 合并行映射行列表
    private final List<String> allSourceKey = new ArrayList<>(); // 所有维度编码标识
    private Map<String /** 源 */, String /** 目标 */> singleDimMap; // 单维映射集合
    /**
     * Dimensions missing from this map sort last in match, through a default index of 9999.
     */
    private Map<String, Integer> srcDimIndex;//源维号顺序的集合
    /**
     * Because dimension-map rows are loaded ordered by sequence, each target ends up paired with
     * its highest-sequence source; match gives up on a row when that source also finds no single
     * mapping.
     */
    private Map<String, String> lastSrc; // 单一映射中一对多最新源维度编码
    /**
     * Keyed by source dimension number; each collection holds the single-mapping rows whose first
     * entry uses that source dimension.
     */
    private Map<String, DynamicObjectCollection> singleMap; // 单一映射
    /**
     * Keyed by target dimension number; filled only for single-dimension sources that are also
     * auxiliary-accounting dimensions, and used when a row carries no auxiliary value for such a
     * source.
     */
    private final Map<String,String> targetDimMemberMap = new HashMap<>(16); //默认单维目标
    private Map<String/** 维度编码 */, List<String>/** 成员编码 */> srcDefaultMap; // 源默认映射,用于映射后过滤是否同步

    public GLIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    @Override
    protected void beforeExecute() {
        // The parent's setup runs first; initTargetDefaultMap iterates singleDimMap, so it must
        // stay after initSrcInfo.
        super.beforeExecute();
        this.groupComboMappedRow(); // 分组合并行映射行
        this.initAllSourceKey(); // 获取所有一层源维度编码
        this.initSrcInfo(); // 缓存单维映射
        this.initSrcDefaultMap(); // 初始化源默认值的映射关系
        this.initTargetDefaultMap(); // 初始化目标默认成员
    }

    @Override
    public void execute() {
        this.beforeExecute();

        IDataSet<IRow> ds = _provider.loadData();
        // Each row is compared with every group key, and only the group whose key equals the row's
        // "key" field supplies mapping rows; each of those rows is matched independently, so one
        // source row can yield several value items.
        ds.forEach(data -> {
            comboGroupMap.forEach((k, group) -> {
                if (!data.get("key").equals(k)) {
                    // Returning from the lambda only moves on to the next group.
                    return;
                }
                group.forEach(mappedRow -> {
                    match(data, mappedRow);
                });
            });
        });

        // Output runs once every row has been matched, so it sees the complete result collected in
        // the context.
        _output.output();
        this.afterExecute();
    }

    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {
        // Auxiliary-accounting values keyed by dimension key, each inner map read for its
        // "number"; a null map means only the account, currency and wildcard rules below can
        // apply.
        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>)resultRow.get("assgrp");
        // Set from the ChangeType item and used as the name of the row field that holds the
        // amount; if its number is "x", the amount is resultRow.get("x").
        String fetchType = null;
        ValueItem valueItem = new ValueItem(); // 值项

        // Passed to matchSingleMemMap, which sets isIgnore when the chosen target is IGNORE and
        // clears targetMemberExist when a "*" target has no same-number member; either one keeps
        // the value out of the result.
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        flagMap.put("targetMemberExist", true);

        /* ======================== 元数据匹配 ======================== */
        Map<String, String> srcInfo = new HashMap<>(16);
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {

            // 元数据过滤
            String mappedKey = src.getMappedDim().getMappedKey();
            String srcNumber = src.getNumber();
            // These dimensions are neither filtered nor mapped to a target.
            if ("AccountBookType".equals(mappedKey) || "AccountTable".equals(mappedKey) || "OrgView".equals(mappedKey)
                || "ReClassParam".equals(mappedKey)) {
                continue;
            }

            // 获取取数方式字段
            if ("ChangeType".equalsIgnoreCase(mappedKey)) {
                fetchType = srcNumber;
                continue;
            }

            String value = null;
            // The account member comes from the row's own "number" field rather than from the
            // auxiliary values.
            if ("AccountView".equals(mappedKey)) {
                value = (String)resultRow.get("number");
            } else if (assgrp != null && assgrp.containsKey(mappedKey)) {
                // A present key with a null value means the row has no member for that dimension;
                // only a "*" source accepts that, leaving value null so nothing is recorded in
                // srcInfo.
                if (assgrp.get(mappedKey) == null) {
                    // 这里允许底表的其他维度数据不存在，会在后面给顺序前的维度的默认成员
                    if (!"*".equals(srcNumber)) {
                        return;
                    }
                } else {
                    value = assgrp.get(mappedKey).get("number");
                }
            }

            if (value != null) {
                // A "*" source accepts any value without running the filter; otherwise a value
                // that fails the filter rejects this mapping row for this data row.
                if (!"*".equals(srcNumber) && !FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx)) {
                    return;
                }
                srcInfo.put(mappedKey, value);
            }

            // When the source dimension has a one-to-one dimension mapping, the mapping row's
            // target item for that dimension decides the target member.
            DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
            if (singlePair != null) {
                // 获取目标维度编码
                String targetDimension = singlePair.getTargetDimItem().getDimItem().getNumber();
                String targetMember = mappedRow.getTargMapped().get(targetDimension).getNumber();
                if (IGNORE.equalsIgnoreCase(targetMember)) {
                    // 忽略源数据，被明确设置为忽略，则直接 return
                    return;
                } else if (ALL.equals(targetMember)) {
                    // A "*" target copies the source member by number, ignoring case; source value
                    // "abc" picks a model member numbered "ABC" if one exists, and with no value
                    // or no such member the row is dropped.
                    if (value == null) {
                        return;
                    }
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDimension, value);
                    if (m == null) {
                        // 找不到相同编码的成员则不同步
                        return;
                    }
                    // 匹配相同编码成员
                    valueItem.setProperty(targetDimension, m.getNumber());
                    continue;
                }
                valueItem.setProperty(targetDimension, targetMember);
            }
        }

        // 如果是源取数标识为空，则不同步。
        if (resultRow.get(fetchType) == null) {
            return;
        }

        // Only when the mapping row configures fewer source keys than the multi-dimension relation
        // are the remaining keys resolved from the row and the single mappings.
        int allSourceSize =  allSourceKey.size();
        if(allSourceSize > mappedRow.getSrcMapped().size())
        {
            // 补全剩余的源
            List<String> mappedRowKey = new ArrayList<>( 10);
            for (MappedSourceItem src : mappedRow.getSrcMapped().values())
            {
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }
            // 目标维度是否已匹配上成员的标识
           Map<String, Boolean> targetFlagMap=new HashMap<>(16);
            // 补全源维度，且要按照单维的顺序补全
            ArrayList<String> emptySrc = new ArrayList<>(CollectionUtils.disjunction(allSourceKey, mappedRowKey));
            emptySrc.sort(Comparator.comparingInt(o -> srcDimIndex.getOrDefault(o, 9999)));
            for(String srcDim : emptySrc)
            {
                String srcMember = null;
                String targetDimension = singleDimMap.get(srcDim);
                // targetDimension is null for sources without a single-dimension mapping, and
                // existTarget marks which case applies.
                boolean existTarget = singleDimMap.containsKey(srcDim);
                // 如果已经匹配上了, 就跳过
                if (targetFlagMap.getOrDefault(targetDimension,false)){
                    continue;
                }
                // 匹配取数币别
                if ("Currency".equals(srcDim)) {
                    srcMember = (String) resultRow.get("currency");
                } else if (assgrp != null && assgrp.containsKey(srcDim)) {
                    if (assgrp.get(srcDim) != null) {
                        // 匹配取数辅助
                        srcMember = assgrp.get(srcDim).get("number");
                    }
                    else if(existTarget && valueItem.getProperty(targetDimension) == null)
                    {
                        // 辅助值为空，赋目标默认成员
                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                    }
                }
                else if(existTarget && valueItem.getProperty(targetDimension) == null)
                {
                    // 找不到辅助，赋目标默认成员
                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                }

                // A null member is still recorded, and because srcInfo then contains the key, the
                // source-default filter below does not check this dimension.
                if(srcMember == null)
                {
                    srcInfo.put(srcDim, null);
                    continue;
                }

                // 匹配单一映射,单一映射可能没有，也可能在单一映射的条件内
                if(existTarget)
                {
                    // 表示有单一独立维度
                    DynamicObjectCollection col = singleMap.get(srcDim);

                    // Returns true only when some single-mapping row matched, including rows whose
                    // target is IGNORE or a missing "*" member.
                    if(matchSingleMemMap(srcMember, col, valueItem, targetDimension, flagMap))
                    {
                        // 单一维度识别到了成员映射关系，同一目标的后续单维不再进行成员识别
                        targetFlagMap.put(targetDimension, true);
                    }
                    else if(srcDim.equals(lastSrc.get(targetDimension)))
                    {
                        // 该目标维度的最后一个源也找不到单一映射，直接退出
                        return;
                    }
                }

                srcInfo.put(srcDim, srcMember);
            }

        }
        // 过滤默认值
        for (Map.Entry<String, List<String>> entry : srcDefaultMap.entrySet()) {
            String key = entry.getKey();
            if (srcInfo.containsKey(key)) {
                continue;
            }
            if (assgrp != null && assgrp.containsKey(key)) {
                if (assgrp.get(key) != null) {
                    String srcMember = assgrp.get(key).get("number");
                    if (!entry.getValue().contains(srcMember)) {
                        return;
                    } else {
                        srcInfo.put(key, srcMember);
                    }
                } else {
                    return;
                }
            }
        }

        if(!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
            // Values are grouped per mapping row in the context's result, and each list is created
            // on first use.
            ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
            boolean isNegate = mappedRow.isNegate();
            BigDecimal amount;
            // Non-BigDecimal amounts are parsed from their string form; an Integer 12 becomes 12,
            // stored as -12 when the mapping row negates.
            if (resultRow.get(fetchType) instanceof BigDecimal) {
                amount = (BigDecimal) resultRow.get(fetchType);
            } else {
                amount = new BigDecimal(resultRow.get(fetchType).toString());
            }
            valueItem.setValue(isNegate ? amount.negate() : amount);
            // Currency is set to the context's currency, replacing any Currency property written
            // earlier in this method.
            valueItem.setProperty("Currency", _ctx.getCurrency().p2);
            vl.addValue(valueItem);
        }
    }

    /**
     *
     * @param srcMember 辅助源成员
     * @param issinglemap 单一维度方案(源到目标)
     * @param valueItem 值项
     * @param targetDim 目标维度
     * @param flagMap 标签项
     * @return true -映射成功，false-映射失败
     */
    private boolean matchSingleMemMap(String srcMember, List<DynamicObject> issinglemap, ValueItem valueItem, String targetDim, Map<String, Boolean> flagMap)
    {
        boolean matchSingle = false;
        // A source dimension without single mappings counts as no match, so the caller moves on to
        // the next source or stops.
        if(issinglemap == null)
        {
            return false;
        }
        // 不同优先级对应的目标成员编码
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        for (DynamicObject isObject : issinglemap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            // 单一映射组装
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if(sourceItem == null)
                {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    // 多维度组合
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }

            // 按范围类型确定优先级
            int isPriority = 0;
            // A scope outside these four leaves priority 0.
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                // 如果源是* 则优先级为最低
                isPriority = sourceItem != null && ALL.equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }

            // 如果找到同等级的，那么就不再覆盖，最底层对于同优先级表现为顺序映射
            if(tempTargetMap.get(isPriority) == null)
            {
                // An empty source member fails the whole lookup, not just this row.
                if(StringUtils.isEmpty(srcMember))
                {
                    return false;
                }
                // A row with no entries, or with a "*" source, matches any member without
                // filtering.
                if (sourceItem ==null || ALL.equals(sourceItem.getNumber()) || FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
                    // 源维度成员完全匹配, 目标维度忽略时直接舍弃
                    String targetMemNum = isObject.getString("targmembnumber");
                    if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                        tempTargetMap.put(isPriority, IGNORE);
                        continue;
                    }
                    if(ALL.equals(targetMemNum))
                    {
                        // A "*" target takes the model member with the same number as the source
                        // member, ignoring case.
                        IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim, srcMember);
                        if (m != null) {
                            // 匹配相同编码成员
                            tempTargetMap.put(isPriority,m.getNumber());
                            continue;
                        }
                        else{
                            // 找不到相同编码成员，以空编码标记目标成员不存在
                            tempTargetMap.put(isPriority, "");
                            continue;
                        }
                    }
                    tempTargetMap.put(isPriority,targetMemNum);
                }
            }
        }
        if(tempTargetMap.size()>0)
        {
            // 匹配最高的目标
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            if("".equals(targetNumber))
            {
                flagMap.put("targetMemberExist", false);
            }
            else if(IGNORE.equals(targetNumber))
            {
                flagMap.put("isIgnore", true);
            }
            // The property is written even for "" and IGNORE; the flags, not the property, keep
            // such items out of the result.
            valueItem.setProperty(targetDim, targetNumber);
            matchSingle = true;
        }
        return matchSingle;
    }

    /**
     *
     * @param srcEntry 源维度项
     * @param mainscope 主表范围类型
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope)
    {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        // Every entry of a single-mapping row receives the parent row's scope, so all its
        // conditions are filtered with the same scope type.
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        // 提取号含有|符号时说明进行了合并处理，取第一个提取号
        List<MappedGroup> groups = _ctx.getCombineMappedGroup();
        groups.forEach(g -> {
            g.forEach(row -> {
                MappedSourceItem fetchType = row.getSrcMapped().get("ChangeType");
                // Changes the ChangeType items in place: "Ab|Cd" becomes "ab", and a number
                // without "|" is only lowercased; the English locale keeps the lowercasing
                // independent of the platform locale.
                String number = fetchType.getNumber().split("\\|")[0].toLowerCase(Locale.ENGLISH);
                fetchType.setNumber(number);
            });
        });
        return groups;
    }

    /**
     * 获取合并行映射,以标识作为key
     */
    private void groupComboMappedRow() {
        comboGroupMap = new HashMap<>(16);
        this._ctx.getCombineMappedGroup().forEach(e -> {
            e.forEach(mappedRow -> {
                // Rows with the same key from IntegrationUtil.getMappedKey share one group, and
                // execute compares this key with each data row's "key" field.
                String key = IntegrationUtil.getMappedKey(mappedRow);
                comboGroupMap.computeIfAbsent(key, g -> new MappedGroup());
                MappedGroup group = comboGroupMap.get(key);
                group.addMappedRow(mappedRow);
            });
        });
    }

    /**
     * 获取所有源维度编码标识
     */
    private void initAllSourceKey() {
        // 获取所有一层源维度编码
        for (Map.Entry<Long, MappedDimItem> aSource : this._ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().entrySet()) {
            // Only source dimensions of the multi-dimension relation are collected; match compares
            // their count with each mapping row's source item count.
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * 缓存单维映射及单一映射方案
     */
    private void initSrcInfo() {

        // The scheme id is the first element of the context's schema pair; both loads below filter
        // on it.
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        DynamicObject[] baseents = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number,name", new QFilter[] { filter });
        Map<Long, String> baseentMap = new HashMap<>(16);
        // Maps base entity ids to numbers, which turn source dimension ids into the keys of
        // singleDimMap and singleMap.
        for (DynamicObject ent : baseents) {
            baseentMap.put(ent.getLong("id"), ent.getString("number"));
        }
        // Ordering by sequence is what lets lastSrc keep the highest-sequence source for each
        // target.
        DynamicObject[] dimMap = BusinessDataServiceHelper.load("bcm_isdimmap",
            "sequence,mappedtype,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[] { filter }, "sequence");
        this.singleDimMap = new HashMap<>();
        this.srcDimIndex = new HashMap<>(16);
        this.lastSrc = new HashMap<>(16);
        for (DynamicObject dot : dimMap) {

            // Only mappedtype 1 rows are treated as single-dimension mappings, and only their
            // first source and first target entry are read.
            if (dot.getInt("mappedtype") == 1) {
                long targetId = dot.getDynamicObjectCollection("isdimmaptargentry").get(0).getLong("tagdimension_id");
                long srcId = dot.getDynamicObjectCollection("isdimmapsrcentry").get(0).getLong("srcdimension_id");
                String src = baseentMap.get(srcId);
                String target = MemberReader.getDimensionNumById(targetId);
                this.singleDimMap.put(src, target);
                this.srcDimIndex.put(src, dot.getInt("sequence"));
                // 获取最新的一个一对多配置，靠后的配置会覆盖靠前的配置
                this.lastSrc.put(target, src);
            }

        }

        // 获取单一映射方案
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] allSingleMap = BusinessDataServiceHelper.load("bcm_issinglemap",
            "scope,dimmapid,targmembnumber,srcmembnumber,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq",
            new QFilter[] { filter });
        this.singleMap = new HashMap<>();
        for (DynamicObject e : allSingleMap) {
            // issinglemapentry必填
            Long srcDimId = e.getDynamicObjectCollection("issinglemapentry").get(0).getLong("srcdim");
            String srcDimNum = baseentMap.get(srcDimId);
            this.singleMap.computeIfAbsent(srcDimNum, k -> new DynamicObjectCollection());
            DynamicObjectCollection col = this.singleMap.get(srcDimNum);
            // 每个维度有独立的映射方案
            col.add(e);
        }

    }

    private void initSrcDefaultMap() {
        srcDefaultMap = new HashMap<>();
        // Default members of entries that share a dimension number accumulate into one list.
        this._ctx.getSourceDefaultValsMap().values().forEach(e -> {
            String key = e.getDimItem().getNumber();
            srcDefaultMap.computeIfAbsent(key, k -> new ArrayList<>());
            List<String> members = srcDefaultMap.get(key);
            e.getDefVals().forEach(p -> {
                members.add(p.getNumber());
            });
        });
    }

    /**
     * 为被辅助核算使用的单维源建立目标默认成员，找不到此单维成员时作为默认成员
     */
    private void initTargetDefaultMap()
    {
        QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
        // Dimension short numbers of the current model supply the prefix for default member
        // numbers.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber", new QFilter[] { filter });

        Map<String, String> number2Short = new HashMap<>();
        dims.forEach(e->{
            String s = number2Short.put(e.getString("number"), e.getString("shortnumber"));
        });
        Set<String> asstNums = IntegrationUtil.getAsstInSingle(_ctx);

        singleDimMap.forEach((src, target)->{
            // The comparison ignores case; only single-dimension sources that are also auxiliary
            // dimensions get a target default.
            if(asstNums.stream().anyMatch(p->p.equalsIgnoreCase(src)))
            {
                // InternalCompany uses ICNone; any other target uses its short number followed by
                // None, so short number "XY" gives "XYNone".
                if(target.equals("InternalCompany")){
                    targetDimMemberMap.put(target,"ICNone");
                }else{
                    targetDimMemberMap.put(target, number2Short.get(target) + "None");
                }
            }
        });
    }
}
