package kd.fi.bcm.business.adjust.servicehelper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The type Adjust query service helper.
 */
public class AdjustQueryServiceHelper {

    /**
     * default handler limit of adjust
     */
    private static final Integer DEFAULTADJUSTLIMIT = 500;
    /**
     * default handler limit of adjust data entry size
     */
    private static final Integer DEFAULTENTRYLIMIT = 50000;
    /**
     * select query belong org branch sql field
     */
    private static final String queryBelongOrgFieldStr = new StringJoiner(" ")
            .add("case when process.number in ("
                    + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet()))
                    + ")")
            .add("then CONVERT(VARCHAR(50),adjust.entity.number) else CONVERT(VARCHAR(50),entity.number) end as queryBelongOrg")
            .toString();

    /**
     * Load single dynamic object.
     *
     * @param modelNum
     *            The model number
     * @param numberEntityName
     *            The entity name
     * @param memeId
     *            The member id
     * @return The dynamic object
     */
    public static DynamicObject loadSingle(String modelNum, String numberEntityName, Long memeId) {
        // Results are cached per thread by entity name and member id. A repeat call in the same
        // thread returns the same object, whatever modelNum is passed.
        return (DynamicObject) BcmThreadCache.get("loadSingle", numberEntityName, memeId , () -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(numberEntityName);
            dy.set("id", memeId);
            // Only the entity and scenario trees get number fields filled. Any other entity name
            // yields an object with only the id set.
            if ("bcm_entitymembertree".equals(numberEntityName)) {
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", memeId);
                dy.set("number", orgNode.getNumber());
                dy.set("longnumber", orgNode.getLongNumber());
            } else if ("bcm_scenemembertree".equals(numberEntityName)) {
                IDNumberTreeNode sceneNode = BcmThreadCache.findNodeById(modelNum, "Scenario", memeId);
                dy.set("number", sceneNode.getNumber());
            }
            return dy;
        });
    }


    /**
     * Split adjust ids into batches by adjust count and entry count.
     *
     * @param pkids          The adjust ids
     * @param forceBatch     The batch switch
     * @return The batches of adjust ids
     */
    public static List<List<Long>> batchHandlerAdjustDataList(List<Long> pkids, boolean forceBatch) {
        List<List<Long>> result = new ArrayList<>();
        // With batching off or no ids, the caller's list comes back as the only batch, and no
        // query is run.
        if (!forceBatch || pkids.isEmpty()) {
            result.add(pkids);
        } else {
            // Both limits can be overridden through JVM system properties. The constants apply
            // when a property is missing or not an integer.
            Integer defaultAdjustLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultAdjustLimit",
                    DEFAULTADJUSTLIMIT);
            Integer defaultEntryLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit",
                    DEFAULTENTRYLIMIT);

            // Ids are de-duplicated and joined into the IN list as numbers. Ids with no rows in
            // t_bcm_rptadjustdata get no group row, so they appear in no batch.
            String[] succids = pkids.stream().map(Object::toString).distinct().toArray(String[]::new);
            String sql = String.format("SELECT fadjustid,count(fadjustid) as count from t_bcm_rptadjustdata "
                    + "where fadjustid in (%s) group by fadjustid", String.join(",",succids));

            List<Long> tempGroupList = new ArrayList<>();
            // Counter for the rows in the current batch. It is an AtomicInteger so the
            // forEachRemaining lambda can change it, since a plain local int would have to be
            // effectively final.
            AtomicInteger tempGroupEntrySize = new AtomicInteger();

            // Batches follow the row order of the grouped query, not the order of pkids.
            try(DataSet ds = DB.queryDataSet("groupDynamicList", BCMConstant.DBROUTE, sql)) {
                int adjustIndex = ds.getRowMeta().getFieldIndex("fadjustid");
                int countIndex = ds.getRowMeta().getFieldIndex("count");
                ds.forEachRemaining(p -> {
                    int entrySize = p.getInteger(countIndex);
                    // Close the current batch when it already holds the adjust-count limit, or
                    // when adding this adjust's rows would exceed the entry limit. A non-empty
                    // check keeps a single adjust above the entry limit from producing an empty
                    // batch; it goes alone into its own batch instead. Example with limits 500 and
                    // 50000: counts 30000, 25000 give two batches because 55000 > 50000.
                    if (tempGroupList.size() == defaultAdjustLimit
                            || (!tempGroupList.isEmpty()
                            && (tempGroupEntrySize.get() + entrySize) > defaultEntryLimit)) {
                        // Add a copy, because tempGroupList is cleared and reused for the next
                        // batch.
                        result.add(new ArrayList<>(tempGroupList));
                        tempGroupList.clear();
                        tempGroupEntrySize.set(0);
                    }
                    tempGroupList.add(p.getLong(adjustIndex));
                    tempGroupEntrySize.addAndGet(entrySize);
                });

                if (!tempGroupList.isEmpty()) {
                    // The last partial batch is added without a copy, because the list is not used
                    // again.
                    result.add(tempGroupList);
                }
            }
        }
        return result;
    }

    /**
     * Query adjust id set by belong org method.
     *
     * @param modelId        The model id
     * @param scene          The scene id
     * @param year           The year
     * @param period         The period
     * @param belongOrgSet   The belong org set. exist children
     * @param otherList      The additional query filter, includes the other query parameters
     * @return The result adjust id set
     */
    public static Set<Long> queryAdjustIds(long modelId, long scene, long year, long period,
                                           Set<Long> belongOrgSet, List<QFilter> otherList) {

        try (DataSet ds = queryAdjustEntryByBelongOrg(modelId, scene, year, period, belongOrgSet, null, otherList)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            // Order does not matter here. The overload that takes an order uses a LinkedHashSet so
            // the ids keep the sorted order.
            Set<Long> resultSet = new HashSet<>(16);
            ds.forEachRemaining(p -> resultSet.add(p.getLong(adjustIndex)));
            return resultSet;
        }
    }

    /**
     * Query adjust id set by belong org method.
     *
     * @param modelId        The model id
     * @param scene          The scene id
     * @param year           The year
     * @param period         The period
     * @param belongOrgSet   The belong org set. exist children
     * @param otherList      The additional query filter, includes the other query parameters
     * @param order      The order by
     * @return The result adjust id set
     */
    public static Set<Long> queryAdjustIds(long modelId, long scene, long year, long period,
                                           Set<Long> belongOrgSet, List<QFilter> otherList, String order) {

        try (DataSet ds = queryAdjustEntryByBelongOrg(modelId, scene, year, period, belongOrgSet, null, otherList, order)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            // Insertion order keeps the first appearance of each adjust in the ordered entry rows.
            Set<Long> resultSet = new LinkedHashSet<>(16);
            ds.forEachRemaining(p -> resultSet.add(p.getLong(adjustIndex)));
            return resultSet;
        }
    }

    /**
     * Query adjust exist exact org branch by belong mode.
     * @param modelId
     * @param scene
     * @param year
     * @param period
     * @param belongOrgSet
     * @param otherList     The additional query filter, includes the other query parameters
     * @return Adjust exist exact org branch set
     */
    public static Set<String> queryAdjustExistOrgSet(long modelId, long scene, long year, long period,
                                                     Set<Long> belongOrgSet, List<QFilter> otherList){
        try (DataSet ds = queryAdjustEntryByBelongOrg(modelId, scene, year, period, belongOrgSet,
                Collections.singleton(queryBelongOrgFieldStr), otherList)) {
            int queryBelongOrgIndex = ds.getRowMeta().getFieldIndex("queryBelongOrg");

            // One group per distinct queryBelongOrg. The first row of each group supplies the
            // value, so the result has one entry per org number.
            return Arrays.stream(ds.splitByGroup(new String[]{"queryBelongOrg"}))
                    .map(p -> p.next().getString(queryBelongOrgIndex)).collect(Collectors.toSet());
        }
    }

    /**
     * Query adjust id set by belong org method.
     *
     * @param modelId        The model id
     * @param scene          The scene id
     * @param year           The year
     * @param period         The period
     * @param belongOrgSet   The belong org set. exist children
     * @param otherList      The additional query filter, includes the other query parameters
     * @return The query mode with result adjust id set by belong org
     */
    public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrg(long modelId, long scene, long year, long period,
                                                                        Set<Long> belongOrgSet, List<QFilter> otherList) {

        // This shadows the static field. It selects the entity id rather than its number, because
        // the map below is keyed by Long.
        String queryBelongOrgFieldStr = new StringJoiner(" ")
                .add("case when process.number in ("
                        + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet()))
                        + ")")
                .add("then adjust.entity else entity end as queryBelongOrg")
                .toString();

        try (DataSet ds = queryAdjustEntryByBelongOrg(modelId, scene, year, period, belongOrgSet,
                Collections.singleton(queryBelongOrgFieldStr), otherList)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            int queryBelongOrgIndex = ds.getRowMeta().getFieldIndex("queryBelongOrg");
            //key->belong org, value->adjust set
            Map<Long, Set<Object>> resultMap = new HashMap<>();
            // Grouping by adjust and org yields one row per distinct pair. Each adjust is then
            // added to the set of every org it has entries under.
            for (DataSet g1 : ds.splitByGroup(new String[]{"adjust","queryBelongOrg"})) {
                Row temRow = g1.next();
                resultMap.computeIfAbsent(temRow.getLong(queryBelongOrgIndex), a -> Sets.newHashSet())
                        .add(temRow.get(adjustIndex));
            }
            return resultMap;
        }
    }

    /**
     * Query adjust entry data_set by belong org method.
     *
     * @param modelId       The model id
     * @param scene         The scene id
     * @param year          The year
     * @param period        The period
     * @param belongOrgSet  The belong org set. exist children
     * @param selectFields  The other query field
     * @param otherList     The additional query filter, includes the other query parameters
     * @return The data_set of adjust entry by belong org
     */
    public static DataSet queryAdjustEntryByBelongOrg(long modelId, long scene, long year, long period,
                                                          Set<Long> belongOrgSet, Set<String> selectFields,
                                                          List<QFilter> otherList) {
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", "=", Long.valueOf(scene));
        qf.add("year", "=", Long.valueOf(year));
        qf.add("period", "=", Long.valueOf(period));

        // A null set means no org filter. An empty set adds an "in" filter with no values.
        if (belongOrgSet != null) {
            Set<String> olapOrgSet = new HashSet<>(belongOrgSet.size());
            for (Long orgId : belongOrgSet) {
                // Each org matches its own number and the parent_son number of each direct child.
                // Deeper descendants are not added here.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), orgId);

                olapOrgSet.add(orgNode.getNumber());
                orgNode.getChildren().forEach(p -> {
                    olapOrgSet.add(p.getParent_SonNumber());
                });
            }
            qf.add("olaporg", "in", olapOrgSet);
        }
        // Only rows with isdefaultcurrency = 1 are returned.
        qf.add("isdefaultcurrency", "=", "1");

        if (otherList != null && !otherList.isEmpty()) {
            qf.add(otherList);
        }
        // Top -1 with no order by returns all matching rows in an unspecified order.
        return queryAdjustEntryDataSet(selectFields, qf, null, -1);
    }

    /**
     * Query adjust elim data set.
     *
     * @param selectFields The additional query field
     * @param qf           The query filter
     * @param orderBys     The order by sql
     * @param top          The top
     * @return The data set
     */
    public static DataSet queryAdjustElimDataSet(Set<String> selectFields, QFBuilder qf, String orderBys, int top) {
        // Only id is always selected from bcm_rptadjust. Other fields come from selectFields.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustElimDataSet", "bcm_rptadjust",
                String.join(",", fields), qf.toArray(), orderBys, top);
    }

    /**
     * Query adjust entry data_set by belong org method.
     *
     * @param modelId       The model id
     * @param scene         The scene id
     * @param year          The year
     * @param period        The period
     * @param belongOrgSet  The belong org set. exist children
     * @param selectFields  The other query field
     * @param otherList     The additional query filter, includes the other query parameters
     * @param order           The order by
     * @return The data_set of adjust entry by belong org
     */
    public static DataSet queryAdjustEntryByBelongOrg(long modelId, long scene, long year, long period,
                                                          Set<Long> belongOrgSet, Set<String> selectFields,
                                                          List<QFilter> otherList, String order) {
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", "=", Long.valueOf(scene));
        qf.add("year", "=", Long.valueOf(year));
        qf.add("period", "=", Long.valueOf(period));

        if (belongOrgSet != null) {
            Set<String> olapOrgSet = new HashSet<>(belongOrgSet.size());
            for (Long orgId : belongOrgSet) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), orgId);

                olapOrgSet.add(orgNode.getNumber());
                orgNode.getChildren().forEach(p -> {
                    olapOrgSet.add(p.getParent_SonNumber());
                });
            }
            qf.add("olaporg", "in", olapOrgSet);
        }
        qf.add("isdefaultcurrency", "=", "1");

        if (otherList != null && !otherList.isEmpty()) {
            qf.add(otherList);
        }
        return queryAdjustEntryDataSet(selectFields, qf, order, -1);
    }

    /**
     * Query adjust entry data set.
     *
     * @param selectFields The additional query field
     * @param qf           The query filter
     * @param orderBys     The order by sql
     * @param top          The top
     * @return The data set
     */
    public static DataSet queryAdjustEntryDataSet(Set<String> selectFields, QFBuilder qf, String orderBys, int top) {
        // The id and adjust fields are always selected. The set removes duplicates coming from
        // selectFields, and field order in the select is not fixed.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        fields.add("adjust");

        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustEntryFastDataSet", "bcm_rptadjustdata",
                String.join(",", fields), qf.toArray(), orderBys, top);
    }

}
