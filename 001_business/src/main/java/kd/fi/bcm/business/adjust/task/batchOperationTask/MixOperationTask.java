/*
 * Merges two or more manual adjustment headers, together with their linked headers, into one new
 * header that takes over all their detail rows. doJob reads the selected headers into a table
 * keyed by entry source and id, pulls in any source headers that linked headers point to, then
 * runs the header check, the common-dimension check and the merge in that order. Each stage after
 * the first check returns at once when isSuccess is false, and the overridden addErrorOper is what
 * clears that flag, so one reported error stops the later stages. The merge rewrites detail rows
 * in a new transaction, saves the new header and deletes the old ones, then moves attachments and
 * permission classes on a pool thread.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 分录融合
 */
public class MixOperationTask extends AbstractLightWeightOperationTask {

    /**
     * Header fields that every header must share with the main header; they are also added to the
     * select list in queryAdjustElimData so the rows read there carry them. Only the names live
     * here; the comparisons themselves are written out in checkMainElimProperty.
     */
    private static final Set<String> checkSingleElimFieldSet = Collections.unmodifiableSet(new HashSet<String>() {
        {
            add("sourcetype");
            add("journaltype");
            add("bussnesstype");
            add("entity.number");
            add("balancetype");
            add("linkcreatetype");
            add("templatecatalog.number");
            add("multiplecurrency");
            add("cvtbeforecurrency.id");
        }
    });
    /**
     * Run-wide pass flag: reset at the start of doJob, cleared by addErrorOper, and tested at the
     * top of checkMainElimProperty, checkCommembentrys and doMixOperation so that later stages are
     * skipped after any error.
     */
    private boolean isSuccess = true;

    @Override
    public void doJob() {
        // Reset so a failure left over from an earlier call cannot skip the stages of this one.
        isSuccess = true;
        // 查询要参与操作的调整及联动调整
        Table<String, Long, Row> toMixElimTable = queryAdjustElimData(this.getPkIds());
        //非源分录存在源修复
        repairMixAdjustElimData(toMixElimTable);
        // 源分录对象
        Map<Long, Row> sourceMap = toMixElimTable.row(ElimHeaderSourceEnum.SOURCE.getValue());
        // Fewer than two source headers leaves nothing to merge, which is only a warning; e.g. one
        // source header plus its linked header still stops here, because only SOURCE-keyed rows
        // are counted.
        if (toMixElimTable.row(ElimHeaderSourceEnum.SOURCE.getValue()).size() < 2) {
            // 源分录数少于两个
            addWarnOper(ResManager.loadKDString("源分录数少于两个，无需进行融合。","MixOperationTask_1","fi-bcm-business",new Object[0]));
            return;
        }
        // Shared and shared-linkage headers are each reported, and each report clears isSuccess,
        // but the loops go on so every such header is listed before the isSuccess test below stops
        // the run.
        if (toMixElimTable.containsRow(ElimHeaderSourceEnum.SHARE.getValue())) {
            toMixElimTable.row(ElimHeaderSourceEnum.SHARE.getValue())
                    .forEach((pkId, share) -> {
                        addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为共享分录，无法参与融合。","MixOperationTask_2","fi-bcm-business",new Object[0]),
                                share.getString("number")));
                    });
        }

        if (toMixElimTable.containsRow(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue())) {
            toMixElimTable.row(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue())
                    .forEach((pkId, share) -> {
                        addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为共享-联动分录，无法参与融合。","MixOperationTask_3","fi-bcm-business",new Object[0]),
                                share.getString("number")));
                    });
        }

        // isSuccess is false here once any share header was reported; the empty-map test guards
        // the iterator().next() call below.
        if (!isSuccess || sourceMap.isEmpty()) {
            return;
        }

        // 融合表头
        DynamicObject mainElim = BusinessDataServiceHelper.loadSingle(sourceMap.keySet().iterator().next(),
                "bcm_rptadjust");
        // The main header is whichever source id the row map yields first. Its clone becomes the
        // new merged header, while mainElim itself is only read for the comparisons that follow.
        DynamicObject mainElimClone = AdjustOperationHelper.copyDynamicObject(mainElim, true);
        // 校验表头,所有源分录
        Map<Long, Row> sourceMapClone = new HashMap<>(sourceMap);
        // The check also covers source-linkage headers, so linked headers must match the main
        // header too; copying into a new map keeps the live SOURCE view of the table unchanged.
        sourceMapClone.putAll(toMixElimTable.row(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()));
        checkMainElimProperty(mainElim, sourceMapClone, mainElimClone);
        // 融合后需要校验牵扯了几个维度的通用维度
        Set<String> toMoveDimSet = checkCommembentrys(mainElim, sourceMap);
        // 执行融合操作
        doMixOperation(mainElim, mainElimClone, toMixElimTable, toMoveDimSet);
    }

    /**
     * Collects the linkagelinksource ids of every queried header, reads those headers into the
     * same table and widens the task's pk list to the union, so a linked header is never merged
     * without the header it links to. The record log count follows the new pk count. Example:
     * selecting linked header 12 that points at header 5 adds header 5, and the pk list then holds
     * 5 and 12. A source that was already selected just overwrites its own cell.
     */
    private void repairMixAdjustElimData(Table<String, Long, Row> toMixElimTable) {
        // 查询源分录对象
        Set<Long> linkSourceIdSet = toMixElimTable.values().stream()
                .map(p -> p.getLong("linkagelinksource"))
                .collect(Collectors.toSet());
        // Headers without a link carry 0 or null; both are dropped so they are not queried as ids.
        linkSourceIdSet.remove(0L);
        linkSourceIdSet.remove(null);
        // 存在非源分录联动表头但是源分录不在设置内的，修改设置为全选条件。
        if (!CollectionUtil.isEmpty(linkSourceIdSet)) {
            toMixElimTable.putAll(queryAdjustElimData(linkSourceIdSet));
            linkSourceIdSet.addAll(getPkIds());
            this.setPkIds(new ArrayList<>(linkSourceIdSet));
            this.getRecordLog().setCount(this.getPkIds().size());
        }
    }

    /**
     * Validates the main header and every header in rowMap against it, reporting each failure
     * through addErrorOper. It first fixes the main belong organisation and writes it as entity
     * and belongorg on the clone; then, for non-admin users, checks permission class, template
     * catalog, organisation write and per-dimension data permissions; finally it compares each
     * header's status, source type and checkSingleElimFieldSet fields with the main header's.
     * Per-header problems do not stop the loop, so all failing headers are listed in one run.
     */
    private void checkMainElimProperty(DynamicObject mainElim, Map<Long, Row> rowMap,
                                       DynamicObject mainElimClone) {
        if (!isSuccess) {
            return;
        }
        // Entry-source codes of detail rows that mark a manual header as automatically generated;
        // any detail row carrying one of these codes blocks the merge.
        final List<String> entrySourceList = Arrays.asList(String.valueOf(2),
                String.valueOf(6),
                String.valueOf(9),
                String.valueOf(1),
                String.valueOf(5),
                String.valueOf(8),
                String.valueOf(0),
                String.valueOf(10));

        // An empty catalog number is treated as "root" here and for every other header, so two
        // headers without a catalog compare equal.
        String templatecatalog = StringUtil.isEmptyString(mainElim.getString("templatecatalog.number"))
                ? "root"
                : mainElim.getString("templatecatalog.number");

        // 校验表头相应信息
        List<String> errorFieldList = new ArrayList<>(checkSingleElimFieldSet.size());
        // 查询明细行
        HashMultimap<Long, Row> entrysMap = queryAdjustEntryData(new QFBuilder("adjust",
                "in", rowMap.keySet()).add("isdefaultcurrency", "=", "1"));
        // 主分录明细信息
        Set<Row> mainChildEntrys = entrysMap.get(mainElim.getLong("id"));
        // 主分录明细行不存在
        if (mainChildEntrys.isEmpty()) {
            addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)无明细行，无法参与融合。","MixOperationTask_4","fi-bcm-business",new Object[0]),
                    mainElim.getString("number")));
            return;
        }
        // For a consolidation (rela) process the header's own entity is the belong organisation;
        // otherwise it is taken from the detail rows, which must all name the same organisation.
        boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(mainElim.getString("process"));
        String mainBelongOrg = mainElim.getString("entity.number");
        if (!isRelaProcess) {
            // Example: detail rows on org A and org B give a set of size 2 and fail; rows all on A
            // give {A}, and A becomes mainBelongOrg.
            Set<String> belongOrgSet = entrysMap.get(mainElim.getLong("id")).stream()
                    .map(p -> p.getString("entity.number"))
                    .collect(Collectors.toSet());
            // 非合并节点时明细行存在多个组织，无法融合
            if (belongOrgSet.size() != 1) {
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)存在多个明细组织，无法参与融合。","MixOperationTask_5","fi-bcm-business",new Object[0]),
                        mainElim.getString("number")));
                return;
            } else {
                mainBelongOrg = belongOrgSet.iterator().next();
            }
        }

        IDNumberTreeNode mainBelongOrgNode = MemberReader.findEntityMemberByNum(_ctx().getModelNum(),
                mainBelongOrg);
        // An organisation number missing from the model's entity tree ends the check, since the
        // clone's entity and belongorg are set from this node.
        if (mainBelongOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
            addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)%2$s为空，无法参与融合。","MixOperationTask_6","fi-bcm-business",new Object[0]), mainElim.getString("number"),
                    isRelaProcess
                            ? ResManager.loadKDString("合并节点","MixOperationTask_7","fi-bcm-business",new Object[0]) : ResManager.loadKDString("明细组织","MixOperationTask_8","fi-bcm-business",new Object[0]))
            );
            return;
        }
        // entity and belongorg of the new header both point to the resolved organisation node;
        // doMixOperation later writes this entity's id into fmergeid of every detail row.
        mainElimClone.set("entity",
                AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                        "bcm_entitymembertree",
                        mainBelongOrgNode.getId()
                )
        );
        mainElimClone.set("belongorg",
                AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                        "bcm_entitymembertree",
                        mainBelongOrgNode.getId()
                )
        );
        // 主分录权限类
        PermissionService permissionService = PermissionServiceImpl.getInstance(_ctx().getModelId());
        // Read through the thread cache that is filled for all pk ids, so this first call also
        // seeds the lookups made for every other header below and again in doMixOperation.
        DynamicObject permClass = getPermissionClassById(mainElim.getLong("id"));
        // 非管理员校验权限
        if (!permissionService.isAdmin()) {
            // 主分录权限有效性
            if (permClass != null && !"3".equals(PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
                    UserTypeEnum.USER.getIndex(), permClass.getString("permclass.id"), _ctx().getModelId() + ""))) {
                // Any data permission other than "3" for the user on the main header's permission
                // class is reported as none or read-only; a header without a permission class
                // skips this test.
                addErrorOper(String.format(ResManager.loadKDString("分录(%s)权限类无权或者只读，无法参与融合。","MixOperationTask_9","fi-bcm-business",new Object[0]), mainElim.getString("number")));
                return;
            }
            // 分类权限类校验
            long templatecatalogId = mainElim.getLong("templatecatalog.id");
            if (templatecatalogId != 0) {
                // The map groups catalog ids by key: going by the messages, ids under "1" are
                // reported as no permission and ids under "2" as read-only, and the main header's
                // catalog in either group stops the check.
                ArrayListMultimap<String, Long> calPermCalssMap = PermClassEntityHelper.getPermissionMap(
                        "bcm_templatecatalog", String.valueOf(_ctx().getModelId()), RequestContext.get().getUserId());
                List<Long> noPermCalIds = calPermCalssMap.get("1");
                if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalogId)) {
                    addErrorOper(String.format(ResManager.loadKDString("分录(%s)分类权限类无权，无法参与融合。","MixOperationTask_10","fi-bcm-business",new Object[0]), mainElim.getString("number")));
                    return;
                }
                List<Long> readOnlyCalIds = calPermCalssMap.get("2");
                if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalogId)) {
                    addErrorOper(String.format(ResManager.loadKDString("分录(%s)分类权限类只读，无法参与融合。","MixOperationTask_11","fi-bcm-business",new Object[0]), mainElim.getString("number")));
                    return;
                }
            }

            if (permClass != null && !"3".equals(PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
                    UserTypeEnum.USER.getIndex(), permClass.getString("permclass.id"), _ctx().getModelId() + ""))) {
                addErrorOper(String.format(ResManager.loadKDString("分录(%s)权限类无权或者只读，无法参与融合。","MixOperationTask_9","fi-bcm-business",new Object[0]), mainElim.getString("number")));
                return;
            }

            // 主分录所属组织写入权限
            Dimension orgDim = _ctx().getSctx().getDimensionByNumber("Entity");
            // Write permission is checked on the Entity dimension for the resolved organisation
            // node, not on the header's own entity field.
            if (!permissionService.hasWritePerm(orgDim.getId(), mainBelongOrgNode.getId())) {
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)%2$s无写入权限，无法参与融合。","MixOperationTask_12","fi-bcm-business",new Object[0]),
                        mainElim.getString("number"),
                        isRelaProcess
                                ? ResManager.loadKDString("合并节点","MixOperationTask_7","fi-bcm-business",new Object[0]) : ResManager.loadKDString("明细组织","MixOperationTask_8","fi-bcm-business",new Object[0]))
                );
                return;
            }
            QFBuilder qf = new QFBuilder("adjust", "in", rowMap.keySet())
                    .add("isdefaultcurrency", "=", "1");
            // 过滤出无权限分录
            QFilter permQf = null;
            // Builds an OR of no-or-read filters over every dimension except Entity, seeded with
            // the always-false 1 = 2 so the first or() has something to join; a default-currency
            // detail row matching any of them marks its header as lacking write permission.
            for (Dimension dim : _ctx().getSctx().getDimensions()) {
                if ("Entity".equals(dim.getNumber())) {
                    continue;
                }
                if (permQf == null) {
                    permQf = new QFilter("1", "=", 2);
                }
                permQf.or(permissionService.getNoOrReadPermFilter(dim.getId(),
                        dim.getEntity(),
                        dim.getFieldmapped()));
            }
            if (permQf != null) {
                qf.add(permQf);
            }
            // Only the adjust column is read, and each header is reported once however many of its
            // rows match, using the set's add result as the first-seen test.
            try (DataSet ds = QueryServiceHelper.queryDataSet("checkEntryPerm",
                    "bcm_rptadjustdata", "adjust", qf.toArray(), null, -1)) {
                Set<Long> noOrReadPermAdjustSet = new HashSet<>(rowMap.size());
                ds.forEachRemaining(p -> {
                    long adjustId = p.getLong("adjust");
                    if (noOrReadPermAdjustSet.add(adjustId)) {
                        addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)无写入权限，无法参与融合。","MixOperationTask_13","fi-bcm-business",new Object[0]),
                                rowMap.get(adjustId).getString("number")));
                    }
                });
            }
        }

        // Permission failures stop the check here, so those headers are not also listed for
        // mismatched fields.
        if (!isSuccess) {
            return;
        }

        // 除主分录外所有数据的分类和权限类和数据填制方式必须和主数据保持一致
        String finalMainBelongOrg = mainBelongOrg;
        // The main header is in rowMap too and goes through the same tests; its fields equal
        // themselves, so only its status, source type or detail rows can fail it. Each return
        // leaves the lambda only, moving on to the next header.
        rowMap.forEach((pkId, sourceRow) -> {
            String status = sourceRow.getString("status");
            // sourcetype is read as text and parsed so it can be compared with the enum's int
            // values.
            int sourceType = Integer.parseInt(sourceRow.getString("sourcetype"));
            Set<Row> childEntrys = entrysMap.get(pkId);

            //无法参与融合
            if (childEntrys.isEmpty()) {
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)无明细行，无法参与融合。","MixOperationTask_4","fi-bcm-business",new Object[0]),
                        sourceRow.getString("number")));
                return;
                //保存、打回
            } else if (!RptAdjustStatusEnum.SAVE.status().equals(status)
                    && !RptAdjustStatusEnum.BACK.status().equals(status)) {
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)不为保存或者打回，无法参与融合。","MixOperationTask_14","fi-bcm-business",new Object[0]),
                        sourceRow.getString("number")));
                return;
            } else if (ElimRptAdjSourceTypeEnum.AUTO.getValue() == sourceType
                    || ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == sourceType
                    || ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue() == sourceType
            ) {
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为自动分录，无法参与融合。","MixOperationTask_15","fi-bcm-business",new Object[0]),
                        sourceRow.getString("number")));
                return;
            } else {
                // A manual header still counts as automatic when any of its default-currency
                // detail rows carries a code from entrySourceList.
                if (ElimRptAdjSourceTypeEnum.MANUAL.getValue() == sourceType) {
                    //手工分录
                    boolean anyMatch = childEntrys.stream()
                            .anyMatch(entry -> entrySourceList.contains(entry.getString("entrysource")));
                    if (anyMatch) {
                        addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为自动分录，无法参与融合。","MixOperationTask_15","fi-bcm-business",new Object[0]),
                                sourceRow.getString("number")));
                        return;
                    }
                }
                // 除主分录外所有数据的分类和权限类和数据填制方式必须和主数据保持一致
                if (ObjectUtils.notEqual(sourceRow.getString("journaltype"),
                        mainElim.getString("journaltype"))) {
                    errorFieldList.add(ResManager.loadKDString("分录类型","MixOperationTask_16","fi-bcm-business",new Object[0]));
                }

                // The organisation test runs only when business types match: for a rela process
                // the header's entity must equal the main organisation, otherwise every detail
                // row's entity must; e.g. main org A with one row on org B adds the organisation
                // field name.
                if (ObjectUtils.notEqual(sourceRow.getString("bussnesstype"),
                        mainElim.getString("bussnesstype"))) {
                    errorFieldList.add(ResManager.loadKDString("业务类型","MixOperationTask_17","fi-bcm-business",new Object[0]));
                } else if (isRelaProcess) {
                    if (ObjectUtils.notEqual(sourceRow.getString("entity.number"), finalMainBelongOrg)) {
                        errorFieldList.add(ResManager.loadKDString("合并节点","MixOperationTask_7","fi-bcm-business",new Object[0]));
                    }
                } else {
                    if (childEntrys.stream()
                            .anyMatch(entry -> ObjectUtils.notEqual(entry.getString("entity.number"),
                                    finalMainBelongOrg))) {
                        errorFieldList.add(ResManager.loadKDString("明细组织","MixOperationTask_8","fi-bcm-business",new Object[0]));
                    }
                }
                // Linked-source (LINK) headers skip the balance type comparison.
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() != sourceType
                        && ObjectUtils.notEqual(sourceRow.getString("balancetype"),
                        mainElim.getString("balancetype"))) {
                    errorFieldList.add(ResManager.loadKDString("平衡类型","MixOperationTask_18","fi-bcm-business",new Object[0]));
                }

                if (ObjectUtils.notEqual(sourceRow.getString("linkcreatetype"),
                        mainElim.getString("linkcreatetype"))) {
                    errorFieldList.add(ResManager.loadKDString("联动生成方式","MixOperationTask_19","fi-bcm-business",new Object[0]));
                }

                // Compared as flags, so any value other than "1" counts as not multi-currency on
                // both sides.
                if (("1".equals(sourceRow.getString("multiplecurrency")))
                        != ("1".equals(mainElim.getString("multiplecurrency")))) {
                    errorFieldList.add(ResManager.loadKDString("是否多币别","MixOperationTask_20","fi-bcm-business",new Object[0]));
                }
                if (ObjectUtils.notEqual(sourceRow.getLong("cvtbeforecurrency.id"),
                        mainElim.getLong("cvtbeforecurrency.id"))) {
                    errorFieldList.add(ResManager.loadKDString("输入币别","MixOperationTask_21","fi-bcm-business",new Object[0]));
                }
                String templatecatalogOther = StringUtil.isEmptyString(sourceRow.getString("templatecatalog.number"))
                        ? "root"
                        : sourceRow.getString("templatecatalog.number");
                if (ObjectUtils.notEqual(templatecatalogOther, templatecatalog)) {
                    errorFieldList.add(ResManager.loadKDString("分录分类","MixOperationTask_22","fi-bcm-business",new Object[0]));
                }
                // Flags a header that has a permission class while the main header has none, or
                // whose class id differs from the main header's.
                DynamicObject permClassOther = getPermissionClassById(pkId);
                if ((permClass == null && permClassOther != null) || (permClass != null && permClassOther != null &&
                        permClass.getLong("permclass.id") != permClassOther.getLong("permclass.id"))) {
                    errorFieldList.add(ResManager.loadKDString("权限类","MixOperationTask_23","fi-bcm-business",new Object[0]));
                }
                // All differing field names of one header go into a single message, then the
                // shared list is cleared so the next header starts empty.
                if (!CollectionUtil.isEmpty(errorFieldList)) {
                    addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)%2$s字段不一致，无法参与融合。","MixOperationTask_24","fi-bcm-business",new Object[0]),
                            sourceRow.getString("number"), errorFieldList));
                    errorFieldList.clear();
                }
            }
        });
    }

    /**
     * Looks up a header's permission class record in a per-thread map that is built once, on first
     * use, for all current pk ids under the key batchGetPermissionClass. The first call must come
     * after repairMixAdjustElimData widens the pk list, or the headers it added would get null. A
     * null result means the header has no permission class.
     */
    private DynamicObject getPermissionClassById(Long pkId) {
        return ((Map<Long, DynamicObject>) ThreadCache.get("batchGetPermissionClass",
                () -> PermClassEntityHelper.batchGetPermissionClassByEntityAndId(_ctx().getModelId(),
                        "bcm_rptadjust",
                        new HashSet<>(this.getPkIds()))))
                .get(pkId);
    }

    /**
     * Decides which common dimensions of the main header must become spread dimensions on the
     * merged header, and reports source headers whose common-dimension members differ from the
     * main header's. Dimension ids unknown to the model context are skipped. Returns the dimension
     * numbers to move, never including Entity.
     */
    private Set<String> checkCommembentrys(DynamicObject elim, Map<Long, Row> rowMap) {
        if (!isSuccess) {
            return Collections.emptySet();
        }
        // 要移除的维度
        Set<String> toMoveDimSet = new HashSet<>(16);
        // 涉及的维度
        Set<String> spreadmembentrys = new HashSet<>(16);
        // 查询涉及维度
        String[] successIds = rowMap.keySet().stream()
                .map(Object::toString)
                .distinct()
                .toArray(String[]::new);
        // Reads the distinct spread dimensions used by any source header; the id list is joined
        // straight into the IN clause.
        try (DataSet ds = DB.queryDataSet("QUERY_SPREADMEMBENTRY",
                BCMConstant.DBROUTE,
                String.format("SELECT distinct FdimensionID FROM t_bcm_rptadjustspreaddim WHERE FID IN (" +
                        "%s)", String.join(",", successIds)))) {
            ds.forEachRemaining(row -> {
                Dimension dim = _ctx().getSctx().
                        getDimensionById(row.getLong("FdimensionID"));
                if (dim != null) {
                    spreadmembentrys.add(dim.getNumber());
                }
            });
        }
        // 表头涉及维度
        Map<Dimension, String> commembentrys = new HashMap<>();
        // Example: if some source spreads dimension X and the main header has X as a common
        // dimension, X goes into toMoveDimSet; a common dimension Y that no source spreads keeps
        // its member number for the comparison below.
        for (DynamicObject commembentry : elim.getDynamicObjectCollection("commembentry")) {
            Dimension dim = _ctx().getSctx().getDimensionById(commembentry.getLong("comdimension.id"));
            if (dim == null) {
                continue;
            }
            // 维度已作为扩展维度存在时，从通用维度中移出
            if (spreadmembentrys.contains(dim.getNumber())) {
                toMoveDimSet.add(dim.getNumber());
            } else {
                commembentrys.put(dim,
                        BcmThreadCache
                                .findNodeById(_ctx().getModelNum(), dim.getNumber(),
                                        DynUtils.getBaseId(commembentry, "commembid"))
                                .getNumber()
                );
            }
        }

        // 明细行通用维度
        HashMultimap<Long, String> errorNum2Dim = HashMultimap.create();
        // Each source's stored common-dimension members are compared with the main header's by
        // member number; moved dimensions, dimensions absent from the main header and Entity are
        // not compared.
        try (DataSet ds = DB.queryDataSet("QUERY_COMMONMEMBENTRY",
                BCMConstant.DBROUTE,
                "SELECT FID,FdimensionID,FMemberid FROM t_bcm_rptadjustcomdim WHERE FID IN (" +
                        "" + String.join(",", successIds) + ")")) {
            ds.forEachRemaining(row -> {
                // 匹配分录通用维度和表头通用维度是否相同
                Dimension dim = _ctx().getSctx().
                        getDimensionById(row.getLong("FdimensionID"));
                if (dim == null) {
                    return;
                }
                if (commembentrys.containsKey(dim) &&
                        !"Entity".equals(dim.getNumber()) &&
                        !StringUtil.equals(commembentrys.get(dim),
                                BcmThreadCache.findNodeById(_ctx().getModelNum(), dim.getNumber(),
                                        row.getLong("FMemberid")).getNumber())) {
                    errorNum2Dim.put(row.getLong("FID"), dim.getName());
                }
            });
        }

        // One message per source header lists all of its mismatched dimension names.
        errorNum2Dim.asMap().forEach((pkId, dimList) -> {
            addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)通用维%2$s不一致，无法参与融合。","MixOperationTask_25","fi-bcm-business",new Object[0]),
                    rowMap.get(pkId).getString("number"), dimList));
        });

        // 所属组织不移除其余明细维度均移除
        toMoveDimSet.remove("Entity");
        // The returned set excludes Entity, so the organisation stays a common dimension even when
        // a source spreads it.
        return toMoveDimSet;
    }

    /**
     * Builds the merged header from the clone, then in one new transaction re-points every detail
     * row of all headers in the table to it, saves it, deletes the old headers and moves the main
     * header's permission class; attachments and old permission classes are handled afterwards on
     * a pool thread.
     */
    private void doMixOperation(DynamicObject mainElim, DynamicObject mainElimClone,
                                Table<String, Long, Row> toMixElimTable,
                                Set<String> toMoveDimSet) {
        if (!isSuccess) {
            return;
        }

        // Collects the old header ids inside the transaction; the pool thread started later reads
        // it, so it is complete by then.
        List<Long> pkList = new ArrayList<>(toMixElimTable.values().size());
        // 清除所有源头分录所有引用
        clearElim(mainElimClone);
        // The merged header is always manual, whatever the sources' types.
        mainElimClone.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
        mainElimClone.set("name",
                String.format(ResManager.loadKDString("%s_融合","MixOperationTask_26","fi-bcm-business",new Object[0]),
                        mainElimClone.getString("name")));
        // 表头通用维度
        mainElimClone.getDynamicObjectCollection("commembentry").removeIf(commembentry -> {
            // Nulling every entry id makes the kept common-dimension rows save as new rows of the
            // new header; rows for dimensions in toMoveDimSet are dropped.
            commembentry.set("id", null);
            return toMoveDimSet.contains(commembentry.getString("comdimension.number"));
        });
        DynamicObjectCollection spreadmembentrys =
                mainElimClone.getDynamicObjectCollection("spreadmembentry");
        // Spread entries are likewise saved as new rows of the new header.
        spreadmembentrys.forEach(spreadmembentry -> {
            spreadmembentry.set("id", null);
        });

        // Each moved dimension becomes a new spread entry that holds only its dimension id.
        toMoveDimSet.forEach(toMoveDim -> {
            DynamicObject spreadmembentry = spreadmembentrys.addNew();
            Dimension dim = _ctx().getSctx().getDimensionByNumber(toMoveDim);
            spreadmembentry.set("spreaddimension", dim.getId());
        });

        // entity was set to the resolved organisation in checkMainElimProperty.
        DynamicObject entityDy = mainElimClone.getDynamicObject("entity");

        PlatUtil.executeWithTXNew(tx -> {
            // 更新分录明细数据
            List<Object[]> paramsList = new ArrayList<>(toMixElimTable.values().size());
            // showseq numbers headers, not rows: all detail rows of one old header get the same
            // value, starting at 1 in the table's iteration order.
            int showseq = 1;
            for (Row row : toMixElimTable.values()) {
                Object[] param = new Object[6];
                param[0] = entityDy.getLong("id");
                param[1] = mainElimClone.get("id");
                param[2] = String.format(ResManager.loadKDString("（源名称 ： %1$s ; 源说明 : %2$s）","MixOperationTask_27","fi-bcm-business",new Object[0]),
                        row.getString("name"),
                        row.getString("description")
                );
                // For a source-linkage header the group suffix is the number of the source header
                // it links to, found in the table's SOURCE row, so linked rows share the suffix of
                // their source's own rows.
                if (ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(row.getString("entrysource"))) {
                    // 联动分录
                    param[3] = toMixElimTable.get(ElimHeaderSourceEnum.SOURCE.getValue(),
                            row.getLong("linkagelinksource")
                                    ).
                            getString("number");
                } else {
                    // 源分录
                    param[3] = row.getString("number");
                }
                param[4] = showseq++;
                param[5] = row.getLong("id");
                pkList.add(row.getLong("id"));
                paramsList.add(param);
                // Counts one success per old header, before the update runs.
                addSuccessCount();
            }

            StringJoiner sqlBuilder = new StringJoiner(" ");
            sqlBuilder.add("update t_bcm_rptadjustdata set");
            sqlBuilder.add("fmergeid = ?").add(", ");
            sqlBuilder.add("fadjustid = ?").add(", ");
            // Detail entry-source codes in the listed set become '3' and all others become '4'.
            sqlBuilder.add("fentrysource = case when fentrysource in ('1','3','5','7','8','0','10') then '3' " +
                    "else '4' end ").add(",");
            sqlBuilder.add("fdescription = concat(fdescription,?)").add(",");
            // fgroupnum keeps its old value with '_' plus the param[3] number appended;
            // fdescription likewise gets the source name and description appended.
            sqlBuilder.add("fgroupnum = concat(fgroupnum,concat('_',?))").add(",");
            sqlBuilder.add("fshowseq = ?");
            // Placeholders follow the param order: fmergeid, fadjustid, description suffix, group
            // suffix, showseq, then the old header id.
            sqlBuilder.add("where fadjustid = ?");
            // The update finds rows by old header id, so it runs before those headers are deleted.
            DB.executeBatch(BCMConstant.DBROUTE, sqlBuilder.toString(), paramsList);

            SaveServiceHelper.save(new DynamicObject[]{mainElimClone});

            // Deletes every old header, the main one included; the new header has its own id from
            // clearElim.
            DeleteServiceHelper.delete("bcm_rptadjust", new QFBuilder("id", "in", pkList).toArray());

            // 主分录权限类copy到主调整
            doSaveCopyAdjustPermClass(mainElimClone, getPermissionClassById(mainElim.getLong("id")));
            // 刷新明细
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        });

        // 迁移附件并删除原分录权限类
        ThreadPoolService.runInThread(() -> {
            // Runs on a pool thread after the transaction block returns: attachments of all old
            // ids move to the new header id, and the old ids' permission class records are
            // deleted.
            AdjustAttachmentHelper.moveAttachment(pkList.stream()
                    .map(Object::toString)
                    .collect(Collectors.toSet()), mainElimClone.getString("id"));
            PermClassEntityHelper.deleteEntities(pkList, _ctx().getModelId());
        });
    }

    /**
     * Re-points the given permission class record to the new header id and saves it, so the merged
     * header takes over the main header's class; a null class leaves nothing to move.
     */
    private void doSaveCopyAdjustPermClass(DynamicObject elimClone, DynamicObject permClass) {
        if (permClass != null) {
            permClass.set("entityid", elimClone.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{ permClass });
        }
    }

    /**
     * Reads headers by id, with the fields the checks and the merge need, into a table keyed first
     * by entrysource and then by id. An id that is not found in the database is simply absent from
     * the table.
     */
    private Table<String, Long, Row> queryAdjustElimData(Collection<Long> pkIds) {
        // 表头查询字段
        Set<String> selectFieldSet = new HashSet<>();
        selectFieldSet.add("number");
        selectFieldSet.add("status");
        selectFieldSet.add("name");
        selectFieldSet.add("description");
        selectFieldSet.add("linkagelinksource");
        selectFieldSet.add("entrysource");
        selectFieldSet.add("sourcetype");
        selectFieldSet.add("process");
        selectFieldSet.add("templatecatalog.id");
        selectFieldSet.addAll(checkSingleElimFieldSet);

        Table<String, Long, Row> link2pk2ElimTable = HashBasedTable.create();
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(selectFieldSet,
                new QFBuilder("id", "in", pkIds),
                null, -1)) {
            while (ds.hasNext()) {
                // persist copies the row out of the DataSet so it stays readable after the DataSet
                // is closed.
                Row row = ((AbstractRow) ds.next()).persist();
                link2pk2ElimTable.put(row.getString("entrysource"), row.getLong("id"), row);
            }
        }
        return link2pk2ElimTable;
    }

    /**
     * Reads detail rows matching qf and groups them by header id; a header with no matching rows
     * gives an empty set from get, which the checks report as having no detail rows.
     */
    private HashMultimap<Long, Row> queryAdjustEntryData(QFBuilder qf) {
        Set<String> selectFieldSet = new HashSet<>();
        selectFieldSet.add("adjust");
        selectFieldSet.add("entrysource");
        selectFieldSet.add("entity.number");
        HashMultimap<Long, Row> link2pk2EntryMap = HashMultimap.create();
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(selectFieldSet, qf, null, -1)) {
            while (ds.hasNext()) {
                Row row = ((AbstractRow) ds.next()).persist();
                link2pk2EntryMap.put(
                        row.getLong("adjust"),
                        row
                );
            }
        }

        return link2pk2EntryMap;
    }

    /**
     * Turns the copied header into a new draft: fresh id and number, the current user and time as
     * creator and modifier, share, extension and workflow fields cleared, status temp-save, not
     * checked and no linkage source. The id set here is the one written into the detail rows and
     * used for the attachments.
     */
    private DynamicObject clearElim(DynamicObject newElim) {
        newElim.set("id", getIdDistributor().getLongId());
        newElim.set("number", getNumberDistributor().createNewNumber());
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("creator", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                "bos_user", Long.valueOf(RequestContext.get().getCurrUserId())));
        newElim.set("createtime", TimeServiceHelper.now());

        newElim.set("modifier", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                "bos_user", Long.valueOf(RequestContext.get().getCurrUserId())));
        newElim.set("modifytime", TimeServiceHelper.now());
        // 清除共享
        newElim.getDynamicObjectCollection("shareentry").clear();
        newElim.set("allshareorg", null);
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        // 清空扩展字段,扩展来源字段
        newElim.set("extend", null);
        newElim.set("extendfrom", null);
        // 清空提交、批准、审核、收回等操作记录
        newElim.set("submitter", null);
        newElim.set("submittime", null);
        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);
        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);
        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);
        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);
        // 清除扩展
        newElim.set("spreadjson", null);
        newElim.set("data", null);
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        newElim.set("iscontinuous", 1);
        newElim.set("linkagelinksource", 0L);
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("checkrecord", null);
        newElim.getDynamicObjectCollection("shareentry").clear();
        return newElim;
    }

    /**
     * Every error reported by this task clears isSuccess, which is how each stage stops after a
     * failure; warnings from addWarnOper leave it set.
     */
    @Override
    void addErrorOper(String msg) {
        super.addErrorOper(msg);
        this.isSuccess = false;
    }

    @Override
    public boolean isForceBatch() {
        return false;
    }
}
