/*
 * Derives, from a report template's layout and its dimension selections, the list of (scope,
 * combos) pairs that a lock-data check works with. Each scope maps a dimension number to its
 * allowed member numbers, and each combo fixes members for the remaining dimensions.
 * getScopeAndCombo builds the list lazily. getViewAndPageMembers first fills defaultScope and
 * filterScope. buildFixCombo then reads data cells outside every floating base point's dynamic
 * range, and buildFloatCombo adds one pair per base point. Every pair goes through
 * addScopeAndCombo, and subclasses supply the process-dimension members.
 */
package kd.fi.bcm.business.lockdata.handle;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public abstract class AbstractComboHandle implements IComboHandle {

	//<单个维度链锁范围, 组合组>
	private List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> scopeAndCombo;

	//视图及页面维度范围
	private Map<String, Set<String>> defaultScope = new HashMap<>();

	//过滤维度范围
	private Map<String, Set<String>> filterScope = new HashMap<>();

	//基础参数
	private BuildComboParam param;

	/**
	 * Common dimensions: their scope is the single member given in the build parameter, and a
	 * combo whose value for one of them differs from that member is discarded.
	 */
	private static final Set<String> COMDIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(),
			DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(),
			DimTypesEnum.CURRENCY.getNumber());

	/**
	 * Fixed dimensions: the common ones plus process and audit trail. They are stripped from every
	 * accepted combo and kept out of the view/page default scope, so fixScope itself puts no
	 * audit-trail entry.
	 */
	private static final Set<String> FIXEDDIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(),
			DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(),
			DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());

	public AbstractComboHandle(BuildComboParam param) {
		this.param = param;
	}

	/**
	 * The order matters: both combo builders call fixScope and read filterScope, which
	 * getViewAndPageMembers fills first. This relies on scopeAndCombo already holding a list,
	 * which getScopeAndCombo creates before calling it.
	 */
	@Override
	public void buildScopeAndCombo() {
		//获取视图维度以及页面维度的选人范围
		getViewAndPageMembers();
		//组装固定组合
		buildFixCombo();
		//组装变动组合
		buildFloatCombo();
	}


	@Override
	public List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> getScopeAndCombo() {
		// Built only on the first call; later calls return the same list, so later changes to the
		// parameter are not seen.
		if (scopeAndCombo == null) {
			scopeAndCombo = new ArrayList<>();
			buildScopeAndCombo();
		}
		return scopeAndCombo;
	}

	protected void addScopeAndCombo(Map<String, Set<String>> scope,
                                        List<Map<String, String>> combos) {
        addScopeAndCombo(scope, combos, false);
    }

	protected void addScopeAndCombo(Map<String, Set<String>> scope,
									List<Map<String, String>> combos, boolean onlyAdd) {
	   
		//任一维度范围为空时不加入
		for (Set<String> mems : scope.values()) {
			// A dimension with no allowed members would make the scope match nothing, so the whole
			// pair is skipped and the hook is not called.
			if (mems.size() == 0) {
				return;
			}
		}
	
		
		scopeAndCombo.add(Pair.onePair(scope, combos));
		
		// Passing onlyAdd = true stores the pair without calling afterAddScopeAndCombo.
		if(!onlyAdd)
			afterAddScopeAndCombo(scope, combos);
	}

	/**
	 * Hook called after each stored pair unless onlyAdd is set; empty here, so subclasses can
	 * override it.
	 */
	public void afterAddScopeAndCombo(Map<String, Set<String>> scope, List<Map<String, String>> combos) {

	}

	/**
	 * 组装固定组合，即不在浮动基点动态范围内的数据单元格的维度组合
	 */
	private void buildFixCombo() {

		// Combos from cells whose members include no CURRENT variable.
		List<Map<String, String>> fixCombos = new ArrayList<>();

		// Combos from cells where at least one member is the CURRENT variable; addCurScopeAndCombo
		// resolves their scope separately.
		List<Map<String, String>> curCombos = new ArrayList<>();

		//是否存在不含当前成员变量的固定组合
		AtomicBoolean hasDim = new AtomicBoolean(false);

		//遍历所有区域，取不在浮动基点范围内的数据单元格作为固定组合
		for(PositionInfo ps : this.getParam().getSm().getAreaManager().getPostionInfoSet()) {		
			RangeModel rm = new RangeModel(ps.getAreaRange());
			
			// Only sheet 0 is read, visiting each cell in the area's range.
			this.getParam().getSm().getBook().getSheet(0).iteratorRangeCells(rm,
					(Cell cell) -> {
				     // Only model data cells that no base point's dynamic rows or columns cover
				     // become fixed combos; cells inside those ranges are handled by
				     // buildFloatCombo.
				     if(cell.isMdDataDomain() && checkIsFixMD(ps, cell.getRow(),cell.getCol())) {
				    	 Map<String, String> combo = new HashMap<>(1);
				    	 		 boolean isCur = false;
						for(IDimMember m : cell.getMemberUserObject()) {
							if(SystemVarsEnum.CURRENT.getNumber().equals(m.getNumber())){
				    				 isCur = true;
				    		 }
				    		 combo.put(m.getDimension().getNumber(), m.getNumber());
						}
				    		 // hasDim is set by any non-CURRENT data cell even if addCombo then
				    		 // rejects its combo, so the fixed pair can be added with an empty
				    		 // combo list.
				    		 if(!isCur) {
				    			 hasDim.set(true);
				    		 }
				    		 
						addCombo(isCur ? curCombos : fixCombos, combo);
				     }
			});
		}
		// Runs before the fixed pair is added, since it may move combos that no longer hold
		// CURRENT into fixCombos.
		addCurScopeAndCombo(fixCombos, curCombos);
		if (hasDim.get()) {
			Map<String, Set<String>> scope = new HashMap<>();
			fixScope(scope);
			addScopeAndCombo(scope, fixCombos);
		}

	}
	/**
	 *判断单元格是否不在任何浮动基点的动态范围内
	 */
	private boolean checkIsFixMD(PositionInfo ps, int row,int col) {
		for(BasePointInfo bp : ps.getBasePoints()) {
			 RangeModel rm = new RangeModel(bp.getDynaRange());
			 // A horizontal base point spreads across columns, so only the column is tested;
			 // otherwise only the row. Example: a vertical base point with dynamic rows 5 to 9
			 // claims a cell in row 7 in any column.
			 if(bp.isDirectHoriz()) {
				 if(rm.getX_start() <= col&& rm.getX_end() >= col) {
					 return false;
				 }
			 }else {
				 if(rm.getY_start() <= row&& rm.getY_end() >= row) {
					 return false;
				 }
			 }
		}
		return true;
		
	}

	/**
	 * Each combo becomes its own pair: every dimension whose value is CURRENT is dropped from the
	 * combo, and in the scope it is widened to that dimension's filter members. Example: combo
	 * {D1: A1, D2: CURRENT} with filter members {m1, m2} for D2 yields scope D2 -> {m1, m2} and
	 * combo {D1: A1}.
	 */
	private void addCurScopeAndCombo(List<Map<String, String>> fixCombos, List<Map<String, String>> curCombos) {
		if (!curCombos.isEmpty()) {
			Map<String, Set<String>> scope = new HashMap<>();
			fixScope(scope);

			// One scope map is shared by all pairs added in this loop, so a CURRENT dimension put
			// for one combo also stays in the scope of the others.
			for (Map<String, String> combo : curCombos) {
				List<Map<String, String>> combos = new ArrayList<>(1);
				boolean isCur = false;
				for (Iterator<Entry<String, String>> dimit = combo.entrySet().iterator(); dimit.hasNext();) {
					Entry<String, String> dim = dimit.next();
					if (SystemVarsEnum.CURRENT.getNumber().equals(dim.getValue())) {
						isCur = true;
						scope.put(dim.getKey(), filterScope.get(dim.getKey()));
                        // Removing through the iterator keeps the loop over the entry set valid.
                        dimit.remove();
					}
				}
				if (isCur) {
					combos.add(combo);
					addScopeAndCombo(scope, combos);
				} else {
					// Reached when addCombo already stripped the fixed dimension that held
					// CURRENT.
					fixCombos.add(combo);
				}
			}
		}
	}

	private void buildFloatCombo(){
		for(PositionInfo ps : this.getParam().getSm().getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo bs : ps.getBasePoints()) {
				Map<String, Set<String>> scope = new HashMap<>();
				fixScope(scope);
				// Each base point gets a fresh default scope, and its fixed member positions give
				// the combos.
				List<Map<String, String>> combos = buildFloatFixCombos(bs);
				// Base points without fixed member positions add no pair.
				if (!bs.getFixMemberPosition().isEmpty()) {
					for (BasePointInnerLineInfo info : bs.getBasePointInnerLineInfo()) {
						// Only non-fixed dimensions of the inner lines widen the scope; fixed ones
						// stay as fixScope set them.
						if (checkIsNormalDim(info.getDimension().getNumber())) {
							Set<String> nums = new HashSet<>();
							boolean hasScope = false;
							for (DynaMembScopeInfo scinfo : info.getDynaMembScopes()) {
								hasScope = true;
								// CURRENT, matched on the member number or its temp number, takes
								// the dimension's filter members.
								if (SystemVarsEnum.CURRENT.getNumber().equals(scinfo.getMember().getNumber())
										|| SystemVarsEnum.CURRENT.getNumber().equals(((DimMember) scinfo.getMember()).getTemp_number())) {
									nums.addAll(filterScope.get(scinfo.getMember().getDimension().getNumber()));
								} else if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
									// 补充pr_none成员
									QFBuilder qb = new QFBuilder("model", "=", getParam().getModel().getModelId());
									// PR_NONE expands to every member of the dimension in this
									// model whose ten dpropertyid fields are all 0, read from the
									// dimension's own entity.
									qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber())
										.and("dpropertyid1", "=", 0)
										.and("dpropertyid2", "=", 0)
										.and("dpropertyid3", "=", 0)
										.and("dpropertyid4", "=", 0)
										.and("dpropertyid5", "=", 0)
										.and("dpropertyid6", "=", 0)
										.and("dpropertyid7", "=", 0)
										.and("dpropertyid8", "=", 0)
										.and("dpropertyid9", "=", 0)
										.and("dpropertyid10", "=", 0);
									 DynamicObjectCollection doc = QueryServiceHelper.query(scinfo.getMember().getDimension().getUqCode(),
											 "number", qb.toArray(), null, -1);
                                     nums.addAll(doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet()));
								} else {
									// Any other member expands to the members that MembRangeItem
									// selects for its range id and custom flag.
									new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
											scinfo.getMember().getId(), scinfo.getMember().getNumber(),
											scinfo.getRangeId(), scinfo.isCustom(), getParam().getModel().getModelId())
											.matchItems(c -> nums.add(c.getNumber()));
								}
							}
							// The collected set replaces the dimension's default scope only when
							// the line has range entries; if they matched nothing, the empty set
							// makes addScopeAndCombo skip the pair.
							if (hasScope) {
								scope.put(info.getDimension().getNumber(), nums);
							}
						}
					}
					
					
					addScopeAndCombo(scope, combos);
				}
			}
		}
	}

	/**
	 * 组装非公式组合
	 */
	private List<Map<String, String>> buildFloatFixCombos(BasePointInfo bs) {
		List<Map<String, String>> combos = new ArrayList<>();
		// Each fixed member position yields one dimension-to-member map, later filtered by
		// addCombo.
		bs.getFixMemberPosition().values().forEach(fixmem -> {
			Map<String, String> memMap = new HashMap<>();
			fixmem.forEach(mem -> {
				memMap.put(mem.getDimension().getNumber(), mem.getNumber());
			});

			if (!memMap.isEmpty()) {
				addCombo(combos, memMap);
			}

		});
		return combos;
	}

	/**
	 * 将非固定维度的默认范围放入范围中，公共维度取参数中的成员，流程维度特殊处理
	 */
	private void fixScope(Map<String, Set<String>> scope) {
		// Default sets are put by reference, so the same set objects are shared with defaultScope
		// and between pairs.
		defaultScope.forEach((k, v) -> {
			if (checkIsNormalDim(k)) {
				scope.put(k, v);
			}
		});
		getComdim().forEach(dim -> {
			scope.put(dim, Collections.singleton(getParam().getMems().get(dim)));
		});
		fixSpecialScope(scope);
	}

	/**
	 * Public so subclasses can change how the process or other special dimensions are scoped; by
	 * default the process scope is getSpecialProcessNums.
	 */
	public void fixSpecialScope(Map<String, Set<String>> scope) {
		scope.put(DimTypesEnum.PROCESS.getNumber(), getSpecialProcessNums());
	}

	/**
	 * 获取流程维度的成员范围
	 */
	public abstract Set<String> getSpecialProcessNums();

	/**
	 * 获取视图、页面、页面属性及过滤维度的成员范围
	 * */
	private void getViewAndPageMembers(){

		// Each view point dimension contributes one member.
		for(ViewPointDimensionEntry e : param.getModel().getViewPointDimensionEntries()) {
			defaultScope.put(e.getDimension().getNumber(), Collections.singleton(e.getMember().getNumber()));
		}

		// Page dimension members are expanded by their range scope and unioned.
		for(PageDimensionEntry p : param.getModel().getPageDimensionEntries()) {
			Set<String> numbers = new HashSet<>(16);
			for(Member m : p.getMembers()) {
				numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), m.getScope(),
						String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
			}
			defaultScope.put(p.getDimension().getNumber(), numbers);
		}

		for(PageDimPropEntry p : param.getModel().getPagePropEntries()) {
			Set<String> numbers = new HashSet<>(16);
			for(MembProperty m : p.getAllMembProperties()) {
				numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), m.getScope(),
						String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
			}
			defaultScope.put(p.getDimension().getNumber(), numbers);
		}

		// Filter dimensions go to filterScope, not defaultScope, and are used only where a combo
		// or inner line holds CURRENT. Custom members expand through defined ranges, others
		// through the member range. A dimension listed twice keeps only its last entry.
		for(FilterDimensionEntry f : param.getModel().getFilterDimensionEntries()) {
			Set<String> numbers = new HashSet<>(16);
			for(FilterDimMember m : f.getMembers()){
				if(!m.isCustom()){
					numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(f.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), m.getScope(),
							String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
				}else{
					numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(f.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), m.getScope(),
							String.valueOf(param.getModel().getModelId()), DetailTypeEnum.OTHERS));
				}
			}
			filterScope.put(f.getDimension().getNumber(), numbers);
		}
	}

	private void addCombo(List<Map<String, String>> fixCombos, Map<String, String> fixCombo) {
		// checkCanAddCombos runs first and strips the fixed dimensions, so a combo holding only
		// fixed dimensions ends up empty and is dropped.
		if (checkCanAddCombos(fixCombo) && !fixCombo.isEmpty()) {
			fixCombos.add(fixCombo);
		}
	}

	private boolean checkCanAddCombos(Map<String, String> combo) {
		boolean can = true;
		 // Every entry is checked, and one failing dimension rejects the whole combo. Example:
		 // with parameter year Y1, a cell year of Y1 passes and LastYear fails.
		 for(Entry<String, String> mem : combo.entrySet()) {
			 if(getComdim().contains(mem.getKey())) {
				 if(!mem.getValue().equals(getParam().getMems().get(mem.getKey()))) {
					 can = false;
				 }
				 // LastYear and LastPeriod are rejected even when the parameter member has that
				 // number.
				 if(DimTypesEnum.YEAR.getNumber().equals(mem.getKey()) && "LastYear".equals(mem.getValue())) {
					 can = false;
				 }
				 if(DimTypesEnum.PERIOD.getNumber().equals(mem.getKey()) && "LastPeriod".equals(mem.getValue())) {
					 can = false;
				 }
			 } else if (DimTypesEnum.PROCESS.getNumber().equals(mem.getKey())) {
				 // Process values must be among the subclass's process members.
				 if (!getSpecialProcessNums().contains(mem.getValue())) {
					 can = false;
				 }
			 }
		 }
		 
		 // Accepted combos lose their fixed dimensions in place, because the scope already pins
		 // those dimensions.
		 if(can) {
			 removeFixedComFromCombos(combo);
		 }
		 	
		 return can;
	}

	private void removeFixedComFromCombos(Map<String, String> combo) {
		getFixeddim().forEach(dim -> combo.remove(dim));
	}

	private boolean checkIsNormalDim(String dim) {
		return !getFixeddim().contains(dim);
	}

	public BuildComboParam getParam() {
		return param;
	}

	public static Set<String> getComdim() {
		return COMDIM;
	}

	public static Set<String> getFixeddim() {
		return FIXEDDIM;
	}

}
