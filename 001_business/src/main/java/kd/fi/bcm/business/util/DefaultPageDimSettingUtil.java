/*
 * Reads the bcm_pageselect rows that record which page and filter dimension members were saved per
 * template and org, and compares or summarises them. Org id 0 rows act as the template-wide
 * default. The two query helpers always add org 0 to the orgs they ask for, and
 * getFilterDimSetting and getOrgIdAndNotEc let an org's own row take precedence over it. Page
 * settings are type '0' rows and filter settings are type '1'. getOrgIdAndNotEc and
 * getAllselectPagesByCondition build on getPageDimSetting, and member ranges from the template
 * model are expanded to concrete ids through MembRangeItem.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.collections.CollectionUtils;

public class DefaultPageDimSettingUtil {

	/**
	 * 校验模板页面维度对应是否保存成员在默认维度中
	 */
	public static boolean isChangeforPageSetting(TemplateModel tm) {
		if (tm.isSaveByDim()) { // 只针对按维度保存列数据的模板
			QFilter qFilter = new QFilter("template", "=", tm.getId());
			DynamicObjectCollection objects = QueryServiceHelper.query("bcm_pageselect", "org.id,template.id,member,dimension.number", new QFilter[] { qFilter }, "id");
			if (CollectionUtils.isNotEmpty(objects)) {
				// Groups the saved member ids by dimension number. For example, two rows for
				// Entity with members 11 and 12 give {Entity=[11,12]}. Dimensions with no saved
				// rows are skipped by both loops below.
				Map<String, Set<Long>> map = new HashMap<>(16);
				objects.forEach(e -> {
					String dimNum = e.getString("dimension.number");
					if (Objects.isNull(map.get(dimNum))) {
						map.put(dimNum, new HashSet<>(16));
					}
					map.get(dimNum).add(e.getLong("member"));
				});
				List<PageDimensionEntry> pageDimensionEntries = tm.getPageDimensionEntries();
				Set<Long> ids = new HashSet<>(16);
				if (CollectionUtils.isNotEmpty(pageDimensionEntries)) {
					for (PageDimensionEntry p : pageDimensionEntries) {
						String dimNum = p.getDimension().getNumber();
						if (Objects.isNull(map.get(dimNum))) {
							continue;
						}
						List<Member> pMembers = p.getMembers();
						if (CollectionUtils.isNotEmpty(pMembers)) {
							String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(p.getDimension().getNumber());
							// The id set is shared by all entries and cleared here, so each
							// dimension is compared only with its own expanded range.
							ids.clear();
							pMembers.forEach(e -> new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), false, tm.getModelId()).matchItems(
									c -> ids.add(c.getId())));
							// The entry's members are expanded by scope into concrete ids. If any
							// saved id falls outside them, e.g. saved {11,12} against expanded
							// {11}, the saved page setting no longer fits the template and true is
							// returned at once.
							if (!ids.containsAll(map.get(dimNum))) {
								return true;
							}
						}
					}
				}
				List<PageDimPropEntry> pagePropEntries = tm.getPagePropEntries();
				if (CollectionUtils.isNotEmpty(pagePropEntries)) {
					for (PageDimPropEntry p : pagePropEntries) {
						String dimNum = p.getDimension().getNumber();
						if (Objects.isNull(map.get(dimNum))) {
							continue;
						}
						List<MembProperty> allMembProperties = p.getAllMembProperties();
						if (CollectionUtils.isNotEmpty(allMembProperties)) {
							ids.clear();
							String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(p.getDimension().getNumber());
							// Same check for property-based page dimensions; it differs from the
							// member loop only in passing true as the fifth MembRangeItem
							// argument.
							allMembProperties.forEach(e -> new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), true, tm.getModelId()).matchItems(
									c -> ids.add(c.getId())));
							if (!ids.containsAll(map.get(dimNum))) {
								return true;
							}
						}
					}
				}
			}
		}
		// False also covers templates not saved by dimension and templates with no saved rows.
		return false;
	}

	/**
	 * Copies orgidList into a new set before adding org 0, so the caller's collection is left
	 * unchanged. Type '0' selects page-dimension rows, and curFilter, when not null, narrows the
	 * query further.
	 */
	public static DynamicObjectCollection getPageDimSetting(Collection<Long> templateIds, Collection<Long> orgidList, QFilter curFilter) {
		QFilter filter = new QFilter("template", "in", templateIds);
		Set<Long> orgSet = new HashSet<>(orgidList);
		orgSet.add(0L);
		filter.and("org", "in", orgSet);
		filter.and("type", "=", '0');

		if (!Objects.isNull(curFilter)) {
			filter.and(curFilter);
		}
		DynamicObjectCollection pageDimSetting = QueryServiceHelper.query("bcm_pageselect", "org.id,template.id,member,dimension.number",
				filter.toArray(), "id");
		return pageDimSetting;
	}

	/**
	 * Returns dimension number to member id for the type '1' filter dimensions of one template and
	 * org, falling back to the template definition when nothing is saved.
	 */
	public static Map<String, Long> getFilterDimSetting(Long modelId, Long templateId, Long orgId, QFilter curFilter) {

		QFilter filter = new QFilter("template", "=", templateId);
		Set<Long> orgSet = new HashSet<>(2);
		orgSet.add(0L);
		orgSet.add(orgId);
		filter.and("org", "in", orgSet);
		filter.and("type", "=", '1');

		if (!Objects.isNull(curFilter)) {
			filter.and(curFilter);
		}
		DynamicObjectCollection filterDimSetting = QueryServiceHelper.query("bcm_pageselect", "member,dimension.number,org.id", filter.toArray());
		Map<String, Long> result = new HashMap<>(10);
		if (CollectionUtils.isEmpty(filterDimSetting)) {
			// With no saved rows, each filter dimension's configured members are expanded by scope
			// and the first resulting id becomes its value. A dimension whose range expands to
			// nothing is left out of the map.
			TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(templateId);
			List<FilterDimensionEntry> filterDimensionEntries = templateModel.getFilterDimensionEntries();

			for (FilterDimensionEntry filterDimensionEntry : filterDimensionEntries) {
				ArrayList<Long> ids = new ArrayList<>(16);
				for (Member e : filterDimensionEntry.getMembers()) {
					new MembRangeItem(e.getDimension().getMemberEntityNumber(), e.getId(), e.getNumber(), e.getScope(), false, modelId).matchItems(c -> ids.add(c.getId()));
				}

				if (!ids.isEmpty()) {
					result.put(filterDimensionEntry.getDimension().getNumber(), ids.get(0));
				}
			}
		} else {
			for (DynamicObject setting : filterDimSetting) {
				// If both the org row and the org-0 row exist for a dimension, the org row wins.
				if (setting.getLong("org.id") == 0L) {
					result.putIfAbsent(setting.getString("dimension.number"), setting.getLong("member"));
				} else {
					result.put(setting.getString("dimension.number"), setting.getLong("member"));
				}
			}
		}
		return result;
	}
	
	/**
	 * Finds, for each org, the templates whose saved Currency page member differs from the org's
	 * own currency member. Returns an empty map for empty orgIds or when no matching rows are
	 * saved.
	 */
	public static Map<Long,Set<Long>> getOrgIdAndNotEc(String cube , Collection<Long> orgIds,Collection<Long> templatIds) {
		Map<Long,Set<Long>> orgAndTemplates = new HashMap<>(16);

		if(CollectionUtils.isEmpty(orgIds)) {
			return orgAndTemplates;
		}
		Long dcId = MemberReader.findCurrencyMemberByNum(cube, "DC").getId();
		Long ecId = MemberReader.findCurrencyMemberByNum(cube, "EC").getId();

		// EC and DC members are excluded in the query, so only rows naming some other currency
		// member reach the comparisons below.
		QFilter curFilter = new QFilter("member","not in",new long[]{ecId,dcId});
		curFilter.and("dimension.number","=","Currency");

		DynamicObjectCollection pageDimSetting = getPageDimSetting(templatIds, orgIds, curFilter);
		if (CollectionUtils.isEmpty(pageDimSetting)) {
			return orgAndTemplates;
		}
		
		Map<Long,Long> map = new HashMap<>(16);
		List<DynamicObject> dyos = new ArrayList<>(pageDimSetting.size());
		pageDimSetting.forEach(e->{
			// Rows with member 0 are ignored. Org-0 rows feed the per-template default map, where
			// a later row for the same template overwrites an earlier one; org rows are kept for
			// the per-org pass.
			if(e.getLong("member") != 0){
				if(e.getLong("org.id") == 0){
					map.put(e.getLong("template.id"), e.getLong("member"));
				}else {
					dyos.add(e);
				}
			}
		});
	    Map<Long, Long> orgAndCurrency = new HashMap<>(16);
	    
	    // Each org's currency member is resolved from its entity node's currency number. Orgs
	    // whose entity or currency is not found get no entry and so never appear in the result.
	    // This map must be built before the loop below removes orgs from orgIds.
	    orgIds.forEach(e->{
			IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(cube,e);
			if(treeNode != IDNumberTreeNode.NotFoundTreeNode){
				IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(cube,treeNode.getCurrency());
				if(currencyNode != IDNumberTreeNode.NotFoundTreeNode){
					orgAndCurrency.put(e,currencyNode.getId());
				}
			}
	    });
	    
	    
		Map<Long, Set<Long>> ownRows = new HashMap<>(16);
		for(DynamicObject pageSelect : dyos){
			//如果不同,并且维度的值不是本币
			Long currencyMemberId = pageSelect.getLong("member");
			Long orgId = pageSelect.getLong("org.id");
			// This removes from the caller's collection, so the caller's orgIds is changed: orgs
			// that have their own setting row drop out of it; the templates where an org has its
			// own row are skipped in the template-level defaults below.
			orgIds.remove(orgId);
			ownRows.computeIfAbsent(orgId, k -> new HashSet<>()).add(pageSelect.getLong("template.id"));
			// A template is added for the org only when the org's currency is known and the saved
			// member differs from it.
			if(orgAndCurrency.get(orgId) != null && !currencyMemberId.equals(orgAndCurrency.get(orgId))){
				if(orgAndTemplates.containsKey(orgId)){
					orgAndTemplates.get(orgId).add(pageSelect.getLong("template.id"));
				}else {
					Set<Long> templates = new HashSet<>();
					templates.add(pageSelect.getLong("template.id"));
					orgAndTemplates.put(orgId, templates);
				}  
			}
		}
		
		// For templates where an org has no org-specific row, it falls back to the org-0 row of
		// that template. For example, org 5 with currency id 7 and a template whose org-0 member is 9
		// gives {5=[that template]}.
		if(!orgAndCurrency.isEmpty()){
			orgAndCurrency.keySet().forEach(e->{
				Set<Long> idSet = new HashSet<>(16);
				Long currencyId = orgAndCurrency.get(e);
				if(Objects.isNull(currencyId)){
					return;
				}
				final Set<Long> own = ownRows.get(e);
				templatIds.forEach(templatId->{
					if(map.get(templatId) != null && (own == null || !own.contains(templatId)) && !currencyId.equals(map.get(templatId))){
						idSet.add(templatId);
					}
				});
				if(!idSet.isEmpty()){
					orgAndTemplates.computeIfAbsent(e, k -> new HashSet<>()).addAll(idSet);
				}
			});
		}
		return orgAndTemplates;
	}


	/**
	 * Groups page settings by "templateId_orgId". Org-0 rows appear under keys ending in _0
	 * because getPageDimSetting adds org 0. In Excel mode each key holds the list of resolved tree
	 * nodes; otherwise it holds a comma-joined string of their names, e.g. two rows for template 3
	 * and org 5 naming A then B give {3_5="A,B"}.
	 */
	public static Map<String, Object> getAllselectPagesByCondition(String modelNumber, List<Long> templateIds, Set<Long> orgidList, boolean isExcel) {
		
		Map<String, Object> tempOrgMap = new HashMap<>(16);
		
		// A null or empty collection returns an empty map without querying.
		if(CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(orgidList)) {
			return tempOrgMap;
		}
		
		DynamicObjectCollection pageDimSetting = DefaultPageDimSettingUtil.getPageDimSetting(templateIds, orgidList, null);
		if (CollectionUtils.isNotEmpty(pageDimSetting)) {
			long orgId = 0;
			for (DynamicObject dy : pageDimSetting) {
				orgId = dy.getLong("org.id");
				long tempId = dy.getLong("template.id");
				long memId = dy.getLong("member");
				String dimnum = dy.getString("dimension.number");
				IDNumberTreeNode treeNode = DataCollectUtil.getDefautMem(modelNumber, dimnum, memId);
				String key = tempId + "_" + orgId;

				if (isExcel) {
					if (tempOrgMap.get(key) == null) {
						tempOrgMap.put(key, new ArrayList<>(16));
					}
					((List) tempOrgMap.get(key)).add(treeNode);
					continue;
				}

				String name = treeNode.getName();
				if (tempOrgMap.containsKey(key)) {
					tempOrgMap.put(key, tempOrgMap.get(key) + "," + name);
				} else {
					tempOrgMap.put(key, name);
				}
			}
		}
		return tempOrgMap;
	}
}
