/*
 * Answers extended-data table queries: it reads rows of the extended data entity that match a
 * query's dimension filters, shapes them and returns them as table rows in the column order of the
 * supplied metadata. populate drives the flow: queryDataset checks the filters and builds a
 * QFilter, either directly or by expanding each org, process and audit-trail combination through
 * the member trees into org-to-process-to-audit-trail mappings. It then runs the query, optionally
 * groups and sums numeric extended columns, applies sort joins, top-N and ordering, computes
 * aggregate-formula totals and drops all-zero rows, after which fillRows turns each row into an
 * EDRow. The instance keeps shared state between calls: metaData must be set before fillRows,
 * originalMap is filled by resetFilterByProcessAndAuditTrail and read later by isCCTotalTree, and
 * orgSetForOrder accumulates org ids that narrow the member-order query used for entity sorting.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 扩展数据表查询服务，提供扩展数据查询功能
 */
public class ExtDataQueryService implements IExtQueryService {

    /**
     * Column layout that getEdRow walks to build each output row; populate or setMetaData must set
     * it before fillRows runs, since getEdRow dereferences it without a check.
     */
    protected EDResultSetMetaData metaData;

    /**
     * Entity, process and audit trail are the dimensions whose filters are expanded through member
     * trees; setDimfilter and setRuleFilter apply only these when called with setChangeDim true,
     * and only the other dimensions when called with false.
     */
    public static final Set<String> changeDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());

    /**
     * Context dimensions that every regular query must carry; addOtherFilter adds a plain column
     * filter only for dimensions outside this set, since these are handled by the
     * org/process/audit-trail mapping or by INDEX_DIM.
     */
    public static final Set<String> ctxDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber());

    /**
     * Scenario, year, period and currency, which addOtherFilter always adds as direct column
     * filters next to the mapped org/process/audit-trail filter.
     */
    public static final Set<String> INDEX_DIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber());
    /**
     * Process numbers that getSwitchProcess rewrites to their counterpart; any other number passes
     * through unchanged.
     */
    public static final Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");

    /**
     * 原始传入 filter
     */
    private Map<String, String[]> originalMap = new HashMap<>(4);

    /**
     * Member ids of the orgs that the entity member-order query is narrowed to; created lazily,
     * filled by queryDataset with the main org and by getAllOrgNums with child orgs, and never
     * cleared in this class, so it keeps growing over repeated queries on the same instance.
     */
    private Set<Long> orgSetForOrder;

    /**
     * @param metaData, 表结构
     * @param edQueryComInfo, 查询条件
     * @return 返回查询数据表行集合
     */
    @Override
    public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo) {
        // Stored first because fillRows reaches getEdRow, which reads this field for every row.
        this.metaData = metaData;
        DataSet ds = queryDataset(edQueryComInfo);
        // The dataset is cached so that all rows can be pulled into a list for fillRows; the cache
        // is closed only after the rows have been built.
        String cache = DataSetUtil.cacheDataSet(ds);
        // fillRows calls needSum again; the per-thread cache in needSum makes it return the same
        // answer as inside queryDataset, so id and sid are read only when they were selected.
        EDRow[] result = fillRows(DataSetUtil.getAllData(cache), edQueryComInfo);
        DataSetUtil.close(cache);
        return result;
    }

    /**
     * Lets callers that run queryDataset and fillRows themselves, instead of populate, supply the
     * layout that getEdRow needs.
     */
    public void setMetaData(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * 检查查询条件的正确性
     *
     * @param cI
     */
    private static void checkQueryInfo(EdQueryComInfo cI) {
        // Original-data queries skip the check because getQueryFilter then applies whatever
        // dimension filters exist directly instead of expanding the seven context dimensions.
        if (cI.isQueryOriData()) {
            return;
        }
        // All seven context dimensions must be present, since needSum, getQueryFilter and the
        // filter builders read the first value of each without a null check; a missing one raises
        // a business exception here instead.
        if (cI.getDimFilter().containsKey(DimTypesEnum.SCENARIO.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.YEAR.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.PERIOD.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.ENTITY.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.CURRENCY.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.PROCESS.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.AUDITTRIAL.getNumber()))
            return;
        throw new KDBizException("EdCommandInfo dimfilter is Incomplete.");
    }

    /**
     * @param edQueryComInfo 查询条件
     * @return
     */
    public DataSet queryDataset(EdQueryComInfo edQueryComInfo) {
        // Created on demand so that the main org can be recorded even before any sort or org
        // expansion has run.
        if (orgSetForOrder == null) {
            orgSetForOrder = new HashSet<>(16);
        }
        //强行将查询的主组织加入到排序时需要查询的组织集合中
        orgSetForOrder.add(edQueryComInfo.getMainOrgId());
        // Runs before any filter building, because getQueryFilter loops over the entity, process
        // and audit-trail arrays and would fail on a missing key.
        checkQueryInfo(edQueryComInfo);
        QFilter qFilter = getQueryFilter(edQueryComInfo);
        // Decides both the select list (id and sid only without summing) and whether rows are
        // grouped; the same decision is cached per thread for fillRows.
        boolean needSum = needSum(edQueryComInfo);
        String selectCols = getSelectCols(edQueryComInfo, needSum);
        // The entity name is chosen by getExtendEntity from the group type; the query returns only
        // the columns built by getSelectCols.
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_ext", getExtendEntity(edQueryComInfo), selectCols, new QFilter[]{qFilter}, null);
        // Without summing, the sort joins add seq columns, topDs keeps the N rows with the largest
        // top field, and only then is the final order applied. When orderDs returns null, topDs
        // would have done nothing anyway because it checks the same conditions.
        if (!needSum) {
            OrderResult ods = orderDs(edQueryComInfo, ds, selectCols);
            if (ods != null) {
                ds = ods.getDs();
                ds = topDs(edQueryComInfo, ds);
                ds = ds.orderBy(ods.getOrder());
            }
        } else {
            // Summing path: group keys come from dimension columns, non-summable extended columns
            // and the seq columns added by the sort joins.
            Set<String> groupby = new HashSet<>();
            List<String> sumfelds = new ArrayList<>();
            // Splits the extended columns: numeric ones that are neither enumerations nor
            // unique-check fields go to sumfelds, everything else to the group keys.
            fixGroupAndSumFileld(edQueryComInfo, groupby, sumfelds);
            // The select string here lacks id and sid, matching the columns this query actually
            // returned because needSum is true.
            OrderResult ods = orderDs(edQueryComInfo, ds, getSelectCols(edQueryComInfo, true));
            if(ods != null) {
            	ds = ods.getDs();
            }
            if(ods != null) {
            	// Seq columns must be grouped on, otherwise they would vanish from the aggregated
            	// rows and the later orderBy could not refer to them.
            	groupby.addAll(Arrays.asList(ods.getGroupby()));
            }
            GroupbyDataSet gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
            if (!sumfelds.isEmpty()) {
            	for(String sumfeld : sumfelds) {
            		// Each summed column keeps its own name as alias, so the field mappings used
            		// by fillRows and getSumValue still find it.
            		gds = gds.sum(sumfeld, sumfeld);
            	}
            }
            ds = gds.finish();
            ds = topDs(edQueryComInfo, ds);
            if(ods != null) {
            	ds = ds.orderBy(ods.getOrder());
            }
        }
        // Works on a copy of ds, so the dataset returned below is still unread.
        getSumValue(edQueryComInfo, ds);
        // Row removal comes last, after grouping and top-N, so the top count can end up lower than
        // requested.
        return filterWholeRowZero(ds, edQueryComInfo);
    }

    /**
     * 全行空不显示的过滤
     *
     * @param ds
     * @param edQueryComInfo
     * @return
     */
    private DataSet filterWholeRowZero(DataSet ds, EdQueryComInfo edQueryComInfo) {
        // Filtering happens only when whole-row-zero rows must be hidden and extended columns are
        // selected; otherwise ds is returned unchanged.
        if (!edQueryComInfo.isShowWholeRowZero()) {
            String[] extselects = edQueryComInfo.getExtselects();
            if(extselects != null) {
            	// The values of this map are used below as column names of the numeric columns
            	// tested for zero.
            	Map<String, String> dataTypeMap = ExtDimensionHelper.getExtMemberDataType(edQueryComInfo.getModelId(), edQueryComInfo.getExtGroup(), Arrays.asList(extselects));
                // Default filter rejects every row, so when no numeric column is mapped all rows
                // are removed.
                FilterFunction function = new FilterFunction() {
                    @Override
                    public boolean test(Row row) {
                        return false;
                    }
                };
                if (!dataTypeMap.isEmpty() && CollectionUtils.isNotEmpty(dataTypeMap.values())) {
                    Collection<String> numberList = dataTypeMap.values();
                    function = new FilterFunction() {
                        @Override
                        public boolean test(Row row) {
                            // A row is kept if any mapped numeric column is non-zero. A null value
                            // in such a column counts as zero.
                            return numberList.stream().anyMatch(e -> row.getBigDecimal(e) != null && row.getBigDecimal(e).compareTo(BigDecimal.ZERO) != 0);
                        }
                    };
                }
                ds = ds.filter(function);
            }
        }
        return ds;
    }

    /**
     * 获取表名
     *
     * @param edQueryComInfo
     * @return
     */
    public static String getExtendEntity(EdQueryComInfo edQueryComInfo) {
        // The COMMON group type reads from bcm_extenddata; any other group type, including null,
        // reads from bcm_extenddata_bus.
        return ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
    }

    /**
     * 获取聚合公式的值
     *
     * @param edQueryComInfo
     * @param ds
     */
    private static void getSumValue(EdQueryComInfo edQueryComInfo, DataSet ds) {
        // Any failure while totalling, including dataset errors, surfaces as the single localized
        // aggregate-formula business exception.
        try {
            // With no aggregate columns or no extended selects, the sum values already on the
            // query object are left untouched.
            if (edQueryComInfo.getSumcols() == null || edQueryComInfo.getSumcols().isEmpty()) return;
            String[] extselects = edQueryComInfo.getExtselects();
            if (extselects == null) return;
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            // Grouping without keys totals the whole copy into one row, leaving the caller's
            // dataset readable.
            GroupbyDataSet gds = ds.copy().groupBy();
            for (String sc : edQueryComInfo.getSumcols()) {
                if (fieldMappedForCols.containsKey(sc)) {
                    String fm = fieldMappedForCols.get(sc);
                    // Only columns mapped to numext fields are summed; other requested aggregate
                    // columns are skipped here.
                    if (fm.contains("numext")) {
                        gds.sum(fm);
                    }
                }
            }
            DataSet sds = gds.finish();
            Map<String, BigDecimal> re = new HashMap<>();
            // Example: sumcols [amt, name] with amt mapped to a numext field gives {amt=total}
            // when rows exist, while an empty dataset gives {amt=null, name=null}, because the
            // empty branch puts null for every requested column.
            if (sds.hasNext()) {
                Row r = sds.next();
                for (String sc : edQueryComInfo.getSumcols()) {
                    if (fieldMappedForCols.containsKey(sc)) {
                        String fm = fieldMappedForCols.get(sc);
                        if (fm.contains("numext")) {
                            re.put(sc, r.getBigDecimal(fieldMappedForCols.get(sc)));
                        }
                    }
                }
            } else {
                for (String sc : edQueryComInfo.getSumcols()) {
                    re.put(sc, null);
                }
            }
            edQueryComInfo.setSumValue(re);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("聚合公式计算错误。", "ExtDataQueryService_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 获取字段字典
     *
     * @param edQueryComInfo
     * @return
     */
    private static Map<String, String> getKeytosqlcol(EdQueryComInfo edQueryComInfo) {
        // Dimension mappings are added first and extended-column mappings second, so an extended
        // key with the same name overrides the dimension mapping.
        Map<String, String> keytosqlcol = new HashMap<>();
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null) {
            keytosqlcol.putAll(edQueryComInfo.getFieldMappedForDims(dimselects));
        }
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) {
            keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
        }
        return keytosqlcol;
    }

    /**
     * 排序
     *
     * @param edQueryComInfo
     * @param ds
     * @param select
     * @return
     */
    private OrderResult orderDs(EdQueryComInfo edQueryComInfo, DataSet ds, String select) {
        // Null tells callers to skip top-N and ordering; it is returned for org-save queries and
        // when no sort info is given.
        if (edQueryComInfo.isUseForOrgSave() || edQueryComInfo.getSortInfo() == null) {
            return null;
        }
        Map<String, String> keytosqlcol = getKeytosqlcol(edQueryComInfo);
        List<String> order = new ArrayList<>();
        int seqindex = 1;
        // The select list grows with every seq column so that each later join carries the earlier
        // seq columns forward.
        List<String> selects = new ArrayList<>(Arrays.asList(select.split(",")));
        List<String> gruopbyAdd = new ArrayList<>();
        List<SortInfo> sis = edQueryComInfo.getSortInfo().getSortInfos();
        // Sorts the sort-info list held by the query's sort info itself, lowest priority value
        // first, which also decides the order of the seq columns.
        sis.sort(Comparator.comparingInt(SortInfo::getSortpriority));
        for (SortInfo sortInfo : sis) {
            // Entity sorting needs the member-order rows of the main org and its children, which
            // are collected into orgSetForOrder before getMemberOrderFilter uses it.
            boolean sortorg = DimTypesEnum.ENTITY.getNumber().equals(sortInfo.getSortField());
            //按组织排序且指定了主组织时，把主组织的下级组织加入排序组织集合
            if(sortorg && edQueryComInfo.getMainOrgId() != 0L) {
            	IDNumberTreeNode entity = MemberReader.findMemberById(edQueryComInfo.getModelId(), DimEntityNumEnum.ENTITY.getEntityNum(), edQueryComInfo.getMainOrgId());
            	//子组织不为空
            	if(!entity.isLeaf()) {
            		// The org-number set passed to getAllOrgNums is a throwaway; only the ids it
            		// adds to orgSetForOrder matter here.
            		Set<Long> notMergeSet = getNotMergeSet(edQueryComInfo, entity);
        			getAllOrgNums(entity.getChildren(), new HashSet<>(), notMergeSet);
            	}
            }
            // Member-order sorting: intercompany is ordered by the member long number, every other
            // dimension by the dseq column of bcm_memberorder. Both sort ascending regardless of
            // the requested direction.
            if (sortInfo.getSortType() == SortInfo.SortType.MEMB) {
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(sortInfo.getSortField())) {
                    // Seq column names run seq1, seq2 and so on within one call, so several sort
                    // keys never collide.
                    String seqfield = "seq" + seqindex++;
                    DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "longnumber");
                    // Joins the data column mapped for the sort field to the member number; as a
                    // left join it keeps data rows that have no matching member, with a null seq
                    // value.
                    ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, false);
                    continue;
                }
                String seqfield = "seq" + seqindex++;
                QFilter qf = getMemberOrderFilter(edQueryComInfo, sortInfo, sortorg);
                DataSet sort = QueryServiceHelper.queryDataSet(
                        "",
                        "bcm_memberorder",
                        "dseq as " + seqfield + ",number",
                        new QFilter[]{qf},
                        null);
                ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, false);
                continue;
            }
            // Name display sorts by member name, using Chinese collation through joinDataSet and
            // honouring descending order.
            if (PositionInfo.FloatMemDisplayPattern.NAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
                String seqfield = "seq" + seqindex++;
                DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                continue;
            } else if (PositionInfo.FloatMemDisplayPattern.SIMPLENAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
                String seqfield = "seq" + seqindex++;
                DataSet sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "simplename");
                ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                seqfield = "seq" + seqindex++;
                sort = getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                continue;
            }
            // Any other sort is on the mapped column directly; example: amt mapped to numext1 with
            // DESC adds "numext1 desc".
            order.add(keytosqlcol.get(sortInfo.getSortField()) + ' ' +
                    (sortInfo.getSortType() == SortInfo.SortType.ASC ? "asc" : "desc"));
        }
        return new OrderResult(ds, order.toArray(new String[0]), gruopbyAdd.toArray(new String[0]));
    }

    /**
     * 只查询需要排序的相关组织的顺序
     *
     * @param edQueryComInfo
     * @param sortInfo
     * @param sortorg
     * @return
     */
    private QFilter getMemberOrderFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, boolean sortorg) {
        // Resolves the dimension id, then refreshes the stored member order if the dimension has
        // changed since it was last computed, using the consolidation scheme only for entity
        // sorts.
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(),
                sortInfo.getSortField());
        DimMemberSortUtil.compareTimeOfChangeAndRefresh(edQueryComInfo.getModelId(),
                sortorg ? edQueryComInfo.getSortInfo().getCslschemeId() : 0L, dimid);
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimid", "=", dimid);
        if(sortorg){
        	// Entity orders are kept per consolidation scheme, so only the scheme of this sort is
        	// read.
        	qf.and("cslschemeid", "=", edQueryComInfo.getSortInfo().getCslschemeId());
        	// Narrows the order rows to the collected orgs, making sure the main org is among
        	// them; when the set is empty every entity member order is read.
        	if(orgSetForOrder != null && !orgSetForOrder.isEmpty()) {
        		orgSetForOrder.add(edQueryComInfo.getMainOrgId());
        		qf.and("memberid", "in", orgSetForOrder);
        	}
        }
        return qf;
    }

    /**
     * 获取数据集
     *
     * @param edQueryComInfo
     * @param sortInfo
     * @param seqfield
     * @param select
     * @return
     */
    private static DataSet getOrderRightData(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, String seqfield, String select) {
        // Reads the requested member column of the sort dimension, renamed to the seq field,
        // together with the member number used as join key.
        QFilter qf = getDimFilter(edQueryComInfo, sortInfo);
        return QueryServiceHelper.queryDataSet("",
                DimEntityNumEnum.getEntieyNumByNumber(sortInfo.getSortField()),
                select + " as " + seqfield + ",number",
                new QFilter[]{qf},
                null);
    }

    /**
     * 获取维度过滤器
     *
     * @param edQueryComInfo
     * @param sortInfo
     * @return
     */
    private static QFilter getDimFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo) {
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(),
                sortInfo.getSortField());
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimension", "=", dimid);
        // Members with the shared storage type are left out of the sort source.
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        return qf;
    }

    /**
     * 数据集连接
     *
     * @param ds
     * @param sort
     * @param onleft
     * @param onright
     * @param order
     * @param selects
     * @param gruopbyAdd
     * @param seqfield
     * @param isDesc
     * @return
     */
    private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright,
                                       List<String> order, List<String> selects, List<String> gruopbyAdd, String seqfield, boolean isDesc) {
        // Default overload: no Chinese collation on the order term.
        return joinDataSet(ds, sort, onleft, onright, order, selects, gruopbyAdd, seqfield, isDesc, false);
    }

    /**
     * 数据集连接
     *
     * @param ds
     * @param sort
     * @param onleft
     * @param onright
     * @param order
     * @param selects
     * @param gruopbyAdd
     * @param seqfield
     * @param isDesc
     * @param sortByPy
     * @return
     */
    private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright,
                                       List<String> order, List<String> selects, List<String> gruopbyAdd, String seqfield, boolean isDesc, boolean sortByPy) {
        // Keeps all current select columns and appends only the new seq column from the right
        // side.
        ds = ds.leftJoin(sort).on(onleft, onright)
                .select(selects.toArray(new String[0]),
                        new String[]{
                                seqfield
                        })
                .finish();
        // Updates the caller's three lists in place: the seq column joins the select list for
        // later joins, the order terms and the extra group keys.
        selects.add(seqfield);
        String orderstring = seqfield + (isDesc ? " desc" : " asc");
        if (sortByPy) {
            // Name-based sorts compare with Chinese collation; example: "seq2 desc collate zh_cn".
            orderstring += " collate zh_cn";
        }
        order.add(orderstring);
        gruopbyAdd.add(seqfield);
        return ds;
    }

    /**
     * 按top字段取前N行
     *
     * @param edQueryComInfo
     * @param ds
     * @return
     */
    private DataSet topDs(EdQueryComInfo edQueryComInfo, DataSet ds) {
        // Same guard as orderDs, plus a configured top field.
        if (!edQueryComInfo.isUseForOrgSave()
                && edQueryComInfo.getSortInfo() != null
                && edQueryComInfo.getSortInfo().getTopField() != null) {
            Map<String, String> keytosqlcol = new HashMap<>();
            String[] extselects = edQueryComInfo.getExtselects();
            if (extselects != null) {
                keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
            }
            // Keeps getTopCount rows with the largest values of the top field; only extended
            // columns are mapped here, so the top field must be an extended column to resolve to a
            // real column name.
            ds = ds.topBy(
                    edQueryComInfo.getSortInfo().getTopCount(),
                    new String[]{
                            keytosqlcol.get(edQueryComInfo.getSortInfo().getTopField()) + " desc"
                    })
            ;
        }
        return ds;
    }

    /**
     * 获取聚合数据集
     *
     * @param edQueryComInfo
     * @param extendEntity
     * @return
     */
    private DataSet getSumDataSet(EdQueryComInfo edQueryComInfo, String extendEntity) {
        // Aggregated query built from setFilter and finallyFilter instead of getQueryFilter,
        // followed by the same grouping, top-N and ordering steps as the summing path of
        // queryDataset.
        Set<String> groupby = new HashSet<>();
        List<String> sumfelds = new ArrayList<>();
        fixGroupAndSumFileld(edQueryComInfo, groupby, sumfelds);
        String select = getSelectCols(edQueryComInfo, true);
        // The base filter includes the org itself plus its merge children;
        // getChildAllProcessDataFilter may OR in child and merge-adjustment data.
        QFilter qf = getChildAllProcessDataFilter(edQueryComInfo, setFilter(edQueryComInfo, true, false));
        // Adds the non-change dimensions, the column filters and any custom filter to the same
        // QFilter.
        finallyFilter(edQueryComInfo, qf);
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_ext", extendEntity, select, new QFilter[]{qf}, null);
        OrderResult ods = orderDs(edQueryComInfo, ds, select);
        if(ods != null) {
        	ds = ods.getDs();
        }
        if(ods != null) {
        	groupby.addAll(Arrays.asList(ods.getGroupby()));
        }
        GroupbyDataSet gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
        if (!sumfelds.isEmpty()) {
        	for(String sumfeld : sumfelds) {
        		gds = gds.sum(sumfeld, sumfeld);
        	}
        }
        ds = gds.finish();
        ds = topDs(edQueryComInfo, ds);
        if(ods != null) {
        	ds = ds.orderBy(ods.getOrder());
        }
        return ds;
    }

    /**
     * 扩展数据模型 纬度字段处理
     *
     * @param edQueryComInfo
     * @param groupby
     * @param sumfelds
     */
    protected static void fixGroupAndSumFileld(EdQueryComInfo edQueryComInfo, Set<String> groupby, List<String> sumfelds) {
        // Dimension columns are always group keys; extended columns are sorted into group keys or
        // sum columns below.
        String[] extselects = edQueryComInfo.getExtselects();
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null && dimselects.length > 0) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);

            groupby.addAll(fieldMappedForDims.values());
        }
        if (extselects != null && extselects.length > 0) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            // Numbers of enumeration-typed extended members, cached for the current thread under a
            // fixed key, so the query runs at most once per thread.
            Set<String> enumNums = ThreadCache.get("edqsfgasf.dt", () -> {
                Set<String> pns = new HashSet<>();
                QueryServiceHelper.query(DimEntityNumEnum.EXTENDS.getEntityNum(), "number", new QFilter[] {QFilter.of("model =? and datatype = ?", new Object[]{edQueryComInfo.getModelId(), DataTypeEnum.ENUMTP.index})}).forEach(d -> pns.add(d.getString("number")));
                return pns;
            });
            // Unique-check fields identify a record, so they are grouped on rather than summed
            // even when numeric.
            List<String> uniqueList = getExtModelUniqueFields(edQueryComInfo);
            for (Entry<String, String> map : fieldMappedForCols.entrySet()) {
                // Example: amt mapped to numext1 and neither enumeration nor unique is summed; an
                // enumeration column mapped to numext2 and any non-numext column become group
                // keys.
                if (map.getValue().startsWith("numext") && !enumNums.contains(map.getKey()) && !uniqueList.contains(map.getKey())) {
                    sumfelds.add(map.getValue());
                } else {
                    groupby.add(map.getValue());
                }
            }
        }
    }

    /**
     * 是否单个需要汇总
     *
     * @param edQueryComInfo
     * @return
     */
    private static boolean needSum(EdQueryComInfo edQueryComInfo) {
        // Rule-script query commands never aggregate.
        if (edQueryComInfo instanceof QueryCommand) {
            return false;
        }
        // The result is cached per thread per data model, parent org, org, process and audit
        // trail.
        Map<String, String[]> keyFilter = edQueryComInfo.getDimFilter() == null ? Collections.emptyMap() : edQueryComInfo.getDimFilter();
        String cacheKey = "ext.needsum" + edQueryComInfo.getDatamodel() + "|" + edQueryComInfo.getParentOrg()
                + "|" + Arrays.toString(keyFilter.get(DimTypesEnum.ENTITY.getNumber()))
                + "|" + Arrays.toString(keyFilter.get(DimTypesEnum.PROCESS.getNumber()))
                + "|" + Arrays.toString(keyFilter.get(DimTypesEnum.AUDITTRIAL.getNumber()));
        boolean needSum = ThreadCache.get(cacheKey, () -> {
            // An explicit sum request or an org-save query always aggregates, before any member
            // lookup.
            if (edQueryComInfo.isNeedSum() || edQueryComInfo.isUseForOrgSave()) {
                return true;
            }
            if (edQueryComInfo.isQueryOriData()) {
                return false;
            }
            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            // Only the first value of each context dimension counts; checkQueryInfo has guaranteed
            // the keys exist.
            String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
            String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
            String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
            String scValue = dimFilter.get(DimTypesEnum.SCENARIO.getNumber())[0];
            String yearValue = dimFilter.get(DimTypesEnum.YEAR.getNumber())[0];
            String periodValue = dimFilter.get(DimTypesEnum.PERIOD.getNumber())[0];
            String curValue = dimFilter.get(DimTypesEnum.CURRENCY.getNumber())[0];
            String orgNumber;
            // Entity members are looked up by a parent-prefixed number; example: parent org P and
            // entity E1 give P_E1.
            if (edQueryComInfo.getParentOrg() != null) {
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(
                        edQueryComInfo.getModelNum(), orgValue);
                orgNumber = parentOrgBaseNumber + "_" + orgValue;
            }
            IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
            IDNumberTreeNode process = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), processValue);
            IDNumberTreeNode adt = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), atValue);
            // The entity contributes to summing only when the group takes part in merging and the
            // org has children.
            boolean entityneedsum = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) && !entity.isLeaf();
            // A cell whose ExtBizControl status query comes back empty is treated as editable and
            // is never summed.
            boolean canedit = isCanEdit(edQueryComInfo, scValue, yearValue, periodValue, curValue, orgNumber, process.getNumber(), adt.getNumber());
            if (canedit) {
                return false;
            }
            // Otherwise summing is needed when the entity is a parent, or the process or
            // audit-trail member is not a leaf.
            return entityneedsum || !process.isLeaf() || !adt.isLeaf();
        });
        return needSum;
    }

    /**
     * Builds a business-status query with entity and currency fixed and process, audit trail,
     * scenario, year and period as one cross combination, restricted to the ExtBizControl status
     * type; true means no status result came back.
     */
    private static boolean isCanEdit(EdQueryComInfo edQueryComInfo, String scValue, String yearValue, String periodValue, String curValue, String orgNumber, String process, String adt) {
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(edQueryComInfo.getModelNum());
        comm.addFixDimension(DimTypesEnum.ENTITY.getNumber(), orgNumber);
        comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), curValue);
        comm.setCrossDimensions(Arrays.asList(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()));
        comm.addCrossMembers(Arrays.asList(process, adt, scValue, yearValue, periodValue));
        comm.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode()));
        comm.setBizGroupInMerge(edQueryComInfo.getGroupObject().getBoolean("isparticipmerge"));
        BizStatusContext extCT = new BizStatusContext(comm);
        Map<String, StatusResult> re = BizStatusServer.queryStatus(extCT);
        return re.isEmpty();
    }


    /**
     * 去重
     *
     * @param allDatas
     * @return
     */
    private List<DynamicObject> removeRepeatData(DynamicObject[] allDatas) {
        // Keeps the first object for each id in input order and drops later ones with the same id.
        List<DynamicObject> realDatas = new ArrayList<>(allDatas.length);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject data : allDatas) {
            if (ids.add(data.getLong("id"))) {
                realDatas.add(data);
            }
        }
        return realDatas;
    }

    /**
     * 获取子组织，所有子级业务流程的数据过滤器
     *
     * @return 过滤器
     */
    private QFilter getChildAllProcessDataFilter(EdQueryComInfo edQueryComInfo, QFilter filter) {
        // Original-data queries use the filter as given.
        if (edQueryComInfo.isQueryOriData()) {
            return filter;
        }
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
        String[] atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String[] orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber());
        String orgNumber;
        if (edQueryComInfo.getParentOrg() != null) {
            orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue[0];
        } else {
            String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(
                    edQueryComInfo.getModelNum(), orgValue[0]);
            orgNumber = parentOrgBaseNumber + "_" + orgValue[0];
        }
        IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
        // For a parent org, data of child orgs is added when the process lies on the EIRpt list
        // and the audit trail on the EntityInput list, or when the process lies on the ERpt list
        // with ATTotal as audit trail.
        if (isProcessOnEIRpt(processValue[0]) && isAuditTrailOnEntityInput(atValue[0]) && !entity.isLeaf()
                || isProcessOnERpt(processValue[0]) && "ATTotal".equals(atValue[0]) && !entity.isLeaf()) {

            // Works on a copy so that the original filter map can be put back at the end.
            Map<String, String[]> dimFilter2AllBp = new HashMap<>(dimFilter);
            String[] bps = {"CCTotal"};
            dimFilter2AllBp.put(DimTypesEnum.PROCESS.getNumber(), bps);
            dimFilter2AllBp.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AuditTrail"});
            // setFilter reads the dimension filter from the query object, so it must be replaced
            // before each call.
            edQueryComInfo.setDimFilter(dimFilter2AllBp);
            // Children under CCTotal with AuditTrail, excluding the org itself and the EIRpt and
            // IRpt processes, ORed onto the filter.
            QFilter childAllBPFilter = setFilter(edQueryComInfo, false, false);
            filter.or(childAllBPFilter);

            String[] mergeBPs = {"DADJ", "DEJE"};
            dimFilter2AllBp.put(DimTypesEnum.PROCESS.getNumber(), mergeBPs);
            dimFilter2AllBp.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AuditTrail"});
            edQueryComInfo.setDimFilter(dimFilter2AllBp);
            // The org itself only, with the DADJ and DEJE merge processes, also ORed on.
            childAllBPFilter = setFilter(edQueryComInfo, true, true);
            filter.or(childAllBPFilter);
        }
        // Restores the caller's filter map even when no child data was added.
        edQueryComInfo.setDimFilter(dimFilter);
        return filter;
    }

    /**
     * True when the process is one of the members named on either "!"-separated list, ending in
     * ERpt or in Rpt.
     */
    private boolean isProcessOnERpt(String process) {
        return Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!ERpt".split("!")).contains(process) || Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!Rpt".split("!")).contains(process);
    }

    /**
     * Same as isProcessOnERpt, with EIRpt and IRpt added to the two lists.
     */
    private boolean isProcessOnEIRpt(String process) {
        return Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!ERpt!EIRpt".split("!")).contains(process) || Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!Rpt!IRpt".split("!")).contains(process);
    }

    /**
     * True for the audit-trail members on the EntityInput list.
     */
    private boolean isAuditTrailOnEntityInput(String process) {
        return Arrays.asList("AuditTrail!ATTotal!RptDS!EntityInput".split("!")).contains(process);
    }

    /**
     * 设定查询条件
     *
     * @param edQueryComInfo 查询条件
     * @param isIncludeSelfOrg 是否包含自己
     * @return qfilter
     */
    private QFilter setFilter(EdQueryComInfo edQueryComInfo, boolean isIncludeSelfOrg, boolean isOnlySelf) {
        // Every query is limited to the display model number and the data model.
        QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber())
                .and("datamodel", "=", edQueryComInfo.getDatamodel());
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
        // Expands process and audit trail to their additive children and records the originals in
        // originalMap; it must run before resetOrgFilter, because isCCTotalTree reads that map.
        resetFilterByProcessAndAuditTrail(dimFilter, fieldMappedForDims, edQueryComInfo);
        if (!isIncludeSelfOrg) {
            String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
            // When the org itself is excluded, the EIRpt and IRpt processes are dropped from the
            // expanded process list.
            dimFilter.put(DimTypesEnum.PROCESS.getNumber(), Arrays.stream(processValue).filter(c -> !"EIRpt".equals(c) && !"IRpt".equals(c)).collect(Collectors.toList()).toArray(new String[0]));
        }
        // Rewrites the entity filter into the set of org numbers to read, depending on the two
        // flags.
        resetOrgFilter(dimFilter, fieldMappedForDims, edQueryComInfo,isIncludeSelfOrg, isOnlySelf);
        // Only the change dimensions are applied here; finallyFilter adds the others.
        if (edQueryComInfo instanceof QueryCommand) {
            QueryCommand queryCommand = (QueryCommand) edQueryComInfo;
            setRuleFilter(qFilter, dimFilter, fieldMappedForDims, queryCommand, true);
        } else {
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, true);
        }
        return qFilter;
    }

    /**
     * 设定最终查询条件
     *
     * @param edQueryComInfo 查询对象
     * @param qFilter        过滤条件
     */
    protected void finallyFilter(EdQueryComInfo edQueryComInfo, QFilter qFilter) {

        // Complements setFilter: extended-column filters plus the non-change dimensions.
        Map<String, Object[]> filter = edQueryComInfo.getFilter();
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(filter.keySet().toArray(new String[0]));
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));

        // Each column filter becomes an in-condition on the mapped field.
        if (fieldMappedForCols.size() != 0) {
            filter.forEach((dimNumber, filterValue) -> {
                String mapped = fieldMappedForCols.get(dimNumber);
                qFilter.and(mapped, "in", filterValue);
            });
        }
        if (edQueryComInfo instanceof QueryCommand) {
            QueryCommand queryCommand = (QueryCommand) edQueryComInfo;
            setRuleFilter(qFilter, dimFilter, fieldMappedForDims, queryCommand, false);
        } else {
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, false);
        }
        //加入自定义查询条件
        if (edQueryComInfo.getCustomFilter() != null) {
            qFilter.and(edQueryComInfo.getCustomFilter());
        }
    }

    /**
     * 设定变维过滤
     *
     * @param qFilter        过滤条件
     * @param dimFilter      纬度过滤
     * @param fieldMappedForDims 维度对应的表字段
     * @param queryCommand   查询对象
     * @param setChangeDim   是否设定变维
     */
    private static void setRuleFilter(QFilter qFilter, Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, QueryCommand queryCommand, boolean setChangeDim) {
        // A dimension is applied when setChangeDim matches its membership in changeDim; example:
        // with true, entity is applied and scenario skipped.
        if (fieldMappedForDims.size() != 0) {
            dimFilter.forEach((dimNumber, filterValue) -> {
                boolean canset = (setChangeDim == changeDim.contains(dimNumber));
                if (canset) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    // The comparison operator comes from the rule command's own per-dimension
                    // operator map.
                    String qcp = queryCommand.getDimQcpMap().get(dimNumber);
                    if (filterValue != null) {
                        // A first value containing commas is split into several values; example:
                        // ["A,B"] becomes [A, B], and any further array entries are ignored.
                        if (filterValue[0].contains(",")) {
                            qFilter.and(mapped, qcp, filterValue[0].split(","));
                        } else {
                            qFilter.and(mapped, qcp, filterValue);
                        }
                    }
                }
            });
        }
    }

    /**
     * 设定维度过滤
     *
     * @param qFilter        过滤条件
     * @param dimFilter      纬度过滤
     * @param fieldMappedForDims 维度对应的表字段
     * @param setChangeDim   是否设定变维
     */
    protected static void setDimfilter(EdQueryComInfo edQueryComInfo, QFilter qFilter, Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, boolean setChangeDim) {
        if (fieldMappedForDims.size() != 0) {
            dimFilter.forEach((dimNumber, filterValue) -> {
                boolean canset = (setChangeDim == changeDim.contains(dimNumber));
                if (canset) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    // For intercompany and my-company, a filter selecting more than half of all
                    // members is turned into a not-in over the rest; example: 10 members with 7
                    // selected gives 10-7=3 < 7, so not in the 3 others.
                    if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)){
                        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
                        int memberSize = allNodeFromCache.size();
                        if(memberSize - filterValue.length < filterValue.length){
                            Set<String> in_Filter = Sets.newHashSet(filterValue);
                            Set<String> numbers = allNodeFromCache.values().stream().map(v -> v.getNumber()).collect(Collectors.toSet());
                            numbers.removeAll(in_Filter);
                            qFilter.and(mapped,"not in",numbers);
                            return;
                        }
                    }
                    qFilter.and(mapped,"in",filterValue);
                }
            });
        }
    }

    /**
     * 设定组织过滤
     *
     * @param dimFilter      纬度过滤
     * @param fieldMappedForDims 维度对应的表字段
     * @param edQueryComInfo 查询参数
     * @param isIncludeSelfOrg 是否包含自身
     * @param isOnlySelf 是否只取自身
     */
    private void resetOrgFilter(Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, EdQueryComInfo edQueryComInfo, boolean isIncludeSelfOrg, boolean isOnlySelf) {
        // Original-data queries keep the entity filter as given.
        if (edQueryComInfo.isQueryOriData()) {
            return;
        }
        if (fieldMappedForDims.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // Entity values are filtered on the org column, overriding whatever mapping the
            // dimension had.
            fieldMappedForDims.put(DimTypesEnum.ENTITY.getNumber(), "org");
            String[] orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber());
            String orgNumber;
            if (edQueryComInfo.getParentOrg() != null) {
                // The parent-prefixed number is built as in needSum; example: P and E1 give P_E1.
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue[0];
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(
                        edQueryComInfo.getModelNum(), orgValue[0]);
                orgNumber = parentOrgBaseNumber + "_" + orgValue[0];
            }
            //只有CCTotal树下的流程才需要取下级组织
            if (isCCTotalTree(edQueryComInfo)) {
                //是否为叶子节点
                IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);

                //指定了主组织时按主组织ID取成员
                if(edQueryComInfo.getMainOrgId() != 0L) {
                	// A main org id, when given, replaces the member found by number, so that the
                	// right node of a shared org is used.
                	entity = MemberReader.findMemberById(edQueryComInfo.getModelId(), DimEntityNumEnum.ENTITY.getEntityNum(), edQueryComInfo.getMainOrgId());
                }

                // Child orgs are read only when the group takes part in merging or the query is
                // for org save.
                boolean isPart = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) ||
                        edQueryComInfo.isUseForOrgSave();
                // A leaf org, or a group outside merging, reads only its own data under both
                // numbers.
                if (!entity.isLeaf() && isPart) {
                    if(!isOnlySelf){
                        // Collects both plain and parent-prefixed numbers of the merge children
                        // plus the org's own number.
                        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, orgValue[0], entity);
                        if (!isIncludeSelfOrg) {
                            // Excluding the org itself removes both its plain and its prefixed
                            // number.
                            allOrgNums.remove(orgValue[0]);
                            allOrgNums.remove(orgNumber);
                        }
                        // Example: E1 under P with merged child C1 gives [E1, C1, E1_C1], before
                        // any self-removal.
                        dimFilter.put(DimTypesEnum.ENTITY.getNumber(), allOrgNums.toArray(new String[0]));
                    }else{
                        dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
                    }
                } else {
                    dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
                }
            } else {
                // Outside the CCTotal tree the org's own data is read, under both its plain and
                // its prefixed number.
                dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
            }
        }
    }

    /**
     * 获取参与合并的下级组织编码（含自身编码）
     *
     * @param orgNum 组织编码
     * @param entity 组织成员
     * @return 组织编码集合
     */
    protected Set<String> getAllChildMergeOrg(EdQueryComInfo edQueryComInfo, String orgNum, IDNumberTreeNode entity) {
        // Org-save queries look only at direct children; other queries use all descendants. Orgs
        // in the non-merge set are skipped in either case.
        Set<Long> notMergeSet = getNotMergeSet(edQueryComInfo, entity);
        Set<String> allOrgNums = Sets.newHashSet(orgNum);
        if(edQueryComInfo.isUseForOrgSave()){
            getAllOrgNums(entity.getChildren(), allOrgNums, notMergeSet);
        }else{
        	getAllOrgNums(entity.getAllChildren(), allOrgNums, notMergeSet);
        }
		return allOrgNums;
	}

	/**
	 * Resolves the first scenario, year and period filter values to member ids and asks the
	 * merge-control helper for the ids of orgs, with their children, that are not merged under the
	 * entity.
	 */
	private static Set<Long> getNotMergeSet(EdQueryComInfo edQueryComInfo, IDNumberTreeNode entity) {
		IDNumberTreeNode scenario = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.SCENARIO.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber())[0]);
		IDNumberTreeNode year = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.YEAR.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber())[0]);
		IDNumberTreeNode period = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PERIOD.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber())[0]);
		Set<Long> notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(edQueryComInfo.getModelId(), scenario.getId(), year.getId(), period.getId(), entity.getLongNumber());
		return notMergeSet;
	}

    /**
     * Reads the process saved in originalMap, so resetFilterByProcessAndAuditTrail must already
     * have run on this instance; true for CCTotal or any of its descendants except ERAdj and RAdj.
     */
    private boolean isCCTotalTree(EdQueryComInfo edQueryComInfo) {
        String[] process = originalMap.get(DimTypesEnum.PROCESS.getNumber());
        IDNumberTreeNode processNode = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
        List<String> numbers = processNode.getAllChildren().stream().map(p -> p.getNumber()).collect(Collectors.toList());
        numbers.add("CCTotal");
        numbers.remove("ERAdj");
        numbers.remove("RAdj");
        return numbers.contains(process[0]);
    }

    /**
     * True for any descendant of CT, but not for CT itself.
     */
    private boolean isCTTree(EdQueryComInfo edQueryComInfo) {
        String[] process = originalMap.get(DimTypesEnum.PROCESS.getNumber());
        IDNumberTreeNode processNode = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CT");
        List<String> numbers = processNode.getAllChildren().stream().map(p -> p.getNumber()).collect(Collectors.toList());
        return numbers.contains(process[0]);
    }

	/**
	 * Every non-excluded node adds its plain number and a parent-prefixed form; example: child C1
	 * under P adds C1 and P_C1.
	 */
	private void getAllOrgNums(List<IDNumberTreeNode> allChildrens, Set<String> allOrgNums, Set<Long> notMergeSet) {
        Map<String,Long> numbertoid = new HashMap<>();
    	for (IDNumberTreeNode idNumberTreeNode : allChildrens) {
            if (!notMergeSet.contains(idNumberTreeNode.getId())) {
                String parentNumber = idNumberTreeNode.getParent().getNumber();
                String number = idNumberTreeNode.getNumber();
                allOrgNums.add(number);
                allOrgNums.add(parentNumber + "_" + number);
                numbertoid.putIfAbsent(number,idNumberTreeNode.getId());
            }
        }
        if(orgSetForOrder == null){
            orgSetForOrder = new HashSet<>(16);
        }
        // Ids of the kept nodes also narrow the entity member-order query.
        orgSetForOrder.addAll(numbertoid.values());
    }

    /**
     * 将业务流程和审计线索过滤扩展为其所有加项子级
     *
     * @param dimFilter process及auditTrail map
     * @param fieldMappedForDims 维度对应的表字段
     */
    protected void resetFilterByProcessAndAuditTrail(Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, EdQueryComInfo edQueryComInfo) {
        // Original-data queries keep process and audit trail as given.
        if (edQueryComInfo.isQueryOriData()) {
            return;
        }
        // Expansion happens only when the entity dimension is mapped to a column.
        if (fieldMappedForDims.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
            // Expansion starts from the switched process, so ERpt expands through the additive
            // children of Rpt.
            String switchProcess = getSwitchProcess(processValue[0]);
            String[] auditTrailValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber());
            Set<String> allProcessNumbers = getAllAddChildrenNumbers(
                    edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), switchProcess);
            // Keeps the unexpanded process for isCCTotalTree.
            originalMap.put(DimTypesEnum.PROCESS.getNumber(), processValue);
            // The originally requested processes are added back, because the switched member's
            // additive set need not contain them; example: EIRpt stays in the list next to the
            // children of IRpt.
            for (String bp : processValue) {
                allProcessNumbers.add(bp);
            }
            dimFilter.put(DimTypesEnum.PROCESS.getNumber(), allProcessNumbers.toArray(new String[0]));
            // Rule commands keep their audit-trail filter unexpanded; only the original is
            // recorded.
            if(edQueryComInfo instanceof QueryCommand){
                originalMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue);
            }else{
                Set<String> allAudittrialNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(),
                        DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue[0]);
                allAudittrialNumbers.add(auditTrailValue[0]);
                originalMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue);
                dimFilter.put(DimTypesEnum.AUDITTRIAL.getNumber(), allAudittrialNumbers.toArray(new String[0]));
            }
        }
    }


    /**
     * 获取查询字段
     *
     * @param edQueryComInfo 查询参数
     * @param needSum 是否需要汇总
     * @return
     */
    protected String getSelectCols(EdQueryComInfo edQueryComInfo, boolean needSum) {
        StringJoiner stringJoiner = new StringJoiner(",");
        // id and sid are selected only for detail rows, so fillRows can set the primary keys;
        // aggregated rows have neither.
        if (!needSum) {
            stringJoiner.add("id").add("sid");
        }
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
            // Dimension columns come first, then extended columns, each in the order of the
            // selects arrays.
            Arrays.stream(dimselects).forEach(dimSelect -> stringJoiner.add(fieldMappedForDims.get(dimSelect)));
        }
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            Arrays.stream(extselects).forEach(extSelect -> stringJoiner.add(fieldMappedForCols.get(extSelect)));
        }
        return stringJoiner.toString();
    }

    /**
     * 根据id排序
     *
     * @param mergeRows
     * @return
     */
    private DynamicObject[] orderRowById(DynamicObject[] mergeRows) {
        DynamicObject[] orderRows = mergeRows;
        if (mergeRows != null && mergeRows.length != 0) {
            // Sorts a copy by id ascending; null or empty input is returned as is.
            orderRows = Arrays.stream(mergeRows).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("id"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        }
        return orderRows;
    }

    /**
     * 将查询的动态对象封装为table_row
     *
     * @param dynamicObjects 查询的动态集合
     * @param edCommandInfo，查询参数
     * @return 返回table rows
     */
    public EDRow[] fillRows(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        // An empty input gives an empty array without touching metaData.
        if (dynamicObjects.size() == 0) {
            return new EDRow[0];
        }
        EDRow[] rows = new EDRow[dynamicObjects.size()];
        String[] extselects = edCommandInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        if (extselects != null) {
            fieldMappedForCols = edCommandInfo.getFieldMappedForCols(extselects);
        }
        String[] dimselects = edCommandInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimselects != null) {
            fieldMappedForDims = edCommandInfo.getFieldMappedForDims(dimselects);
        }
        // Uses the same thread-cached decision as the query, so id and sid are read only when they
        // were selected.
        boolean needSum = needSum(edCommandInfo);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Row dynamicObject = dynamicObjects.get(i);
            EDRow row = getEdRow(edCommandInfo, fieldMappedForCols, fieldMappedForDims, dynamicObject);
            if (!needSum) {
                row.setPkId(dynamicObject.getLong("id"));
                row.setSpkId(dynamicObject.getString("sid"));
            }
            rows[i] = row;
        }
        return rows;
    }

    protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> mfc, Map<String, String> mfd, Row dbrow) {
        return getEdRow(comInfo, mfc, mfd, dbrow, null);
    }

    /**
     * 获取table_row中每行的元素
     *
     * @param comInfo 查询参数
     * @param mfc 扩展字段对应的表字段
     * @param mfd 维度对应的表字段
     * @param dbrow  数据库查询行
     * @param defaultValue 为true时跳过该列
     * @return
     */
    protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> mfc, Map<String, String> mfd, Row dbrow, BiPredicate<EDRow, String> defaultValue) {
        EDRow row ;
        // Rule commands get the extended row type; every other query gets a plain row.
        if (comInfo instanceof QueryCommand) {
            row = new ExtendRow(metaData);
        } else {
            row = new EDRow(metaData);
        }

        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        // Values are appended in metadata column order; a column with no mapping adds no value, so
        // it leaves no placeholder in the row.
        for (EDColumn edColumn : colMetaDatas) {
            String dimNumber = edColumn.getMdName();
            String mapped = null;
            if (mfc != null) {
                // An extended-column mapping wins; the dimension mapping is used only when none is
                // found.
                mapped = mfc.get(dimNumber);
            }
            if (StringUtils.isEmpty(mapped) && mfd != null) {
                mapped = mfd.get(dimNumber);
            }
            if (mapped != null) {
                // A predicate that returns true for a column skips that column's value.
                if (defaultValue == null || !defaultValue.test(row, dimNumber)) {
                    Object v = dbrow.get(mapped);
                    // Dates are converted to OA date numbers when the query asks for it; other
                    // values are added unchanged.
                    if (comInfo.isTransDate() && v instanceof Date) {
                        row.addValue(DateTimeUtils.convertToOADate(dbrow.getDate(mapped)));
                    } else {
                        row.addValue(v);
                    }
                }
            }
        }
        return row;
    }

    /**
     * 合并行
     *
     * @param querys         数据动态句段
     * @param edQueryComInfo 查询参数
     * @return 返回数据集合
     */
    private DynamicObject[] mergeRow(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        if (querys.length == 0) {
            return querys;
        }
        //1、key值不包含数值类型字段。
        //取非数据类型key值相同的第一行
        Map<String, List<DynamicObject>> groupByNonNumMap = groupByNonNumFields(querys, edQueryComInfo);
        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = new HashMap<>(1);
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }

        //2、合并key值相同时，非第一行数据的数值类型字段值
        int count = 0;
        // One output row per group, holding the group's first row.
        DynamicObject[] results = new DynamicObject[groupByNonNumMap.size()];
        for (Entry<String, List<DynamicObject>> groupByNonNum : groupByNonNumMap.entrySet()) {
            List<DynamicObject> queryValues = groupByNonNum.getValue();
            // Rows after the first add their numeric values into the first row; example: 5, null
            // and 3 give 8.00, with null counted as 0.00.
            for (int i = 1; i < queryValues.size(); i++) {
                for (Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
                    if (fieldMapped.getValue().contains("numext")) {
                        BigDecimal firstRowValue = queryValues.get(0).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : queryValues.get(0).getBigDecimal(fieldMapped.getValue());
                        BigDecimal currectRowValue = queryValues.get(i).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : queryValues.get(i).getBigDecimal(fieldMapped.getValue());
                        // The sum is written into the first row object in place.
                        queryValues.get(0).set(fieldMapped.getValue(), firstRowValue.add(currectRowValue));
                    }
                }
            }
            results[count++] = queryValues.get(0);
        }
        return results;
    }

    /**
     * 获取指定成员所有加项子级
     *
     * @param modelNumber 模型编码
     * @param dimNumber 维度编码
     * @param memberNumber 所属维度下 指定节点
     * @return
     */
    protected Set<String> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
        // Collects descendants whose aggregation operator is ADD, plus the member itself when it
        // is ADD; the result can be empty, and getSimpleMap then falls back to the member number.
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
        Set<String> numbers = Sets.newHashSet();
        for (IDNumberTreeNode idNumberTreeNode : allChildren) {
            if (AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt())) {
                numbers.add(idNumberTreeNode.getNumber());
            }
        }
        if (AggOprtEnum.ADD.name.equals(memberByNumber.getAggOprt())) {
            numbers.add(memberByNumber.getNumber());
        }
        return numbers;
    }


    /**
     * 组合行
     *
     * @param querys         数据动态句段
     * @param edQueryComInfo 查询参数
     * @return 返回数据集合
     */
    private DynamicObject[] groupBySid(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        if (querys.length == 0) {
            return querys;
        }
        //1、按sid分组
        Map<Long, List<DynamicObject>> groupMap = Arrays.stream(querys).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("sid")));

        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = new HashMap<>(1);
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }

        //2、把同组非第一行的数值类型字段值累加到第一行
        DynamicObject[] dynamicObjects = new DynamicObject[groupMap.size()];
        int conut = 0;
        for (Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // As in mergeRow, numext values of later rows are added into the first row, with null
            // counted as 0.00.
            for (int i = 1; i < value.size(); i++) {
                for (Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
                    if (fieldMapped.getValue().contains("numext")) {
                        BigDecimal firstRowValue = value.get(0).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : value.get(0).getBigDecimal(fieldMapped.getValue());
                        BigDecimal currectRowValue = value.get(i).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : value.get(i).getBigDecimal(fieldMapped.getValue());
                        value.get(0).set(fieldMapped.getValue(), firstRowValue.add(currectRowValue));
                    }
                }
            }
            dynamicObjects[conut++] = value.get(0);
        }
        return dynamicObjects;
    }


    /**
     * 获取转变过后的process
     *
     * @param process 业务流程编码
     * @return 转换后的业务流程编码
     */
    public static String getSwitchProcess(String process) {
        // Example: ERpt becomes Rpt, EIRpt becomes IRpt, ERAdj becomes RAdj; anything else is
        // returned unchanged.
        if (processByRpt.contains(process)) {
            switch (process) {
                case "ERpt":
                    return "Rpt";
                case "EIRpt":
                    return "IRpt";
                case "ERAdj":
                    return "RAdj";
                default:
                    return "Rpt";
            }
        }
        return process;
    }


    /**
     * 非数值类型的查询字段分组
     *
     * @param querys         数据动态句段
     * @param edQueryComInfo 查询参数
     * @return Map 返回map集合
     */
    private Map<String, List<DynamicObject>> groupByNonNumFields(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        // Rows whose key from getNoNumFieldKeys is equal end up in the same group.
        Map<String, List<DynamicObject>> groupByNonNumMap =
                Arrays.stream(querys).collect(Collectors.groupingBy(dynamicObject -> getNoNumFieldKeys(dynamicObject, edQueryComInfo)));
        return groupByNonNumMap;
    }

    /**
     * 获取非数值类型的key值集合
     *
     * @param dynamicObject  查询动态句段
     * @param edQueryComInfo 查询参数
     * @return 非数值类型key值集合
     */
    private String getNoNumFieldKeys(DynamicObject dynamicObject, EdQueryComInfo edQueryComInfo) {
        StringBuilder keyBuilder = new StringBuilder();
        // Without unique-check fields the key is the id, so every row forms its own group.
        List<String> uniqueList =  getExtModelUniqueFields(edQueryComInfo);
        if(uniqueList.isEmpty()){
            return dynamicObject.getString("id");
        }
        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        Map<String, String> fieldMappedForUniqueCols = null;
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }else{
            fieldMappedForCols = Maps.newHashMap();
        }

        String[] dimselects = edQueryComInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimselects != null) {
            fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
        }else{
            fieldMappedForDims = Maps.newHashMap();
        }
        // Unique fields that are also selected dimensions are dropped, because the dimension
        // values below already form part of the key.
        uniqueList.removeAll(fieldMappedForDims.keySet());
        // Key order: non-numeric extended values, then dimension values, then unique fields
        // present on the object, joined with no separator.
        fieldMappedForCols.forEach((dimNum, mapped) -> {
            if (!mapped.contains("numext")) {
                keyBuilder.append(dynamicObject.get(mapped));
            }
        });
        fieldMappedForDims.forEach((dimNum, mapped) -> {
            keyBuilder.append(dynamicObject.get(mapped));
        });

        if (!uniqueList.isEmpty()) {
            fieldMappedForUniqueCols = edQueryComInfo.getFieldMappedForCols(uniqueList.toArray(new String[0]));
            fieldMappedForUniqueCols.forEach((dimNum, mapped) -> {
                if(mapped!=null)
                if(dynamicObject.getDynamicObjectType().getProperties().containsKey(mapped)) {
                    keyBuilder.append(dynamicObject.get(mapped));
                }
            });
        }

        return keyBuilder.toString();
    }

    /**
     * 唯一校验字段集合
     *
     * @param edQueryComInfo
     * @return
     */
    public static List<String> getExtModelUniqueFields(EdQueryComInfo edQueryComInfo) {
        // Cached globally per model id and data model; on a miss the extended model with this
        // number is loaded and the numbers of its fields flagged for unique checking are returned.
        return GlobalCacheServiceHelper.getOrLoadNode("edqs"+edQueryComInfo.getModelId()+edQueryComInfo.getDatamodel(),() -> {
            QFilter extModelFileter = new QFilter("number", "=", edQueryComInfo.getDatamodel());
            extModelFileter.and(new QFilter("model", "=", edQueryComInfo.getModelId()));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel","id",new QFilter[]{extModelFileter});
            ExtendsModel extModel = new ExtendsModel((Long) dy.getLong("id"));
            List<FieldEntry> fieldList = extModel.getFieldEntry();
            List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
            return uniqueList;
        });
    }

    /**
     * 构造查询过滤条件
     *
     * @param edQueryComInfo query参数
     * @return 过滤条件
     */
    private QFilter getQueryFilter(EdQueryComInfo edQueryComInfo) {
        QFilter lastFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber());
        // Original-data queries filter every dimension directly, change dimensions first and then
        // the others, with no tree expansion.
        if (edQueryComInfo.isQueryOriData()) {
            QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber())
                    .and("datamodel", "=", edQueryComInfo.getDatamodel());
            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, true);
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, false);
            return qFilter;
        }

        Map<String, List<Pair<String, String>>> pairs = new HashMap<>();
        Map<String, List<String>> ctxDimMap = new HashMap<>();
        // Collects the values of entity, process and audit trail.
        for (Entry<String, String[]> filter : edQueryComInfo.getDimFilter().entrySet()) {
            if (changeDim.contains(filter.getKey())) {
                List<String> values = Arrays.asList(filter.getValue());
                ctxDimMap.put(filter.getKey(), values);
            }
        }
        // Builds per entity every process and audit-trail pair; example: entity E1, process
        // [ERpt], audit trails [ATTotal, ADJE] give E1 with (ERpt, ATTotal) and (ERpt, ADJE).
        for (String entity : ctxDimMap.get(DimTypesEnum.ENTITY.getNumber())) {
            List<Pair<String, String>> list = new ArrayList<>();
            for (String process : ctxDimMap.get(DimTypesEnum.PROCESS.getNumber())) {
                for (String auditTrail : ctxDimMap.get(DimTypesEnum.AUDITTRIAL.getNumber())) {
                    list.add(Pair.onePair(process, auditTrail));
                }
            }
            pairs.put(entity, list);
        }
        QFilter tempFilter = null;
        // Map<组织编码,Map<BP编码,审计类型集合>>
        Map<String, Map<String, Set<String>>> mapping = new HashMap<>(16);
        for (Map.Entry<String, List<Pair<String, String>>> pairMap : pairs.entrySet()) {
            String entity = pairMap.getKey();
            for (Pair<String, String> pair : pairMap.getValue()) {
                // Each pair is mapped with the switched process, so ERpt is looked up as Rpt.
                String process = getSwitchProcess(pair.p1);
                String aduittrial = pair.p2;
                //获取该组织、流程、审计类型对应的过滤映射并合并
                Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entity, process, aduittrial, edQueryComInfo);
                for (Entry<String, Map<String, Set<String>>> mapEntry : mappingFilter.entrySet()) {
                    // Mappings for the same org are merged: audit-trail sets of a shared process
                    // are united, new processes are added.
                    if (mapping.containsKey(mapEntry.getKey())) {
                        Map<String, Set<String>> map = mapping.get(mapEntry.getKey());
                        for (Entry<String, Set<String>> entry : mapEntry.getValue().entrySet()) {
                            Set<String> strings = map.get(entry.getKey());
                            if (strings != null) {
                                strings.addAll(entry.getValue());
                            } else {
                                map.put(entry.getKey(), entry.getValue());
                            }
                        }
                    } else {
                        mapping.put(mapEntry.getKey(), mapEntry.getValue());
                    }
                }
            }
        }
        // Groups orgs and processes sharing identical sets, so each group becomes one org-in,
        // process-in, audit-trail-in condition.
        List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> list = reorganizeMapping(mapping);
        for (Pair<Set<String>, Pair<Set<String>, Set<String>>> pairPair : list) {
            // The group conditions are ORed together and then ANDed onto the model-number filter
            // together with the other dimensions.
            if (tempFilter == null) {
                tempFilter = mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo);
            } else {
                tempFilter.or(mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo));
            }
        }
        addOtherFilter(edQueryComInfo, lastFilter.and(tempFilter));
        return lastFilter;
    }

    private QFilter mappingToFilter(Set<String> org, Set<String> process, Set<String> auditTrail, EdQueryComInfo edQueryComInfo) {
        // An empty org set yields an always-true condition instead of an empty in-list.
        if (org.isEmpty()) {
            return new QFilter("1", "!=", -1);
        }
        QFilter filter = new QFilter("org", "in", org).and("datamodel", "=", edQueryComInfo.getDatamodel());
        filter.and("process", "in", process).and("audittrail", "in", auditTrail);
        return filter;
    }


    /**
     * 添加时间等过滤条件
     *
     * @param edQueryComInfo 查询参数
     * @param filter         需要追加的过滤条件
     */
    private void addOtherFilter(EdQueryComInfo edQueryComInfo, QFilter filter) {
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(edQueryComInfo.getDimFilter().keySet().toArray(new String[0]));
        // Rule commands use their own operator per index dimension, splitting a comma-separated
        // first value as setRuleFilter does.
        if (edQueryComInfo instanceof QueryCommand) {
            if (fieldMappedForDims.size() != 0) {
                for (Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                    String dimNumber = entry.getKey();
                    String[] filterValue = entry.getValue();
                    if (INDEX_DIM.contains(dimNumber)) {
                        String mapped = fieldMappedForDims.get(dimNumber);
                        String qcp = ((QueryCommand) edQueryComInfo).getDimQcpMap().get(dimNumber);
                        if (filterValue != null) {
                            if (filterValue[0].contains(",")) {
                                filter.and(mapped, qcp, filterValue[0].split(","));
                            } else {
                                filter.and(mapped, qcp, filterValue);
                            }
                        }
                    }
                }
            }
        } else {
            // Regular queries add scenario, year, period and currency as in-filters.
            for (Map.Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                String dimNumber = entry.getKey();
                String[] filterValue = entry.getValue();
                if (INDEX_DIM.contains(dimNumber)) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    filter.and(mapped, "in", filterValue);
                }
            }
            // Non-context dimensions follow, with the same not-in shortcut for intercompany and
            // my-company that setDimfilter uses.
            for (Map.Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                String dimNumber = entry.getKey();
                String[] filterValue = entry.getValue();
                if (!ctxDim.contains(dimNumber)) {
                    String mapped = fieldMappedForDims.get(dimNumber);
                    if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)){
                        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
                        int memberSize = allNodeFromCache.size();
                        if(memberSize - filterValue.length < filterValue.length){
                            Set<String> in_Filter = Sets.newHashSet(filterValue);
                            Set<String> numbers = allNodeFromCache.values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                            numbers.removeAll(in_Filter);
                            filter.and(mapped,"not in",numbers);
                            continue;
                        }
                    }
                    filter.and(mapped, "in", filterValue);
                }
            }
        }

        // Extended-column filters and any custom filter are added for both kinds of query.
        Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getFilter().keySet().toArray(new String[0]));
        if (fieldMappedForCols.size() != 0) {
            edQueryComInfo.getFilter().forEach((colNumber, filterValue) -> {
                String mapped = fieldMappedForCols.get(colNumber);
                filter.and(mapped, "in", filterValue);
            });
        }
        if (edQueryComInfo.getCustomFilter() != null) {
            filter.and(edQueryComInfo.getCustomFilter());
        }
    }

    /**
     * First pass, per org: processes with identical audit-trail sets are merged into one process
     * set.
     */
    private List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> reorganizeMapping(Map<String, Map<String, Set<String>>> map) {
        Map<String, List<Pair<Set<String>, Set<String>>>> first = new HashMap<>(8);
        for (Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
            List<Pair<Set<String>, Set<String>>> list = new LinkedList<>();
            for (Entry<String, Set<String>> pair : entry.getValue().entrySet()) {
                Set<String> src = null;
                for (Pair<Set<String>, Set<String>> tarPair : list) {
                    // Sets count as equal when the sizes match and one contains all of the other.
                    if (tarPair.p2.size() == pair.getValue().size() &&
                            tarPair.p2.containsAll(pair.getValue())) {
                        src = tarPair.p1;
                        tarPair.p1.add(pair.getKey());
                        break;
                    }
                }
                if (src == null) {
                    list.add(Pair.onePair(new HashSet<>(Collections.singletonList(pair.getKey())), new HashSet<>(pair.getValue())));
                }
            }
            first.put(entry.getKey(), list);
        }
        // Second pass: orgs with identical process and audit-trail sets are merged; example: A and
        // B, both with {Rpt, IRpt} over {AT1}, become one entry ({A, B}, ({Rpt, IRpt}, {AT1})).
        List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> second = new ArrayList<>();
        for (Entry<String, List<Pair<Set<String>, Set<String>>>> entry : first.entrySet()) {
            List<Pair<Set<String>, Set<String>>> val = entry.getValue();
            for (Pair<Set<String>, Set<String>> setSetPair : val) {
                Set<String> src = null;
                for (Pair<Set<String>, Pair<Set<String>, Set<String>>> temp : second) {
                    if (temp.p2.p1.size() == setSetPair.p1.size() && temp.p2.p1.containsAll(setSetPair.p1)
                            && temp.p2.p2.size() == setSetPair.p2.size() && temp.p2.p2.containsAll(setSetPair.p2)) {
                        src = temp.p1;
                        temp.p1.add(entry.getKey());
                        break;
                    }
                }
                if (src == null) {
                    second.add(Pair.onePair(new HashSet<>(Collections.singletonList(entry.getKey())), setSetPair));
                }
            }
        }
        return second;
    }

    /**
     * 获取查询条件的过滤
     *
     * @param entity，组织
     * @param process，bp
     * @param auditTrail，审单类型
     * @return 过滤集合
     */
    private Map<String, Map<String, Set<String>>> getMappingFilter(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // Entity members are looked up by plain number here.
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), entity);
        Map<String, Map<String, Set<String>>> map = new HashMap<>();
		// A leaf org reads only its own data for the process and audit trail.
		if (entityMember.isLeaf()) {
			map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
		} else if (edQueryComInfo.getGroupObject().getBoolean("isparticipmerge") || edQueryComInfo.isUseForOrgSave()) {
			List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(
					MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CCTotal"));
			if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber()))) {
				map = getCCTotalMap(entity, process, auditTrail, edQueryComInfo);
			} else {
				bpProcessAndSelf = getBPProcessAndSelf(
						MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
				if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber()))
						&& !"CSTE".equals(process)) {
					map = getCTMap(entity, process, auditTrail, edQueryComInfo);
				} else {
					map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
				}
			}
		} else {
			// Groups outside merging expand processes under CT, except CSTE, only through the
			// direct children in getCTDirectMap.
			List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(
					MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
			if (bpProcessAndSelf.stream().anyMatch(pro -> process.equals(pro.getNumber())) && !"CSTE".equals(process)) {
				map = getCTDirectMap(entity, process, auditTrail, edQueryComInfo);
			} else {
				map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
			}
		}

        // Processes that relate orgs also add the parent_entity key, built from getParentOrg or,
        // when it is absent, from the base parent.
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            String parentPrefix = edQueryComInfo.getParentOrg() != null ? edQueryComInfo.getParentOrg() + "_"
                    : TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), entity) + "_";
        	map.put(parentPrefix + entity, getSimpleMap(process, auditTrail, edQueryComInfo));
		}
        return map;
    }

    private Map<String, Map<String, Set<String>>> getCCTotalMap(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);
        // Child org data is added only for an EIRpt-list process with an EntityInput-list audit
        // trail; every other case uses the org's own data.
        if (isProcessOnEIRpt(process)) {
            if (isAuditTrailOnEntityInput(auditTrail)) {
                map = getMergeOrgIrptEntityInput(entity, process, auditTrail, edQueryComInfo);
            } else {
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
            }
        } else {
            map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
        }
        return map;
    }

    /**
     * 获取CT树形结构
     *
     * @param entity，组织
     * @param process，实体业务流程
     * @param auditTrail，审单类型
     * @param edQueryComInfo，查询条件
     * @return map规则
     */
    private Map<String, Map<String, Set<String>>> getCTDirectMap(String entity, String process,String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);

        // Uses the main-org node when its number matches, so children come from the right tree
        // position.
        IDNumberTreeNode entityMem = getSourceEntityMember(entity, edQueryComInfo);

        // Merge children, in plain and parent-prefixed form, decide which direct children are
        // read.
        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
        List<IDNumberTreeNode> children = new ArrayList<>(entityMem.getChildren());
        children.removeIf(child -> !allOrgNums.contains(child.getNumber()));
        // The summary process is replaced by the processes it covers, e.g. CT covers IRpt, RAdj,
        // ADJ, CADJ, CCADJ, DADJ, EJE and DEJE.
        List<String> bps = getCommonBps(process);
        for (IDNumberTreeNode child : entityMem.getChildren()) {
            if (allOrgNums.contains(child.getNumber())) {
                for (String bp : bps) {
                    // 叶子节点 && 非跨BP，跳过该节点
                    if (child.isLeaf() && !OrgRelaProcessMembPool.isRelaProcess(bp)) {
                        continue;
                    }
                    String key = OrgRelaProcessMembPool.isRelaProcess(bp) ? entity + "_" + child.getNumber() : child.getNumber();
                    map.putIfAbsent(key, new HashMap<>(16));
                    // The parameter itself is reassigned, so from this point every later child and
                    // process also uses ATTotal.
                    if("ADJE".equals(auditTrail)){
                        auditTrail = "ATTotal";
                    }
                    map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
                }
            }
        }
        return map;
    }
    private Map<String, Map<String, Set<String>>> getCTMap(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
        // Same member resolution as getCTDirectMap.
        IDNumberTreeNode entityMem = getSourceEntityMember(entity, edQueryComInfo);
        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
        // Removes the org itself and its own prefixed children; example: P with {P, C1, P_C1,
        // C1_D1} leaves {C1, C1_D1}, and partOrgNums, without underscores, is {C1}.
        allOrgNums.remove(entity);
        allOrgNums.removeIf(org -> org.contains("_") && entity.equals(org.split("_")[0]));
        Set<String> partOrgNums = new HashSet<>(allOrgNums);
        partOrgNums.removeIf(num -> num.contains("_"));
        List<String> bps = getCommonBps(process);
        // The CT and SRPT cases pick source processes by audit trail; the adjustment summaries
        // read their covered processes from the direct children.
        switch (process) {
            case "CT": {
                // CT with ATTotal reads the CCTotal data of every child plus the covered processes
                // of the direct children.
                if ("ATTotal".equals(auditTrail)) {
                    getAllChildEirpt(edQueryComInfo, map, partOrgNums, "CCTotal");
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            for (String bp : bps) {
                                // 叶子节点 && 非跨BP，跳过该节点
                                if (child.isLeaf() && !OrgRelaProcessMembPool.isRelaProcess(bp)) {
                                    continue;
                                }
                                String key = OrgRelaProcessMembPool.isRelaProcess(bp) ? entity + "_" + child.getNumber() : child.getNumber();
                                map.putIfAbsent(key, new HashMap<>(16));
                                map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
                            }
                        }
                    }
                } else if ("RptDS".equals(auditTrail)) {
                    // RptDS reads IRpt data of every child at ATTotal, through getAllChildEirpt.
                    getAllChildEirpt(edQueryComInfo, map, partOrgNums, "IRpt");
                } else if ("EntityInput".equals(auditTrail)) {
                    // EntityInput: a non-leaf child gets the merge mapping built from Rpt and
                    // ATTotal, a leaf child only IRpt at ATTotal.
                    for (String allOrgNum : partOrgNums) {
                        IDNumberTreeNode findEntityMemberByNum = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
                        if(!findEntityMemberByNum.isLeaf()){
                            map.putAll(getMergeOrgIrptEntityInput(allOrgNum, "Rpt", "ATTotal", edQueryComInfo));
                        }else{
                            map.put(allOrgNum, getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                        }
                    }
                } else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                        }
                    }
                } else {
                    // Any other audit trail: all additive CCTotal processes without IRpt and
                    // EIRpt, plus DEJE and DADJ, each paired with the audit trail (or all additive
                    // ADJE members for ADJE).
                    Set<String> allProcessNumbers  = getAllAddChildrenNumbers(
                            edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
                    // 去掉IRpt和EIRpt，加入DEJE和DADJ
                    allProcessNumbers.remove("IRpt");
                    allProcessNumbers.remove("EIRpt");
                    allProcessNumbers.add(("DEJE"));
                    allProcessNumbers.add("DADJ");
                    Set<String> totalAuditTails;
                    if("ADJE".equals(auditTrail)){
                        totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(),
                                DimTypesEnum.AUDITTRIAL.getNumber(), "ADJE");
                    }else{
                        totalAuditTails = Sets.newHashSet(auditTrail);
                    }
                    // Recomputed on purpose, so this set still includes the org itself, which the
                    // earlier removals did not.
                    Set<String> mergeOrgs = getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
                    for (String tempProcess : allProcessNumbers) {
                        for (String allOrgNum : mergeOrgs) {
                            map.putIfAbsent(allOrgNum, new HashMap<>(16));
                            // Prefixed org keys receive only relation processes, plain keys only
                            // the others; example: P_C1 gets a relation process, C1 does not.
                            if(allOrgNum.contains("_") && OrgRelaProcessMembPool.isRelaProcess(tempProcess) ||
                                    (!allOrgNum.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(tempProcess))){
                                map.get(allOrgNum).put(tempProcess, totalAuditTails);
                            }
                        }
                    }
                }
                break;
            }
            // SRPT reads ERpt-derived report data at ATTotal, IRpt for RptDS, and RAdj of the
            // direct children for the other audit trails.
            case "SRPT":
                if ("ATTotal".equals(auditTrail)) {
                    getAllChildEirpt(edQueryComInfo, map, allOrgNums, "ERpt");
                } else if ("RptDS".equals(auditTrail)) {
                    getAllChildEirpt(edQueryComInfo, map, allOrgNums, "IRpt");
                } else if ("EntityInput".equals(auditTrail)) {
                    for (String allOrgNum : partOrgNums) {
                        IDNumberTreeNode findEntityMemberByNum = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
                        if(!findEntityMemberByNum.isLeaf()){
                            map.putAll(getMergeOrgIrptEntityInput(allOrgNum, "Rpt", "ATTotal", edQueryComInfo));
                        }else{
                            map.put(allOrgNum, getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                        }
                    }
                } else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                        }
                    }
                } else if ("ADJE".equals(auditTrail)) {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("RAdj", "ADJE", edQueryComInfo));
                        }
                    }
                } else {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("RAdj", auditTrail, edQueryComInfo));
                        }
                    }
                }
                break;
            // Adjustment summaries read the org itself for input-type audit trails and otherwise
            // the covered processes from the direct children.
            case "ADJT":
            case "SADJ":
            case "SCADJ":
            case "SCCADJ":
            case "EJET":
            case "SEJE":
                if ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail)
                        || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                } else {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            for (String bp : bps) {
                                // 叶子节点 && 非跨BP，跳过该节点
                                if (child.isLeaf() && !OrgRelaProcessMembPool.isRelaProcess(bp)) {
                                    continue;
                                }
                                String key = OrgRelaProcessMembPool.isRelaProcess(bp) ? entity + "_" + child.getNumber() : child.getNumber();
                                map.putIfAbsent(key, new HashMap<>(16));
                                map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
                            }
                        }
                    }
                }
                // ADJT and EJET also read the org's own data for the summary process.
                if (("ADJT".equals(process) || "EJET".equals(process))) {
                    map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                }
                break;
            default:
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                break;
        }
        return map;
    }

    /**
     * 【合并树】获取下级组织的报表数据映射
     * @param edQueryComInfo
     * @param map
     * @param allOrgNums
     * @param process
     */
    private void getAllChildEirpt(EdQueryComInfo edQueryComInfo, Map<String, Map<String, Set<String>>> map, Set<String> allOrgNums, String process) {
        // Non-leaf orgs get the full merge mapping at ATTotal; leaf orgs get only the switched
        // process at ATTotal.
        for (String allOrgNum : allOrgNums) {
            IDNumberTreeNode findEntityMemberByNum = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum);
            if(!findEntityMemberByNum.isLeaf()){
                map.putAll(getMergeOrgIrptEntityInput(allOrgNum, getSwitchProcess(process), "ATTotal", edQueryComInfo));
            }else{
                map.put(allOrgNum, getSimpleMap(getSwitchProcess(process), "ATTotal", edQueryComInfo));
            }
        }
    }

    /**
     * 合并组织本组织
     *
     * @param entity，组织
     * @param process，业务流程
     * @param auditTrail，审单类型
     * @param edQueryComInfo，查询参数
     * @return map规则
     */
    private Map<String, Map<String, Set<String>>> getMergeOrgIrptEntityInput(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // The org's own entry combines the given process and audit trail with DADJ and DEJE at
        // ATTotal.
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
        getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), process);
        Set<String> totalProcess = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
        getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), auditTrail);
        Set<String> totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
        Map<String, Set<String>> all = new LinkedHashMap<>(16);
        all.putAll(getSimpleMap(process, auditTrail, edQueryComInfo));
        all.putAll(getSimpleMap("DADJ", "ATTotal", edQueryComInfo));
        all.putAll(getSimpleMap("DEJE", "ATTotal", edQueryComInfo));
        map.put(entity, all);
        IDNumberTreeNode entityMem = getSourceEntityMember(entity, edQueryComInfo);
        // Children come from the merge set; the org's own plain number is removed just below.
        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
        // 获取子组织
        allOrgNums.remove(entity);
        for (String mergeOrg : allOrgNums) {
            Map<String, Set<String>> tem = new LinkedHashMap<>();
            for (String processNumber : totalProcess) {
                // Child keys get every additive CCTotal process at all additive ATTotal audit
                // trails, relation processes only for prefixed keys; non-leaf plain children also
                // get DADJ and DEJE.
                if ((mergeOrg.contains("_") && OrgRelaProcessMembPool.isRelaProcess(processNumber)) || (!mergeOrg.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(processNumber))) {
                    tem.put(processNumber, totalAuditTails);
                }
                if (!mergeOrg.contains("_")) {
                    IDNumberTreeNode findEntityMemberByNum = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), mergeOrg);
                    if (!findEntityMemberByNum.isLeaf()) {
                        tem.put("DADJ", totalAuditTails);
                        tem.put("DEJE", totalAuditTails);
                    }
                }
            }
            map.put(mergeOrg, tem);
        }
        return map;
    }
    
    /**
     * Looks the entity up by number and swaps in the main-org node when a main org is set and has
     * the same number.
     */
    private static IDNumberTreeNode getSourceEntityMember(String entity, EdQueryComInfo edQueryComInfo) {
    	IDNumberTreeNode entityMem = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), entity);

        //指定了主组织且编码一致时，使用按主组织ID取得的成员
        if(edQueryComInfo.getMainOrgId() != 0L) {
        	IDNumberTreeNode tempEntity = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), edQueryComInfo.getMainOrgId());
        	if (entity.equals(tempEntity.getNumber())) {
        		entityMem = tempEntity;
			}
        }
        return entityMem;
    }

    /**
     * 获取汇总流程对应的业务流程
     *
     * @param bp bp
     * @return BP集合
     */
    private List<String> getCommonBps(String bp) {
        // Example: SRPT gives [IRpt, RAdj]; a process not listed gives a one-element list of
        // itself.
        List<String> bps;
        switch (bp) {
            case "CT":
                bps = Arrays.asList("IRpt", "RAdj", "ADJ", "CADJ", "CCADJ", "DADJ", "EJE", "DEJE");
                break;
            case "SRPT":
                bps = Arrays.asList("IRpt", "RAdj");
                break;
            case "ADJT":
                bps = Arrays.asList("ADJ", "CADJ", "CCADJ", "DADJ");
                break;
            case "SADJ":
                bps = Collections.singletonList("ADJ");
                break;
            case "SCADJ":
                bps = Collections.singletonList("CADJ");
                break;
            case "SCCADJ":
                bps = Collections.singletonList("CCADJ");
                break;
            case "DADJ":
                bps = Collections.singletonList("DADJ");
                break;
            case "EJET":
                bps = Arrays.asList("EJE", "DEJE");
                break;
            case "SEJE":
                bps = Collections.singletonList("EJE");
                break;
            case "DEJE":
                bps = Collections.singletonList("DEJE");
                break;
            default:
                bps = Collections.singletonList(bp);
                break;
        }
        return bps;
    }

    /**
     * 组装map
     *
     * @param process，实体流程
     * @param auditTrail，审单类型
     * @param edQueryComInfo，查询参数
     * @return map规则
     */
    private Map<String, Set<String>> getSimpleMap(String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // Every additive process child maps to the same shared set of additive audit-trail
        // children; a non-additive member falls back to its own number.
        Map<String, Set<String>> map = new HashMap<>(8);
        Set<String> allProcessNumbers = getAllAddChildrenNumbers(
                edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), process);
        if (allProcessNumbers.isEmpty()) {
            allProcessNumbers.add(process);
        }
        Set<String> allAuditTrailNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(),
                DimTypesEnum.AUDITTRIAL.getNumber(), auditTrail);
        if (allAuditTrailNumbers.isEmpty()) {
            allAuditTrailNumbers.add(auditTrail);
        }
        for (String processNumber : allProcessNumbers) {
            map.put(processNumber, allAuditTrailNumbers);
        }
        return map;
    }


    /**
     * 获取流程成员的所有子级及其自身
     *
     * @param processMem，业务流程树
     * @return BP集合
     */
    private List<IDNumberTreeNode> getBPProcessAndSelf(IDNumberTreeNode processMem) {
        // Returns all descendants of the process member followed by the member itself, as a new
        // list.
        List<IDNumberTreeNode> allChildren = new ArrayList<>(processMem.getAllChildren());
        allChildren.add(processMem);
        return allChildren;
    }
}
