/*
 * Reads organization members of a consolidation model from bcm_entitymembertree and hides or
 * relabels the ones that do not take part in merging. The query helpers share one field list and
 * sort by level and then dseq, and most of them leave out exchange-rate organizations. Merge
 * status comes from MergeControlHelper, keyed by parent number, SEPARATOR and child number, and
 * isMerge counts a missing key as merging. Config parameter CM030 decides between renaming
 * non-merging members with a "(不参与合并)" suffix and removing them from the caller's collection. The
 * parent walk climbs the cached member tree and stops below the member numbered "Entity".
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class OrgServiceHelper {

	private static final String ID = "id";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	/**
	 * Joins a parent and a child number into a merge-control key such as "A!B". When appended to a
	 * long number it marks the start of descendants, so "A!B" plus "!" gives "A!B!", which matches
	 * "A!B!C" but not "A!BC".
	 */
	private static final String SEPARATOR = "!";

	/**
	 * Throwing here means no instance can be created, not even through reflection; every member is
	 * static.
	 */
	private OrgServiceHelper() {
		throw new IllegalStateException("Illegal Class Constructor");
	}


	/**
	 * The level-1 member of the model is the tree root; null is returned when the model has no
	 * such member.
	 */
	public static Long getEntityRoot(Long modelId) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", LongUtil.toLong(modelId));
		qf.add("level", "=", 1);
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", ID, qf.toArray());
		return dy == null ? null : dy.getLong(ID);
	}

	/**
	 * The result can be null when no member with this id exists in the model; id is also returned
	 * under the alias memberid.
	 */
	public static DynamicObject getOrg(Long modelId, long orgId) {
		QFilter qcs = new QFilter("model", "=", modelId);
		qcs.and(ID, "=", orgId);

		return QueryServiceHelper.queryOne("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				new QFilter[] { qcs });
	}

	/**
	 * 获取归属组织
	 * 
	 * @param modelId
	 * @param orgIds
	 * @return
	 */
	public static DynamicObjectCollection getOrgList(Long modelId, List<Long> orgIds) {

		QFilter qf = new QFilter("model", "=", modelId);
		// Exchange-rate organizations are excluded, and sorting by level and then dseq puts
		// shallower members ahead of deeper ones.
		qf.and(ID, "in", orgIds);
		// 过滤汇率组织
		qf.and("isexchangerate", "=", "0");

		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				new QFilter[] { qf }, "level,dseq");
	}

	/**
	 * 根据相关权限过滤组织
	 *
	 */
	public static DynamicObjectCollection getOrgListByPremOnWrite(Long modelId, List<Long> orgIds) {
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and(ID, "in", orgIds);
		// 过滤汇率组织
		qf.and("isexchangerate", "=", "0");
		// The entity dimension's id scopes the permission filter, which limits the rows to members
		// the current user may read or write.
		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		// 再根据读写权限过滤
		qf.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "id"));
		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				qf.toArray(), "level,dseq");
	}

	/**
	 * 获取组织（直接下级）（分享处理）
	 * 
	 * @param modelId
	 * @param pid
	 * @return
	 */
	public static DynamicObjectCollection getOrgChildren(Long modelId, long pid) {
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("parent.id", "=", pid);
		// Members whose status is "A" are left out, as in every query below that carries this
		// condition.
		qf.and("status", "!=", "A");
		// 过滤汇率组织
		qf.and("isexchangerate", "=", "0");
		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				new QFilter[] { qf }, "level,dseq");
	}

	/**
	 * 获取组织（所有下级）（分享处理，不含自己）
	 *
	 * @param modelId
	 * @param pid
	 * @return
	 */
	public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid) {
		// Passes inInclude as false, so pid itself is not part of the result.
		return getAllOrgChildren(modelId, pid, false);
	}
	/**
	 * 获取组织（所有编码）（分享处理） withShare 含分享
	 *
	 * @param modelId
	 * @param orgNumbers 组织编码集合
	 */
	public static DynamicObjectCollection getShareOrgList(Long modelId, Collection<String> orgNumbers) {
		QFilter qf = new QFilter("model", "=", modelId);
		// Matches members by number rather than by id.
		qf.and(NUMBER, "in", orgNumbers);
		qf.and("status", "!=", "A");
		// 过滤汇率组织
		qf.and("isexchangerate", "=", "0");
		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				new QFilter[] { qf }, "level,dseq");
	}
	/**
	 * 获取组织（所有下级）（分享处理）
	 * 
	 * @param modelId
	 * @param pid
	 * @param inInclude
	 *            是否包含自身
	 * @return
	 */
	public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid, boolean inInclude) {
		// Descendant ids come from the cached member tree, and the database query then applies the
		// status and exchange-rate filters to them. The rows are therefore the cached descendants
		// that pass those filters.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
		List<Long> ids = new ArrayList<>();
		if (inInclude) {
			ids.add(pid);
		}
		ids.addAll(orgNode.getAllChildrenIds());

		QFilter qf = new QFilter("model", "=", modelId);
		qf.and(ID, "in", ids);
		qf.and("status", "!=", "A");
		// 过滤汇率组织
		qf.and("isexchangerate", "=", "0");

		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				new QFilter[] { qf }, "level,dseq");
	}

	/**
	 * 获取直接下级
	 *
	 * @param modelId
	 * @param pid
	 * @param inInclude
	 *            是否包含自身
	 * @return
	 */
	public static DynamicObjectCollection getDirectOrgChildren(Long modelId, long pid, boolean inInclude) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
		List<Long> ids = new ArrayList<>();
		if (inInclude) {
			ids.add(pid);
		}
		// Only direct child ids are taken here, unlike getAllOrgChildren, which takes the whole
		// subtree.
		ids.addAll(orgNode.getChildrenIds());

		QFilter qf = new QFilter("model", "=", modelId);
		qf.and(ID, "in", ids);
		qf.and("status", "!=", "A");
		// 过滤汇率组织
		qf.and("isexchangerate", "=", "0");

		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				new QFilter[] { qf }, "level,dseq");
	}

	/**
	 * 生成所有汇率组织的维度包对权限对象
	 * 都是<维度, 成员集合>
	 *
	 * @param modelId
	 * @return
	 */
	public static PairList<String, Object> getAllRateOrgPairList(Long modelId) {
		// Pairs every year, every period and the numbers of all exchange-rate organizations into
		// one dimension package. The pair list stays empty when the model has no exchange-rate
		// organization.
		DynamicObjectCollection allRateOrgList = getAllRateOrgList(modelId);
		PairList<String, Object> pairList = new PairList<>();
		if (!allRateOrgList.isEmpty()) {
			List<String> allYear = DimensionServiceHelper.getAllYear(modelId);
			List<String> allPeriod = DimensionServiceHelper.getAllPeriod(modelId);
			pairList.addPair(PresetConstant.FY_DIM, allYear);
			pairList.addPair(PresetConstant.PERIOD_DIM, allPeriod);
			pairList.addPair(PresetConstant.ENTITY_DIM, allRateOrgList.stream().map(o -> o.getString("number")).collect(Collectors.toList()));
		}
		return pairList;
	}

	/**
	 * 生成所有汇率组织的维度包对权限对象
	 * 都是<维度, 成员集合>
	 *
	 * @param modelId
	 * @return
	 */
	public static PairList<String, Object> getDeleteRateOrgPairList(Long modelId, List<String> deleteRateOrgNumberList) {
		// Same year and period pairs as above, but the entity pair is the caller's list of deleted
		// numbers. If the model no longer holds any exchange-rate organization, the result is
		// empty even when that list is not.
		DynamicObjectCollection allRateOrgList = getAllRateOrgList(modelId);
		PairList<String, Object> pairList = new PairList<>();
		if (!allRateOrgList.isEmpty()) {
			List<String> allYear = DimensionServiceHelper.getAllYear(modelId);
			List<String> allPeriod = DimensionServiceHelper.getAllPeriod(modelId);
			pairList.addPair(PresetConstant.FY_DIM, allYear);
			pairList.addPair(PresetConstant.PERIOD_DIM, allPeriod);
			pairList.addPair(PresetConstant.ENTITY_DIM, deleteRateOrgNumberList);
		}
		return pairList;
	}
	/**
	 * 获取所有汇率组织
	 *
	 * @param modelId
	 * @return
	 */
	private static DynamicObjectCollection getAllRateOrgList(Long modelId) {
		QFilter qf = new QFilter("model", "=", modelId);
		// Selects only exchange-rate organizations, the reverse of the filter used by the public
		// queries.
		qf.and("isexchangerate", "=", "1");
		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
				new QFilter[] { qf }, "level,dseq");
	}

	/**
	 * 首页左侧，处理未合并单位
	 *
	 * @param doc
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, String modelId, String scenarioId, String yearId, String periodId) {
		// If any id is null, doc comes back untouched; an id that is not numeric makes
		// Long.parseLong throw NumberFormatException.
		if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
			return doc;
		}

		return dealNoMergeOrgList(doc, Long.parseLong(modelId), Long.parseLong(scenarioId), Long.parseLong(yearId), Long.parseLong(periodId));
	}

	/**
	 * 首页左侧，处理未合并单位
	 *
	 * @param doc
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
		if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
			return doc;
		}

		// With CM030 on, non-merging rows stay in doc and get renamed. With it off,
		// delNoMergeOrgListAll removes them from doc in place, so its return value is not needed
		// here.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
			// 获取待隐藏的节点Id列表,并将其节点改名为xxx(不参与合并)
			Set<String> mergeOrgListIds = OrgServiceHelper.getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
			for (DynamicObject dy : doc) {
				if (mergeOrgListIds.contains(dy.getString(ID))) {
					dy.set(NAME, String.format(ResManager.loadKDString("%s(不参与合并)", "OrgServiceHelper_1", "fi-bcm-business", new Object[0]), dy.getString(NAME)));
				}
			}
		} else {
			delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
		}
		return doc;
	}

	/**
	 * （过滤）完全不参与单位合并的，节点移除（自身叶子、且父节点不参与合并；或自身及其所有子孙节点均不参与合并）
	 * 
	 * @param orgList
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static DynamicObjectCollection delNoMergeOrgListAll(DynamicObjectCollection orgList, Long modelId, Long scenarioId, Long yearId, Long periodId) {
		// For a null or empty list a new empty collection is returned, not the argument itself.
		if (orgList == null || orgList.isEmpty()) {
			return new DynamicObjectCollection();
		}
		// Works over the model's whole cached tree, so the descendant check also sees members that
		// are absent from orgList.
		final Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
		final Collection<IDNumberTreeNode> orgMembersCol = allOrgNodes.values();
		List<Long> hideOrgIds = new ArrayList<>(orgMembersCol.size());
		/********* 未合并的单位,及不参与合并的公司 *********/
		Set<Long> noMergeOrgIds = getAllNoMergeOrgIds(allOrgNodes, modelId, scenarioId, yearId, periodId);
		if (!noMergeOrgIds.isEmpty()) {
			// 筛除：完全不参与合并的，节点移除（自身叶子、且父节点不参与合并；或自身及其所有子孙节点均不参与合并）
			long orgId;
			for (Long l : noMergeOrgIds) {
				orgId = l;
				IDNumberTreeNode orgNode = allOrgNodes.get(orgId);
				if (orgNode.isLeaf()) {
					// A leaf only needs its own edge to be non-merging to be hidden.
					hideOrgIds.add(orgId); // 叶子节点，直接添加；下面就是非叶子节点，要验证所有子节点都是不参与合并的，才记录
					continue;
				}
				// 判断所有子节点是否都不参与合并
				String longNumber = orgNode.getLongNumber() + SEPARATOR;
				Set<IDNumberTreeNode> collect = orgMembersCol.stream().filter(x -> x.getLongNumber().contains(longNumber) && !noMergeOrgIds.contains(x.getId())).collect(Collectors.toSet());
				if (collect.isEmpty()) {
					hideOrgIds.add(orgId); // 所有子节点都是不参与合并的
				}
			}
			
			if (!hideOrgIds.isEmpty()) {
				// Rows are matched by member id, and the matching rows are removed from orgList
				// itself.
				Set<DynamicObject> collect = orgList.stream().filter(x -> hideOrgIds.contains(x.getLong(ID))).collect(Collectors.toSet());
				orgList.removeAll(collect);
			}
		}

		return orgList;
	}

	/**
	 * 过滤 不参与合并的单位（某单位不参与合并，则其及其所有子类都不参与合并）
	 *
	 * @param doc        参与过滤的列表
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param pid        不参与当前父id的过滤
	 * @return
	 */
	public static DynamicObjectCollection delNoMergeOrgListAllChildren(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId, Long pid) {
		// Stricter than delNoMergeOrgListAll: every non-merging member takes its whole subtree
		// with it. Null or empty input gives a new empty collection.
		if (doc == null || doc.isEmpty()) {
			return new DynamicObjectCollection();
		}

		final Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
		final Collection<IDNumberTreeNode> orgMembersCol = allOrgNodes.values();
		List<Long> hideOrgIds = new ArrayList<>(orgMembersCol.size());
		
		/********* 未合并的单位,及不参与合并的公司 *********/
		Set<Long> noMergeOrgIds = getAllNoMergeOrgIds(allOrgNodes, modelId, scenarioId, yearId, periodId);
		if (!noMergeOrgIds.isEmpty()) {
			// 筛除：某单位不参与合并，则其及其所有子类都不参与合并
			long orgId;
			for (Long l : noMergeOrgIds) {
				orgId = l;
				//不过滤当前的组织
				if (Objects.equals(orgId, pid)) {
					continue;
				}
				IDNumberTreeNode orgNode = allOrgNodes.get(orgId);
				// The member is added before the leaf test, so non-merging leaves are hidden too.
				hideOrgIds.add(orgId); // 先放进去
				if (orgNode.isLeaf()) {
					continue;
				}

				// 把该节点所有子孙节点分进去
				String longNumber = orgNode.getLongNumber() + SEPARATOR; 
				// Every member whose long number contains this prefix is added, which covers the
				// full subtree and not only direct children.
				hideOrgIds.addAll(orgMembersCol.stream()
								.filter(x -> x.getLongNumber().contains(longNumber))
								.map(e -> e.getId()).collect(Collectors.toList()));
			}
			
			if (!hideOrgIds.isEmpty()) {
				// Removes the matching rows from doc in place, the same collection that is
				// returned.
				Set<DynamicObject> collect = doc.stream().filter(x -> hideOrgIds.contains(x.getLong(ID))).collect(Collectors.toSet());
				doc.removeAll(collect);
			}
		}

		return doc;
	}

	/**
	 * 获取不参与合并的组织
	 * 
	 * @param orgList
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection orgList, Long modelId, Long scenarioId, Long yearId, Long periodId) {
		DynamicObjectCollection noMergeDoc = new DynamicObjectCollection();
		if (orgList == null || orgList.isEmpty()) {
			return noMergeDoc;
		}

		// The map is keyed by "parentNumber!childNumber" for the given scenario, year and period.
		Map<String, Boolean> orgMergeInfoMap = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);

		for (DynamicObject org : orgList) {

			// 判断该单位是否参与合并
			IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, org.getLong(ID));
			// Rows that have no node in the cached tree are never reported as non-merging.
			if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
				// 通过父子公司编码判断是否进行合并
				String number = orgTreeNode.getNumber();
				IDNumberTreeNode parentOrgTreeNode = orgTreeNode.getParent();
				// A member without a parent, such as the root, cannot be flagged, because the key
				// needs both numbers to be non-empty.
				if (parentOrgTreeNode != null) {
					String parentNumber = parentOrgTreeNode.getNumber();
					if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number) && (!isMerge(parentNumber + SEPARATOR + number, orgMergeInfoMap))) {
						noMergeDoc.add(org);
					}
				}
			}

		}
		return noMergeDoc;
	}

	/**
	 * 取所有单元不参与合并控制的org
	 * 
	 * @param allOrgNodes
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static Set<Long> getAllNoMergeOrgIds(Map<Long, IDNumberTreeNode> allOrgNodes, Long modelId, Long scenarioId, Long yearId, Long periodId) {

		// Applies the same parent-child key rule as getNoMergeOrgList, but to every cached node
		// instead of a given list.
		Set<Long> noMergeIds = new HashSet<>(10);
		Map<String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);
		for (IDNumberTreeNode node : allOrgNodes.values()) {
			Long orgId = node.getId();
			String number = node.getNumber();
			IDNumberTreeNode parentOrgTreeNode = node.getParent();
			if (parentOrgTreeNode != null) {
				String parentNumber = parentOrgTreeNode.getNumber();
				
				if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number)
						&& (!isMerge(parentNumber + SEPARATOR + number, isMergeMap))) {
					noMergeIds.add(orgId);
				}
			}
		}

		return noMergeIds;

	}

	/**
	 * Returns string ids so callers can match them against getString(ID) rows and
	 * OrgTreeNode.getId().
	 */
	public static Set<String> getNoMergeOrgIds(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
		DynamicObjectCollection noMergeDoc = getNoMergeOrgList(doc, modelId, scenarioId, yearId, periodId);
		Set<String> selectIds = new HashSet<>(noMergeDoc.size());
		for (DynamicObject dy : noMergeDoc) {
			selectIds.add(dy.getString(ID));
		}
		return selectIds;
	}

	/**
	 * Only an explicit false means not merging; a missing key counts as merging. With {"A!B":
	 * false}, "A!B" gives false and "A!C" gives true.
	 */
	private static boolean isMerge(String key, Map<String, Boolean> isMergeMap) {
		return isMergeMap.get(key) == null || isMergeMap.get(key);
	}

	/**
	 * 将不参与合并的单位或视图，展示的名字改成“xxx(不参与合并)”
	 * 
	 * @param actSelectIds
	 * @param children
	 */
	public static void setLeftTreeNoteChange(Set<String> actSelectIds, OrgTreeNode children) {
		// Walks the tree depth-first and renames in place each node whose id is in actSelectIds;
		// the recursion depth equals the tree depth.
		if (children != null) {
			String id = children.getId();
			if (actSelectIds.contains(id)) {
				children.setName(String.format(ResManager.loadKDString("%s(不参与合并)", "OrgServiceHelper_1", "fi-bcm-business",
						new Object[0]), children.getName()));
			}
			// 递归处理子节点
			if (children.getChildren() != null && children.getChildSize() > 0) {
				for (ITreeNode<Object> tn : children.getChildren()) {
					setLeftTreeNoteChange(actSelectIds, (OrgTreeNode) tn);
				}
			}

		}
	}

	public static DynamicObjectCollection getMergeOrgListByParentDisable(DynamicObjectCollection doc, Object modelId, long sceneId, String yearNum, Object periodId, String cslschemeId) {
		
		String selectField = "id,name,number,longNumber,isleaf,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate";
		// When cslschemeId is given, the filter adds the scheme condition and also admits the
		// member numbered "Entity" through an OR.
		QFBuilder qfBuilder = new QFBuilder().add("model", "=", LongUtil.toLong(modelId));
		if(cslschemeId != null){
			qfBuilder.add("cslscheme", "=",LongUtil.toLong(cslschemeId));
			qfBuilder.or(NUMBER,"=","Entity");
		}

		Map<Object, DynamicObject> orgMembers = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
				selectField, qfBuilder.toArray());
		final Collection<DynamicObject> orgMembersCol = orgMembers.values();
		final DynamicObjectCollection memberColls = new DynamicObjectCollection();
		memberColls.addAll(orgMembersCol);

		// 按合并结构过滤组织
		EntityVersioningUtil.filterOrgsByMergeStruct(
				new FilterOrgStructParam(LongUtil.toLong(modelId),sceneId, yearNum, LongUtil.toLong(periodId)),
				memberColls);

		// Used only as an id set of the members that survived the merge-structure filter.
		Map<Long, Boolean> orgMap = Maps.newHashMap();
		for (DynamicObject each : memberColls) {
			orgMap.put(each.getLong(ID), Boolean.TRUE);
		}
		// Iterates backwards so that removing a row does not shift the rows still to be visited.
		for (int i = doc.size() - 1; i >= 0; i--) {
			DynamicObject dy = doc.get(i);
			Long entityId = dy.getLong(ID);
			if (null == orgMap.get(entityId)) {
				doc.remove(dy);
			}
		}
		return doc;
	}

	/**
	 * Same CM030 switch as dealNoMergeOrgList, but the renaming is applied to the OrgTreeNode tree
	 * rather than to doc rows. When CM030 is on and root is null, nothing changes.
	 */
	public static void dealNoMergeOrgs(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId, OrgTreeNode root) {

		if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
			return;
		}

		if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
			if (root != null) {
				// 获取待隐藏的节点Id列表,并将其节点改名为xxx(不参与合并)
				Set<String> mergeOrgIds = OrgServiceHelper.getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
				OrgServiceHelper.setLeftTreeNoteChange(mergeOrgIds, root);
			}
		} else {
			delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
		}
	}

	public static String getEnumValueByValue(String changetype, Long modelId) {
		QFilter qf = new QFilter("number", "=", changetype);
		// Change types are looked up for this model or for model 0, where shared entries are
		// stored.
		qf.and(new QFilter("model", "=", modelId).or(new QFilter("model", "=", 0L)));
		Boolean exists = QueryServiceHelper.exists("bcm_invchangetype", qf.toArray());
		// Returns the input unchanged when it exists and throws KDBizException otherwise.
		if (exists) {
			return changetype;
		}
		throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value %s", changetype));
	}

	public static String getEnumTextByValue(String changetype, Long modelId) {
			// A built-in enum description is preferred; the bcm_invchangetype lookup is used only
			// when the enum does not know the value.
			OrgBizChangeTypeEnum enumByValue = OrgBizChangeTypeEnum.getEnumByValue4Rule(changetype);
			if (enumByValue != null) {
				return enumByValue.getBridge().getDescription();
			} else {
				QFilter qf = new QFilter("number", "=", changetype);
				qf.and(new QFilter("model", "=", modelId).or(new QFilter("model", "=", 0L)));
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invchangetype", NAME, qf.toArray());
				if (dynamicObject != null) {
					return dynamicObject.getString(NAME);
				} else {
					throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value %s", changetype));
				}
			}
	}

	public static long getCslSchemeId(long orgId) {
		// Looked up through ThreadCache under "CsSchemeId" plus the org id, with the query as
		// supplier. The query filters by id only, not by model, and -1 stands for a member that
		// was not found.
		return (Long) ThreadCache.get("CsSchemeId" + orgId, () -> {
			DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter(ID, "=", orgId).toArray());
			return scheme != null ? scheme.getLong("cslscheme.id") : -1L;
		});
	}

	// 递归查询父节点。
	public static List<Long> findAllParentOrgs(Long modelId, List<Long> orgIdList) {
		List<Long> allOrgIds = new ArrayList<>(16);
		if (CollectionUtils.isEmpty(orgIdList)) {
			return allOrgIds;
		}
		// An empty table makes every merge lookup null, so the walk never stops on merge status
		// and collects every ancestor below the root.
		Table<String, String, Boolean> isMergeMap = HashBasedTable.create();
		for (Long tempOrgId : orgIdList) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, tempOrgId);
			initParentOrgs(orgNode, allOrgIds, isMergeMap);
		}

		return allOrgIds;
	}

	/**
	 * 获取所有上级
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIdList
	 * @return
	 */
	public static List<Long> findAllParentOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> orgIdList) {
		List<Long> allOrgIds = new ArrayList<>(16);
		if (CollectionUtils.isEmpty(orgIdList)) {
			return allOrgIds;
		}
		// The table is indexed by parent number and child number, so the walk stops at the first
		// edge explicitly marked as not merging.
		Table<String, String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForTable(modelId, scenarioId, yearId, periodId);
		for (Long tempOrgId : orgIdList) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, tempOrgId);
			initParentOrgs(orgNode, allOrgIds, isMergeMap);
		}

		return allOrgIds;
	}

	/**
	 * 循环遍历所有上级组织
	 * @param orgNode
	 * @param orgIds
	 * @param isMergeMap
	 */
	private static void initParentOrgs(IDNumberTreeNode orgNode, List<Long> orgIds, Table<String, String, Boolean> isMergeMap) {
		// Stops at a node that was not found, at the root numbered "Entity" and at a child of the
		// root, so the root id is never collected. For Entity→A→B→C with (A,B) false, starting at
		// C adds B; at B the edge (A,B) is false, so the result is [B].
		if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity".equals(orgNode.getNumber()))
			return;
		IDNumberTreeNode nodeParent = orgNode.getParent();
		if ((nodeParent != null) && (IDNumberTreeNode.NotFoundTreeNode != nodeParent)) {
			if("Entity".equals(nodeParent.getNumber())){
				return;
			}
			Boolean isMerge = isMergeMap.get(nodeParent.getNumber(), orgNode.getNumber());
			if (isMerge != null && !isMerge) {
				return;
			}
			Long nodeParentId = nodeParent.getId();
			// The contains check removes duplicates when several input orgs share ancestors.
			if (!orgIds.contains(nodeParentId)) {
				orgIds.add(nodeParentId);
			}
			initParentOrgs(nodeParent, orgIds, isMergeMap);
		} else {
			return;
		}
	}

	/**
	 * 删除联动。检查组织上是否有用到该类型
	 * @param modelId
	 * @param numbers
	 * @param consumer
	 */
    public static void checkChangeTypeUsed(long modelId, Set<String> numbers, BiConsumer<String, String> consumer) {
		// Finds the model's members that have a business change record whose type is in numbers.
		// For each row the consumer gets the change type and the member's long number; with no
		// match it is never called.
		QFBuilder qfBuilder = new QFBuilder("bizchangerds.changetype","in",numbers);
		qfBuilder.and("model","=",modelId);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber,bizchangerds.changetype", qfBuilder.toArray());
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
				for (DynamicObject dynamicObject : dynamicObjects) {
						String changeTypeNumber = dynamicObject.getString("bizchangerds.changetype");
						String longNumber = dynamicObject.getString("longnumber");
						consumer.accept(changeTypeNumber, longNumber);
				}
		}
	}
}
