/*
 * Serves the disclosure catalog API: it lists, creates, edits, deletes and reorders nodes of the
 * fidm_chaptergroup tree for the current modelId, reading inputs from the param map by the PARAM_
 * keys. A node's place is held in parent, longnumber (the parent's longnumber plus "." plus its
 * own number), level, isleaf and a sibling sequence, and the writes here keep these in step. Save
 * and delete validate first, then run all writes in one PlatUtil.executeWithTXNew block.
 * getChildrenIds finds a subtree by longnumber prefix and is shared by validation, save and
 * delete, while moveChapterCatalog reorders only the siblings getChapterCatalogs returns.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterCatalog;

/**
 * api动作-披露目录
 **/
public class FidmChapterCatalogAction extends FidmAction{

	/**
	 * Keys read from the inherited param map by the public actions.
	 */
	private static final String PARAM_CATALOGID = "CatalogId";
	private static final String PARAM_NUMBER = "Number";
	private static final String PARAM_NAME = "Name";
	private static final String PARAM_PARENTID = "ParentId";
	private static final String PARAM_PERMCLASSID = "PermClassId";
	private static final String PARAM_DESCRIPTION = "Description";
	private static final String PARAM_MOVETOTYPE = "MoveToType";

	/**
	 * Property names on fidm_chaptergroup, except FIELD_GROUP, which is the catalog link on
	 * fidm_chapter records.
	 */
	private static final String FIELD_MODEL = "model";
	private static final String FIELD_CATALOGTYPE = "catalogtype";
	private static final String FIELD_STATUS = "status";
	private static final String FIELD_ENABLE = "enable";
	private static final String FIELD_SEQUENCE = "sequence";
	private static final String FIELD_NUMBER = "number";
	private static final String FIELD_PARENT = "parent";
	private static final String FIELD_PARENTID = "parent.id";
	private static final String FIELD_PERMCLASS = "permclass";
	private static final String FIELD_LONGNUMBER = "longnumber";
	private static final String FIELD_LEVEL = "level";
	private static final String FIELD_ISLEAF = "isleaf";
	private static final String FIELD_MODIFYTIME = "modifytime";
	private static final String FIELD_MODIFIER = "modifier";
	private static final String FIELD_GROUP = "group";

	public FidmChapterCatalogAction(Map<String,Object> param) {
		super(param);
	}

	/**
	 * 获取披露目录
	 */
	public List<ChapterCatalog> getChapterCatalogs(){

		// 查询参数
		List<QFilter> qFilters = new ArrayList<>(4);
		// All four filters are combined, so only checked and enabled catalogs of this model's
		// disclosure catalog type are returned.
		qFilters.add(new QFilter(FIELD_MODEL, "=",modelId));
		qFilters.add(new QFilter(FIELD_CATALOGTYPE,"=",AppCatalogTypeEnum.FIDM_CATALOG.getType()));
		qFilters.add(new QFilter(FIELD_STATUS,"=", StatusEnum.Checked.toString()));
		qFilters.add(new QFilter(FIELD_ENABLE,"=",EnableEnum.Enable.toString()));

		// 查询权限
		QFilter permqFilter = FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chaptergroup");
		// Rows the user can neither read nor write are dropped by the permission filter, so
		// callers such as moveChapterCatalog never see them.
		qFilters.add(permqFilter);

		DynamicObjectCollection catalogDatas = QueryServiceHelper.query("fidm_chaptergroup",
				"id,number,name,longnumber,sequence,level,isleaf,parent.id,parent.name,permclass.id,permclass.number,instruction"
				,qFilters.toArray(new QFilter[]{}));

		// 封装数据
		List<ChapterCatalog> catalogs = new ArrayList<>(catalogDatas.size());
		for(DynamicObject dy:catalogDatas){
			ChapterCatalog catalog = new ChapterCatalog();
			catalog.setId(dy.getLong("id"));
			catalog.setNumber(dy.getString("number"));
			catalog.setName(dy.getString("name"));
			catalog.setLongNumber(dy.getString("longnumber"));
			catalog.setLevel(dy.getInt("level"));
			catalog.setIsLeaf(dy.getBoolean("isleaf"));
			// The stored sequence is exposed as dseq, which moveChapterCatalog compares to order
			// siblings.
			catalog.setDseq(dy.getInt("sequence"));
			catalog.setParentId(dy.getLong("parent.id"));
			catalog.setParentName(dy.getString("parent.name"));
			catalog.setPermClassId(dy.getLong("permclass.id"));
			catalog.setPermClassNumber(dy.getString("permclass.number"));
			// The instruction column is returned as the description, matching how
			// saveChapterCatalog stores the Description parameter.
			catalog.setDescription(dy.getString("instruction"));

			catalogs.add(catalog);
		}

		return catalogs;
	}

	/**
	 * 保存披露目录
	 */
	public ExcelApiOutput saveChapterCatalog() {

		// 获取参数
		long catalogId = LongUtil.toLong(param.get(PARAM_CATALOGID));
		// A CatalogId of 0 means create, and any other value means edit that node.
		String number = StringUtils.getStringValue(param.get(PARAM_NUMBER));
		String name = StringUtils.getStringValue(param.get(PARAM_NAME));
		long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
		long parentId = LongUtil.toLong(param.get(PARAM_PARENTID));
		String description = StringUtils.getStringValue(param.get(PARAM_DESCRIPTION));
		Date now = TimeServiceHelper.now();
		long userId = RequestContext.get().getCurrUserId();

		ExcelApiOutput output = new ExcelApiOutput(false);

		// 参数校验
		String msg = saveCheck(catalogId, number, name, parentId,permClassId);
		if(StringUtils.isNotEmpty(msg)){
			output.setMessage(msg);
			return output;
		}

		/*
		 *  新增：
		 *  	旧结构 parentId=0/oldLongNumber=""/oldLevel=1
		 *  修改：
		 *  	从DB中取原值
		 */
		long oldParentId;
		String oldLongNumber;
		int oldLevel;
		OperationStatus status;
		DynamicObject catalog;
		// For a new node, oldParentId 0 makes any non-root parent count as a parent change, so the
		// node also gets a sequence at the end of its siblings.
		if(catalogId ==0){
			oldLevel =1;
			oldParentId = 0L;
			oldLongNumber ="";
			status = OperationStatus.ADDNEW;

			// The number, status, enable flag, model and catalog type are set only on create, so
			// an edit never changes the number even if Number is passed.
			catalogId = GlobalIdUtil.genGlobalLongId();
			catalog = BusinessDataServiceHelper.newDynamicObject("fidm_chaptergroup");
			catalog.set("id", catalogId);
			// masterid is set equal to the generated id.
			catalog.set("masterid",catalogId);
			catalog.set(FIELD_NUMBER, number);
			catalog.set(FIELD_STATUS,StatusEnum.Checked);
			catalog.set(FIELD_ENABLE,EnableEnum.Enable);
			// A new node has no children yet, so it starts as a leaf.
			catalog.set(FIELD_ISLEAF,true);
			catalog.set(FIELD_MODEL,modelId);
			catalog.set(FIELD_CATALOGTYPE,AppCatalogTypeEnum.FIDM_CATALOG.getType());
			catalog.set("creator",userId);
			catalog.set("createtime",now);
		}else {
			status = OperationStatus.EDIT;

			catalog = BusinessDataServiceHelper.loadSingle(catalogId, "fidm_chaptergroup");
			oldParentId = catalog.getLong(FIELD_PARENTID);
			oldLongNumber = catalog.getString(FIELD_LONGNUMBER);
			oldLevel = catalog.getInt(FIELD_LEVEL);
		}

		catalog.set("name",name);
		catalog.set("instruction",description);
		catalog.set(FIELD_PARENT, parentId);
		catalog.set(FIELD_PERMCLASS, permClassId);
		catalog.set(FIELD_MODIFIER,userId);
		catalog.set(FIELD_MODIFYTIME,now);

		// If the parent is unchanged the old sequence is kept; with siblings at 1, 2 and 3, a node
		// moved there gets getCatalogMaxDesq = 4.
		if (oldParentId != parentId) {
			// 上级变化，排到新上级的末尾
			catalog.set("sequence", getCatalogMaxDesq(parentId));
		}

		// 根据上级更新长编码和层级
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "fidm_chaptergroup");
		// With no parent (a root with ParentId 0), longnumber and level are not set here.
		if(parent != null){
			// Example: parent "root.A" at level 2 and number "B" give longnumber "root.A.B" and
			// level 3.
			catalog.set(FIELD_LONGNUMBER,parent.getString(FIELD_LONGNUMBER)+"."+catalog.getString(FIELD_NUMBER));
			catalog.set(FIELD_LEVEL,parent.getInt(FIELD_LEVEL)+1);
		}

		// A lambda can only capture effectively final locals, and catalogId was reassigned on
		// create, so a final copy is taken.
		long finalCatalogId = catalogId;
		PlatUtil.executeWithTXNew((TXHandle tx) ->{
			SaveServiceHelper.save(new DynamicObject[]{catalog});
			// A parent that was a leaf gains its first child here, so its isleaf flag is cleared
			// in the same transaction.
			if(parent != null && parent.getBoolean(FIELD_ISLEAF)){
				parent.set(FIELD_ISLEAF,false);
				SaveServiceHelper.save(new DynamicObject[]{parent});
			}
			// 修改权限配置
			FidmPermissionHelper.savePermClassEntity(modelId, finalCatalogId, "fidm_chaptergroup", permClassId, status);

			// Descendants are found by the old longnumber, so this runs after the node itself is
			// saved and before anything else rewrites their longnumbers.
			if(status == OperationStatus.EDIT && oldParentId != parentId){
				// 修改了父节点，需要修改下级节点
				List<Long> ids = getChildrenIds(finalCatalogId, oldLongNumber);
				if(!ids.isEmpty()){
					DynamicObject[] dys = BusinessDataServiceHelper.load(ids.toArray(),
							EntityMetadataCache.getDataEntityType("fidm_chaptergroup"));
					for(DynamicObject dy: dys){
						// 长编码
						dy.set(FIELD_LONGNUMBER,dy.getString(FIELD_LONGNUMBER).replaceFirst(oldLongNumber,catalog.getString(FIELD_LONGNUMBER)));
						// 层级
						dy.set(FIELD_LEVEL,dy.getInt(FIELD_LEVEL)+catalog.getInt(FIELD_LEVEL)-oldLevel);
						dy.set("modifier",userId);
						dy.set("modifytime",now);
					}
					SaveServiceHelper.save(dys);
				}
				// The old parent becomes a leaf again only when no node other than this one still
				// points to it.
				if(oldParentId != 0){
					List<QFilter> oldFilters = new ArrayList<>(4);
					oldFilters.add(new QFilter(FIELD_MODEL,"=",modelId));
					oldFilters.add(new QFilter(FIELD_CATALOGTYPE,"=",AppCatalogTypeEnum.FIDM_CATALOG.getType()));
					oldFilters.add(new QFilter(FIELD_PARENT,"=",oldParentId));
					oldFilters.add(new QFilter("id","!=",finalCatalogId));
					if(!QueryServiceHelper.exists("fidm_chaptergroup",oldFilters.toArray(new QFilter[]{}))){
						DynamicObject oldParent = BusinessDataServiceHelper.loadSingle(oldParentId, "fidm_chaptergroup");
						if(oldParent != null){
							oldParent.set(FIELD_ISLEAF,true);
							SaveServiceHelper.save(new DynamicObject[]{oldParent});
						}
					}
				}
			}
		});

		output.setSuccess(true);
		output.setData(catalogId);
		return output;
	}

	/**
	 * 删除披露目录
	 */
	public ExcelApiOutput deleteChapterCatalog() {
		// The node must be loaded, non-zero and present under this model and catalog type;
		// otherwise a not-exists message is returned.
		long catalogId = LongUtil.toLong(param.get(PARAM_CATALOGID));

		DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "fidm_chaptergroup");
		if (catalog == null || catalogId == 0 || !existsChapterCatalog(catalogId, StringUtils.getEmpty())) {
			return new ExcelApiOutput(false, getCatalogNotExistsTips());
		}

		long parentId = catalog.getLong(FIELD_PARENTID);
		// A node with no parent is treated as the root and is refused.
		if (parentId == 0) {
			return new ExcelApiOutput(false ,
					ResManager.loadKDString("根节点不能删除。", "FidmChapterCatalogAction_1", "fi-bcm-formplugin", new Object[0]));
		}

		Date now = TimeServiceHelper.now();
		long userId = RequestContext.get().getCurrUserId();

		// The subtree ids, plus the node itself, are the set both reassigned and deleted below.
		List<Long> catalogIds = getChildrenIds(catalogId, catalog.getString(FIELD_LONGNUMBER));
		catalogIds.add(catalogId);

		/*
		 * 删除前移动披露明细到父目录：
		 * 	披露明细的上级修改为父级目录
		 * 再删除目录及子目录
		 */
		DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chapter","id",new QFilter[]{new QFilter(FIELD_GROUP,"in",catalogIds)});
		PlatUtil.executeWithTXNew((TXHandle tx) ->{
			DynamicObject[] chapters = BusinessDataServiceHelper.load(dys.stream().map(d->d.getLong("id")).toArray(),
					EntityMetadataCache.getDataEntityType("fidm_chapter"));
			if(chapters != null && chapters.length >0){
				for(DynamicObject chapter:chapters){
					// Every chapter in the deleted subtree is moved to the deleted node's parent,
					// not to its own direct parent inside the subtree.
					chapter.set(FIELD_GROUP,parentId);
					chapter.set(FIELD_MODIFIER,userId);
					chapter.set(FIELD_MODIFYTIME,now);
				}

				SaveServiceHelper.save(chapters);
			}

			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_chaptergroup"), catalogIds.toArray());

			// 修改权限配置
			for(long id: catalogIds){
				// Each deleted id has its permission class entry saved as class 0 with EDIT
				// status.
				FidmPermissionHelper.savePermClassEntity(modelId, id, "fidm_chaptergroup", 0, OperationStatus.EDIT);
			}

			//父节点是否存在下级节点
			List<QFilter> qFilters = new ArrayList<>(6);
			qFilters.add(new QFilter(FIELD_MODEL,"=",modelId));
			qFilters.add(new QFilter(FIELD_CATALOGTYPE,"=",AppCatalogTypeEnum.FIDM_CATALOG.getType()));
			qFilters.add(new QFilter(FIELD_PARENT,"=",parentId));
			qFilters.add(new QFilter("id","!=",catalogId));
			boolean existsChild = QueryServiceHelper.exists("fidm_chaptergroup",qFilters.toArray(new QFilter[]{}));
			// Once the last child is gone, the parent is marked a leaf again.
			if(!existsChild){
				// 不存在子节点，修改父节点为叶子
				DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "fidm_chaptergroup");
				parent.set(FIELD_ISLEAF,true);
				SaveServiceHelper.save(new DynamicObject[]{parent});
			}
		});

		return new ExcelApiOutput(catalogId);
	}

	/**
	 * 移动披露目录
	 */
	public ExcelApiOutput moveChapterCatalog() {
		Long catalogId = LongUtil.toLong(param.get(PARAM_CATALOGID));
		// MoveToType 1 moves up; any other integer moves down.
		int type = Integer.parseInt(param.get(PARAM_MOVETOTYPE).toString());

		DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "fidm_chaptergroup");
		if (catalog == null || !existsChapterCatalog(catalogId, StringUtils.getEmpty())) {
			return new ExcelApiOutput(false, getCatalogNotExistsTips());
		}

		int seq = catalog.getInt(FIELD_SEQUENCE);
		List<ChapterCatalog> catalogs = getChapterCatalogs();
		List<ChapterCatalog> temps;
		// Up: siblings with a smaller sequence, sorted descending, so the first is the nearest one
		// above; with the node at 5 and siblings at 2, 4 and 7, it picks 4.
		if (type == 1) {
			temps = catalogs.stream()
					.filter(c -> c.getParentId() == catalog.getLong(FIELD_PARENTID)
							&& c.getDseq() < seq)
					.sorted(Comparator.comparing(ChapterCatalog::getDseq).reversed())//根据sequence进行降序排列
					.collect(Collectors.toList());
			if(temps.isEmpty()){
				return new ExcelApiOutput(false,
						ResManager.loadKDString("该分类已是当前父节点的第一个，不能上移。", "FidmChapterCatalogAction_2", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			// Down: siblings with a larger sequence, sorted ascending; in the same example it
			// picks 7.
			temps = catalogs.stream()
					.filter(c -> c.getParentId() == catalog.getLong(FIELD_PARENTID)
							&& c.getDseq() > seq)
					.sorted(Comparator.comparing(ChapterCatalog::getDseq))
					.collect(Collectors.toList());
			if(temps.isEmpty()){
				return new ExcelApiOutput(false,
						ResManager.loadKDString("该分类已是当前父节点的最后一个，不能下移。", "FidmChapterCatalogAction_3", "fi-bcm-formplugin", new Object[0]));
			}
		}

		long moveId = temps.get(0).getId();
		DynamicObject dyMove = BusinessDataReader.loadSingle(moveId,EntityMetadataCache.getDataEntityType("fidm_chaptergroup"));
		if (dyMove != null) {
			// The two sequences are swapped and both rows saved together, so the node at 5 and the
			// sibling at 4 end at 4 and 5.
			catalog.set(FIELD_SEQUENCE,dyMove.getInt(FIELD_SEQUENCE));
			dyMove.set(FIELD_SEQUENCE,seq);
			SaveServiceHelper.save(new DynamicObject[]{catalog, dyMove});
		}

		return new ExcelApiOutput(catalogId);
	}


	/**
	 * 参数校验
	 */
	private String saveCheck(long id, String number, String name, long parentId,long permClassId) {
		// On create, the number must be non-empty, unique among this model's disclosure catalogs,
		// and pass BCMNumberRule; on edit, only existence of the node is checked.
		if (id == 0) {
			if (StringUtils.isEmpty(number)) {
				return ResManager.loadKDString("分类编码不能为空。", "FidmChapterCatalogAction_4", "fi-bcm-formplugin", new Object[0]);
			}

			if (existsChapterCatalog(0, number)) {
				return ResManager.loadKDString("分类编码已存在。", "FidmChapterCatalogAction_5", "fi-bcm-formplugin", new Object[0]);
			}

			if (!BCMNumberRule.checkNumber(number)) {
				return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
						+ "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "FidmChapterCatalogAction_6", "fi-bcm-formplugin", new Object[0]);
			}
		} else {
			if (!existsChapterCatalog(id, StringUtils.getEmpty())) {
				return getCatalogNotExistsTips();
			}
		}

		if (StringUtils.isEmpty(name)) {
			return ResManager.loadKDString("分类名称不能为空。", "FidmChapterCatalogAction_7", "fi-bcm-formplugin", new Object[0]);
		}

		// Only a Number of "root" may skip the parent checks; on edit this holds only if the
		// caller passes that number.
		if(!"root".equals(number)){
			//根节点时 父级可以为空
			if (parentId ==0) {
				return ResManager.loadKDString("请选择上级分类。", "FidmChapterCatalogAction_8", "fi-bcm-formplugin", new Object[0]);
			}

			if (!existsChapterCatalog(parentId, StringUtils.getEmpty())) {
				return ResManager.loadKDString("上级分类不存在。", "FidmChapterCatalogAction_9", "fi-bcm-formplugin", new Object[0]);
			}
		}

		// Rejects a parent that is the node itself or one of its descendants, since that would
		// make a cycle in the tree.
		if (id != 0 && parentId != 0) {
			DynamicObject self = BusinessDataServiceHelper.loadSingle(id, "fidm_chaptergroup");
			if (parentId == id || (self != null && getChildrenIds(id, self.getString(FIELD_LONGNUMBER)).contains(parentId))) {
				return ResManager.loadKDString("上级分类不能是自身或其下级分类。", "FidmChapterCatalogAction_11", "fi-bcm-formplugin", new Object[0]);
			}
		}


		// The permission class is checked last, so a valid class never hides an earlier failure.
		if(!FidmPermissionHelper.existsPermClass(modelId,permClassId)){
			return ResManager.loadKDString("权限类不存在。", "FidmChapterCatalogAction_10", "fi-bcm-formplugin", new Object[0]);
		}

		// An empty string means every check passed.
		return StringUtils.getEmpty();

	}

	/**
	 * 根据长编码，查询所有子孙节点ID
	 */
	private List<Long> getChildrenIds(long id, String longNumber) {

		List<Long> ids = new ArrayList<>(6);

		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=",modelId));
		qFilters.add(new QFilter(FIELD_CATALOGTYPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
		// The node itself is excluded so only true descendants remain.
		qFilters.add(new QFilter("id","!=",id));
		// The "." before the wildcard matches descendants at every depth: for "root.A" it matches
		// "root.A.B" and "root.A.B.C" but not "root.AB".
		qFilters.add(new QFilter(FIELD_LONGNUMBER, "like", longNumber + ".%"));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fidm_chaptergroup", "id",
				qFilters.toArray(new QFilter[]{}));
		if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
			for (DynamicObject row : dynamicObjects) {
				// Only positive ids are collected.
				if(row.getLong("id") > 0){
					ids.add(row.getLong("id"));
				}
			}

		}

		return ids;

	}

	/**
	 * 校验披露目录是否存在
	 */
	private boolean existsChapterCatalog(long id, String number) {
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=",modelId));
		qFilters.add(new QFilter(FIELD_CATALOGTYPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
		// An empty number means the lookup is by id; otherwise it is by number, and the id is
		// ignored.
		if(StringUtils.isEmpty(number)){
			qFilters.add(new QFilter("id", "=", id));
		}else{
			qFilters.add(new QFilter(FIELD_NUMBER, "=",number));
		}
		return QueryServiceHelper.exists("fidm_chaptergroup", qFilters.toArray(new QFilter[]{}));
	}

	/**
	 * 获取上级下的下一个序号（最大序号加一）
	 */
	private int getCatalogMaxDesq(Long parentId) {
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=",modelId));
		qFilters.add(new QFilter(FIELD_PARENT, "=",parentId));
		qFilters.add(new QFilter(FIELD_CATALOGTYPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
		// Only the single highest sequence is fetched by sorting descending with a limit of 1.
		DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chaptergroup", FIELD_SEQUENCE,
				qFilters.toArray(new QFilter[]{}),"sequence desc",1);
		if (dys != null && !dys.isEmpty()) {
			return dys.get(0).getInt(FIELD_SEQUENCE) + 1;
		}

		// A parent with no children yet gives its first child sequence 1.
		return 1;
	}

	private String getCatalogNotExistsTips() {
		return ResManager.loadKDString("分类已不存在。", "FidmChapterCatalogAction_0", "fi-bcm-formplugin", new Object[0]);
	}
}
