/*
 * Serves the external API calls that list, read, save, delete and reorder report-directory
 * catalogs, stored as fidm_tmplcatalog rows of type FIDM_CATALOG within the inherited modelId,
 * taking its inputs from the inherited param map. Reads go through getCatalogFilters, which scopes
 * by model, catalog type and status, and adds a read/write or write permission filter chosen by
 * permType. New catalogs get longnumber as the parent's longnumber plus "." plus their own number,
 * and delete depends on that shape to find a whole subtree by prefix. Delete moves the subtree's
 * templates to the deleted node's parent, removes the rows, resets the parent's isleaf flag when
 * no siblings remain and clears permission entries. Moving swaps sequence values with the nearest
 * visible sibling.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.Catalog;
import kd.fi.bcm.formplugin.excel.dto.fidm.CatalogSimple;

/**
 * 弹性报表外部接口 - 分类根目录接口
 */
public class FidmCatalogAction extends FidmAction {

    /**
     * 分类Id集合
     */
    private static final String PARAM_CATALOGIDS = "CatalogIds";

    /**
     * 分类Id
     */
    private static final String PARAM_CATALOGID = "CatalogId";

    /**
     * 分类编码
     */
    private static final String PARAM_NUMBER = "Number";

    /**
     * 分类名称
     */
    private static final String PARAM_NAME = "Name";

    /**
     * 分类说明
     */
    private static final String PARAM_DESCRIPTION = "Description";

    /**
     * 权限类Id
     */
    private static final String PARAM_PERMCLASSID = "PermClassId";

    /**
     * 上级Id
     */
    private static final String PARAM_PARENTID = "ParentId";

    /*
     * 移动到的方式 1：上 其他：下
     */
    private static final String PARAM_MOVETOTYPE = "MoveToType";

    /**
     * 上级
     */
    private static final String FIELD_PARENT = "parent";

    /**
     * 是否叶子节点
     */
    private static final String FIELD_ISLEAF = "isleaf";

    private static final String FIELD_MODEL = "model";

    private static final String FIELD_CATALOGTYPE = "catalogtype";

    private static final String FIELD_SEQUENCE = "sequence";

    private static final String FIELD_NUMBER = "number";

    private static final String FIELD_LONGNUMBER = "longnumber";

    private static final String FIELD_INSTRUCTION = "instruction";

    private static final String FIELD_MODIFYTIME = "modifytime";

    /**
     * Separator between longnumber segments; addCatalog rejects numbers containing it, so every
     * segment of a longnumber is exactly one catalog number.
     */
    private static final String SYMBOL_POINT = ".";

    public FidmCatalogAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * 获取分类根目录
     */
    public List<CatalogSimple> getCatalogs() {
        List<Long> catalogIds = getList(PARAM_CATALOGIDS);
        String selectFields = "id,number,name,longnumber,sequence,level,isleaf,parent.id";
        List<QFilter> qFilters = getCatalogFilters(6);
        // The id filter is added only when CatalogIds is present and non-empty; otherwise every
        // catalog the user can read and write in the model is returned.
        if (param.containsKey(PARAM_CATALOGIDS) && !catalogIds.isEmpty()) {
            qFilters.add(new QFilter("id", QCP.in, param.get(PARAM_CATALOGIDS)));
        }
        DynamicObjectCollection catalogDatas = QueryServiceHelper.query("fidm_tmplcatalog", selectFields, qFilters.toArray(new QFilter[0]));
        List<CatalogSimple> catalogs = new ArrayList<>(catalogDatas.size());
        for (DynamicObject row : catalogDatas) {
            // Simple conversion reads only the properties named in selectFields, so this narrow
            // query is enough.
            catalogs.add(getCatalog(row, true));
        }
        return catalogs;
    }

    /**
     * 获取分类根目录
     */
    public Catalog getCatalog() {
        // A missing CatalogId yields null rather than an error output.
        if(!param.containsKey(PARAM_CATALOGID)){
            return null;
        }
        Long id = LongUtil.toLong(param.get(PARAM_CATALOGID));
        return getCatalog(id, 6);
    }

    /**
     * 保存分类根目录
     */
    public ExcelApiOutput saveCatalog() {
        Long id = LongUtil.toLong(param.get(PARAM_CATALOGID));
        // A positive id updates an existing catalog; an id of 0 or below, for example CatalogId 0,
        // goes to addCatalog.
        return id > 0 ? updateCatalog(id) : addCatalog();
    }

    /**
     * 删除分类根目录
     */
    public ExcelApiOutput deleteCatalog() {
        Long id = LongUtil.toLong(param.get(PARAM_CATALOGID));
        // permType 4 requires write permission, so a catalog the user can only read is reported as
        // not existing.
        Catalog catalog = getCatalog(id, 4);
        if (catalog == null) {
            return new ExcelApiOutput(false, getCatalogNotExistsTips());
        }
        // A parent id of 0 marks a root node.
        if (catalog.getParentId() == 0) {
            return new ExcelApiOutput(false, ResManager.loadKDString("根节点不能删除。", "FidmCatalogAction_1", "fi-bcm-formplugin"));
        }
        // Collects all descendants by longnumber prefix, then adds the catalog itself. Descendants
        // are found with permType 0, so their permissions are not checked.
        List<Long> catalogIds = getCatalogIdsByLongNumber(catalog.getLongNumber());
        catalogIds.add(id);
        // Template reassignment, deletion, the parent isleaf update and permission clearing all
        // run inside this one lambda, after every validation has passed.
        PlatUtil.executeWithTXNew(tx -> {
            //模板所在的报表目录改为父目录
            DynamicObject[] templates = getTemplatesByCatalogIds(catalogIds);
            if (templates != null && templates.length > 0) {
                for (DynamicObject template : templates) {
                    // Templates from every deleted level go to the deleted node's own parent, not
                    // to their direct parents, which are being deleted too.
                    template.set("templatecatalog", catalog.getParentId());
                }
                SaveServiceHelper.save(templates);
            }

            //删除分类
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_tmplcatalog"), catalogIds.toArray());

            //更新父节点isLeaf
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
            qFilters.add(new QFilter(FIELD_CATALOGTYPE, QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
            qFilters.add(new QFilter(FIELD_PARENT, QCP.equals, catalog.getParentId()));
            // Only the remaining siblings should count. The other deleted ids are descendants,
            // which sit under different parents and are not matched by the parent filter.
            qFilters.add(new QFilter("id", QCP.not_equals, catalog.getId()));
            boolean existsChild = QueryServiceHelper.exists("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
            if (!existsChild) {
                // The parent becomes a leaf only when it has no other child of this catalog type
                // in the model.
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(catalog.getParentId(), "fidm_tmplcatalog");
                parent.set(FIELD_ISLEAF, true);
                SaveServiceHelper.save(new DynamicObject[]{parent});
            }

            //清除权限表数据
            for (long catalogId : catalogIds) {
                // Saving permission class 0 with EDIT status is done for the deleted catalog and
                // for each of its descendants.
                FidmPermissionHelper.savePermClassEntity(modelId, catalogId, "fidm_tmplcatalog", 0L, OperationStatus.EDIT);
            }
        });
        return new ExcelApiOutput(id);
    }

    /**
     * 移动分类根目录
     */
    public ExcelApiOutput moveCatalog() {
        Long id = LongUtil.toLong(param.get(PARAM_CATALOGID));
        // MoveToType 1 moves up and any other integer moves down. A missing value throws
        // NullPointerException and a non-numeric one throws NumberFormatException.
        int type = Integer.parseInt(param.get(PARAM_MOVETOTYPE).toString());
        Catalog catalog = getCatalog(id, 6);
        if (catalog == null) {
            return new ExcelApiOutput(false, getCatalogNotExistsTips());
        }
        //当前
        int seq = catalog.getDseq();
        DynamicObject dyCurrent = BusinessDataServiceHelper.loadSingle(catalog.getId(), "fidm_tmplcatalog");

        //移动到
        long moveId;
        // Candidates are siblings under the same parent that pass the read/write permission
        // filter, so a hidden sibling is skipped over.
        List<QFilter> qFilters = getCatalogFilters(6);
        qFilters.add(new QFilter(FIELD_PARENT, QCP.equals, catalog.getParentId()));
        if (type == 1) {
            //上移
            qFilters.add(new QFilter(FIELD_SEQUENCE, QCP.less_than, seq));
            //获取上一条
            DynamicObject[] dys = BusinessDataServiceHelper.load("fidm_tmplcatalog", "id,sequence", qFilters.toArray(new QFilter[0]), "sequence desc", 1);
            if (dys == null || dys.length == 0) {
                return new ExcelApiOutput(false, ResManager.loadKDString("该分类已是当前父节点的第一个，不能上移。", "FidmCatalogAction_2", "fi-bcm-formplugin"));
            }
            moveId = dys[0].getLong("id");
        } else {
            //下移
            qFilters.add(new QFilter(FIELD_SEQUENCE, QCP.large_than, seq));
            //获取下一条
            DynamicObject[] dys = BusinessDataServiceHelper.load("fidm_tmplcatalog", "id,sequence", qFilters.toArray(new QFilter[0]), "sequence asc", 1);
            if (dys == null || dys.length == 0) {
                return new ExcelApiOutput(false, ResManager.loadKDString("该分类已是当前父节点的最后一个，不能下移。", "FidmCatalogAction_3", "fi-bcm-formplugin"));
            }
            moveId = dys[0].getLong("id");
        }

        //交换sequence
        DynamicObject dyMove = BusinessDataReader.loadSingle(moveId, EntityMetadataCache.getDataEntityType("fidm_tmplcatalog"));
        // If the neighbour cannot be loaded, nothing is saved, yet moveId is still returned as a
        // success.
        if (dyMove != null) {
            dyCurrent.set(FIELD_SEQUENCE, dyMove.getInt(FIELD_SEQUENCE));
            dyMove.set(FIELD_SEQUENCE, seq);
            SaveServiceHelper.save(new DynamicObject[]{dyCurrent, dyMove});
        }
        return new ExcelApiOutput(moveId);
    }

    /**
     * 根据分类Id获取分类
     *
     * @param id 分类Id
     * @param permType 权限类型  6：读写权限 4：写权限
     */
    public Catalog getCatalog(Long id, int permType) {
        // Returns null when the id does not exist, fails the status filter or lacks the requested
        // permission. Otherwise it builds a full Catalog including audit fields.
        List<QFilter> qFilters = getCatalogFilters(permType);
        qFilters.add(new QFilter("id", QCP.equals, id));
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
        return getCatalog(dy, false);
    }

    /**
     * 获取分类的过滤条件
     *
     * @param permType 权限类型  6：读写权限 4：写权限 其他：不按权限过滤
     */
    private List<QFilter> getCatalogFilters(int permType) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_CATALOGTYPE, QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        // The checked-and-enabled test has an or-condition on parent = 0 chained onto it, which
        // brings root nodes into the status filter.
        qFilters.add(new QFilter("status", QCP.equals, StatusEnum.Checked.toString()).and("enable", QCP.equals, EnableEnum.Enable.toString()).or(FIELD_PARENT, QCP.equals, 0));
        // Any other permType, as getMaxDesq and getCatalogIdsByLongNumber pass with 0, adds no
        // permission filter, so those lookups also see catalogs the user cannot access.
        if (permType == 6) {
            QFilter permqFilter = FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_tmplcatalog");
            qFilters.add(permqFilter);
        } else if (permType == 4) {
            QFilter permqFilter = FidmPermissionHelper.getWritePermFilter(modelId, "fidm_tmplcatalog");
            qFilters.add(permqFilter);
        }
        return qFilters;
    }

    /**
     * 将DynamicObject转化为Catalog实体
     */
    private Catalog getCatalog(DynamicObject dy, boolean isSimple) {
        // A null row passes through as null, which callers treat as not found or no permission.
        if (dy == null) {
            return null;
        }
        Catalog catalog = new Catalog();
        catalog.setId(dy.getLong("id"));
        catalog.setNumber(dy.getString(FIELD_NUMBER));
        catalog.setName(dy.getString("name"));
        catalog.setLongNumber(dy.getString(FIELD_LONGNUMBER));
        catalog.setLevel(dy.getInt("level"));
        catalog.setIsLeaf(dy.getBoolean(FIELD_ISLEAF));
        catalog.setDseq(dy.getInt(FIELD_SEQUENCE));
        catalog.setParentId(dy.getLong("parent.id"));
        // Description, permission class, parent name and audit fields are read only in full mode.
        if (!isSimple) {
            catalog.setDescription(dy.getString(FIELD_INSTRUCTION));
            catalog.setPermClassId(dy.getLong("permclass.id"));
            catalog.setPermClassNumber(dy.getString("permclass.number"));
            catalog.setParentName(dy.getString("parent.name"));
            catalog.setCreator(dy.getString("creator.name"));
            catalog.setCreateTime(dy.getDate("createtime"));
            catalog.setModifier(dy.getString("modifier.name"));
            catalog.setModifyTime(dy.getDate(FIELD_MODIFYTIME));
        }
        return catalog;
    }

    /**
     * 更新分类
     *
     * @param id 分类Id
     */
    private ExcelApiOutput updateCatalog(Long id) {
        // Name is required in param; a missing key throws NullPointerException before any
        // validation runs. Update changes only name, permission class, description and modifier
        // data, never number, parent or longnumber.
        String name = param.get(PARAM_NAME).toString().trim();
        long permClass = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
        List<QFilter> qFilters = getCatalogFilters(4);
        qFilters.add(new QFilter("id", QCP.equals, id));
        // Update requires write permission on the target row.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingleFromCache("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
        if (catalog == null) {
            return new ExcelApiOutput(false, getCatalogNotExistsTips());
        }
        if (StringUtils.isEmpty(name)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类名称不能为空。", "FidmCatalogAction_4", "fi-bcm-formplugin"));
        }
        // The catalog's own id is excluded, so keeping its current name is allowed.
        if (existsCatalogByName(id, name)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类名称已存在。", "FidmCatalogAction_10", "fi-bcm-formplugin"));
        }
        // The permission class must exist in this model before anything is saved.
        if (!FidmPermissionHelper.existsPermClass(modelId, permClass)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9", "fi-bcm-formplugin"));
        }
        catalog.set("name", name);
        catalog.set("permclass", permClass);
        // Description is copied as given and may be null.
        catalog.set(FIELD_INSTRUCTION, param.get(PARAM_DESCRIPTION));
        catalog.set("modifier", RequestContext.get().getCurrUserId());
        catalog.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        FidmPermissionHelper.savePermClassEntity(modelId, id, "fidm_tmplcatalog", permClass, OperationStatus.EDIT);
        return new ExcelApiOutput(id);
    }

    /**
     * 新增分类
     */
    private ExcelApiOutput addCatalog() {
        // Number and Name must both be present in param, or toString throws. Validation order is:
        // empty number, duplicate number, duplicate name, separator in number, empty name, parent
        // access, permission class.
        String number = param.get(PARAM_NUMBER).toString().trim();
        String name = param.get(PARAM_NAME).toString().trim();
        Long parentId = LongUtil.toLong(param.get(PARAM_PARENTID));
        if (StringUtils.isEmpty(number)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类编码不能为空。", "FidmCatalogAction_5", "fi-bcm-formplugin"));
        }
        if (existsCatalogByNumber(number)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类编码已存在。", "FidmCatalogAction_6", "fi-bcm-formplugin"));
        }
        // Passing id 0 excludes no existing catalog from the name check.
        if (existsCatalogByName(0L, name)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类名称已存在。", "FidmCatalogAction_10", "fi-bcm-formplugin"));
        }
        if (number.contains(SYMBOL_POINT)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类编码不能包含保留的关键字符。", "FidmCatalogAction_7", "fi-bcm-formplugin"));
        }

        if (StringUtils.isEmpty(name)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类名称不能为空。", "FidmCatalogAction_4", "fi-bcm-formplugin"));
        }
        // The parent must be readable and writable by the user; a root passes the status filter
        // through the parent = 0 condition.
        Catalog parent = getCatalog(parentId, 6);
        if (parent == null) {
            return new ExcelApiOutput(false, ResManager.loadKDString("上级分类不存在或无权限。", "FidmCatalogAction_8", "fi-bcm-formplugin"));
        }
        long permClass = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
        if (!FidmPermissionHelper.existsPermClass(modelId, permClass)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9", "fi-bcm-formplugin"));
        }
        // The same generated id is used for both id and masterid.
        long id = GlobalIdUtil.genGlobalLongId();
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // The parent row is loaded again as a full object so its isleaf flag can be cleared and
        // saved in the same batch as the new catalog.
        DynamicObject parentCatalog = BusinessDataServiceHelper.loadSingle(parentId, "fidm_tmplcatalog");
        parentCatalog.set(FIELD_ISLEAF, false);
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
        catalog.set("id", id);
        catalog.set("masterid", id);
        catalog.set(FIELD_MODEL, modelId);
        catalog.set(FIELD_NUMBER, number);
        catalog.set("name", name);
        // For example, parent longnumber "R.A" with number "B" gives "R.A.B" at the parent's level
        // plus one.
        catalog.set(FIELD_LONGNUMBER, parent.getLongNumber() + SYMBOL_POINT + number);
        catalog.set("level", parent.getLevel() + 1);
        catalog.set(FIELD_ISLEAF, true);
        // Appends the new catalog after its existing siblings.
        catalog.set(FIELD_SEQUENCE, getMaxDesq(parentId));
        catalog.set(FIELD_PARENT, parentId);
        catalog.set(FIELD_INSTRUCTION, param.get(PARAM_DESCRIPTION));
        catalog.set("permclass", permClass);
        catalog.set(FIELD_CATALOGTYPE, AppCatalogTypeEnum.FIDM_CATALOG.getType());
        catalog.set("status", StatusEnum.Checked.toString());
        catalog.set("enable", EnableEnum.Enable.toString());
        catalog.set("creator", userId);
        catalog.set("createtime", now);
        catalog.set("modifier", userId);
        catalog.set(FIELD_MODIFYTIME, now);
        SaveServiceHelper.save(new DynamicObject[]{parentCatalog, catalog});
        // ADDNEW status creates the permission entry for the new catalog.
        FidmPermissionHelper.savePermClassEntity(modelId, id, "fidm_tmplcatalog", permClass, OperationStatus.ADDNEW);
        return new ExcelApiOutput(id);
    }

    /**
     * Numbers must be unique across all catalogs of this type in the model, with no status or
     * permission filter, so disabled or hidden catalogs still block reuse.
     */
    private boolean existsCatalogByNumber(String number) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_CATALOGTYPE, QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter(FIELD_NUMBER, QCP.equals, number));
        return QueryServiceHelper.exists("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 判断分类名称是否存在
     *
     * @param id 分类Id
     * @param name -分类名称
     */
    private boolean existsCatalogByName(long id, String name) {
        // Names are unique model-wide, not just under one parent. The id argument excludes one
        // catalog from the check.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_CATALOGTYPE, QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("name", QCP.equals, name));
        qFilters.add(new QFilter("id", QCP.not_equals, id));
        return QueryServiceHelper.exists("fidm_tmplcatalog", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取子分类最大排序号
     *
     * @param parentId 父节点Id
     */
    private int getMaxDesq(Long parentId) {
        // Returns the highest child sequence plus one. For children at 1, 2 and 5 it returns 6; a
        // parent with no children gets 1.
        List<QFilter> qFilters = getCatalogFilters(0);
        qFilters.add(new QFilter(FIELD_PARENT, QCP.equals, parentId));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_tmplcatalog", FIELD_SEQUENCE, qFilters.toArray(new QFilter[0]), "sequence desc", 1);
        if (dys != null && !dys.isEmpty()) {
            return dys.get(0).getInt(FIELD_SEQUENCE) + 1;
        }
        return 1;
    }

    /**
     * 根据父编码获取父节点下的所有分类Id 包括所有下级和下下级节点
     *
     * @param longNumber 父编码LongNumber
     */
    private List<Long> getCatalogIdsByLongNumber(String longNumber) {
        List<Long> ids = new ArrayList<>(6);
        List<QFilter> qFilters = getCatalogFilters(0);
        // The trailing separator before "%" keeps "A.B" from matching "A.BX", while "A.B.C" and
        // deeper rows match.
        qFilters.add(new QFilter(FIELD_LONGNUMBER, QCP.like, longNumber + SYMBOL_POINT + "%"));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_tmplcatalog", "id", qFilters.toArray(new QFilter[0]));
        if (dys != null) {
            for (DynamicObject row : dys) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 获取分类下的所有模板
     *
     * @param catalogIds 分类Id集合
     */
    private DynamicObject[] getTemplatesByCatalogIds(List<Long> catalogIds) {
        List<QFilter> qFilters = new ArrayList<>(5);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        // Only templates with outputtype "1" are collected.
        qFilters.add(new QFilter("outputtype", QCP.equals, String.valueOf(1)));
        //只统计报表目录分类的模板
        qFilters.add(new QFilter("templatecatalog.catalogtype",
                QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("templatecatalog.id",
                QCP.in, catalogIds));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_template", "id",
                qFilters.toArray(new QFilter[0]));
        // An empty result still reaches load with an empty id array. Only a null result falls
        // through to the empty array.
        if (dys != null) {
            List<Long> ids = new ArrayList<>(dys.size());
            for (DynamicObject dy : dys) {
                ids.add(dy.getLong("id"));
            }
            return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("fidm_template"));
        }
        return new DynamicObject[0];
    }

    /**
     * The same message covers both a missing catalog and one the user lacks permission for, since
     * the filters cannot tell them apart.
     */
    private String getCatalogNotExistsTips() {
        return ResManager.loadKDString("分类已不存在或无权限。", "FidmCatalogAction_0", "fi-bcm-formplugin");
    }
}
