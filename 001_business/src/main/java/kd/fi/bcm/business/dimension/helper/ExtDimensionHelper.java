/*
 * Reads extended-dimension groups and their members from bcm_structofextend, and pre-creates
 * shared copies of two stored members under given parent members. Group rows and member trees are
 * cached per thread under keys built from model id plus group number, and every member lookup by
 * number starts from the cached tree of direct children. The enum and data-type variants narrow
 * that map further. The enum-item data types per model sit in the common cache until
 * clearCommonCacheForExtendDimEnumItemDataType removes them. Shared-member creation saves the
 * bcm_membofextend rows first and the tree rows second, so each tree row can hold the id of its
 * saved member row.
 */
package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ExtDimensionHelper {
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtDimensionHelper.class);
	/**
	 * 取换算的维度数据类型
	 * */
	private static final Set<String> CvtDataTypes=Sets.newHashSet(DataTypeEnum.CURRENCY.getOIndex(),DataTypeEnum.DEFAULT.getOIndex(),DataTypeEnum.ENUMTP.getOIndex());

	/**
	 * Returns the given ids that exist as bcm_structofextend rows, in query order; ids with no row
	 * are dropped.
	 */
	public static List<Long> getIdsByIds(Collection<Long> ids) {
		String id = "id";
		return QueryServiceHelper.query("bcm_structofextend", id, new QFBuilder(id, "in", ids).toArray())
				.stream().map(dynamicObject -> dynamicObject.getLong(id)).collect(Collectors.toList());
	}

	/**
	 * 获取对应类型的拓展维组信息map
	 *
	 * @param groupType
	 * @return key:组ID value:组NAME
	 */
	public static Map<Long, String> getExtGroupByGroupType(Long modelId, String groupType) {
		// Level 2 limits the query to group rows of the given group type within the model.
		QFilter qfilter = new QFilter("model", "=", modelId)
				.and("grouptype", "=", groupType)
				.and("level", "=", 2);
		DynamicObjectCollection extGroupObjects = QueryServiceHelper.query("bcm_structofextend", "id, name", qfilter.toArray());
		return extGroupObjects.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
	}

	/**
	 * 根据扩展组number获取扩展组信息
	 *
	 * @param modelId
	 * @param groupNum
	 * @return 组信息
	 */
	public static DynamicObject getExtGroupByNumber(Long modelId, String groupNum) {
		// Cached only for the current thread; the key joins model id and group number with no
		// separator, and the loader returns null when no group matches.
		return (DynamicObject) ThreadCache.get("extgroupbynumber" + modelId + groupNum, () -> {
			QFilter qfilter = new QFilter("model", "=", modelId).and("number", "=", groupNum);
			DynamicObject extGroupObject = QueryServiceHelper.queryOne("bcm_structofextend", "id, number," +
					"grouptype, isparticipmerge", qfilter.toArray());
			return extGroupObject;
		});
	}

	/**
	 * 根据成员编码获取对应成员
	 *
	 * @param modelId 模型ID
	 * @param groupNum 组编码
	 * @param numbers 成员
	 * @return Map<Number,<DynamicObject>>
	 */
	public static Map<String, DynamicObject> getExtMemberByNumbers(Long modelId, String groupNum, Collection<String> numbers) {
		DynamicObjectCollection data = getExtMemberTree(modelId, groupNum);
		// Keeps only direct children of the group whose number is in numbers; Collectors.toMap
		// throws IllegalStateException if two kept rows share a number.
		return data.stream().filter(s -> numbers.contains(s.getString("number"))).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
	}

	/**
	 * 获取扩展组下的成员树
	 *
	 * @param modelId
	 * @param groupNum
	 * @return
	 */
	private static DynamicObjectCollection getExtMemberTree(Long modelId, String groupNum) {
		DynamicObject extGroup = getExtGroupByNumber(modelId, groupNum);
		// A missing group yields an empty collection, so every caller ends up with an empty map
		// rather than a query on a null parent.
		if (extGroup == null) {
			return new DynamicObjectCollection();
		}
		// Uses a different key prefix from the group cache, so the tree and the group row are
		// cached separately for the same model and group.
		return (DynamicObjectCollection) ThreadCache.get("ExtMemberTree" + modelId + groupNum, () -> {
			// Only rows whose parent is the group row are fetched, so members nested deeper under
			// the group are not included.
			QFilter filter = new QFilter("model", "=", modelId).and("parent", "=", extGroup.getLong("id"));
			DynamicObjectCollection data = QueryServiceHelper.query("bcm_structofextend",
					"number, fieldmapped, datatype, enumitem,exchange,isparticipmerge", filter.toArray());
			return data;
		});
	}

	/**
	 * 根据扩展维成员编码找到 扩展枚举型 成员
	 *
	 * @param modelId
	 * @param groupNum
	 * @param numbers
	 * @return
	 */
	public static Map<String, DynamicObject> getExtMemberForEnumType(Long modelId, String groupNum,
			Collection<String> numbers) {
		Map<String, DynamicObject> extMemberMap = getExtMemberByNumbers(modelId, groupNum, numbers);
		if (MapUtils.isNotEmpty(extMemberMap)) {
			// Keeps members whose datatype equals the enum type code, keyed by number again.
			return extMemberMap.values().stream()
					.filter(dynamicObject -> (DataTypeEnum.ENUMTP).getOIndex().equals(dynamicObject.getString("datatype")))
					.collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
		}
		return Maps.newHashMap();
	}

	/**
	 * 根据扩展维成员编码找到 扩展枚举型 成员值
	 *
	 * @param modelId
	 * @param groupNum
	 * @param numbers
	 * @return
	 */
	public static Map<String, List<DynamicObject>> getExtMemberEnumValueByNumber(Long modelId, String groupNum,
			Collection<String> numbers) {
		// Only enum-type members take part, so other numbers in the request never appear in the
		// result.
		Map<String, DynamicObject> queryMap = getExtMemberForEnumType(modelId, groupNum, numbers);

		Map<String, List<DynamicObject>> extMemberEnumValueMap = Maps.newHashMap();

		if (MapUtils.isNotEmpty(queryMap)) {
			List<Long> enumItemIds = Lists.newArrayList();
			// One enum item id per member; members sharing an enum item add it twice, which the in
			// filter tolerates.
			queryMap.values().stream()
					.forEach(dynamicObject -> enumItemIds.add(dynamicObject.getLong("enumitem")));
			QFilter filter = new QFilter("model", "=", modelId)
					.and("enumitemid", "in", enumItemIds);
			// Ordered by dseq so each grouped value list keeps that display order.
			DynamicObjectCollection enumValues = QueryServiceHelper.query("bcm_enumvalue",
					"id, enumvalue, name, enumitemid", filter.toArray(), "dseq");
			if (enumValues == null || enumValues.size() == 0) {
				return extMemberEnumValueMap;
			}
			Map<Long, List<DynamicObject>> valueMap = enumValues.stream()
					.collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("enumitemid")));

			queryMap.forEach((number, dynamicObject) -> {
				// A member whose enum item has no values gets a null list, because valueMap.get
				// returns null and HashMap.put accepts it; for example members X and Y with enum
				// items 10 and 20, where only item 10 has values, map X to its list and Y to null.
				extMemberEnumValueMap.put(number, valueMap.get(dynamicObject.getLong("enumitem")));
			});
		}
		return extMemberEnumValueMap;
	}

	/**
	 * 根据扩展维成员编码找到 扩展编码编号型，金额型成员
	 *
	 * @param modelId
	 * @param groupNum
	 * @param numbers
	 * @return
	 */
	public static Map<String, String> getExtMemberForNumberType(Long modelId, String groupNum,
			Collection<String> numbers) {
		Map<String, DynamicObject> extMemberMap = getExtMemberByNumbers(modelId, groupNum, numbers);
		if (MapUtils.isNotEmpty(extMemberMap)) {
			// Maps each convertible member number to its exchange field.
			return extMemberMap.values().stream().filter(dynamicObject -> isConvertDataType(modelId, dynamicObject))
					.collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
							dynamicObject -> dynamicObject.getString("exchange")));
		}
		return Maps.newHashMap();
	}

	/**
	 * 根据扩展维成员编码找到 扩展编码编号型，金额型成员的映射字段
	 *
	 * @param modelId
	 * @param groupNum
	 * @param numbers
	 * @return
	 */
	public static Map<String, String> getExtMemberDataType(Long modelId, String groupNum, Collection<String> numbers) {
		Map<String, DynamicObject> extMemberMap = getExtMemberByNumbers(modelId, groupNum, numbers);
		if (MapUtils.isNotEmpty(extMemberMap)) {
			// Same filter as above, but maps each member number to its fieldmapped column name.
			return extMemberMap.values().stream().filter(dynamicObject -> isConvertDataType(modelId, dynamicObject))
					.collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
							dynamicObject -> dynamicObject.getString("fieldmapped")));
		}
		return Maps.newHashMap();
	}
	
	/**
	 * Currency and default members qualify outright; an enum member qualifies only when its enum
	 * item's data type in the per-model map is the currency code, and any other data type is
	 * rejected.
	 */
	private static boolean isConvertDataType(long modelId,DynamicObject dynamicObject) {
		boolean canDoConvert=false;
		if(CvtDataTypes.contains(dynamicObject.getString("datatype"))) {
			if(Objects.equals(dynamicObject.getString("datatype"), DataTypeEnum.ENUMTP.getOIndex())) {
				final Map<Long, String> enumItemDataTypeMap=getExtendDimEnumItemDataType(modelId);
				if(DataTypeEnum.CURRENCY.getOIndex().equals(enumItemDataTypeMap.get(dynamicObject.getLong("enumitem")))) {
					canDoConvert=true;
				}
			}else {
				canDoConvert=true;
			}
		}
		return canDoConvert;
	}
	
	/**
	* @Description 将体系下扩展维维度的枚举数据类型缓存在通用缓存中
	* @param modelId
	* @return Map<Long,String>
	*/	
	private static Map<Long, String> getExtendDimEnumItemDataType(long modelId){
		// Loaded once per model into the common cache and kept there until
		// clearCommonCacheForExtendDimEnumItemDataType invalidates the same key.
		return (Map<Long, String>) GlobalCacheServiceHelper.getOrLoadFromCommonCache("ExtendDimEnum"+modelId, () -> {
			QFilter qFilter=new QFilter("model", "=", modelId);
			
			DynamicObject extendDim=QueryServiceHelper.queryOne("bcm_dimension_ext", "id", qFilter.toArray());
			
			if(extendDim!=null) {
				// Adds the dimension condition to the filter that already holds the model
				// condition, so only enum items of this model's extension dimension are read.
				qFilter.and("dimension", "=", extendDim.getLong("id"));
				
				DynamicObjectCollection list=QueryServiceHelper.query("bcm_enumitem", "id,datatype",qFilter.toArray());
				
				return list.stream().collect(Collectors.toMap(r->r.getLong("id"), r->r.getString("datatype")));
			}
			
			// A model without an extension dimension caches an empty map, so every enum member
			// then fails isConvertDataType.
			return Maps.newHashMap();
		});
	}
	
	public static void clearCommonCacheForExtendDimEnumItemDataType(long modelId){
		// Must use the same key as getExtendDimEnumItemDataType so the next read reloads fresh
		// data.
		CacheGenFactory.getCommonCache().invalidateByKey("ExtendDimEnum"+modelId);
	}

	/**
	 * 获取允许扩展字段数配置
	 *
	 * @param numMax 数字
	 * @param textMax 文本
	 * @param dateMax 日期
	 * @param groupType
	 */
	public static Tuple<Integer, Integer, Integer> getTypeDataByGroupType(Integer numMax, Integer textMax, Integer dateMax, String groupType) {
		// The ExtFieldNum parameter is a JSON object; group type 1 reads keys n/t/d, 2 reads
		// tn/tt/td, 3 reads en/et/ed, and any other group type returns the passed-in values
		// unchanged.
		String sumMax = ConfigServiceHelper.getStringParamNoModel("ExtFieldNum");
		JSONObject jsonObject = JSONObject.parseObject(sumMax);
		if ("1".equals(groupType)) {
			numMax = jsonObject.getInteger("n");
			textMax = jsonObject.getInteger("t");
			dateMax = jsonObject.getInteger("d");
		} else if ("2".equals(groupType)) {
			numMax = jsonObject.getInteger("tn");
			textMax = jsonObject.getInteger("tt");
			dateMax = jsonObject.getInteger("td");
		} else if ("3".equals(groupType)) {
			numMax = jsonObject.getInteger("en");
			textMax = jsonObject.getInteger("et");
			dateMax = jsonObject.getInteger("ed");
		}
		Tuple<Integer, Integer, Integer> tuple = Tuple.create(numMax, textMax, dateMax);
		return tuple;
	}

	/**
	 * 检查关联的字段在表中是否存在
	 *
	 * @param fieldName
	 * @param groupType
	 * @return
	 */
	public static boolean checkIsExistOfField(String fieldName, String groupType){
		//拼接字段名称
		String field = "f" + fieldName;
		// Group type 1 checks t_bcm_extenddata; every other value, null included, checks
		// t_bcm_extenddata_bus.
		String table = "1".equals(groupType)?"t_bcm_extenddata" : "t_bcm_extenddata_bus";
		List<String> columns = DB.getColumnNames(DBRoute.of("bcm"), table);
		if(columns != null && columns.size() != 0){
			// Column names are matched ignoring case against the f-prefixed name, so fieldName
			// textext1 matches a column FTEXTEXT1.
			boolean isExist = columns.stream().anyMatch(x -> x.equalsIgnoreCase(field));
			if(!isExist){
				LOG.error(String.format("checkIsExistOfField param fieldName：%s，groupType：%s", fieldName, groupType));
				return false;
			}
			return true;
		}
		// A null or empty column list returns false without logging.
		return false;
	}

	/**
	 * 根据扩展模型获取指定编码的成员(附带父成员)
	 * @param modelId
	 * @param numbers
	 * @param extModelId
	 * @return
	 */
	public static DynamicObjectCollection getSheetExtMemberByExtModel(long modelId, Set<String> numbers, Long extModelId) {
		// 获取扩展维组
		DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel",
				"extendsgroup.id", new QFilter[]{new QFilter("id", "=", extModelId)});
		// An unknown extension model gives an empty collection instead of querying with no parent.
		if (extModel == null) {
			return new DynamicObjectCollection();
		}
		// The member query below uses this group id as the parent, so it returns only direct
		// children of the group.
		long parentId = extModel.getLong("extendsgroup.id");
		// 查询扩展维组下指定编码的成员
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("number", "in", numbers)
				.and("parent", "=", parentId);
		return QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype,parent", qfBuilder.toArray());
	}
	/**
	 * 根据模版获取指定编码扩展维成员
	 * @param modelId
	 * @param numbers
	 * @param templateId
	 * @return
	 */
	public static DynamicObjectCollection getSheetExtMemberByTemplate(long modelId, Set<String> numbers, Long templateId) {
		// 获取模版关联的扩展模型
		DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate",
				String.join(",", "extdimid"), new QFBuilder("id", "=", templateId).toArray());
		// Unknown template yields an empty collection.
		if (template == null) {
			return new DynamicObjectCollection();
		}
		long extModelId = template.getLong("extdimid");
		// Delegates with the template's extension model id.
		return getSheetExtMemberByExtModel(modelId, numbers, extModelId);
	}

	/**
	 * 预存共用型成员到bcm_structofextend表和bcm_membofextend表
	 * 默认预存INTR_000，INTR_001 这2个成员
	 */
	public static List<DynamicObject> savePreSharedMembers(List<DynamicObject> extDimMembs){
		// Empty or null input saves nothing and returns an empty list.
		if (CollectionUtils.isEmpty(extDimMembs)) {
			return new ArrayList<>(0);
		}
		//0. 查询存储成员
		QFilter qf = new QFilter("model","=",extDimMembs.get(0).getLong("model"));
		qf.and("number","in",Arrays.asList("INTR_000", "INTR_001"));
		qf.and("storagetype","=", StorageTypeEnum.STORAGE.getOIndex());
		String selectedFields = "id,number,longnumber,name,parent,copyfrom,storagetype,level,"
				+ "simplename,description,model,storagetype,fieldmapped,issysmember,enumitem,"
				+ "dimension,exchange,entryrate,datatype,creator,createtime,modifier,modifytime,"
				+ "status,enable,isleaf,dseq";
		// Sorted by number, so INTR_000 comes at index 0 and INTR_001 at index 1, which fixes
		// their fieldmapped suffixes below.
		DynamicObject[] storageMems = BusinessDataServiceHelper.load("bcm_structofextend", selectedFields, qf.toArray(),"number");
		// Without stored members there is nothing to copy, so nothing is saved.
		if (storageMems.length == 0) {	//存储成员没查到
			return new ArrayList<>(0);
		}
		//1. 准备新共享成员参数
		final long currUserId = RequestContext.get().getCurrUserId();
		final Date date = new Date();
		// Sized for two new rows per parent, one for each of the two stored members.
		List<DynamicObject> dys = new ArrayList<>(extDimMembs.size()<<1);
		List<DynamicObject> dyTrees = new ArrayList<>(extDimMembs.size()<<1);
		// For each parent and stored member, builds one member row and one tree row at the same
		// list index.
		for (DynamicObject extDimMemb : extDimMembs) {
			for (int i = 0; i < storageMems.length; i++) {
				DynamicObject storageMem = storageMems[i];
				DynamicObject shareMem = BusinessDataServiceHelper.newDynamicObject("bcm_membofextend");
				shareMem.set("id", GlobalIdUtil.genGlobalLongId());
				shareMem.set("name", storageMem.get("name"));
				shareMem.set("number", storageMem.getString("number"));
				shareMem.set("simplename", storageMem.get("simplename"));
				shareMem.set("dimension", storageMem.get("dimension"));
				shareMem.set("model", storageMem.get("model"));
				shareMem.set("model", storageMem.get("model"));
				shareMem.set("creator", currUserId);
				shareMem.set("createtime", date);
				shareMem.set("modifier", currUserId);
				shareMem.set("modifytime", date);
				shareMem.set("status", "C");
				shareMem.set("enable", "1");
				dys.add(shareMem);
				
				DynamicObject shareMemTree = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
				shareMemTree.set("id",GlobalIdUtil.genGlobalLongId());
				shareMemTree.set("number", storageMem.getString("number"));
				shareMemTree.set("name",storageMem.get("name"));
				// Appends the stored member number to the parent's long number, e.g. parent A!B
				// gives A!B!INTR_000.
				shareMemTree.set("longnumber", extDimMemb.getString("longnumber") + '!' + storageMem.getString("number"));
				shareMemTree.set("parent", extDimMemb.getLong("id"));
				shareMemTree.set("copyfrom", storageMem.getLong("id"));
				shareMemTree.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
				shareMemTree.set("level",storageMem.get("level"));
				shareMemTree.set("simplename", storageMem.get("simplename"));
				shareMemTree.set("description", storageMem.get("description"));
				// The loaded model field is a reference object, so its id is copied instead.
				shareMemTree.set("model",((DynamicObject) storageMem.get("model")).getLong("id"));
				shareMemTree.set("enumitem", storageMem.get("enumitem"));
				shareMemTree.set("dimension",storageMem.get("dimension"));
				shareMemTree.set("exchange", storageMem.get("exchange"));
				shareMemTree.set("entryrate", storageMem.get("entryrate"));
				shareMemTree.set("datatype", storageMem.get("datatype"));
				// Index 0 maps to textext1 and index 1 to textext2.
				shareMemTree.set("fieldmapped","textext" + (i+1));
				// Runs after model and parent are set, because setSeqValue filters by both, and
				// before the row is added, so it sees earlier rows but not itself.
				setSeqValue(shareMemTree, dyTrees);
				shareMemTree.set("issysmember", "0");
				shareMemTree.set("creator", currUserId);
				shareMemTree.set("createtime", date);
				shareMemTree.set("modifier", currUserId);
				shareMemTree.set("modifytime", date);
				shareMemTree.set("status", "C");
				shareMemTree.set("enable", "1");
				shareMemTree.set("isleaf", "1");
				dyTrees.add(shareMemTree);
			}
		}
		//2.  bcm_membofextend保存共享成员
		DynamicObject[] dyMems = (DynamicObject[]) SaveServiceHelper.save(dys.toArray(new DynamicObject[0]));
		//3 bcm_structofextend 指向已保存的共享成员
		for (DynamicObject dyMem : dyMems) {
			// Member rows and tree rows are built in pairs at the same index, so each tree row is
			// linked to the member row created alongside it.
			for (int i = 0; i < dys.size(); i++) {
				// Pairs by generated id rather than array position, since the saved array order is
				// not relied on.
				if (dyMem.getLong("id") == dys.get(i).getLong("id")) {
					dyTrees.get(i).set("member",dyMem.getLong("id"));
				}
			}
		}
		// Tree rows are saved only after every one has its member id set.
		SaveServiceHelper.save(dyTrees.toArray(new DynamicObject[0]));
		return dyTrees;
	}

	/**
	 * Sets dseq to one more than the highest dseq among saved siblings under the same parent and
	 * all rows in dyTrees, whatever their parent. Example: saved siblings max 4 gives 5, the next
	 * row gives 6, and a row under another parent whose saved max is 2 still gets 7 because the
	 * in-memory max is 6.
	 */
	public static void setSeqValue(DynamicObject extDimMemb,List<DynamicObject> dyTrees){
		QFilter qFilter = new QFilter("model", "=", extDimMemb.getLong("model"));
		qFilter.and("parent", "=", extDimMemb.getLong("parent"));
		DynamicObjectCollection seqs = QueryServiceHelper.query("bcm_structofextend", "dseq", new QFilter[] { qFilter });
		// Starting at -1 gives dseq 0 when there are no siblings and no pending rows.
		int max = -1;
		for (DynamicObject dynamicObject : seqs) {
			int seq = dynamicObject.getInt("dseq");
			max = max > seq ? max : seq;
		}
		if (dyTrees.size()>0){
			for (DynamicObject dyTree : dyTrees){
				int seq = dyTree.getInt("dseq");
				max = max > seq ? max : seq;
			}
		}
		// The increment simply yields max plus one.
		AtomicInteger at = new AtomicInteger(max);
		at.getAndIncrement();
		extDimMemb.set("dseq", at.get());
	}
}
