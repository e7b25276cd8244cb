/*
 * Keeps a per-dimension member order cache in bcm_memberorder, and uses change and refresh
 * timestamps in bcm_dimchangeschedule so the cache is rebuilt only when needed. A reader calls
 * getMemberNumber2SequenceMap, which runs compareTimeOfChangeAndRefresh under a distributed lock.
 * updateSeqOfDim then compares the two timestamps and, if stale, calls updateMemberSeqByDim. That
 * method stamps the refresh time, deletes the old rows and calls sortByDim in one transaction.
 * sortByDim builds the member tree and numbers it depth-first through constructData. Entity member
 * trees are scoped by consolidation scheme id; other dimensions store 0 there.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

/** 维度成员排序工具，更新维度成员顺序缓存表数据*/
public class DimMemberSortUtil {
	private static WatchLogger LOG=BcmLogFactory.getWatchLogInstance(DimMemberSortUtil.class);
	private static AtomicInteger dseq = new AtomicInteger();//排序号
	/**
	 * 更新成员排序
	 * @param modelId
	 * @param cslschemeId
	 * @param dimId
	 * @param entityName
	 */
	public static void updateMemberSeqByDim(Long modelId, Long cslschemeId, Long dimId, String entityName) {
		if (dimId == 0){
			throw new KDBizException("DimMemberSortUtil.updateMemberSeqByDim() dimId = 0");
		}
		// The refresh stamp, the delete and the reinsert commit or roll back together; any failure
		// marks rollback and is rethrown wrapped in a KDBizException.
		try (TXHandle tx = TX.required("delete_and_save_all_sort_members")) {
			try {
				// The refresh time is written in the same transaction as the rebuild, so only a
				// change stamped later than this moment triggers another rebuild.
				upadteDimChangeTime(modelId,cslschemeId, dimId, "refreshtime");//更新最新刷新时间
				QFilter qf=new QFilter("dimid", "=",dimId);
				// Entity member trees keep one order per consolidation scheme, so a missing or
				// zero scheme id is rejected instead of wiping every scheme's rows.
				if("bcm_entitymembertree".equals(entityName)){
					if(cslschemeId == null||cslschemeId==0){
						throw new KDBizException("cslschemeid is null: updateMemberSeqByDim");
					}
					qf.and("cslschemeid", "=", cslschemeId);
				}
				DeleteServiceHelper.delete("bcm_memberorder", qf.toArray());
				sortByDim(modelId, dimId, cslschemeId,entityName);
			} catch (Exception e) {
				LOG.error("update member dseq error:" + e.getMessage(), e);
				tx.markRollback();
				throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("update member dseq error: "+ e.getMessage()));
			}
		}
	}
	/**
	 * 更新有改动的维度的updatetime
	 * @param modelId
	 * @param cslschemeId
	 * @param dimId
	 * @param fieldName
	 */
	public static void upadteDimChangeTime(Long modelId, Long cslschemeId, Long dimId,String fieldName) {
		// Zero ids return quietly here, while the other entry points throw on them.
		if(dimId == 0 || modelId == 0){
			return;
		}
		DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
		// Extension dimensions have no schedule row and are skipped.
		if ("bcm_dimension_ext".equals(dimDy.getDynamicObjectType().getName())) {
			return;
		}
		String entityName = dimDy.getString("membermodel");
		Date date = new Date();
		QFilter qf=new QFilter("dimid", "=",dimId);
		if("bcm_entitymembertree".equals(entityName)){
			if(cslschemeId == null||cslschemeId==0){
				throw new KDBizException("cslschemeid is null: upadteDimChangeTime");
			}
			qf.and("cslschemeid", "=", cslschemeId);
		}
		// Only the requested timestamp field is loaded; when no row exists, a new one is created
		// with dimid, model, the scheme id (0 for non-entity trees) and that timestamp.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_dimchangeschedule",
				fieldName, qf.toArray());
		if (dy == null) {
			dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimchangeschedule");
			dy.set("cslschemeid", "bcm_entitymembertree".equals(entityName)?cslschemeId:0);
			dy.set("dimid", dimId);
			dy.set(fieldName, date);
			dy.set("model", modelId);
			SaveServiceHelper.save(new DynamicObject[] { dy });
		} else {
			dy.set(fieldName, date);
			SaveServiceHelper.update(dy);
		}
	}

	/**如果变更时间比刷新时间迟，就重新排序
	 * 更新有改动的维度顺序缓存表
	 * @param modelId
	 * @param cslschemeId
	 * @param dimId
	 */
	public static void compareTimeOfChangeAndRefresh(Long modelId, Long cslschemeId, Long dimId) {
		if (dimId == 0 || modelId == 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("入参不正确，请检查入参：modelId【%1$s】，dimId【%2$s】。",
							"DimMemberSortUtil_0", "fi-bcm-business", new Object[0]),
					modelId, dimId));
		}

		// The key joins model, dimension, scheme and class name, so rebuilds of the same scope
		// cannot run concurrently.
		String lockKey = String.format("%s_%s_%s_%s", modelId, dimId, cslschemeId,
				DimMemberSortUtil.class.getSimpleName());
		try (DLock lock = DLock.create(lockKey).fastMode()) {
			// If the lock is not obtained, nothing is rebuilt and only an error is logged;
			// exceptions inside are also logged and swallowed, so callers continue with whatever
			// order rows already exist.
			if (lock.tryLock()) {
				try {
					updateSeqOfDim(modelId, cslschemeId, dimId);
				} catch (Exception e) {
					LOG.error("sync chkCheckStatus failed...", e);
				} finally {
					lock.unlock();
				}
			} else {
				LOG.error("get lock failed!lockKey=" + lockKey);
			}
		}
	}
	/**
	 * 更新有改动的维度顺序缓存表
	 * @param modelId
	 * @param cslschemeId
	 * @param dimId
	 */
	private static void updateSeqOfDim(Long modelId, Long cslschemeId, Long dimId) {
		DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
		if ("bcm_dimension_ext".equals(dimDy.getDynamicObjectType().getName())) {
			return;
		}
		String entityName = dimDy.getString("membermodel");
		QFilter qf=new QFilter("dimid", "=",dimId);
		if("bcm_entitymembertree".equals(entityName)){
			if(cslschemeId == null||cslschemeId==0){
				throw new KDBizException("cslschemeid is null: updateSeqOfDim()");
			}
			qf.and("cslschemeid", "=", cslschemeId);
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimchangeschedule", "changetime, refreshtime",qf.toArray());
		// With no schedule row, the order has never been built, so it is rebuilt unconditionally.
		if(dy==null) {//没有刷新过就直接刷新
			updateMemberSeqByDim(modelId,cslschemeId, dimId, entityName);
			return;
		}
		Date changeTime=dy.getDate("changetime");
		Date refreshTime=dy.getDate("refreshtime");
		// Rebuild is skipped only when a refresh is recorded and no change is, or the refresh is
		// strictly later than the change; e.g. change 10:00 and refresh 10:05 skips, while equal
		// times or a null refresh time rebuild.
		if((changeTime==null && refreshTime!=null) //没有变更/没有更新维度，有刷新记录
				||(changeTime!=null && refreshTime!=null && refreshTime.compareTo(changeTime)>0)){//不重新排序
			return;
		}
		updateMemberSeqByDim(modelId,cslschemeId, dimId, entityName);
	}

	/**
	 * Makes sure the cached order is current, then maps member number to dseq, keeping only
	 * numbers found in nums; e.g. nums {A, X} with rows A=3, B=5 gives {A=3}. The scheme filter is
	 * keyed on dimNum matching the entity dimension number, and the result is read-only.
	 */
	public static Map<String, Integer> getMemberNumber2SequenceMap(Long modelId, String dimNum, long cslschemeId,Collection<String> nums){
		long dimid = MemberReader.getDimensionIdByNum(modelId, dimNum);
		compareTimeOfChangeAndRefresh(modelId, cslschemeId, dimid);
		QFilter filter = new QFilter("dimid", "=", dimid);
		if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			filter.and("cslschemeid", "=", cslschemeId);
		}
		Map<String, Integer> cacheMap = new HashMap<>();
		
		DataSet doc = QueryServiceHelper.queryDataSet("bcm.getMemberNumber2SequenceMap", "bcm_memberorder", "number,dseq", new QFilter[] {filter}, null);
		// If a number appears in several rows, the last row read wins.
		doc.forEach(d -> {
			String num = d.getString("number");
			if(nums.contains(num)) {
				cacheMap.put(num, d.getInteger("dseq"));
			}
		});

		doc.close();
		return Collections.unmodifiableMap(cacheMap);
	}

	
	/**
	 * 构建树并排序
	 * @param modelId
	 * @param dimId
	 */
	private static void sortByDim(Long modelId, Long dimId, Long cslschemeId ,String entityName) {
		// 设置排序
		String selectMemberFields = "id, number, parent, copyfrom, longnumber, storagetype, aggoprt, isleaf, modifytime, dseq";
		// Only members with status C are ordered, and non-entity dimensions also leave out storage
		// type 3.
		QFBuilder memberFilters = new QFBuilder();
		memberFilters.add("model", "=", modelId);
		memberFilters.add("dimension", "=", dimId);
		memberFilters.add("status", "=", "C");

		if ("bcm_entitymembertree".equals(entityName)) {
			memberFilters.add("cslscheme", "=", cslschemeId);
		}

		if (!"bcm_entitymembertree".equals(entityName)) {
			memberFilters.add("storagetype", "!=", "3");
		}
		// Members are loaded in their existing dseq order, which is the order the tree builder
		// receives them in.
		DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");

		// An empty dimension writes no rows, so after the caller's delete its cache is left empty.
		if (members.size() == 0) {
			return ;
		}
		// Lets the tree builder load further members by id with the same fields and ordering.
		StoredMemberFetch fetch = ids -> {
			QFilter[] filters = { new QFilter("id", "in", ids) };
			return QueryServiceHelper.query(entityName, selectMemberFields, filters, "dseq")
					.toArray(new DynamicObject[0]);
		};

		DimensionTree<String, DimensionNode> tree = DimensionNode
				.createDimTreeWithShareRef(members.toArray(new DynamicObject[0]), fetch);

		/** 顺序 */
		List<DynamicObject> allMems = new ArrayList<DynamicObject>(16);
		// The root takes 1, and constructData increments before assigning, so the first child gets
		// 2.
		AtomicInteger dseq = new AtomicInteger(1);
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
		DimensionNode member = tree.getData(); //根节点
		dy.set("memberid", member.getId());
		dy.set("number", member.getNumber());
		dy.set("dseq", dseq.get());
		dy.set("membertype", entityName);
		dy.set("dimid", dimId);
		dy.set("model", modelId);
		dy.set("cslschemeid",  "bcm_entitymembertree".equals(entityName)?cslschemeId:0);
		allMems.add(dy);
		List<DimensionTree<String, DimensionNode>> children = tree.getChildren(); //子节点
		constructData(allMems, children, dseq);

		// Every row, the root included, gets the same membertype, dimid, model and scheme scope.
		for (DynamicObject mem : allMems) {
			mem.set("membertype", entityName);
			mem.set("dimid", dimId);
			mem.set("model", modelId);
			mem.set("cslschemeid",  "bcm_entitymembertree".equals(entityName)?cslschemeId:0);
		}
		// The list is never empty here because the root row was always added.
		DynamicObjectType dynamicObjectType = allMems.get(0).getDynamicObjectType();

		//批量保存
		BatchProcessHelper.batchConsume(allMems, 1000, (list) -> BusinessDataWriter.save(dynamicObjectType,list.toArray()));

	}

	/**
	 * Numbers the tree in preorder, with each node taking the next number before its children;
	 * e.g. root A=1 with children B and C, where B has a child D, gives B=2, D=3, C=4. Rows get
	 * only memberid, number and dseq here, and sortByDim fills the rest.
	 */
	private static void constructData(List<DynamicObject> allMems, List<DimensionTree<String, DimensionNode>> tree, AtomicInteger dseq) {
		for (DimensionTree<String, DimensionNode> dimensionTree : tree) {
			dseq.getAndIncrement();
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
			DimensionNode member = dimensionTree.getData(); //当前节点
			dy.set("memberid", member.getId());
			dy.set("number", member.getNumber());
			dy.set("dseq", dseq.get());
			allMems.add(dy);
			List<DimensionTree<String, DimensionNode>> children = dimensionTree.getChildren(); //子节点
			constructData(allMems, children, dseq);
		}
	}
}
