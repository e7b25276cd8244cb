/*
 * Static helpers for task records and the rows that hang off them: user tasks, user task infos,
 * template activities, exception templates and rows of the task distribution scope. One group of
 * methods changes record state: begin or suspend, set a status, reset progress, or delete a record
 * with everything tied to it inside one new transaction. A second group turns a template's
 * dimension range into base-member org ids and stores them as distribution rows under a group id
 * that deleteDisList later clears. A third group resolves which report templates apply to each
 * org: it takes the activity's template entries, removes exception templates and can expand cycle
 * tables into their templates. getUserTaskReportProgress builds on that third group and counts
 * complete and committed reports for each user task. The class holds no state, so every call reads
 * the database again.
 */
package kd.fi.bcm.business.taskmanage.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * Holds no fields; every method is static and goes through the platform service helpers on each
 * call.
 */
public class TaskRecordServiceHelper {


    /**
     * @Description 任务开始或者中断
     */
    public static TaskRecordModel beginRecord(Long taskRecordId, boolean begin) {
        // Loads only the fields this method reads or writes, so the later update touches just
        // status and modifytime.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "bcm_taskrecord", "id,status,begintime,endtime,scheduleid,modifytime");

        String status = record.getString("status");
        // Stays empty when the request changes nothing: beginning a record that is not suspended,
        // or suspending one that already is.
        String newStatus = "";
        /**
         * 已暂停状态任务，本次为开始，则状态改为 进行中
         * 未暂停状态任务，本次为暂停，则状态改为 已暂停
         */
        if (begin && Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())) {
            newStatus = TaskReocrdStatusEnum.RUNNING.getValue();
        } else if (!begin && !Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())) {
            newStatus = TaskReocrdStatusEnum.SUSPEND.getValue();
        }
        // Only a real transition is saved, so repeating the same call does not change modifytime.
        if (StringUtils.isNotEmpty(newStatus)) {
            record.set("status", newStatus);
            record.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.update(record);
        }

        // Built from the loaded object whether or not it was updated, so the caller always sees
        // the current status.
        return TaskRecordModel.dynObjToTaskRecordModel(record);
    }


    /**
     * @Description 按开始时间查询运行中的任务，可分页
     */
    public static Tuple<List<TaskRecordModel>, Integer, Integer> queryTaskRecordByApi(Date beginDate, Date endDate, Integer pageIndex, Integer pageSize) {
        // Includes the filter member entry fields so the returned models carry each record's
        // dimension members.
        String selectProperties = "id,model,tasktemplate.name,filtermemberentry.dimension,filtermemberentry.member,endtime,begintime";
        // beginDate is a required lower bound; endDate is optional and inclusive when given.
        QFilter filter = new QFilter("begintime", ">=", beginDate);
        if (null != endDate) {
            filter.and("begintime", "<=", endDate);
        }
        /**运行中的任务才查询**/
        filter.and("status", "=", TaskReocrdStatusEnum.RUNNING.getValue());
        // Both totals stay null unless paging is requested, so the tuple's second and third parts
        // are null for an unpaged call.
        Integer totalSize = null;
        Integer totalPage = null;

        /**如果上送了分页索引和分页数据量，则要求查询总数**/

        DynamicObject[] dynas;
        if (null != pageIndex && null != pageSize) {
            // The count uses the same filter as the page load, so the totals match the rows that
            // can be paged.
            DynamicObject total = QueryServiceHelper.queryOne("bcm_taskrecord","count(1)", filter.toArray());
            totalSize = total.getInt(0);
            // Ceiling division: 25 rows at pageSize 10 gives 25 % 10 = 5, so 2 + 1 = 3 pages; 20
            // rows gives exactly 2. A pageSize of zero throws ArithmeticException here.
            totalPage = totalSize % pageSize == 0 ? (totalSize / pageSize) : (totalSize / pageSize + 1);
            // Passes pageIndex - 1, so callers count pages from 1.
            dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(), "begintime", pageIndex - 1, pageSize);
        }else{
            dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(), "begintime");
        }
        // Both branches order by begintime, so paged and unpaged results come back in the same
        // order.
        return Tuple.create(TaskRecordModel.dynObjToTaskRecordModel(dynas),totalSize,totalPage);
    }


    /**
     * @Description 删除任务
     */
    public static Set<String> deleteTaskRecord(Set<Long> recordIds) {
        // The same builder serves the lookup here and the final bcm_taskrecord delete inside the
        // transaction.
        QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_taskrecord",
                "id,tasktemplate,scheduleid,model", qfBuilder.toArray());

        // These template ids drive the deletion of the templates themselves, their activities and
        // the exception rows of their report activities.
        Set<Long> taskTemplateIds = records.stream().map(rec -> rec.getLong("tasktemplate")).collect(Collectors.toSet());

        // User task ids are collected before the transaction because their info rows are deleted
        // by usertask id, and after that delete the ids could no longer be queried.
        Set<Long> usertaskIds = QueryServiceHelper.query("bcm_usertask", "id",
                new QFilter("taskrecord", "in", recordIds).toArray()).stream().map(rec -> rec.getLong("id")).collect(Collectors.toSet());

        /** 查出关联的数据填报任务行id **/
        Set<Long> reportActivityIds = QueryServiceHelper .query("bcm_tasktplactivity", "id",
                new QFBuilder("tasktemplate", "in", taskTemplateIds).add("type", "=", TaskActivityTypeEnum.Report.getType()).toArray())
                .stream().map(rec -> rec.getLong("id")).collect(Collectors.toSet());

        // Blank schedule ids are skipped; the set is returned so the caller can deal with the
        // records' schedules.
        Set<String> scheduleIds = records.stream().filter(rec -> StringUtils.isNotEmpty(rec.getString("scheduleid")))
                .map(rec -> rec.getString("scheduleid")).collect(Collectors.toSet());

        // A new transaction makes every delete below commit together or not at all, whatever
        // transaction the caller is in.
        try (TXHandle txhandle = TX.requiresNew()) {
            try {
                // Children are deleted before parents: infos, then user tasks, then records, then
                // activities and templates, then the exception rows keyed by the activity ids
                // captured earlier.
                DeleteServiceHelper.delete("bcm_usertaskinfo", new QFilter("usertask", "in", usertaskIds).toArray());
                DeleteServiceHelper.delete("bcm_usertask", new QFilter("taskrecord", "in", recordIds).toArray());
                DeleteServiceHelper.delete("bcm_taskrecord", qfBuilder.toArray());
                DeleteServiceHelper.delete("bcm_tasktplactivity", new QFilter("tasktemplate", "in", taskTemplateIds).toArray());
                DeleteServiceHelper.delete("bcm_tasktemplate", new QFilter("id", "in", taskTemplateIds).toArray());
                DeleteServiceHelper.delete("bcm_taskrecord_tplentity", new QFilter("activity", "in", reportActivityIds).toArray());
                // 删除行权限实体
                PermClassEntityHelper.deleteEntities(recordIds.stream().collect(Collectors.toList()), records.get(0).getLong("model"));
            } catch (Throwable ex) {
                // Any failure inside the block rolls back all deletes, including the permission
                // cleanup, which takes the model of the first queried record (and so throws when
                // no record matched). The original exception is rethrown wrapped in a
                // KDBizException that carries its message.
                txhandle.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
        // Reached only after a successful commit.
        return scheduleIds;
    }


    /**
     * @Description 获取任务对象
     */
    public static DynamicObject[] loadTaskRecords(Set<Long> recordIds) {
        // Loads full business objects rather than a plain query, so modifyTaskRecordStatus and
        // resetTaskRecord can change and save them. totalnum and finishnum are included for the
        // completion check.
        QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
        return BusinessDataServiceHelper.load("bcm_taskrecord",
                "id,status,begintime,endtime," +
                        "isforceclose,scheduleid,totalnum,finishnum,startmode,modifytime", qfBuilder.toArray());
    }


    /**
     * @Description 修改任务状态
     */
    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        for (DynamicObject record : records) {
            record.set("modifytime", TimeServiceHelper.now());
            // Finished means the counts are equal. For example 5 of 5 is finished, and so is 0 of
            // 0.
            boolean isFinish = record.getInt("totalnum") == record.getInt("finishnum");
            // Only a RUNNING request is promoted to COMPLETE when finished; every other status is
            // written exactly as given.
            record.set("status", (statusEnum == TaskReocrdStatusEnum.RUNNING && isFinish) ? TaskReocrdStatusEnum.COMPLETE.getValue() : statusEnum.getValue());
            // begintime is stamped only on the first start, so resuming a suspended record keeps
            // its original start time.
            if (statusEnum == TaskReocrdStatusEnum.RUNNING && null == record.get("begintime")) {
                record.set("begintime", TimeServiceHelper.now());
            }
        }
        // One batch update after all records are changed in memory.
        SaveServiceHelper.update(records);
    }

    /**
     * @Description 重置指定任务的进度和任务状态
     * 1.任务的进度改成0
     * 2.用户任务的进度改成0，有首个事项的改为进行中并指向该事项
     * 3.任务事项执行中首个事项改为进行中，其余改为待处理
     */
    public static void resetTaskRecord(Set<Long> recordIds) {
        // Only finishnum is reset on the record itself; its status is left as it is.
        DynamicObject[] recordDyns = loadTaskRecords(recordIds);
        for (DynamicObject e : recordDyns) e.set("finishnum", 0);

        DynamicObject[] usertaskDyns = BusinessDataServiceHelper.load("bcm_usertask",
                "id,taskrecord,status,activity,finishnum", new QFilter("taskrecord", "in", recordIds).toArray());
        // The primary key is cast to Long; the ids select the info rows below.
        Set<Long> usertaskIds = Arrays.stream(usertaskDyns).map(rec -> (Long) rec.getPkValue()).collect(Collectors.toSet());

        // executeseq gives each info row's position within its user task, and activity is pointed
        // at by the user task.
        DynamicObject[] usertaskinfoDyns = BusinessDataServiceHelper.load("bcm_usertaskinfo", "id,usertask,status,activity,executeseq",
                new QFilter("usertask", "in", usertaskIds).toArray());

        // user task id to activity id of its info row with executeseq 1; if several rows have seq
        // 1, the last one read wins.
        Map<Long, Long> currentActivityIdMap = new HashMap<>(usertaskDyns.length); // 存储当前处于进行中状态的任务事项id
        for (DynamicObject e : usertaskinfoDyns) {
            String status = TaskStatusEnum.READY.getCode();
            // Only the first activity in sequence becomes PROCESSING; every other info row goes
            // back to READY.
            if (e.getInt("executeseq") == 1) {
                status = TaskStatusEnum.PROCESSING.getCode();
                currentActivityIdMap.put(e.getLong("usertask.id"), e.getLong("activity.id"));
            }
            e.set("status", status);
        }
        // A user task without a seq-1 info row gets only its finishnum reset; its status and
        // current activity stay unchanged.
        for (DynamicObject e : usertaskDyns) {
            e.set("finishnum", 0);
            Long currentActivityId = currentActivityIdMap.get((Long) e.getPkValue());
            if (null != currentActivityId) {
                e.set("status", TaskStatusEnum.PROCESSING.getCode());
                e.set("activity", currentActivityId);
            }
        }

        // The three saves share one new transaction, so a failure leaves records, user tasks and
        // infos all unreset.
        try (TXHandle txhandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(recordDyns);
                SaveServiceHelper.save(usertaskDyns);
                SaveServiceHelper.save(usertaskinfoDyns);
            } catch (Throwable ex) {
                txhandle.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
    }


    /**
     * Removes every distribution scope row that createDisList wrote under this group id.
     */
    public static void deleteDisList(String groupId) {
        // Raw SQL on the BCM route deletes by the fgroupid column directly, without loading
        // entities.
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_taskcreate_dis where fgroupid = ? ",
                new SqlParameter[]{new SqlParameter(":fgroupid", 1, groupId)});
    }

    /**
     * @return: 生成范围内的orgIds
     * @Description 按任务模版配置的任务发起范围生成范围集合，这里只能是单维度
     */
    public static Set<Long> getRangeOrgIdsByDisDim(TaskTemplateModel taskTemplateModel) {
        // The model id scopes both the DimensionScope resolution and the later base-member
        // conversion.
        Long modelId = taskTemplateModel.getModelId();
        Dimension dimension = getDimensionByTaskTemplate(taskTemplateModel);
        // No dimension means the template is not set up for entity-tree distribution or has no
        // range entries, so the scope is empty.
        if (null == dimension) {
            return Collections.emptySet();
        }
        // Member or property id mapped to range code; each entry can add up to two keys, and a
        // repeated id keeps the range written last.
        Map<Long, Integer> collect = new HashMap<>(16);
        for (TaskTemplateDisdimEntry disEntry : taskTemplateModel.getTaskTemplateDisdim()) {
            //在维度范围内
            buildDimemMap(disEntry.getMemberid(), disEntry.getPropertyvalue(), disEntry.getRange(), collect);
        }
        // DimensionScope expands each id and range pair into the member ids it covers.
        DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, collect);
        // The resolved ids are then mapped to the base members of the dimension before being
        // returned.
        Set<Long> orgIds = dimensionScope.getResolveScopeIds();
        // 改成对应维度的基类成员
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    /**
     * @return: 生成范围内的orgIds
     * @Description 按任务模版配置的任务发起范围生成范围集合，这里只能是单维度
     */
    public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension, Long memberId, Long propertyValue, int range) {
        // Same resolution as the template overload, but for a single member and property pair.
        Map<Long, Integer> collect = new HashMap<>(4);
        buildDimemMap(memberId, propertyValue, range, collect);
        DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, collect);
        Set<Long> orgIds = dimensionScope.getResolveScopeIds();
        // 改成对应维度的基类成员
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }


    /**
     * @return: 生成范围内的orgIds
     * @Description 按任务模版配置的任务发起范围生成范围集合，这里只能是单维度
     */
    public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension, TaskRecordTplModel tplModel) {
        // The entity and range are stored as strings in the tpl model; non-numeric values throw
        // NumberFormatException from the parsing.
        Set<Long> orgIds = getRangeOrgIdsByDisDim(modelId,dimension, Long.valueOf(tplModel.getEntity()), tplModel.getPropertyvalue(), Integer.parseInt(tplModel.getRange()));
        return orgIds;
    }

    /**
     * @Description 把成员和属性值按范围放入维度范围集合
     */
    public static void buildDimemMap(Long memberId, Long propertyValue, int range, Map<Long, Integer> collect) {
        // Null or non-positive ids are ignored, so passing 0 or null for either value adds nothing
        // for it.
        if (null != memberId && memberId > 0) {
            //在维度范围内
            collect.put(memberId, range);
        }
        // 属性值，可空
        if (null != propertyValue && propertyValue > 0) {
            // The property value gets the same range as the member. If both ids are equal they
            // collapse into one key.
            collect.put(propertyValue, range);
        }
    }


    /**
     * @Description 根据任务模版获取维度数据
     */
    public static Dimension getDimensionByTaskTemplate(TaskTemplateModel taskTemplateModel) {
        // Returns a dimension only when the distribution dimension is the entity member tree and
        // at least one range entry exists.
        List<TaskTemplateDisdimEntry> taskTemplateDisdim = taskTemplateModel.getTaskTemplateDisdim();
        // 当前只是单维度(实体)过滤
        if (Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), taskTemplateModel.getDisdimensionentity())
                && !CollectionUtils.isEmpty(taskTemplateDisdim)) {
            // Only the first entry's dimension id is read; the other entries are assumed to use
            // the same dimension.
            return getDimension(taskTemplateDisdim.get(0).getDisdimensionid());
        }
        return null;
    }


    public static Dimension getDimension(Long dimensionId) {
        // Queries by id only, so the result has at most one row.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
                "shortnumber,id,dseq,membermodel,issysdimension," +
                        "name,number,fieldmapped",new QFilter("id","=",dimensionId).toArray());
        // An unknown id gives null, which callers such as getRangeOrgIdsByDisDim treat as an empty
        // scope.
        if(dimensions.isEmpty()) return null;
        DynamicObject dyDimension = dimensions.get(0);
        Dimension dimension = new Dimension(dyDimension);
        // Sequence and member model are set explicitly from the row after construction.
        dimension.setSeq(dyDimension.getInt("dseq"));
        dimension.setMembermodel(dyDimension.getString("membermodel"));
        return  dimension;
    }



    /**
     * @Description 根据模版生成对应的范围集合
     */
    public static void createDisList(TaskTemplateModel taskTemplateModel, String groupId) {
        Set<Long> orgIds = getRangeOrgIdsByDisDim(taskTemplateModel);
        // An empty scope writes no rows, so deleteDisList for this group later finds nothing.
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        List<DynamicObject> insertList = new ArrayList<>(orgIds.size());
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        Long modelId = taskTemplateModel.getModelId();
        for (Long orgId : orgIds) {
            // Number, name and leaf flag come from the cached entity member tree rather than a
            // database query.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
            dyn.set("member", orgId);
            dyn.set("number", orgNode.getNumber());
            dyn.set("name", orgNode.getName());
            // Stored as the string "1" for a non-leaf node and "0" for a leaf.
            dyn.set("isnotleaf", !orgNode.isLeaf() ? "1" : "0");
            // The template column receives getComeFrom() of the model, not its own id.
            dyn.set("tasktemplate", taskTemplateModel.getComeFrom());
            dyn.set("creator", userId);
            dyn.set("createtime", now);
            // The shared groupId marks these rows as one batch that deleteDisList removes
            // together.
            dyn.set("groupid", groupId);
            insertList.add(dyn);
        }
        // This empty object exists only to supply the entity type; BusinessDataWriter.save then
        // inserts the whole list in one call.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
        BusinessDataWriter.save(dyn.getDynamicObjectType(), insertList.toArray(new DynamicObject[0]));
    }


    /**
     * Exception rows name templates excluded for a given org and activity within the model.
     */
    private static DynamicObjectCollection queryExceptiontpl(Long modelId, Set<Long> activityIds, Set<Long> orgIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("activity", "in", activityIds);
        filter.and("entity", "in", orgIds);
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord_tplentity", "id,activity,entity,template", filter.toArray());
        return list;
    }


    /**
     * @return: 组织id => 例外处理的模板id集合
     * @Description 获取指定任务事项的例外处理表
     */
    public static Map<Long, Set<Long>> getExceptiontpl(Long modelId, Long activityId, Set<Long> orgIds) {
        // For example, rows (org 1, tpl 10), (org 1, tpl 11) and (org 2, tpl 10) give {1: {10,
        // 11}, 2: {10}}. Orgs without exception rows are missing from the map, not mapped to an
        // empty set.
        DynamicObjectCollection list = queryExceptiontpl(modelId, Sets.newHashSet(activityId), orgIds);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        return list.stream().collect(Collectors.groupingBy(e -> e.getLong("entity"))).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().stream().map(v -> v.getLong("template")).collect(Collectors.toSet())));
    }

    /**
     * @Description 获取任务模版
     */

    public static Pair<Boolean, List<Long>> getTaskRecordTemplateIds(Long modelId, Long orgId, Long userTaskInfoId, boolean toTemplateByCycle) {

        // The user task info supplies the activity and, through its user task, the task record.
        UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(userTaskInfoId);
        // The cycle-table flag returned here comes from the activity model, while the overload
        // below decides on conversion using the record's template entries.
        boolean isCycletable = TaskTemplateActModel.dynToModel(Long.valueOf(userTaskInfoModel.getActivity()))
                .isCycletable();
        Map<Long, List<Long>> org2Template = getTaskRecordTemplateIds(modelId, Sets.newHashSet(orgId), Long.valueOf(userTaskInfoModel.getUserTaskModel().getTaskrecord()),
                Long.valueOf(userTaskInfoModel.getActivity()), toTemplateByCycle);
        // An org that ends up without templates gets an empty list.
        return Pair.onePair(isCycletable, org2Template.getOrDefault(orgId, Collections.emptyList()));
    }

    /**
     * @param taskrecordId : 任务id
     * @Description 获取任务模版
     */
    public static Map<Long, List<Long>> getTaskRecordTemplateIds(Long modelId, Set<Long> orgIds, Long taskrecordId, Long activityId, boolean toTemplateByCycle) {
        // An empty org set returns an empty map before any query is made.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        // p1 is the cycle-table flag of the activity's first template entry in this record; p2
        // holds every template id configured for that activity.
        Pair<Boolean, List<Long>> pair = getActTemplateentryByRecord(taskrecordId, activityId);

        List<Long> allTemplateIds = pair.p2;

        if (CollectionUtils.isEmpty(allTemplateIds)) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> templateIdsByOrgMap = new HashMap<>(orgIds.size());
        Map<Long, Set<Long>> exceptiontplMap = getExceptiontpl(modelId, activityId, orgIds);

        for (Long orgId : orgIds) {
            // Each org gets its own copy, so removing one org's exceptions leaves the shared list
            // untouched.
            List<Long> templateIdsByOrg = Lists.newArrayList(allTemplateIds);
            if (exceptiontplMap.containsKey(orgId)) {
                templateIdsByOrg.removeAll(exceptiontplMap.get(orgId));
            }
            // When the activity's entries are cycle tables and the caller wants report templates,
            // the ids are read as cycle table ids and replaced by their templates, flattened and
            // deduplicated. For example, cycle tables 5 → {10, 11} and 6 → {11} give [10, 11].
            // Without conversion the list may still hold cycle table ids.
            if (pair.p1 && toTemplateByCycle && CollectionUtils.isNotEmpty(templateIdsByOrg)) {
                // 只能是转换
                Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId,
                        templateIdsByOrg.stream().collect(Collectors.toSet()));
                templateIdsByOrg = cycleMap.entrySet().stream().flatMap(e -> e.getValue().stream()).distinct().collect(Collectors.toList());
            }
            // Every requested org gets an entry, even when all its templates were excluded.
            templateIdsByOrgMap.put(orgId, templateIdsByOrg);
        }
        return templateIdsByOrgMap;
    }


    /**
     * @return: 第一个map的key是模板id，value是上报组织id集合
     * @Description 通过任务模版获取报表与任务组织对应关系，表不存在异常中不存在
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfUserTask(Long modelId, Set<Long> templateIds, Set<Long> orgIds, Map<String, Object> params) {
        // params must contain usertaskinfoId and toTemplateByCycle; a missing toTemplateByCycle
        // throws NullPointerException when the Boolean is unboxed.
        Long userTaskInfoId = (Long) params.get("usertaskinfoId");
        boolean toTemplateByCycle = (Boolean) params.get("toTemplateByCycle");
        // Each early return maps every requested template to an empty org set, so callers always
        // get one key per template.
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(orgIds) || !LongUtil.isvalidLong(userTaskInfoId)) {
            // 没有上报组织，那就不存在上报任务。
            return templateIds.stream().collect(Collectors.toMap(id -> id, id -> Collections.emptySet()));
        }

        UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(userTaskInfoId);
        Long taskrecordId = userTaskInfoModel.getUserTaskModel().getTaskrecord();
        Long activityId = userTaskInfoModel.getActivity();
        // Only user tasks of the given orgs that belong to this info's task record are loaded.
        List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, orgIds, Sets.newHashSet(taskrecordId));
        // 实际任务中不存在。
        if (CollectionUtils.isEmpty(usertaskList)) {
            return templateIds.stream().collect(Collectors.toMap(id -> id, id -> Collections.emptySet()));
        }
        // user task id mapped to the org it reports for, used to turn user task keys back into
        // orgs.
        Map<Long, Long> usertaskId2Org = usertaskList.stream().collect(Collectors.toMap(u -> u.getId(), u -> u.getMember()));
        // Keys are the user tasks that actually contain this report activity.
        Map<Long, List<Long>> usertaskActMap = UserTaskHelper.queryUserTaskReportAct(usertaskId2Org.keySet(), Sets.newHashSet(activityId), null);

        if (usertaskActMap.isEmpty()) {
            // 实际任务中不存在。
            return templateIds.stream().collect(Collectors.toMap(id -> id, id -> Collections.emptySet()));
        }
        // Narrows orgIds to orgs whose user task includes the activity, so other orgs cannot be
        // linked to any template.
        orgIds = usertaskActMap.keySet().stream().map(id -> usertaskId2Org.get(id)).collect(Collectors.toSet());
        Map<Long, List<Long>> org2Template = TaskRecordServiceHelper.getTaskRecordTemplateIds(modelId, orgIds, taskrecordId, activityId, toTemplateByCycle);
        Map<Long, Set<Long>> template2Org = new HashMap<>(templateIds.size());
        // Inverts org to templates into template to orgs. For example, {A: [10, 11], B: [11]} with
        // templates {10, 11, 12} gives {10: {A}, 11: {A, B}, 12: {}}.
        for (Long templateId : templateIds) {
            template2Org.computeIfAbsent(templateId, v -> Sets.newHashSet());
            for (Map.Entry<Long, List<Long>> e : org2Template.entrySet()) {
                if (e.getValue().contains(templateId)) {
                    template2Org.get(templateId).add(e.getKey());
                }
            }
        }
        return template2Org;
    }

    /**
     * @Description 获取任务记录事项（任务里面的每个任务事项）
     *
     */
    public static Pair<Boolean, List<Long>> getActTemplateentryByRecord(Long taskrecordId, Long activityId) {
        // One row per template entry of the record, narrowed to the activity when a valid activity
        // id is given.
        DynamicObjectCollection list = queryTaskRecordTemplateIds(Sets.newHashSet(taskrecordId), activityId);
        // The flag is read from the first row only, and is false when there are no rows.
        Boolean iscycletable = CollectionUtils.isNotEmpty(list) && list.get(0).getBoolean("acttemplateentry.iscycletable");
        List<Long> templateIds = new ArrayList<>(list.size());
        for (DynamicObject e : list) {
            templateIds.add(e.getLong("acttemplateentry.template"));
        }
        return Pair.onePair(iscycletable, templateIds);
    }


    /**
     * @Description 获取任务记录事项（任务里面的每个任务事项）
     *
     */
    public static DynamicObjectCollection queryTaskRecordTemplateIds(Collection<Long> taskRecordIds, Long activityId) {
        // Selecting entry fields flattens the result: a record yields one row per
        // acttemplateentry.
        String selectProperties = "id,acttemplateentry.activity,acttemplateentry.iscycletable,acttemplateentry.template";
        QFilter filter = new QFilter("id", "in", taskRecordIds);
        // A null or invalid activityId leaves the filter on record ids only, which returns the
        // entries of all activities.
        if (LongUtil.isvalidLong(activityId)) {
            filter.and("acttemplateentry.activity", "=", activityId);
        }
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_taskrecord", selectProperties, filter.toArray());
        return dyns;
    }


    /**
     * @Description 获取活动是否报表循环表分发
     *
     */
    public static MultiKeyMap getActCyclableByRecord(Set<Long> taskRecordIds) {
        // Keys are (record id, activity id) and the value is the cycle-table flag; a later row for
        // the same pair overwrites the earlier one.
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        DynamicObjectCollection dyns = queryTaskRecordTemplateIds(taskRecordIds, null);
        for(DynamicObject dyn : dyns) {
            multiKeyMap.put(dyn.getLong("id"), dyn.getLong("acttemplateentry.activity"), dyn.getBoolean("acttemplateentry.iscycletable"));
        }
        return multiKeyMap;
    }

    /**
     * @Description 判断按已知维度过滤后是否存在合并类型任务模版的任务，存在则返回true
     */
    public static boolean existDimByMergeTask(Long modelId, Map<String, Long> dimMap) {

        // Only records whose template type is MERGE are considered, and UserTaskHelper applies the
        // dimension values from dimMap on top.
        QFilter filter = new QFilter("tasktemplate.type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode());
        Set<Long> taskrecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap, filter);
        return CollectionUtils.isNotEmpty(taskrecordIds);
    }

    /**
     * @return: [Organization],[activity] = >set<templateIds>
     * @Description 获取例外处理表
     *
     */
    public static MultiKeyMap getExceptiontpl(Long modelId, Set<Long> activityIds, Set<Long> orgIds) {
        // Same data as the map overload above, keyed by (org, activity) so several activities can
        // be looked up at once.
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        DynamicObjectCollection list = queryExceptiontpl(modelId, activityIds, orgIds);
        list.forEach(e -> {
            Long entityId = e.getLong("entity");
            Long activityId = e.getLong("activity");
            // Creates the set on the first row for each pair, so several templates per pair
            // accumulate in one set.
            if (!multiKeyMap.containsKey(entityId, activityId)) {
                multiKeyMap.put(entityId, activityId, new HashSet(8));
            }
            ((Set) multiKeyMap.get(entityId, activityId)).add(e.getLong("template"));
        });
        return multiKeyMap;
    }


    /**
     * Returns, for each user task id, a tuple of (report count after version filtering,
     * complete-or-committed count, committed count).
     */
    public static Map<Long, Tuple<Integer, Integer, Integer>> getUserTaskReportProgress(TaskRecordModel taskRecord, Map<Long, Long> usertaskAndOrgIds) {
        Long modelId = taskRecord.getModelId();
        // The filter members must include Scenario, Year and Period; p1 is the member id, and a
        // missing dimension throws NullPointerException.
        Map<String, Tuple<Long, String, String>> filterMember = taskRecord.getFilterMemberInfo(false);

        Long scenarioId = filterMember.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = filterMember.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = filterMember.get(SysDimensionEnum.Period.getNumber()).p1;
        Set<Long> usertaskIds = usertaskAndOrgIds.keySet();
        // Distinct org ids, used to batch the exception and status queries.
        Set<Long> orgIds = usertaskAndOrgIds.values().stream().collect(Collectors.toSet());
        Map<Long, Tuple<Integer, Integer, Integer>> progressMap = new HashMap<>(usertaskIds.size());

        // 查出循环表，报表关系
        DynamicObjectCollection dyns = TaskRecordServiceHelper.queryTaskRecordTemplateIds(Collections.singletonList(taskRecord.getId()), null);
        // A record without template entries yields an empty map. The activity-to-templates map
        // built next takes the cycle flag from each activity's first entry.
        if(CollectionUtils.isEmpty(dyns)) return  progressMap;

        // 记录任务活动id对应的模板id集合和是否循环
        Map<Long, Pair<Boolean, List<Long>>> actTplMap = dyns.stream().collect(Collectors.groupingBy(
                e -> e.getLong("acttemplateentry.activity")))
                .entrySet().stream().collect(Collectors.toMap(e -> e.getKey(),
                e -> Pair.onePair(e.getValue().get(0).getBoolean("acttemplateentry.iscycletable"),
                        e.getValue().stream().map(v -> v.getLong("acttemplateentry.template")).collect(Collectors.toList()))));

        // 获取每个用户任务的报表活动集合
        Map<Long, List<Long>> usertaskActMap = UserTaskHelper.queryUserTaskReportAct(usertaskIds, null);

        // 活动id集合
        Set<Long> allActivityIds = new HashSet<>(16);
        // Union of all report activities across user tasks, so exceptions are fetched in one
        // query.
        usertaskActMap.entrySet().stream().forEach(e -> allActivityIds.addAll(e.getValue()));

        // 查出所有的例外处理 [Organization],[activity] = >set<templateIds>
        MultiKeyMap exceptiontplMap = getExceptiontpl(modelId, allActivityIds, orgIds);

        // 通过活动id获取到报表模板id集合和循环表id集合
        Set<Long> allTemplateIds = new HashSet<>(16);
        // Ids from non-cycle activities go to allTemplateIds and cycle-table ids to allCycleIds;
        // this split decides which status table is consulted later.
        Set<Long> allCycleIds = new HashSet<>(16);

        // 一个组织下可以多个活动是相同的
        Map<Long, Set<Long>> usertaskTplMap = new HashMap<>(usertaskIds.size());
        // Builds, for each user task, the set of ids its org must submit across all of its report
        // activities.
        for (Map.Entry<Long, List<Long>> entry : usertaskActMap.entrySet()) {
            Set<Long> allIds = new HashSet<>(16);
            Long orgId = usertaskAndOrgIds.get(entry.getKey());
            for (Long actId : entry.getValue()) {
                // An activity with no template entries in this record contributes nothing.
                Pair<Boolean, List<Long>> actTpl = actTplMap.get(actId);
                if (null == actTpl) continue;

                // 找出例外处理的模板
                Set<Long> exceptiontpl = (Set) exceptiontplMap.get(orgId, actId);

                // 每个组织单独复制一份，避免影响同一活动下的其它组织
                List<Long> tplIds = new ArrayList<>(actTpl.p2);

                // 处理例外的模板
                if(CollectionUtils.isNotEmpty(exceptiontpl)) tplIds.removeAll(exceptiontpl);

                // A non-cycle activity counts its ids as report templates; otherwise they fall
                // through and count as cycle tables.
                if(!actTpl.p1) {
                    allIds.addAll(tplIds);
                    allTemplateIds.addAll(tplIds);
                    continue;
                }
                allIds.addAll(tplIds);
                allCycleIds.addAll(tplIds);
            }

            // 版本有效化
            allIds = filterRightVersionReportTplIds(modelId, orgId, scenarioId, yearId, periodId, allIds);
            // The set stored for the user task is the one filterRightVersionReportTplIds returns,
            // not the raw union.
            usertaskTplMap.put(entry.getKey(), allIds);
        }


        // With no templates or cycle tables at all, the empty map is returned and no user task
        // gets a tuple.
        if (CollectionUtils.isEmpty(allTemplateIds) && CollectionUtils.isEmpty(allCycleIds)) {
            return progressMap;
        }

        // 查出所有的报表：组织，模版，币种、状态
        MultiKeyMap reportStatusMap = queryReportStatus(modelId, orgIds, filterMember, allTemplateIds);

        // 查询所有的循环表的：组织，模版，币种、状态
        MultiKeyMap cycleStatusMap = queryReportCycleStatus(modelId, orgIds, filterMember, allCycleIds);

        // 有效循环表和非循环表重新计算

        for (Map.Entry<Long, Set<Long>> entry : usertaskTplMap.entrySet()) {
            // The org's own currency is the third lookup key, so report rows in other currencies
            // are not counted.
            Long orgId = usertaskAndOrgIds.get(entry.getKey());
            String currency = MemberReader.findEntityMemberById(modelId, orgId).getCurrency();

            //有效的报表数量
            int totalNum = entry.getValue().size();
            // Complete and commit counts start at zero for each user task.
            int completeNum = 0;
            int commitNum = 0;
            for (Long templateId : entry.getValue()) {
                // 判断是循环表还是非循环表
                boolean isTemplate = allTemplateIds.contains(templateId);
                // An id present in allTemplateIds is looked up as a report; any other id as a
                // cycle table.
                String status = isTemplate
                        ? (String) reportStatusMap.get(orgId, templateId, currency)
                        : (String) cycleStatusMap.get(orgId, templateId, currency);


                // COMMIT also counts as complete. For example, statuses [COMPLETE, COMMIT, none]
                // give total 3, complete 2, commit 1. Missing rows count for neither because the
                // queries fetch only those two statuses.
                completeNum += (!Objects.equals(status, ReportStatusEnum.COMPLETE.status())
                        && !Objects.equals(status, ReportStatusEnum.COMMIT.status()) ? 0 : 1);
                commitNum += (Objects.equals(status, ReportStatusEnum.COMMIT.status()) ? 1 : 0);

            }
            progressMap.put(entry.getKey(), Tuple.create(totalNum, completeNum, commitNum));
        }
        return progressMap;
    }


    /**
     * @Description 获取组织对应任务分发下的所有报表模板
     */
    public static Map<Long, Set<Long>> getOrgDisReportTplMap(long modelId, long sceneId, long yearId, long periodId, Set<Long> orgIdSet) {
        // Status is checked in the DC currency member, found by number in the model's Currency
        // dimension.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");

        RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, sceneId, yearId, periodId, DCNode.getId(), true);
        params.setOrgIds(orgIdSet);
        // The result is keyed by org; each value lists every template distributed to that org.
        Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
        Map<Long, Set<Long>> allTplMap = new HashMap<>(reportCommitStatus.size());
        for(Map.Entry<Long, ReportEditStatus> entry : reportCommitStatus.entrySet()) {
            allTplMap.put(entry.getKey(), new HashSet<>(entry.getValue().getAllTemplates()));
        }
        return allTplMap;
    }


    /**
     * Same query as getOrgDisReportTplMap, but keeps only whether each org has committed all its
     * reports.
     */
    public static Map<Long, Boolean> getOrgDisReportCommitStatusMap(long modelId, long sceneId, long yearId, long periodId, Set<Long> orgIdSet) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");

        RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, sceneId, yearId, periodId, DCNode.getId(), true);
        params.setOrgIds(orgIdSet);
        Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
        Map<Long, Boolean> commitStatusMap = new HashMap<>(reportCommitStatus.size());
        for(Map.Entry<Long, ReportEditStatus> entry : reportCommitStatus.entrySet()) {
            commitStatusMap.put(entry.getKey(), entry.getValue().isAllCommit());
        }
        return commitStatusMap;
    }


    /**
     * @Description 过滤版本有效化后的报表
     */
    private static Set<Long> filterRightVersionReportTplIds(long modelId, long orgId, long sceneId, long yearId, long periodId, Set<Long> tplIdSet) {
        // Asks TemplateUtil for the version-valid templates of one org within the given candidate
        // set.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");

        RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, orgId, sceneId, yearId, periodId, DCNode.getId(), RequestContext.get().getCurrUserId(), tplIdSet);
        // User permission and template distribution checks are switched off, so only version
        // validity narrows the set.
        params.setUnCheckUserPerm(true);
        params.setUnCheckTplDisOrg(true);
        Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
        // The result is read under the id of the org's base tree node, not the org id passed in.
        if(reportCommitStatus.size() > 0) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if(orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                return new HashSet<>(reportCommitStatus.get(orgNode.getBaseTreeNode().getId()).getAllTemplates());
            }
        }
        // When nothing comes back or the org is not in the member tree, the candidate set is
        // returned unchanged.
        return tplIdSet;
    }


    /**
     * @return: 查出所有的报表状态
     */
    private static MultiKeyMap queryReportStatus(Long modelId, Set<Long> orgIds, Map<String, Tuple<Long, String, String>> dimMap, Set<Long> templateIds) {

        // An empty template set returns an empty map without querying.
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        if (CollectionUtils.isEmpty(templateIds)) {
            return multiKeyMap;
        }
        // Rows are limited to the given orgs, the record's scenario, year and period, and the
        // model.
        QFilter filter = new QFilter("template", "in", templateIds);
        filter.and("entity", "in", orgIds);
        filter.and("scene", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
        filter.and("fyear", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
        filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
        filter.and("model", "=", modelId);

        // Only complete and committed reports are fetched; every other state is treated as absent.
        QFilter statusFilter = new QFilter("reportstatus", "in",
                new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});

        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_reportentity",
                "entity,template,reportstatus,currency.number", new QFilter[]{filter,statusFilter});

        // Key is (org, template, currency number) and the value is the report status.
        collection.forEach(e -> multiKeyMap.put(e.getLong("entity"), e.getLong("template"), e.getString("currency.number"), e.getString("reportstatus")));
        return multiKeyMap;
    }


    /**
     * @return: 查出所有的报表循环表状态
     */
    private static MultiKeyMap queryReportCycleStatus(Long modelId, Set<Long> orgIds, Map<String, Tuple<Long, String, String>> dimMap, Set<Long> cycleIds) {
        // Same as queryReportStatus but on cycle table reports and their cycletabstatus field.
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        if (CollectionUtils.isEmpty(cycleIds)) {
            return multiKeyMap;
        }
        QFilter filter = new QFilter("cycletable", "in", cycleIds);
        filter.and("entity", "in", orgIds);
        filter.and("scene", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
        filter.and("fyear", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
        filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
        filter.and("model", "=", modelId);
        QFilter statusFilter = new QFilter("cycletabstatus", "in",
                new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});

        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_cycletablereport",
                "entity,cycletable,cycletabstatus,currency.number", new QFilter[]{filter,statusFilter});
        // Key is (org, cycle table, currency number), matching the lookup in
        // getUserTaskReportProgress.
        collection.forEach(e -> multiKeyMap.put(e.getLong("entity"), e.getLong("cycletable"), e.getString("currency.number"), e.getString("cycletabstatus")));
        return multiKeyMap;
    }


    /** 根据场景成员的过滤过滤模板 **/
    public static void filterTemplateByScenario(QFilter filter, Long modelId, List<Long> pagememberSceneids) {
        // An empty or null scene list leaves the filter unchanged.
        if (CollectionUtils.isNotEmpty(pagememberSceneids)) {
            QFilter sceneFilter = new QFilter("pagemembentry.pagemembid", "in", pagememberSceneids);
            // Also accepts templates whose page member is the parent of the first listed scene;
            // only the first scene's parent is added.
            Long sceneParentId = MemberReader.findScenaMemberById(modelId, pagememberSceneids.get(0)).getParent().getId();
            sceneFilter.or(new QFilter("pagemembentry.pagemembid", "=", sceneParentId));
            // The scene OR group is ANDed onto the caller's filter, so the caller's QFilter is
            // modified in place.
            filter.and(sceneFilter);
        }
    }

    public static Set<Long> filterTemplateByScenario(Long modelId, List<Long> pagememberSceneids, Collection<Long> templateIds) {
        QFilter filter = new QFilter("id", "in", templateIds);
        filterTemplateByScenario(filter, modelId, pagememberSceneids);
        // Returns the ids of the given templates that pass the scenario filter.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity",
                filter.toArray(), null, -1);
        return ids.stream().map(e -> (Long) e).collect(Collectors.toSet());
    }


    /**
     * @return: 过滤场景后的循环表对应的报表模板id
     */
    public static Set<Long> getTmplDisCycleTablesDetail(Long modelId, List<Long> pagememberSceneids, Map<Long, Set<Long>> cycleMap) {
        // 将所有循环表下的模板放到一起，一起过滤
        List<Long> templateIdsCycle = new ArrayList<>(8);
        // The templates of all cycle tables are pooled into one list so a single query filters
        // them by scenario.
        cycleMap.entrySet().stream().forEach(e -> templateIdsCycle.addAll(e.getValue()));
        // 根据场景进行过滤
        return TaskRecordServiceHelper.filterTemplateByScenario(modelId, pagememberSceneids, templateIdsCycle);
    }


    public static Set<Long> getTmplDisCycleTablesDetail(Long modelId, List<Long> pagememberSceneids, Collection<Long> cycleIds) {
        // Cycle table ids are expanded into their templates; a null result gives an empty set.
        Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, cycleIds.stream().collect(Collectors.toSet()));
        if(null == cycleMap) {
            return Collections.emptySet();
        }
        return getTmplDisCycleTablesDetail(modelId, pagememberSceneids, cycleMap);
    }


    /**
     * @return: 循环表id => 过滤场景后的报表模板id
     */
    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetailMap(Long modelId, List<Long> pagememberSceneids, Collection<Long> cycleIds) {
        // Unlike the set version, this keeps the grouping by cycle table.
        Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, cycleIds.stream().collect(Collectors.toSet()));
        if (null == cycleMap) {
            return Collections.emptyMap();
        }
        Set<Long> templateIdsByScene = getTmplDisCycleTablesDetail(modelId, pagememberSceneids, cycleMap);
        // Removes scene-filtered templates from each cycle table's set in the map returned by
        // CycleTablesServiceHelper. For example, 5 → {10, 11} with only 10 passing becomes 5 →
        // {10}; a table can end with an empty set.
        cycleMap.entrySet().forEach(e -> e.getValue().removeIf(v -> !templateIdsByScene.contains(v)));
        return cycleMap;
    }

}
