/*
 * Reads, creates and updates dimension members of a consolidation model, and keeps the relational
 * member trees and the OLAP cube in step. The query helpers add a condition that drops share rows
 * whenever the entity has that field, so only base rows come back. The create paths build tree
 * rows from a parent: longnumber and level come from the parent, and dseq comes from the parent's
 * last child. They save those rows inside a transaction, write modify logs, then register the
 * numbers with OlapServiceHelper, and roll back on any failure. The organisation batch create and
 * update paths also keep dated name, business and currency change records. They also maintain side
 * members in the intercompany and my-company trees, share copies of an organisation, and the
 * change records copied to those share copies.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.api.CreateEntityDTO;
import kd.fi.bcm.business.dimension.api.UpdateEntityDTO;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DefinedImpSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * All members are static; the only field is the logger, and getAllMergeStructInfo keeps its result
 * in the per-thread cache rather than in a field.
 */
public class MemberServiceHelper {

    /**
     * The two batch organisation methods start this watch on entry, and on failure they log the
     * full throwable text through it before rethrowing.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MemberServiceHelper.class);

    /**
     * Loads one full member that matches filter. When the entity carries the share field, share
     * rows are excluded by and-ing storagetype != share onto the caller's own filter object, so
     * the passed filter is changed in place and keeps that extra condition afterwards.
     */
    public static DynamicObject getBaseMember(String entityNum, String fileds, QFilter filter) {
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        return BusinessDataServiceHelper.loadSingle(entityNum, fileds, new QFilter[] { filter });
    }

    /**
     * @Description 设置默认过滤条件
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFilter[] filters) {
        // The share exclusion is and-ed onto the first element only, so filters must hold at least
        // one element; the other elements reach the query unchanged.
        if (DataEntityUtils.isIncludeShareField(entity)) {
            filters[0].and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        return QueryServiceHelper.query(entity, fileds, filters);
    }

    /**
     * Works like the array form but appends the share exclusion to the builder, so the builder the
     * caller passed also keeps the extra condition after the call.
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFBuilder filter) {
        if (DataEntityUtils.isIncludeShareField(entity)) {
            filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        return QueryServiceHelper.query(entity, fileds, filter.toArray());
    }

    /**
     * Runs the unlimited query and returns its first row, or null when nothing matches; with
     * several matches the chosen row depends on the query's order, since no sort is requested.
     */
    public static DynamicObject queryOneBaseMember(String entity, String fileds, QFBuilder filter) {
        DynamicObjectCollection doc = queryBaseMember(entity, fileds, filter);
        if (doc != null && !doc.isEmpty()) {
            return doc.get(0);
        }
        return null;
    }

    /**
     * Finds the non-share member with this number in the model, then queries every row whose
     * parent id is that member: direct children only, not deeper descendants. Unlike the lookup of
     * the member itself, the child query does not exclude share rows.
     */
    public static DynamicObjectCollection getAllChildrenOfBaseMember(String entityNum, String fields, String number, Object modelId, boolean includeSelf) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        DynamicObject dy = getBaseMember(entityNum, "id", filter);
        QFBuilder qfb = new QFBuilder();
        qfb.add("parent.id", "=", dy.get("id"));
        if (includeSelf) {
            // With includeSelf the member's own row is added to the result through an or on its
            // id.
            qfb.or("id", "=", dy.get("id"));
        }
        return QueryServiceHelper.query(entityNum, fields, qfb.toArray());
    }

    /**
     * Returns every member of the model, minus share rows when the entity has the share field; no
     * ordering is requested.
     */
    public static DynamicObjectCollection getAllBaseMember(String entityNum, String fields, Object modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        return QueryServiceHelper.query(entityNum, fields, new QFilter[] { filter });
    }


    /**
     * Loads one member by id through the cache-backed single load instead of a database query,
     * returning only selectFields.
     */
    public static DynamicObject queryMemberFromCache(String entityNum, String selectFields, long memberId) {
        return BusinessDataServiceHelper.loadSingleFromCache(memberId, entityNum, selectFields);
    }


    /**
     * Adds each number/name entry of member under parentid as a new base member row plus a
     * matching tree row, clears the parent's leaf flag and creates the numbers in the cube. dim is
     * the dimension number, and modelid resolves both the cube number and the dimension id. Rows
     * are only built in memory before the transaction starts, so a failure while building writes
     * nothing.
     */
    public static void createMember(long modelid, String dim, Map<String, String> member, long parentid, DimMemTypeEnum type) {
        String cube = QueryDimensionServiceHelper.getModelNumber(modelid);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dim);
        QFilter dimFilterID = QFilter.of("model=? and number=?", new Object[] { modelid, dim });
        DynamicObject dimesion = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] { dimFilterID });
        String membertable;
        // The intercompany tree's base table does not follow the naming pattern; for the other
        // trees the base table is the tree entity name minus its last four characters, e.g.
        // bcm_userdefinedmembertree becomes bcm_userdefinedmember.
        if (entity.contains("icmembertree")) {
            membertable = "bcm_intercompanymember";
        } else {
            membertable = entity.substring(0, entity.length() - 4);
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(Long.valueOf(parentid), entity);
        // 如果叶子节点，设置非叶子
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", Integer.valueOf(0));
        }

        // seq is advanced before each child is stored, so the children get consecutive dseq values
        // after the value returned here, in the map's iteration order.
        int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);
        DynamicObject[] nones = new DynamicObject[member.size()];
        DynamicObject[] noneTrees = new DynamicObject[member.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : member.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
            none.set("number", number);
            none.set("name", name);
            none.set("model", Long.valueOf(modelid));
            none.set("dimension", Long.valueOf(dimesion.getLong("id")));
            nones[i] = none;
            DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);
            DimensionServiceHelper.initDimensionDyObject(noneTree);
            noneTree.set("model", Long.valueOf(modelid));
            noneTree.set("dimension", Long.valueOf(dimesion.getLong("id")));
            // level is the parent's level plus one, stored as text here; e.g. a parent at level 2
            // gives "3".
            noneTree.set("level", String.valueOf(((Integer) parent.get("level")).intValue() + 1));
            noneTree.set("member", none);
            noneTree.set("parent", Long.valueOf(parentid));
            String storagetype = StorageTypeEnum.STORAGE.getOIndex();
            noneTree.set("storagetype", storagetype);
            noneTree.set("datatype", "0");
            noneTree.set("aggoprt", "1");
            noneTree.set("isleaf", Boolean.valueOf(true));
            // longnumber is the parent's path, then '!', then the new number; e.g. parent path
            // Root!P1 and number A give Root!P1!A.
            noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
            noneTree.set("number", number);
            noneTree.set("name", name);
            noneTree.set("issysmember", Integer.valueOf(type.getIndex()));
            seq++;
            noneTree.set("dseq", Integer.valueOf(seq));
            noneTrees[i] = noneTree;
            i++;
        }
        // requiresNew runs the saves in their own transaction, apart from any caller transaction.
        // Base rows are saved first so the tree rows can reference them, then the tree rows, then
        // the parent.
        try (TXHandle th = TX.requiresNew()) {
            try {
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(), nones);
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(), noneTrees);
                BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] { parent });
                List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
                for (DynamicObject treeMember : noneTrees) {
                    // Each cube tuple carries the number, the integer aggregation sign and the
                    // parent's number, looked up from the stored parent id.
                    list.add(Tuple.create(treeMember.getString("number"), Integer.valueOf(treeMember.getInt("aggoprt")), DimensionServiceHelper.getMemberNumber(entity, treeMember.get("parent"))));
                }
                OlapServiceHelper.batchCreateDimensionMembers(cube, dim, list);
            } catch (Exception e) {
                // Any failure, including one in the cube call, rolls back all three saves and
                // surfaces only the message as a business exception.
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * @description 获取组织架构同步的此视图下的组织信息
     */
    public static DynamicObject[] getOrgInfoByScheme(String cube, String scheme, Date modifyTime, Set<String> numbers) {
        // Loads full organisation tree nodes of one model and one scheme, skipping temporarily
        // saved ones. The field list pulls in the parent, the currency and both change-record
        // collections.
        QFilter filter = new QFilter("model.number", "=", cube);
        filter.and(new QFilter("cslscheme.number", "=", scheme));
        filter.and(new QFilter("status", "!=", OrgStoreStatusEnum.TEMPSAVE.getValue()));
        // With modifyTime the query becomes incremental: it returns rows changed at or after that
        // time, plus any row whose number is in numbers whatever its time. Without modifyTime
        // every matching row is loaded and numbers is ignored.
        if (modifyTime != null) {
            QFilter mFilter = new QFilter("modifytime", ">=", modifyTime);
            if (CollectionUtils.isNotEmpty(numbers)) {
                mFilter.or(new QFilter("number", "in", numbers));
            }
            filter.and(mFilter);
        }
        String fields = "id,number,name,simplename,longnumber,shownumber,orgcode,parent.id,parent.number,parent.name,creator.id,createtime,modifier.id,modifytime,"
                + "enable,status,masterid,storagetype,aggoprt,isindependentorg,ctrlorg,currency.number,currency.name,"
                + "isinnerorg,entitypart,isclearorg,isleaf,description,"
                + "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate,bizchangerds.bizmodifier,bizchangerds.bizmodifier.id,bizchangerds.bizmodifytime,"
                + "namechangerds,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,namechangerds.namemodifier,namechangerds.namemodifier.id,namechangerds.namemodifytime";
        return BusinessDataServiceHelper.load("bcm_entitymembertree", fields, new QFilter[] { filter });
    }



    /**
     * Loads every merge-structure row of the cube and scenario at most once per thread through
     * ThreadCache; the cache key is the prefix followed directly by cube and scene.
     */
    public static Multimap<String, DynamicObject> getAllMergeStructInfo(String cube, String scene) {
        return (Multimap<String, DynamicObject>) ThreadCache.get("getAllMergeStructInfo_" + cube + scene, () -> {
            QFBuilder qfBuilder = new QFBuilder("model.number", "=", cube);
            qfBuilder.add("scenario.number", "=", scene);
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge,year.number,period.number,scenario.number,modifytime", qfBuilder.toArray());

            Multimap<String, DynamicObject> multimap = HashMultimap.create();
            for (DynamicObject obj : docs) {
                // The key is the parent number, '|', then the org number, e.g. P01|A01. One pair
                // can map to several rows, such as rows for different years or periods.
                multimap.put(obj.getString("orgpnumber") + "|" + obj.getString("orgnumber"), obj);
            }
            return multimap;
        });
    }

    /**
     * @Description 批量新增维度成员
     * @param entityName
     * @param modelId
     * @param dimId
     * @param members
     * @param parentId
     * @param type
     * @param source
     * @param operateType
     */
    public static void batchCreateMembers(String entityName, long modelId, long dimId, Map<String, String> members, long parentId, DimMemTypeEnum type,
                                                        DefinedImpSourceEnum source, DimMemberOperateTypeEnum operateType) {
        // Empty input, a tree entity other than the intercompany or user-defined tree, or a
        // missing parent all return silently without writing. Only the intercompany parent rule
        // and duplicate numbers raise errors.
        if (members == null || members.isEmpty()) {
            return;
        }
        // 仅支持往来单位和自定义维度的树形表
        if (!"bcm_icmembertree".equals(entityName) && !"bcm_userdefinedmembertree".equals(entityName)) {
            return;
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityName);
        if (parent == null) {
            return;
        }
        // 往来单位只能在外部往来组织下新增
        if ("bcm_icmembertree".equals(entityName) && !"ICOEntity".equals(parent.getString("number"))) {
            throw new KDBizException(ResManager.loadKDString("只允许在外部往来组织下新增成员。", "MemberServiceHelper_2", "fi-bcm-business", new Object[] {}));
        }
        // 判断当前编码是否存在
        QFilter filter = new QFilter("model", "=", modelId);
        // All requested numbers are checked in one query within the model and dimension. If any
        // one of them already exists the whole batch is rejected, and the message does not name
        // which number it was.
        filter.and(new QFilter("dimension", "=", dimId));
        filter.and(new QFilter("number", "in", members.keySet()));
        if (QueryServiceHelper.exists(entityName, new QFilter[]{filter})) {
            throw new KDBizException(ResManager.loadKDString("“编码”已存在。", "MemberServiceHelper_1", "fi-bcm-business", new Object[] {}));
        }
        List<DynamicObject> parents = new ArrayList<>(16);
        // The parent is saved only when its leaf flag actually changes.
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", Integer.valueOf(0));
            parents.add(parent);
        }
        // Children are numbered from the last dseq under the parent. When the parent has no
        // children the helper returns 1, so the first new child gets dseq 2.
        int seq = getMaxSeqByParent(entityName, modelId, parentId);
        List<DynamicObject> memberTrees = new ArrayList<>(members.size());
        List<Tuple<String, Integer, String>> memberList = new ArrayList<>(memberTrees.size());
        for (Map.Entry<String, String> entry : members.entrySet()) {
            seq++;
            DynamicObject memberTree = initCommonDyObject(entityName, modelId, dimId, entry.getKey(), entry.getValue(), parent, seq);
            // A null type falls back to the ordinary non-system member type.
            memberTree.set("issysmember", type == null ? DimMemTypeEnum.UNSYSMEM.getIndex() : type.getIndex());
            memberTree.set("source", source);
            // 自定义维度设置默认数据类型
            if ("bcm_userdefinedmembertree".equals(entityName)) {
                memberTree.set("datatype", DataTypeEnum.DEFAULT.index);
            }
            memberTrees.add(memberTree);
            // Every cube tuple uses the add aggregation sign and the parent's number.
            memberList.add(Tuple.create(entry.getKey(), AggOprtEnum.ADD.getIntSign(), parent.getString("number")));
        }
        // Children, the parent, the modify logs and the cube creation share one new transaction,
        // so a cube failure also undoes the saved rows and logs.
        try (TXHandle th = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(memberTrees.toArray(new DynamicObject[0]));
                if (!parents.isEmpty()) {
                    SaveServiceHelper.save(parents.toArray(new DynamicObject[0]));
                }
                modifyLog(modelId, dimId, members, operateType);
                OlapServiceHelper.batchCreateDimensionMembers(MemberReader.findModelNumberById(modelId), MemberReader.getDimensionNumById(dimId), memberList);
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Builds an unsaved tree row under parent with shared defaults: storage type, add aggregation,
     * leaf flag, the longnumber path and level taken from the parent, and the given dseq. Callers
     * override storage type, aggregation or other fields afterwards as needed.
     */
    private static DynamicObject initCommonDyObject(String entityName, long modelId, long dimId, String number, String name, DynamicObject parent, int seq) {
        DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(entityName);
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimId);
        memberTree.set("number", number);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
        memberTree.set("aggoprt", AggOprtEnum.ADD.sign);
        memberTree.set("isleaf", Boolean.valueOf(true));
        memberTree.set("longnumber", parent.get("longnumber") + "!" + number);
        memberTree.set("level", Integer.valueOf(parent.getInt("level") + 1));
        memberTree.set("parent", parent.getLong("id"));
        memberTree.set("dseq", seq);
        return memberTree;
    }


    /**
     * Reads the highest dseq among the direct children of parentId by sorting descending and
     * taking one row. It returns 1 when there are no children.
     */
    public static int getMaxSeqByParent(String entityName, long modelId, long parentId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "dseq", new QFilter[]{filter}, "dseq desc", 1);
        return docs.size() == 0 ? 1 : docs.get(0).getInt("dseq");
    }

    /**
     * Inserts one log row per map entry, with before name null and after name equal to the entry
     * value, all in a single batch insert; a null operateType means BATCH_CREATE.
     */
    public static void modifyLog(long modelId, long dimension, Map<String, String> members, DimMemberOperateTypeEnum operateType) {
        if (operateType == null) {
            operateType = DimMemberOperateTypeEnum.BATCH_CREATE;
        }
        List<DynamicObject> logs = new ArrayList<>(members.size());
        for (Map.Entry<String, String> entry : members.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension, null, number, name, operateType.getValue(),
                    operateType.getName(), null, name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
            logs.add(modifyLog);
        }
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
    }

    /**
     * @Description 同步变更记录
     * @param entity 组织实体主表
     */
    public static void syncChangeRecord(long modelId, DynamicObject entity) {
        // Pushes an organisation's name, short name and change records to its group of copies. The
        // group is the rows whose copyfrom equals the entity's copyfrom, or equals the entity's
        // own id when its copyfrom is 0.
        QFilter filter = new QFilter("model", "=", modelId);
        long copyfrom = entity.getLong("copyfrom.id");
        filter.and(new QFilter("copyfrom", "=", copyfrom == 0 ? entity.getLong("id") : copyfrom));
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_entitymembertree", "id", filter.toArray());
        List<DynamicObject> nodes = new ArrayList<>(docs.size());
        DynamicObjectCollection bizChangeRds = entity.getDynamicObjectCollection("bizchangerds");
        DynamicObjectCollection nameChangeRds = entity.getDynamicObjectCollection("namechangerds");
        for (DynamicObject doc : docs) {
            // Only ids were queried, so each node is loaded in full one at a time before it is
            // changed.
            DynamicObject node = BusinessDataServiceHelper.loadSingle(doc.getLong("id"), "bcm_entitymembertree");
            node.set("name", entity.getString("name"));
            node.set("simplename", entity.getString("simplename"));
            node.set("modifier", RequestContext.get().getCurrUserId());
            node.set("modifytime", TimeServiceHelper.now());
            DynamicObjectCollection nameRecords = new DynamicObjectCollection();
            // Records are deep-cloned so that each node owns its own entry rows instead of sharing
            // the source's rows.
            nameChangeRds.forEach(s -> nameRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
            node.set("namechangerds", nameRecords);

            // 如果不在同一个父节点下，则不复制业务变更记录
            if (node.getString("parent.number").equals(entity.getString("parent.number"))) {
                DynamicObjectCollection bizRecords = new DynamicObjectCollection();
                bizChangeRds.forEach(s -> bizRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
                node.set("bizchangerds", bizRecords);
            }
            nodes.add(node);
        }
        if (!nodes.isEmpty()) {
            SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @Description 批量新增组织
     * @param modelNum 模型编码
     * @param orgs 组织信息
     */
    public static void batchCreateEntity(String modelNum, List<CreateEntityDTO> orgs) {
        // Creates organisations in the entity tree inside the caller's transaction, because
        // TX.required joins an open one. The first pass validates each org and saves it as a new
        // base node or a share copy, plus any intercompany and my-company side members. The second
        // pass sets controlling orgs. Then the parents are updated and the cube members are
        // created. The share-structure resync is only queued, to run asynchronously outside the
        // transaction.
        logger.startWatch();
        if (CollectionUtils.isEmpty(orgs)) {
            return;
        }

        long modelId = MemberReader.findModelIdByNum(modelNum);
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        List<Tuple<String, Integer, String>> members = new ArrayList<>(orgs.size());
        List<String> pMembers = new ArrayList<>(orgs.size());
        List<Tuple<String, Integer, String>> icMembers = new ArrayList<>(orgs.size());
        List<Tuple<String, Integer, String>> myCompanyMembers = new ArrayList<>(orgs.size());
        // 父节点信息
        List<DynamicObject> parents = new ArrayList<>(16);
        // 当前操作用户ID
        long userId = RequestContext.get().getCurrUserId();
        // The handle is closed in finally; after markRollback in catch, the writes of both passes
        // are not kept.
        TXHandle tx = TX.required();
        try {
            orgs.forEach(org -> {
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and(new QFilter("number", "=", org.getSchemeNum()));
                DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
                if (scheme == null) {
                    throw new KDBizException(ResManager.loadKDString("视图编码不存在。", "MemberServiceHelper_6", "fi-bcm-business", new Object[] {}));
                }
                long schemeId = scheme.getLong("id");
                String number = org.getNumber();
                String name = org.getName();
                String checkMsg = DimensionUtils.checkNumber(number);
                if (checkMsg != null) {
                    throw new KDBizException(checkMsg);
                }
                // The parent must be a non-share node in the org's scheme. It is marked non-leaf
                // and queued once per org, so a parent of several orgs appears several times in
                // the update list.
                DynamicObject parent = getEntity(modelId, schemeId, org.getParentNum());
                if (parent == null) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("当前视图下不存在非共享类型的上级组织[%s]。", "MemberServiceHelper_4", "fi-bcm-business", new Object[] {}),
                            org.getParentNum()));
                } else {
                    parent.set("isleaf", "0");
                    parents.add(parent);
                }
                long pid = parent.getLong("id");
                OrgBizChangeTypeEnum changeType = OrgBizChangeTypeEnum.getEnumByValue(org.getChangeType());
                // Scheme 0 searches the whole model. If a non-share node with this number already
                // exists anywhere, the new node becomes a share copy of it; otherwise a new base
                // node is created.
                DynamicObject entity = getEntity(modelId, 0, number);
                StorageTypeEnum storageType = entity == null ? StorageTypeEnum.STORAGE : StorageTypeEnum.SHARE;
                // A share copy is refused when a node with this number already sits directly under
                // the same parent.
                if (storageType == StorageTypeEnum.SHARE && entityExist(modelId, pid, number)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("组织[%s]已存在。", "MemberServiceHelper_5", "fi-bcm-business", new Object[] {}), number));
                }
                // dseq is the current maximum under the parent plus one; with no children
                // getMaxSeqByParent gives 1, so the first child gets 2.
                int seq = getMaxSeqByParent("bcm_entitymembertree", modelId, pid) + 1;
                Date now = TimeServiceHelper.now();
                Date effectDate = DateTimeUtils.truncateDate(org.getEffectDate());
                // 校验生效日期
                String message = EntityVersioningUtil.checkModelDate(modelId, effectDate);
                // The truncated effective date must pass the model date check; a non-empty message
                // aborts the whole batch.
                if (StringUtils.isNotEmpty(message)) {
                    throw new KDBizException(message);
                }
                // Converts the DTO's aggregation sign to its integer form, used for both the tree
                // row and the cube tuple.
                int aggOprt = AggOprtEnum.getAggOprtEnumBySign(org.getAggoprt()).getIntSign();
                if (storageType == StorageTypeEnum.SHARE) {
                    // A user object holding only the id is set as modifier and creator on the
                    // loaded original before cloning, so the copy carries the current user.
                    DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    modifierDy.set("id", userId);
                    entity.set("modifier", modifierDy);
                    entity.set("creator", modifierDy);
                    // The clone copies the original's fields and collections. Parent, copyfrom,
                    // scheme, storage type, dseq, level, longnumber, times and aggregation are
                    // then overwritten for the new position.
                    DynamicObject shareTree = (DynamicObject) OrmUtils.clone(entity, entity.getDataEntityType(), true, true);
                    shareTree.set("parent", parent);
                    // copyfrom is a stub holding only the original's id; syncChangeRecord later
                    // uses this link to find the copies.
                    DynamicObject copyFrom = new DynamicObject(shareTree.getDynamicObjectType());
                    copyFrom.set("id", entity.getLong("id"));
                    shareTree.set("copyfrom", copyFrom);
                    shareTree.set("cslscheme", parent.getLong("cslscheme.id"));
                    shareTree.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
                    shareTree.set("issysmember", DimMemTypeEnum.INTERFACE.getIndex());
                    shareTree.set("dseq", seq);
                    shareTree.set("level", parent.getInt("level") + 1);
                    shareTree.set("longnumber", parent.get("longnumber") + "!" + number);
                    shareTree.set("modifytime", now);
                    shareTree.set("createtime", now);
                    shareTree.set("aggoprt", aggOprt);
                    // The cloned business history is replaced by a single record with seq 1 for
                    // the requested change type and date; name and currency records stay as they
                    // were cloned.
                    DynamicObjectCollection bizRecords = shareTree.getDynamicObjectCollection("bizchangerds");
                    DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                    bizRecord.set("changetype", changeType.getValue());
                    bizRecord.set("bizeffdate", effectDate);
                    bizRecord.set("bizmodifier", userId);
                    bizRecord.set("bizmodifytime", now);
                    bizRecord.set("seq", 1);
                    bizRecords.clear();
                    bizRecords.add(bizRecord);
                    // The entity part is created or re-saved before the node, so the node's
                    // entitypart id is already set when the node is saved.
                    createEntityPart(shareTree);
                    SaveServiceHelper.save(new DynamicObject[] { shareTree });
                } else {
                    // Only base nodes need a currency; it must resolve through getBDCurrency or
                    // the batch fails.
                    DynamicObject currency = getBDCurrency(org.getCurrency());
                    if (currency == null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("币别[%s]不存在。", "MemberServiceHelper_7", "fi-bcm-business", new Object[] {}), org.getCurrency()));
                    }
                    DynamicObject memberTree = initCommonDyObject("bcm_entitymembertree", modelId, dimId, number, name, parent, seq);
                    memberTree.set("storagetype", storageType.getOIndex());
                    memberTree.set("aggoprt", aggOprt);
                    // These two flag checks run after the row is built but before anything for
                    // this org is saved, so a rejected org writes nothing of its own.
                    if (org.isInnerOrg() && org.isOuterOrg()) {
                        throw new KDBizException(
                                ResManager.loadKDString("不能同时为内外部往来组织。", "MemberServiceHelper_8", "fi-bcm-business", new Object[] {}));
                    }
                    if (org.isIndependentOrg() && StringUtils.isNotEmpty(org.getCtrlOrg())) {
                        throw new KDBizException(
                                ResManager.loadKDString("独立法人不允许设置控股组织。", "MemberServiceHelper_9", "fi-bcm-business", new Object[] {}));
                    }
                    memberTree.set("simplename", org.getSimpleName());
                    memberTree.set("cslscheme", scheme.getLong("id"));
                    memberTree.set("shownumber", number);
                    memberTree.set("issysmember", DimMemTypeEnum.INTERFACE.getIndex());
                    memberTree.set("isclearorg", org.isClearOrg());
                    memberTree.set("isinnerorg", org.isInnerOrg());
                    memberTree.set("isouterorg", org.isOuterOrg());
                    memberTree.set("isindependentorg", org.isIndependentOrg());
                    memberTree.set("description", org.getDescription());
                    memberTree.set("currency", currency.getLong("id"));
                    // Must come after the currency is set, because the seeded currency record
                    // reads the currency from the row.
                    createChangeRecord(memberTree, changeType, effectDate);
                    createEntityPart(memberTree);
                    SaveServiceHelper.save(new DynamicObject[] { memberTree });
                    // 内外部往来组织
                    if (org.isOuterOrg() || org.isInnerOrg()) {
                        DynamicObject ic = createICMember(modelId, number, name, org.isInnerOrg());
                        if (ic != null) {
                            icMembers.add(new Tuple<String, Integer, String>(number, AggOprtEnum.ADD.getIntSign(), org.isInnerOrg() ? "ICEntity" : "ICOEntity"));
                        }
                    }
                    // 我的公司
                    DynamicObject myCompany = createMyCompanyMember(modelId, number, name);
                    // Every new base org also gets a my-company member under MyCompany, unless one
                    // with this number already exists.
                    if (myCompany != null) {
                        myCompanyMembers.add(new Tuple<String, Integer, String>(number, AggOprtEnum.ADD.getIntSign(), "MyCompany"));
                    }
                }
                // Both base and share nodes are queued for the cube under the parent number given
                // in the DTO.
                members.add(new Tuple<String, Integer, String>(number, aggOprt, org.getParentNum()));
                // A combined parent_org member such as P01_A01, created in the cube after the main
                // members.
                pMembers.add(org.getParentNum() + "_" + number);
                // One log row per org, written inside the same transaction.
                modifyLog(modelId, dimId, number, null, name, DimMemberOperateTypeEnum.BATCH_CREATE);
            });
            List<DynamicObject> toUpdate = new ArrayList<>(16);
            // Controlling orgs are resolved in a second pass after every node is saved, so a
            // controlling org created earlier in the same batch can be found.
            orgs.forEach(org -> {
                // 判断控股关系
                if (StringUtils.isNotEmpty(org.getCtrlOrg())) {
                    DynamicObject ctrlOrg = getEntity(modelId, 0, org.getCtrlOrg());
                    if (ctrlOrg == null) {
                        throw new KDBizException(ResManager.loadKDString("控股组织不存在。", "MemberServiceHelper_10", "fi-bcm-business", new Object[] {}));
                    }
                    // The org itself is looked up as the non-share node with this number anywhere
                    // in the model, meaning its base node rather than a share copy.
                    DynamicObject entity = getEntity(modelId, 0, org.getNumber());
                    entity.set("ctrlorg", ctrlOrg.getLong("id"));
                    toUpdate.add(entity);
                }
            });
            if (!toUpdate.isEmpty()) {
                SaveServiceHelper.update(toUpdate.toArray(new DynamicObject[0]));
            }
            // 更新父节点
            if (!parents.isEmpty()) {
                // Parents are updated once, at the end, with their leaf flag cleared.
                SaveServiceHelper.update(parents.toArray(new DynamicObject[0]));
            }
            // 组织成员
            if (!members.isEmpty()) {
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.ENTITY.getNumber(), members);
            }
            // 新增“上级_组织”组合成员
            if (!pMembers.isEmpty()) {
                // Each combined member is created with its own cube call.
                pMembers.forEach(p -> {
                    OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), p);
                });
            }
            // 内外部往来单位
            if (!icMembers.isEmpty()) {
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), icMembers);
            }
            // 我的公司
            if (!myCompanyMembers.isEmpty()) {
                OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.MYCOMPANY.getNumber(), myCompanyMembers);
            }
            // 异步同步共享节点结构
            BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", modelId, dimId));
        } catch (Exception ex) {
            tx.markRollback();
            logger.error("batch create entity fail: " + ThrowableHelper.toString(ex));
            throw new KDBizException(ex.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * @Description 批量修改组织 这个接口组织不支持改编码
     * @param modelNum 模型编码
     * @param orgs 组织实体信息
     */
    public static void batchUpdateEntity(String modelNum, List<UpdateEntityDTO> orgs) {
        // Updates existing organisation nodes found by number, parent number and scheme. For each
        // org it may add a business change record, rewrite the name and its dated record, and
        // rename the matching intercompany and my-company members. It then saves the node, pushes
        // names and records to its copies and writes a log.
        logger.startWatch();
        if (CollectionUtils.isEmpty(orgs)) {
            return;
        }

        long modelId = MemberReader.findModelIdByNum(modelNum);
        Date now = TimeServiceHelper.now();
        // 当前操作用户ID
        long userId = RequestContext.get().getCurrUserId();
        TXHandle tx = TX.required();
        try {
            orgs.forEach(org -> {
                String number = org.getNumber();
                String name = org.getName();
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and(new QFilter("number", "=", org.getSchemeNum()));
                DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
                if (scheme == null) {
                    throw new KDBizException(ResManager.loadKDString("视图编码不存在。", "MemberServiceHelper_6", "fi-bcm-business", new Object[] {}));
                }
                long schemeId = scheme.getLong("id");
                // The node is matched by its own number and parent number within the scheme, and
                // its parent must not be a share node; the error text is filled with the org
                // number.
                DynamicObject entity = getEntityByParent(modelId, schemeId, number, org.getParentNum());
                if (entity == null) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("当前视图下不存在非共享类型的上级组织[%s]。", "MemberServiceHelper_4", "fi-bcm-business", new Object[] {}),
                                    number));
                }
                entity.set("modifier", userId);
                entity.set("modifytime", now);
                Date effectDate = DateTimeUtils.truncateDate(org.getEffectDate());
                // The lookup may yield null; in that case no business record is added.
                OrgBizChangeTypeEnum changeType = OrgBizChangeTypeEnum.getEnumByValue4Rule(org.getChangeType());
                DynamicObjectCollection bizRecords = entity.getDynamicObjectCollection("bizchangerds");
                // The last business record is treated as the current one, so the node must already
                // hold at least one.
                DynamicObject lastBiz = bizRecords.get(bizRecords.size() - 1);
                // A new business record is added only when the type differs from the current one;
                // the same type leaves the history unchanged even if the date differs.
                if (changeType != null && !changeType.getValue().equals(lastBiz.getString("changetype"))) {
                    Date lastEffDate = lastBiz.getDate("bizeffdate");
                    // The new effective date must satisfy DateTimeUtils.dayAfter against the
                    // current record's effective date.
                    if (!DateTimeUtils.dayAfter(effectDate, lastEffDate)) {
                        throw new KDBizException(
                                ResManager.loadKDString("生效日期不能早于上一条记录的生效日期。", "MemberServiceHelper_3", "fi-bcm-business", new Object[] {}));
                    }
                    // The current record is closed on the day before the new effective date, and
                    // the new record continues its seq by one.
                    lastBiz.set("bizexpdate", DateTimeUtils.getDayAround(effectDate, -1));
                    DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                    bizRecord.set("changetype", changeType.getValue());
                    bizRecord.set("bizeffdate", effectDate);
                    bizRecord.set("bizmodifier", userId);
                    bizRecord.set("bizmodifytime", now);
                    bizRecord.set("seq", lastBiz.getInt("seq") + 1);
                    bizRecords.add(bizRecord);
                }
                String beforeName = entity.getString("name");
                String simpleName = org.getSimpleName();
                // An empty simple name in the request keeps the stored one.
                if (StringUtils.isEmpty(org.getSimpleName())) {
                    simpleName = entity.getString("simplename");
                }
                // 名称不相等才会记录变更信息
                if (!beforeName.equals(name) || !Objects.equals(simpleName, entity.getString("simplename"))) {
                    // Only at this point are the new name and simple name written onto the node.
                    entity.set("name", name);
                    entity.set("simplename", simpleName);
                    DynamicObjectCollection record = entity.getDynamicObjectCollection("namechangerds");
                    DynamicObject lastName = record.get(record.size() - 1);
                    Date lastEffDate = lastName.getDate("nameeffdate");
                    // There are three date cases. A date earlier than the last record's fails. The
                    // same day, or an unchanged name where only the simple name differs,
                    // overwrites the last record in place. A later date closes the last record and
                    // appends a new one.
                    if (DateTimeUtils.dayBefore(effectDate, lastEffDate)) {
                        throw new KDBizException(
                                ResManager.loadKDString("生效日期不能早于上一条记录的生效日期。", "MemberServiceHelper_3", "fi-bcm-business", new Object[] {}));
                    } else if (DateTimeUtils.dayEquals(effectDate, lastEffDate) || beforeName.equals(name)) {
                        lastName.set("namerds", name);
                        lastName.set("simplenamerds", simpleName);
                        lastName.set("namemodifier", userId);
                        lastName.set("namemodifytime", now);
                    } else {
                        // The expiry is the day before the new date, but never earlier than the
                        // last record's own effective date.
                        Date expDate = DateTimeUtils.getDayBefore(effectDate);
                        if (expDate.before(lastEffDate)) {
                            expDate = lastEffDate;
                        }
                        lastName.set("nameexpdate", expDate);
                        DynamicObject newRecord = new DynamicObject(lastName.getDynamicObjectType());
                        newRecord.set("namerds", name);
                        newRecord.set("simplenamerds", simpleName);
                        newRecord.set("nameeffdate", effectDate);
                        newRecord.set("namemodifier", userId);
                        newRecord.set("namemodifytime", now);
                        newRecord.set("seq", lastName.getInt("seq") + 1);
                        record.add(newRecord);
                    }
                    // 按组织编码查找对应的往来单位和我的公司成员
                    QFilter memberFilter = new QFilter("model", "=", modelId);
                    // Side members are found by model and org number and are only renamed, never
                    // created here.
                    memberFilter.and(new QFilter("number", "=", number));
                    // 内外部往来单位
                    boolean isInnerOrg = entity.getBoolean("isinnerorg");
                    boolean isOuterOrg = entity.getBoolean("isouterorg");
                    // The intercompany lookup runs only for orgs flagged as inner or outer.
                    if (isInnerOrg || isOuterOrg) {
                        DynamicObject icObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,name,modifier,modifytime", new QFilter[] { memberFilter });
                        if (Objects.nonNull(icObj)) {
                            icObj.set("name", name);
                            icObj.set("modifier", userId);
                            icObj.set("modifytime", TimeServiceHelper.now());
                            SaveServiceHelper.update(icObj);
                        }
                    }
                    // 我的公司
                    DynamicObject myCompanyObj = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id,name,modifier,modifytime", new QFilter[] { memberFilter });
                    if (Objects.nonNull(myCompanyObj)) {
                        myCompanyObj.set("name", name);
                        myCompanyObj.set("modifier", userId);
                        myCompanyObj.set("modifytime", TimeServiceHelper.now());
                        SaveServiceHelper.update(myCompanyObj);
                    }
                }
                // The node is saved even when only the modifier and time changed, and then its
                // copies are synced from it.
                SaveServiceHelper.save(new DynamicObject[] { entity });
                syncChangeRecord(modelId, entity);
                // The log uses EDIT_NAME with the before and after names, even when only business
                // records changed.
                modifyLog(modelId, entity.getLong("dimension.id"), number, beforeName, name, DimMemberOperateTypeEnum.EDIT_NAME);
            });
        } catch (Exception e) {
            tx.markRollback();
            logger.error("batchUpdateEntity fail: " + ThrowableHelper.toString(e));
            throw new KDBizException(e.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * 新建组织时添加名称、业务和币别变更记录
     */
    public static DynamicObject createChangeRecord(DynamicObject memberTree, OrgBizChangeTypeEnum changeType, Date effectDate) {
        // Seeds the three histories of a new node with one record each at seq 1. Each record is
        // effective from effectDate and stamped with the current user and time. Name and simple
        // name are read from the row, so set them before calling. Returns the same row it was
        // given.
        Date nowTime = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        // 名称变更记录
        DynamicObjectCollection nameRecords = memberTree.getDynamicObjectCollection("namechangerds");
        DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
        nameRecord.set("namerds", memberTree.get("name"));
        nameRecord.set("simplenamerds", memberTree.get("simplename"));
        nameRecord.set("nameeffdate", effectDate);
        nameRecord.set("namemodifier", userId);
        nameRecord.set("namemodifytime", nowTime);
        nameRecord.set("seq", 1);
        nameRecords.add(nameRecord);

        DynamicObjectCollection bizRecords = memberTree.getDynamicObjectCollection("bizchangerds");
        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
        // 业务变更记录
        bizRecord.set("changetype", changeType.getValue());
        bizRecord.set("bizeffdate", effectDate);
        bizRecord.set("bizmodifier", userId);
        bizRecord.set("bizmodifytime", nowTime);
        bizRecord.set("seq", 1);
        bizRecords.add(bizRecord);

        // 新建组织时添加币别更改信息
        DynamicObjectCollection currencyRecords = memberTree.getDynamicObjectCollection("currencychangerds");
        DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
        // Reads the currency already set on the row.
        currencyRecord.set("currencyrds", memberTree.getLong("currency"));
        currencyRecord.set("currencyeffdate", effectDate);
        currencyRecord.set("currencymodifier", userId);
        currencyRecord.set("currencymodifytime", nowTime);
        currencyRecord.set("seq", 1);
        currencyRecords.add(currencyRecord);

        return memberTree;
    }

    /**
     * @Description 新增内外部往来单位
     * @param modelId 模型id
     * @param number 编码
     * @param name 名称
     * @param isInner 是否内部
     * @return 新增的成员，已存在或无上级时返回null
     */
    public static DynamicObject createICMember(long modelId, String number, String name, boolean isInner) {
        // Returns null without writing when the number already exists in the model's intercompany
        // tree, or when the ICEntity or ICOEntity parent is missing. Otherwise it saves a leaf
        // under that parent at once.
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);
        if (QueryServiceHelper.exists("bcm_icmembertree", new QFilter[] { mFilter, nFilter })) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", isInner ? "ICEntity" : "ICOEntity");
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache("bcm_icmembertree", "id,number,name,longnumber,dimension.id,level,isleaf",
                new QFilter[] { mFilter, filter });
        if (Objects.isNull(parent)) {
            return null;
        }
        int seq = getMaxSeqByParent("bcm_icmembertree", modelId, parent.getLong("id"));
        long dimId = parent.getLong("dimension.id");
        DynamicObject memberTree = initCommonDyObject("bcm_icmembertree", modelId, dimId, number, name, parent, seq);
        // Replaces the storage-type default from initCommonDyObject with the unshare value.
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("dimension", dimId);
        SaveServiceHelper.save(new DynamicObject[] { memberTree });
        return memberTree;
    }

    /**
     * @Description 新增我的公司
     * @param modelId 模型id
     * @param number 编码
     * @param name 名称
     * @return 新增的成员，已存在或无上级时返回null
     */
    public static DynamicObject createMyCompanyMember(long modelId, String number, String name) {
        // Follows the same pattern as createICMember, using the MyCompany parent of the my-company
        // tree.
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);
        if (QueryServiceHelper.exists("bcm_mycompanymembertree", new QFilter[] { mFilter, nFilter })) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", "MyCompany");
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache("bcm_mycompanymembertree", "id,number,name,longnumber,dimension.id,level,isleaf",
                new QFilter[] { mFilter, filter });
        if (Objects.isNull(parent)) {
            return null;
        }
        int seq = getMaxSeqByParent("bcm_mycompanymembertree", modelId, parent.getLong("id"));
        long dimId = parent.getLong("dimension.id");
        DynamicObject memberTree = initCommonDyObject("bcm_mycompanymembertree", modelId, dimId, number, name, parent, seq);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("dimension", dimId);
        SaveServiceHelper.save(new DynamicObject[] { memberTree });
        return memberTree;
    }

    /**
     * Finds the non-share org node with this number, limited to the scheme unless scheme is 0. The
     * first query returns only the id, then the node is loaded in full; returns null when there is
     * none.
     */
    public static DynamicObject getEntity(long modelId, long scheme, String number) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        if (scheme != 0) {
            filter.and(new QFilter("cslscheme", "=", scheme));
        }
        filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", filter.toArray());
        if (entity != null) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(entity.getLong("id")), "bcm_entitymembertree");
        }
        return null;
    }

    /**
     * Loads a currency by number through the cache, only when its status and enable fields equal
     * the fixed values checked here; returns null otherwise.
     */
    public static DynamicObject getBDCurrency(String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number,name", filter.toArray());
    }

    /**
     * Works like getEntity but also matches the parent's number and always filters by scheme; the
     * share exclusion applies to the parent, not to the node itself.
     */
    public static DynamicObject getEntityByParent(long modelId, long scheme, String number, String parentNum) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        filter.and(new QFilter("parent.number", "=", parentNum));
        filter.and(new QFilter("cslscheme", "=", scheme));
        filter.and(new QFilter("parent.storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", filter.toArray());
        if (entity != null) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(entity.getLong("id")), "bcm_entitymembertree");
        }
        return null;
    }

    /**
     * Returns true when any node, share or not, with this number is a direct child of parentId in
     * the model.
     */
    public static boolean entityExist(long modelId, long parentId, String number) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        filter.and(new QFilter("number", "=", number));
        return QueryServiceHelper.exists("bcm_entitymembertree", filter.toArray());
    }

    /**
     * Creates or refreshes a tree row's entity part. A new part gets a generated global id, while
     * an existing one is reloaded in full. The row's outer-org flag and account type are then
     * copied onto it, the row points at its id, and the part is saved immediately, ahead of the
     * row.
     */
    public static void createEntityPart(DynamicObject dyTree) {
        DynamicObject part = dyTree.getDynamicObject("entitypart");
        if (part == null) {
            part = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
            part.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            part = BusinessDataServiceHelper.loadSingle(Long.valueOf(part.getLong("id")), "bcm_entitymemberpart");
        }
        part.set("isouterorg", dyTree.getBoolean("isouterorg"));
        part.set("accounttype", dyTree.get("accounttype"));
        dyTree.set("entitypart", part.getLong("id"));
        BusinessDataWriter.save(part.getDataEntityType(), new DynamicObject[] { part });
    }


    /**
     * Inserts a single log row for one member, recording both the before and the after name.
     */
    public static void modifyLog(long modelId, long dimension, String number, String beforeName, String name, DimMemberOperateTypeEnum operateType) {
        DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension, null, number, name, operateType.getValue(),
                operateType.getName(), beforeName, name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
    }

}
