/*
 * Builds the investment elimination adjustments of one consolidation unit, year, period and
 * scenario, and writes them to bcm_rptadjust as headers with entry rows. generate() loads the
 * investment relations into RelaModel objects and the assigned, effective templates into
 * InvElimTemplateModel objects. It then pairs each template with each matching relation to fill
 * calcPool with one InvCalcLine per template entry. Each line's rule formula is rewritten with
 * concrete dimension members, registered with a CalculateService, batch-evaluated and rounded.
 * buildElimRecord groups the lines into headers and entries, adds balancing rows, deletes earlier
 * generated records and saves the new ones in a single transaction. The setters must be called
 * before generate(), because the loading, the filters and the formula rewriting all read
 * elimTemplateType, specifiedProcess and the detail entity.
 */
package kd.fi.bcm.business.invest.elimination;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustCheckBalanceContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestCalContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.invest.InvDateType;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * 按投资规则生成投资分录
 * 
 */
public class InvElimGenerateService {
			
	/**
	 * Shared by every instance; deleteOldRecord writes its diagnostic dump through it only when
	 * WatchLoggerUtil reports debug mode.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimGenerateService.class);
	/**
	 * Carries the model, scenario, year, period and unit ids and numbers, the unit currency and
	 * the detail entity. generate() later stores the holding-company id map and the my/IC company
	 * set on it, and buildElimRecord reads both.
	 */
	private GenerateContext ctx;
	/**
	 * 相关模板模型
	 */
	private List<InvElimTemplateModel> templates;
	/**
	 * 相关的关系模型
	 */
	private List<RelaModel> relaModels;
	
	/**
	 * Keyed by "<catalog code>_<relation type>", as built in buildRelaModels; buildCrossCalcModel
	 * looks templates up with relaType.p1 + "_" + relaType.p2, so a template's p1 must carry the
	 * same catalog code.
	 */
	private HashMultimap<String, RelaModel> relaTypeAndModelMap;	
	
	/**
	 * Template id to its lines in insertion order: for each template, all entry lines of one
	 * relation are added together before the next relation starts. buildElimRecord depends on this
	 * contiguity to spot where one holder/investee group ends.
	 */
	private LinkedHashMultimap<Long, InvCalcLine> calcPool;
	/**
	 * Created in initCalService; parseCalcExpression registers one expression per line on it and
	 * doCalculate evaluates them all in one batch.
	 */
	private CalculateService calcService;
	/**
	 * Passed unchanged to AdjustmentServiceHelper.sycToMDD when the saved headers are synced.
	 */
	private boolean isNeedMonitorDataStatus=true;
	/**
	 * Set to the number of headers left after the empty and period-closed headers are dropped;
	 * generate() returns it.
	 */
	private int generatCount=0;	
	
	/**
	 * Optional restriction to specific templates. When non-empty it narrows the templates loaded
	 * and limits deletion to old records whose checkrecord is one of these ids.
	 */
	private Collection<Long> templateIds;
	/**
	 * A set, so identical formula or calculation errors from many lines are reported once;
	 * generate() joins the messages with newlines.
	 */
	private Set<String> errMsg=new HashSet<>();
	/**
	 * The filter code also handles type 3, which scopes queries by both the holding companies and
	 * the unit; getProcesses sends every value other than 1 and 2 to its last branch.
	 */
	private int elimTemplateType=1; //1：组织维度上的投资分录，2：明细维度上的股权投资分录
	// 组织维度上共享组织下所有的持股的组织都需要取数
	private Set<String> invCompanyNumSet=new HashSet<>(16);
	/**
	 * When set, getProcesses returns a copy of this list instead of the per-type defaults.
	 */
	private List<String> specifiedProcess=null;
	/**
	 * Stays null unless parameter CM012 is on, and a null set lets every organization pass
	 * checkAdjustPeriodStatus. Otherwise it holds the numbers of organizations whose period is
	 * open.
	 */
	private Set<String> adjustPerStaSet;
	// record extendfrom: templateNumber(holder->invest)
	private Set<String> templateNum2RelaSet=new HashSet<>(2);
	/**
	 * Entity keys of the form "parent!number" returned by MergeControlHelper; buildRelationMaps
	 * skips indirect and multi relations whose investee key is listed and that have no templates
	 * assigned.
	 */
	Set<String> noMerge;
	/**
	 * Builds only the context and empty lists; nothing is queried until generate() runs.
	 */
	public InvElimGenerateService(long modelId, long scenarioId, long fyId,
			long periodId, long unitId, long cslId, boolean isNeedMonitorDataStatus) {
		ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, cslId);
		templates = new ArrayList<>();
		relaModels = new ArrayList<>();	
		this.isNeedMonitorDataStatus = isNeedMonitorDataStatus;
	}
	
	/**
	 * Same as the base constructor, and also restricts generation to the given template ids. Null
	 * or empty means no restriction.
	 */
	public InvElimGenerateService(long modelId, long scenarioId, long fyId,
			long periodId, long unitId, long cslId, boolean isNeedMonitorDataStatus,Collection<Long> templateIds) {
		this(modelId, scenarioId, fyId, periodId, unitId, cslId, isNeedMonitorDataStatus);
		this.templateIds=templateIds;
	}
	
	/**
	 * Chainable. initCalService, getCurrencyPrecision and the INV and V rewrites read this
	 * currency, so call it before generate() unless type 2 supplies a detail-entity currency.
	 */
	public InvElimGenerateService addUnitCurrency(String number, long id) {
		ctx.setCurrencyInfo(number, id);
		return this;
	}
	
	/**
	 * Records the extendfrom key of a template/relation pair that is about to be generated, so
	 * that deleteOldRecord can limit itself to these pairs in type 2.
	 */
	private void addtemplateNum2Rela(InvElimTemplateModel templateModel, RelaModel relaModel){
		if(elimTemplateType == 2){
			// Matches checkCross, which rejects only-linked templates for relations without
			// assigned templates; in that case no line exists for the pair, so its key is not
			// recorded.
			if(relaModel.dispenseTmplIds.isEmpty() && templateModel.isOnlyLinked())
				return;
			templateNum2RelaSet.add(packExtendFromKey(templateModel,relaModel));
		}
	}
	
	/**
	 * Must be set before generate(): it chooses the relation query, the template process filter,
	 * the currency used in formulas and the scope of deletion.
	 */
	public void setElimTemplateType(int type){
		elimTemplateType=type;
	}
	
	/**
	 * Must be set before generate(); getProcesses copies this list on every call, so callers can
	 * narrow the copy without changing the field.
	 */
	public void setSpecifiedProcess(List<String> process) {
		specifiedProcess=process;
	}
	
	/**
	 * Required for type 2, where the relation query, the old-record filters and deletion all
	 * dereference getDetailEntity().p2.
	 */
	public void setDetailEntity(Pair<Long, String> detailEntity) {
		ctx.setDetailEntity(detailEntity);
	}
	
	/**
	 * Required for type 2; its p2 replaces the unit currency both in the calculation context and
	 * as the default currency of V formulas.
	 */
	public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
		ctx.setDetailEntityCurrency(detailEntityCurrency);
	}
	
	/**
	 * 生成投资分录
	 * @return 生成的主单数量及错误信息，无可用关系或模板时数量为-1
	 */
	public Pair<Integer, String> generate(){
		// Has to run before buildCrossCalcModel and buildElimRecord, which call
		// checkAdjustPeriodStatus and depend on adjustPerStaSet being filled.
		initAdjustPeriodStatus();
		// 生成投资关系数据模型
		if (buildRelaModel()) {
			// A count of -1 with no message tells the caller there was nothing to generate from,
			// as distinct from 0 headers produced.
			return Pair.onePair(-1, null);
		}
		// 构造投资模板
		if(buildElimTemplateModel()) {
			// Same -1 signal when no template is assigned, approved and effective for this year
			// and period.
			return Pair.onePair(-1, null);
		}
		// 设置关系模型的币种
		initInvRelaCurrency();
		//初始化解析公式
		initCalService();
		// Holder and investee numbers mapped to their effective organization ids; buildElimRecord
		// uses this map to set the entity of ADJ-process headers.
		ctx.setInvestCompanyMap(queryHoldingCompany());
		// 构造计算公式池
		buildCalcExpression();
		// 构造投资分录
		buildElimRecord();
		// Runs after buildElimRecord because the org list it reports is filled while lines are
		// checked.
		dealErrorMsg();
		// Returns the header count with the collected errors, or a null message when there are
		// none.
		return Pair.onePair(generatCount,
				errMsg != null && !errMsg.isEmpty() ? Joiner.on("\n").join(errMsg) : null);
	}

	/**
	 * Adds one message listing every organization whose period was found closed while lines were
	 * built or written.
	 */
	private void dealErrorMsg() {
		if(errMsg == null){
			errMsg=new HashSet<>();
		}
		if(!periodStatusOrgSet.isEmpty()){
			errMsg.add(String.format(
					ResManager.loadKDString(
							"（其中组织%s期间未开启，相关分录无法生成）", 
							"InvElimGenerateService_1", "fi-bcm-business",
							new Object[0]
							)
					, String.join(",", periodStatusOrgSet.toArray(new String[0]))
			));
		}
	}

	private void initCalService() {
		// In type 2 the detail entity's currency replaces the unit currency as the calculation
		// currency.
		CalContext calContext = new InvestCalContext(ctx.getModelNum(), ctx.getOrgUnitNumber(), ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(),
				elimTemplateType == 2 ? ctx.getDetailEntityCurrency().p2 : getUnitCurrency());
		// Taken from the per-thread cached InvestFormulaContext, so it matches the consolidation
		// scheme used in the formula rewrites.
		calContext.setProperty("cslscheme", getInvestFormulaContext().getCslschemeId());
		calContext.setProperty("model", ctx.getModelId());
		calContext.setProperty("modelId", ctx.getModelId());
		calContext.setProperty("yearId", ctx.getFyId());
		calContext.setProperty("periodId", ctx.getPeriodId());
		calContext.setProperty("scenarioId", ctx.getScenarioId());
		calContext.setProperty("orgId", ctx.getOrgUnitId());
		calContext.setProperty("orgUnitNumber", ctx.getOrgUnitNumber());
		// Each formula registered later on this service shares this context, which holds the
		// model, year, period, scenario and organization.
		calcService = new CalculateService(calContext);
	}
	
	
	/**
	 * Maps the E-prefixed process members and CS to their base processes; the static initializer
	 * near the end of the class fills it.
	 */
	protected static final Map<String, String> processMap = new HashMap<>(16);
	
	private String getUnitCurrency() {
		return ctx.getUnitCurrency();
	}

	/**
	 * 构造计算单元
	 */
	private void buildCalcExpression() {
		// 1.构造计算池
		buildCrossCalcModel();
		// 2.转换表达式
		parseCalcExpression();
		// 3.数据转换
		doConvertData();
		// 4.公式计算
		doCalculate();
	}
	
	/**
	 * 开启参数CM012时，记录合并体范围内期间已开启的组织
	 */
	private void initAdjustPeriodStatus(){
		// The period-status check applies only when model parameter CM012 is on; otherwise
		// adjustPerStaSet stays null and nothing is filtered.
		if(ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")){
			// Collects the member numbers under the unit in the entity tree, up to the range value
			// 50, limited by member permission.
			Set<String> orgNums = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", ctx.getOrgUnitId(), ctx.getOrgUnitNumber(), 50,
					Long.toString(ctx.getModelId()), DetailTypeEnum.MEMBERPERM);
			// Keeps only the organizations whose "entrystatus" period status is open for this
			// scenario, year and period.
			adjustPerStaSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), orgNums,
				ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus");
		}
	}
	
	/**
	 * Returns false for an organization missing from the open set and records it for the closing
	 * message. With no set loaded, every number passes.
	 */
	private boolean checkAdjustPeriodStatus(String orgNum){
		if(adjustPerStaSet != null && !adjustPerStaSet.contains(orgNum)){
			// A set, so an organization hit by many lines is listed once.
			periodStatusOrgSet.add(orgNum);
			return false;
		}
		return true;
	}
	
	private void doConvertData() {
	}

	/**
	 * 查询已审核状态的分录
	 */
	private Map<Boolean,Set<String>> collectNotCreateTemplateData(){
		// Looks only at audited adjustments with manual source type and entrysource "5"; the
		// extendfrom keys of those rows identify template/relation pairs that must not be
		// generated again.
		QFilter auditQf = new QFilter("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
		auditQf.and("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue()+"");
		auditQf.and("entrysource", "=", "5");
		// The scope follows the template type: type 3 matches the holding companies and the unit,
		// type 2 matches the detail entity, and type 1 matches the unit.
		if(elimTemplateType == 3){
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
		}else if(elimTemplateType == 2){
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), Collections.singleton(ctx.getDetailEntity().p2), null));
		}else if(elimTemplateType == 1){
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null, Sets.newHashSet(ctx.getOrgUnitNumber())));
		}
		// First resolves the matching adjustment ids for this model, scenario, year and period,
		// then reads their extendfrom and process below.
		Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), ctx.getScenarioId(),
				ctx.getFyId(), ctx.getPeriodId(), null, Collections.singletonList(auditQf));
		// The key is whether the record's process is an organization-relation process. True-keyed
		// entries hold "template(process)" keys and false-keyed ones hold
		// "template(holder->investee)" keys.
		Map<Boolean,Set<String>> templateNum2RelaMap=new HashMap<>();
		// Rows with a blank extendfrom are ignored because they cannot be matched to a template.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoCreateInvAdj", "bcm_rptadjust", "id,extendfrom,process", new QFilter("id","in",adjustIdSet).toArray(), null)) {
			ds.forEachRemaining(row->{
				String extendfrom = row.getString("extendfrom");
				if(!StringUtils.isEmpty(extendfrom)){
					templateNum2RelaMap.computeIfAbsent(OrgRelaProcessMembPool.isRelaProcess(row.getString("process")), k-> new HashSet<>(16)).add(extendfrom);
				}
			});
		}
		return templateNum2RelaMap;
	}
	/**
	 * 创建投资分录 
	 */
	private void buildElimRecord() {
		// Every holder and investee number from the relations is registered with the context
		// before any entry is built.
		Set<String> companyNums=new HashSet<>();
		this.relaModels.forEach(r->{
			companyNums.add(r.holdCompanyNum);
			companyNums.add(r.invCompanyNum);
		});
		ctx.initMyOrICCompany(companyNums);
		List<DynamicObject> elims=new ArrayList<>();
		List<DynamicObject> elimEntries=new ArrayList<>();
		List<Long> notBalanceElimIds= new ArrayList<>(16);
		List<Long> templateUnbalanceElimIds= new LinkedList<>();
		Set<String> relaMap=new HashSet<>();
		Set<Long> noCreate=new HashSet<>();
		// Debug mode keeps zero-valued lines and entries so that their formulas can be inspected.
		boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
		// 预先筛选出不需要创建的分录
		Map<Boolean,Set<String>> filterTempateMap = collectNotCreateTemplateData();
		for (InvElimTemplateModel template : this.templates) {
			//分录审核后不再重新生成
			boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
			// For relation-process templates the key ignores the relation, so one audited manual
			// record blocks the whole template.
			if(isMerge && filterTempateMap.getOrDefault(true, Collections.emptySet()).contains(packExtendFromKey(template, null)))
				continue;
			List<DynamicObject> groupElimEntries = new ArrayList<>();
			// Templates that matched no relation in buildCrossCalcModel have no lines and are
			// skipped.
			Collection<InvCalcLine> entries = calcPool.get(template.getTemplateId());
			if (entries.isEmpty()) {
				continue;
			}
			
			//轧差关联的模板和所有公式值都为0 不再创建模板记录
			if (isDebugModel
					|| entries.stream().anyMatch(l -> l.value!=null && l.value.compareTo(BCMConstant.Zero) != 0)) {
				InvCalcLine balanceLine = null;
				InvCalcLine debitBalanceLine = null;
				InvCalcLine creditBalanceLine = null;
				BigDecimal debitSum = BCMConstant.Zero;
				BigDecimal creditSum = BCMConstant.Zero;
				// 创建调整单
				DynamicObject elim = null;
				BalanceTypeEnum balanceType = template.getBalanceType();
				// Templates using the older rule get a single header for all their relations at
				// once; templates using the new-dimension rule get one header per holder/investee
				// pair, created when each group starts.
				if (!template.isUsedInvAdjElimTmpl()) {
					elim = createElimDyAndCollect(elims, templateUnbalanceElimIds, template, balanceType);
				}
				// groupNum numbers the groups inside one header; seq numbers the entries inside
				// one group.
				int groupNum = 1;
				int seq = 1;
				boolean isValidated=false;
				relaMap.clear();
				for (InvCalcLine line : entries) {
					// Skips only the lines of a non-relation template whose holder->investee key
					// already has an audited manual record.
					if(!isMerge && filterTempateMap.getOrDefault(false, Collections.emptySet()).contains(packExtendFromKey(template, line.relaModel)))
						continue;
					// add() returns true on the first line of a new holder|investee pair, which
					// marks the end of the previous group. Example: lines for H→S1 (three entries)
					// then H→S2 (three entries) trigger here on the first and fourth lines.
					if(relaMap.add(line.relaModel.holdCompanyNum+"|"+line.relaModel.invCompanyNum)){
						// 已走完一遍，为下一遍开始做准备，因为一个轧差投资公式可能会有多个投资公司
						// 如果上一个组如果不平，将该组的不平置上
						seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds,
								elim, groupElimEntries, template, seq,groupNum,template.isUsedInvAdjElimTmpl());
						// 已使用新维度的投资规则，每个持股关系生成一个主单
						if (template.isUsedInvAdjElimTmpl()) {
							// 生成下一个主单
							elim=createElimDyAndCollect(elims, templateUnbalanceElimIds, template, balanceType);
							//投资调整抵销分录的法人实体默认是持股公司
							if(InvProcessEnum.getAllADJNumber().contains(template.getProcess())){
								// Sets both the legal entity and the owning organization of the
								// new header to the holding company, looked up by number in the
								// map built by queryHoldingCompany.
								elim.set("entity",ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
								elim.set("belongorg",ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
							}
							// Each new header restarts group numbering at 1.
							groupNum = 1;
						}else if(isValidated){
							// 将一个主单的分录按顺序排列
							groupNum++;
							if (!CollectionUtils.isEmpty(groupElimEntries)) {
								dealGroupElimEntriesOrder(groupElimEntries);
								elimEntries.addAll(groupElimEntries);
								groupElimEntries.clear();
							}
						}						
						// Starts fresh sums and numbering so that the next group is balanced on
						// its own.
						seq = 1;
						isValidated=false;
						debitSum = BCMConstant.Zero;
						creditSum = BCMConstant.Zero;
					}
					if (elim != null) {
						// Overwritten by each line. For relation-process templates the key does
						// not depend on the relation; otherwise the last pair processed for the
						// header wins.
						elim.set("extendfrom", packExtendFromKey(template, line.relaModel));
						// Headers whose process is an organization-relation process skip the
						// per-organization period check below.
						boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(elim.getString("process"));
						//是否存在有效的入账条件
						if (line.value != null && (line.value
								.compareTo(BCMConstant.Zero) != 0 || isDebugModel)) {
							isValidated=true;
							// Checks the holder when the entry fills the investing company, and
							// the investee otherwise. A closed period marks the whole header for
							// removal later instead of dropping just this line.
							if (!hasMerge && !checkAdjustPeriodStatus(
									line.getEntry().isFillInvestCompany() ? line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum())) {
								noCreate.add(elim.getLong("id"));
								continue;
							}
							// seq goes up even when the helper returns null, so numbering gaps are
							// closed later by dealGroupElimEntriesOrder.
							DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, line, template, elim, seq++, String.valueOf(groupNum));
							if (entry != null) {
								// Entries whose entity could not be resolved to a valid id are
								// dropped and do not count toward the debit or credit sums.
								if (LongUtil.isvalidLong(entry.get("entity"))) {
									entry.set("merge", elim.get("entity"));
									groupElimEntries.add(entry);
									// dc 0 is the debit side; the running sums feed the balancing
									// row of the group.
									if (line.entry.getDc() == 0) {
										debitSum = debitSum.add(line.value);
									} else {
										creditSum = creditSum.add(line.value);
									}
								}
							}
						}
					}
					// Remembers the balancing line; when a template has one on each side, both are
					// kept so the choice can follow the sign of the difference.
					if (line.entry.isBalanceLine()) {
						balanceLine = line;
						if (line.entry.getDc() == 0)
							debitBalanceLine = line;
						else
							creditBalanceLine = line;
					}
					// 借贷方均存在轧差行时，按差额方向选择轧差行
					if (debitBalanceLine != null && creditBalanceLine != null) {
						BigDecimal diff = creditSum.subtract(debitSum);
						if (diff.compareTo(BCMConstant.Zero) > 0) {
							balanceLine = debitBalanceLine;
						}else{
							balanceLine=creditBalanceLine;
						}
					}
				}
				// Closes the last group. isElimEnd is true here, so an unbalanced group without a
				// balancing line marks its header unbalanced.
				seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds, elim,
						groupElimEntries, template, seq,groupNum,true);
				
				// 如果是轧差分录， 并且没有有效分录，则需要删除该elim
				deleteInvalidateElimRecord(template, elims, isValidated);
			}

			// 将一个主单的分录按顺序排列
			if (!CollectionUtils.isEmpty(groupElimEntries)) {
				dealGroupElimEntriesOrder(groupElimEntries);
				elimEntries.addAll(groupElimEntries);
			}
		}
		
		// Entries with zero debit and zero credit are discarded unless debug mode is on.
		if(!isDebugModel)
			elimEntries.removeIf(e->BCMConstant.Zero.compareTo(e.getBigDecimal("debit"))==0 && BCMConstant.Zero.compareTo(e.getBigDecimal("credit"))==0);
		// Width for zero padding: with 123 entries the width is 3, so dseq 7 becomes "007".
		int size=String.valueOf(elimEntries.size()).length();
		// 针对所有的分录进行一次遍历，剔除掉没有分录的主单，避免出现一个空主单出现
		Set<Long> hasEntryHeaderIds=new HashSet<Long>(16);
		// Collects the ids of the headers that still own at least one entry and pads each sequence
		// number as it goes.
		for(DynamicObject elimEntry:elimEntries) {
			hasEntryHeaderIds.add(elimEntry.getLong("adjust"));
			elimEntry.set("dseq", formatSeq(size, elimEntry.getInt("dseq")));
		}
		// Headers in noCreate are dropped by the empty-header filter below, and their entries are
		// removed on the next line.
		hasEntryHeaderIds.removeAll(noCreate);
		// Removes the headers without entries and the period-closed headers together, so no empty
		// header is saved.
		elims.removeIf(elimHead->!hasEntryHeaderIds.contains(elimHead.getLong("id")));
		elimEntries.removeIf(entry->noCreate.contains(entry.getLong("adjust")));
		
		// 生成编号
		if(!elims.isEmpty()){
			// Fetches one code-rule number per remaining header in a single batch call and assigns
			// them in list order.
			List<String> numbers= genBizRuleCode(elims.size());
			for(int i=0;i<elims.size();i++){
				elims.get(i).set("number", numbers.get(i));
			}
		}
		// Counted before saving, so it reports the headers that are about to be written.
		generatCount=elims.size();
		// 入数据库
		
		try (TXHandle txHandle = TX.required()) {
			try {
				// Runs inside the transaction, so a failed save restores the deleted records.
				deleteOldRecord();
				if(!elims.isEmpty() && !elimEntries.isEmpty()){
					// Builds per-header views of the new entries so that each header's balance can
					// be checked on its own rows.
					AdjustCheckBalanceContext adjustCheckBalanceContext=new AdjustCheckBalanceContext(ctx.getModelId(), elims, elimEntries);
					for(DynamicObject elim:elims){
						long cvtBeforecurrency=elim.getLong("cvtbeforecurrency.id");
						// A "1" in multiplecurrency tells the balance check to compare amounts per
						// currency; the pre-conversion currency is passed along with it.
						boolean isMutifiCurr = "1".equals(elim.getString("multiplecurrency"));
						AdjustConvertUtil.resetSeq(adjustCheckBalanceContext.getAdjustDataDys().get(elim.getLong("id")));
						boolean isBalance=AdjustOperationHelper.checkAdjustDataBalance(ctx.getModelId(),elim.getString("balancetype"),adjustCheckBalanceContext.getAdjustDatas().get(elim.getLong("id")),cvtBeforecurrency,isMutifiCurr);
						// Unbalanced headers are saved as temporary drafts with no submitter and
						// are left out of the sync below.
						if(!isBalance){
							notBalanceElimIds.add(elim.getLong("id"));
							elim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
							//生成时不平设置为暂存
							elim.set("submitter", null);
							elim.set("submittime", null);
						}
					}
				}
				if(!elimEntries.isEmpty()){
					// Entries are saved before headers; both are written only when the lists are
					// non-empty.
					SaveServiceHelper.save(elimEntries.toArray(new DynamicObject[0]));
				}
				if(!elims.isEmpty()){
					BusinessDataWriter.save(elims.get(0).getDataEntityType(),elims.toArray());
					List<Long> auditElimIds=elims.stream().map(dy->dy.getLong("id")).collect(Collectors.toList());
					// 特殊处理轧差关联操作
					List<Long> autoCreateAdjust = elims.stream()
							.filter(dy -> InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST.getValue()
									.equals(dy.getString("linkcreatetype")))
							.map(dy -> dy.getLong("id")).collect(Collectors.toList());
					if (!autoCreateAdjust.isEmpty()) {
						new LinkageMappingService(ctx.getModelId(), ctx.getFyId(), ctx.getScenarioId(),
								ctx.getPeriodId(), autoCreateAdjust, EntrySourceEnum.INVLINKAGECREATE).buildAutoElimLinkage();
					}
					// The audit list is the saved headers minus the unbalanced ones, plus the
					// saved headers of templates whose balance type is UNBALANCE, which are synced
					// even when they do not balance.
					templateUnbalanceElimIds.removeIf(id-> !auditElimIds.contains(id));
					auditElimIds.removeAll(notBalanceElimIds);
					auditElimIds.addAll(templateUnbalanceElimIds);
					if(!auditElimIds.isEmpty()) {
						// Syncs the chosen headers as elimination adjustments, passing along the
						// data-status monitoring flag.
						AdjustmentServiceHelper.sycToMDD(new OperationResult(), auditElimIds, true,AdjustTypeEnum.ELIM,isNeedMonitorDataStatus);
					}
				}
			} catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * Creates a header and appends it to the output list. Headers of templates with balance type
	 * UNBALANCE are also recorded so they can be synced even when unbalanced.
	 */
	private DynamicObject createElimDyAndCollect(List<DynamicObject> elims, List<Long> templateUnbalanceElimIds,
			InvElimTemplateModel template, BalanceTypeEnum balanceType) {
		DynamicObject elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
		elims.add(elim);
		if (balanceType == BalanceTypeEnum.UNBALANCE) {
			templateUnbalanceElimIds.add(elim.getLong("id"));
		}
		return elim;
	}
	
	/**
	 * Builds the extendfrom key. Example: template "T01" with holder "H" and investee "S" gives
	 * "T01(H->S)". Relation-process templates use "T01(<process>)" instead, which is the only case
	 * where relaModel may be null.
	 */
	private String packExtendFromKey(InvElimTemplateModel template, RelaModel relaModel){
		if(OrgRelaProcessMembPool.isRelaProcess(template.getProcess())){
			return template.getNumber().concat("(").concat(template.getProcess()).concat(")");
		}
		return template.getNumber().concat("(").concat(relaModel.holdCompanyNum).concat("->").concat(relaModel.invCompanyNum).concat(")");
	}
	
	/**
	 * Sorts one group by dseq and renumbers from 1, so gaps left by skipped or dropped entries
	 * disappear: 3, 1, 7 becomes 1, 2, 3.
	 */
	private void dealGroupElimEntriesOrder(List<DynamicObject> tempElimEntries) {
		tempElimEntries.sort(Comparator.comparingInt(e->e.getInt("dseq")));
		for (int i = 0; i < tempElimEntries.size(); i++) {
			DynamicObject elimEntry = tempElimEntries.get(i);
			elimEntry.set("dseq", i + 1);
		}
	}
	
	/**
	 * Zero-pads seq to size digits: size 3 and seq 7 give "007".
	 */
	private static String formatSeq(int size,int seq) {
		return String.format("%0" + size + "d", seq);
	}

	/**
	 * Only per-pair headers are removed. The header being removed is always the last one appended,
	 * because a new per-pair header is created at the start of every group.
	 */
	private void deleteInvalidateElimRecord(InvElimTemplateModel template, List<DynamicObject> elims,boolean isValidated) {
		if (template.isUsedInvAdjElimTmpl() && elims.size() > 0 && !isValidated) {
			elims.remove(elims.size() - 1);
		}
	}

	/**
	 * Closes a group. Without a balancing line it only flags an unequal, final group; with one it
	 * sets the line's value to the gap and emits it as an entry. Returns the next seq.
	 */
	private int handleBalanceLine(InvCalcLine balanceLine, BigDecimal debitSum,
			BigDecimal creditSum, List<Long> notBalanceElimIds,
			DynamicObject elim, List<DynamicObject> elimEntries, InvElimTemplateModel template,
			int seq , int groupNum, boolean isElimEnd) {
		if (balanceLine == null) {
			// Only final groups are flagged: the header goes to SAVE status and its id is recorded
			// as unbalanced.
			if (isElimEnd && debitSum.compareTo(creditSum) != 0) {
				notBalanceElimIds.add(elim.getLong("id"));
				elim.set("status", RptAdjustStatusEnum.SAVE.status());
			}
		}
		if (balanceLine != null) {
			// 计算轧差的值
			balanceLine.value = balanceLine.entry.getDc() == 0 ?
					creditSum.subtract(debitSum) : debitSum.subtract(creditSum);
			if (balanceLine.value.compareTo(BCMConstant.Zero) != 0) {
				DynamicObject bl = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, balanceLine, template, elim,
						seq++, String.valueOf(groupNum));
				if (bl != null) {
					elimEntries.add(bl);
				}
			}
		}
		return seq;
	}
	
	/**
	 * Returns a fresh list on each call because callers narrow it with retainAll. Type 1 uses
	 * every process except the ADJ ones, type 2 uses RAdj and ERAdj, and any other type uses a
	 * fixed list of five.
	 */
	private List<String> getProcesses() {
		if(specifiedProcess != null) {
			return new ArrayList<>(specifiedProcess);
		}
		List<String> process;
		if (elimTemplateType == 1) {
			process = InvProcessEnum.getAllNumber();
			process.removeAll(InvProcessEnum.getAllADJNumber());
		} else if (elimTemplateType == 2) {
			process = Lists.newArrayList("RAdj", "ERAdj");
		}else{
			process= Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE", "EOther");
		}
		return process;
	}
	/**
	 * 生成前删除旧的分录
	 */
	private void deleteOldRecord() {		
		// Only entrysource "5" records are considered. Unlike collectNotCreateTemplateData, status
		// and source type are not filtered in the query but checked row by row.
		QFilter auditQf = new QFilter("entrysource", "=", "5");
		if(elimTemplateType == 3){
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
		}else if(elimTemplateType == 2){
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), Collections.singleton(ctx.getDetailEntity().p2), null));
		}else if(elimTemplateType == 1){
			auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null, Sets.newHashSet(ctx.getOrgUnitNumber())));
		}
		Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), ctx.getScenarioId(),
				ctx.getFyId(), ctx.getPeriodId(), null, Collections.singletonList(auditQf));
		if(WatchLoggerUtil.isDebug()){
			log.error("elimTemplateType :"+elimTemplateType + ";qf : " + auditQf+";rela : "+relaModels+";templateNum2RelaSet : "+templateNum2RelaSet);
		}
		List<Long> allAdjustids = new ArrayList<>();
		QFilter qFilter=new QFilter("id", "in", adjustIdSet);
		// With a template restriction, only records whose checkrecord is one of those templates
		// are deleted.
		if(!CollectionUtil.isEmpty(templateIds))
			qFilter.and("checkrecord", "in", templateIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryInvDeleteAdj", "bcm_rptadjust", "id,extendfrom,linkagelinksource,status,sourcetype", qFilter.toArray(), null)) {
			ds.forEachRemaining(row->{
				// 审核手动投资以外的记录都删除
				if(RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status")) && ElimRptAdjSourceTypeEnum.MANUAL.getValue() == row.getInteger("sourcetype")){
					return ;
				}
				// When pair keys were recorded (type 2 only), a record with a non-blank extendfrom
				// is deleted only if its key is one of them.
				if(!templateNum2RelaSet.isEmpty() && !StringUtils.isEmpty(row.getString("extendfrom"))
						&& !templateNum2RelaSet.contains(row.getString("extendfrom")))
					return;
				allAdjustids.add(row.getLong("id"));
				// A non-zero linkagelinksource is deleted along with the record.
				if (row.getLong("linkagelinksource") !=  0l) {
					allAdjustids.add(row.getLong("linkagelinksource"));
				}
			});
		}
		if(!allAdjustids.isEmpty()){
			// All collected ids are deleted in one batch call for this model, scenario, year and
			// period.
			AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimGenerateService.deleteOldRecord", ctx.getModelId(),
					ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), allAdjustids);
		}
	}

	/**
	 * Asks the code-rule service for size numbers at once, using a blank bcm_rptadjust object
	 * stamped with the current time as the rule input.
	 */
	private List<String> genBizRuleCode(int size){
		ICodeRuleService service=(ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		dy.set("createtime", TimeServiceHelper.now());
		String[] number=service.getBatchNumber("bcm_rptadjust", dy,null, size);
		return Lists.newArrayList(number);
	}
	
	/**
	 * Maps each holder and investee number to its effective organization id under the unit.
	 * Numbers resolving to 0 are left out, so a later lookup of them returns null.
	 */
	private Map<String,Long> queryHoldingCompany(){
		Map<String,Long> map=new HashMap<>(relaModels.size()*2);
		Long orgId=0l;
		for(RelaModel rela:relaModels){
			orgId=InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(),ctx.getScenarioId(),ctx.getFyId(),ctx.getPeriodId(), ctx.getOrgUnitId(), rela.holdCompanyNum);
			if(orgId!=0l)
				map.put(rela.holdCompanyNum, orgId);
			orgId=InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(),ctx.getScenarioId(),ctx.getFyId(),ctx.getPeriodId(), ctx.getOrgUnitId(), rela.invCompanyNum);
			if(orgId!=0l)
				map.put(rela.invCompanyNum, orgId);
		}
		return map;
	}
	
	/**
	 * 执行计算
	 */
	private void doCalculate() {
		// Evaluates every expression registered in parseCalcExpression; each line's result is then
		// read back through its status below.
		this.calcService.batchCalculate();
		long modelId = ctx.getModelId();
		// Account-level scales override the currency precision for lines whose entry account has
		// one.
		Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(modelId);
		int currencyPrecision = getCurrencyPrecision();
		// Results are rounded HALF_UP to the account scale if one is configured; otherwise the
		// scenario currency scale applies.
		for (InvCalcLine line : calcPool.values()) {
			String temp;
			try {
				// 当前行是轧差行 不需要计算
				if (line.entry.isBalanceLine()) {
					continue;
				}
				// An entity that could not be resolved for the process yields 0 and a readable
				// explanation in debugFormula.
				if(line.isHasInvParseErr()) {
					line.value=BigDecimal.ZERO;
					// 解析公式[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s]
					line.debugFormula = String.format(ResManager.loadKDString("解析公式[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s]",
							"InvElimGenerateService_7"
							, "fi-bcm-business", new Object[0]), line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum,
							line.relaType.p2);
					continue;
				}
				// Set by handleCvtCurrency when no currency member could be determined; the line
				// contributes 0.
				if(line.notFoundCurr) {
					line.value=BigDecimal.ZERO;
					line.debugFormula = String.format(
							ResManager.loadKDString("%1$s=%2$s,未找到维度币种", 
									"InvElimGenerateService_4"
									, "fi-bcm-business", new Object[0]), 
							calcService.trans2FormulaEexprss(line.status),
							BigDecimal.ZERO
					);
					continue;
				}
				// A failed currency conversion of the source data also yields 0 and stores the
				// conversion error text.
				if (!line.isCvtSuccess()) {
					line.value = BigDecimal.ZERO;
					line.debugFormula = String.format(
							ResManager.loadKDString("公式[%1$s]折算失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s]，失败原因：%5$s。",
									"InvElimGenerateService_8"
									, "fi-bcm-business", new Object[0]),
							line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2, line.getErrorMsg());
					continue;
				}
				String accountNumber = line.getEntry().getAcct();
				int precision = accountScale.get(accountNumber) != null ? accountScale.get(accountNumber) : currencyPrecision;
				// A line without status (its formula parsed to nothing) keeps a null value, and
				// buildElimRecord then ignores it.
				if (ObjectUtils.isEmpty(line.status))
					continue;
				// Expressions that failed while being parsed or registered carry an exception in
				// their status and evaluate to 0.
				if (line.status.hasException()) {
					line.value = BigDecimal.ZERO;
				} else {
					Object value = this.calcService.evalExpress(line.status);
					if (value instanceof Exception) {

						// The failure goes to the log with its stack trace; debugFormula keeps at
						// most 400 characters of the cause.
						log.error(String.format(ResManager.loadKDString("计算数据[%1$s]失败！","InvElimGenerateService_5", "fi-bcm-business", new Object[0]), line.ruleExpr), (Exception) value);
						temp = ThrowableHelper.toString((Exception) value);
						// 计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s
						line.debugFormula = String.format(ResManager.loadKDString("计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s"
								,"InvElimGenerateService_3", "fi-bcm-business", new Object[0]), 
								line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2,
								temp.substring(0, Math.min(temp.length(), 400)));
						line.value = BigDecimal.ZERO;
						continue;
					}
					// Non-BigDecimal results go through their string form, blank counts as 0, and
					// the value is then rounded: 12.345 with precision 2 becomes 12.35.
					line.value = (value instanceof BigDecimal) ? (BigDecimal) value
							: new BigDecimal(StringUtils.isBlank(String.valueOf(value)) ? "0"
									: String.valueOf(value));
					line.value = line.value.setScale(precision, RoundingMode.HALF_UP);
				}
				// Records the formula with its evaluated form, or with the exception text, for
				// display on the generated entry.
				line.debugFormula = calcService.trans2FormulaEexprss(line.status) + "=" + (line.status.hasException()
						? AdjustmentServiceHelper.toString_Adj(line.status.getException())
						: calcService.trans2EvalExpress(line.status));
			} catch (KDBizException e) {
				temp = ThrowableHelper.toString(e);
				temp = temp == null ? "" : temp;
				errMsg.add(String.format(ResManager.loadKDString("计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s"
						,"InvElimGenerateService_3", "fi-bcm-business", new Object[0]), 
						line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2,
						temp.substring(0, Math.min(temp.length(), 400)))
						);
				log.error(String.format(ResManager.loadKDString("计算数据[%1$s]失败！","InvElimGenerateService_5", "fi-bcm-business", new Object[0]), line.ruleExpr), e);
			}

		}
	}

	/**
	 * Reads the scale configured for the unit currency on the scenario member; with no row or no
	 * scale it falls back to 2 decimals.
	 */
	private int getCurrencyPrecision() {
		String selectFields = "scaleentry.scale as scale";
		QFilter modelFilter = new QFilter("model.id", "=", ctx.getModelId());
		QFilter scenarioFilter = new QFilter("id", "=", ctx.getScenarioId());
		QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", getUnitCurrency());
		QFilter[] filters = { modelFilter, scenarioFilter, currencyFilter };
		DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
		if (dimObj != null && dimObj.get("scale") != null)
			return dimObj.getInt("scale");
		else
			return 2;
	}

	/**
	 * 解析公式
	 */
	private void parseCalcExpression() {
		// Turns each line's rule text into an expression with concrete members and registers it
		// with calcService. A failure is stored in the line's status and reported in errMsg.
		Expression expr=null;
		for (InvCalcLine line : calcPool.values()) {
			// 当前行轧差行 不需要计算
			if(line.entry.isBalanceLine()){
				continue;
			}
			try {
				// walkExpress changes the parsed tree in place, so each variant needed below is
				// parsed again from ruleExpr.
				expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
				if(ObjectUtils.isEmpty(expr))
					continue;
				walkExpress(expr,line);
				// For section entries outside the first period, the formula is expanded over
				// earlier periods. With periods M1, M2, M3 and current M3, the (V, ESP) period
				// pairs become (M3,M3)+(M2,M2)+(M1,M1)−(M2,M3)−(M1,M2).
				if (line.entry.isSection() && !PeriodUtils.isFirstPeriod(ctx.getPeriodNum())) {
					line.lastPeriod4V = ctx.getPeriodNum();
					StringBuilder sectionFormulas = new StringBuilder(expr.toString());
					Optional<String> prevPeriod;
					// Adds a term for each earlier period back to the first: lastPeriod4V drives
					// the V period and laspPeriod4Esp drives the ESP/DESP period.
					while (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), line.lastPeriod4V) && (prevPeriod = PeriodUtils
							.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.lastPeriod4V, false)).isPresent()) {
						line.lastPeriod4V = prevPeriod.get();
						line.laspPeriod4Esp = prevPeriod.get();
						expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
						walkExpress(expr, line);
						sectionFormulas.append("+(").append(expr.toString()).append(')');
					}
					Optional<String> lastPeriodOpt = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(),ctx.getPeriodNum(), false);
					String tmpPeriod=ctx.getPeriodNum();
					if(lastPeriodOpt.isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), ctx.getPeriodNum())) {
						// Subtracts terms that pair each earlier V period with the ESP period one
						// step later, walking back until the first period.
						do {
							line.lastPeriod4V=lastPeriodOpt.get();
							line.laspPeriod4Esp=tmpPeriod;
							expr=ExcelFormulaPaserHelper.parse(line.ruleExpr);
							walkExpress(expr,line);
							tmpPeriod=lastPeriodOpt.get();
							sectionFormulas.append("-(").append(expr.toString()).append(')');
						}while((lastPeriodOpt=PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.lastPeriod4V, false)).isPresent()
								&& !PeriodUtils.isFirstPeriod(ctx.getModelNum(), tmpPeriod));
					}
					// The whole section expression is registered as one formula, so the line gets
					// a single value.
					line.status = calcService.addCalculateExpress(sectionFormulas.toString());
				} else {
					line.status = calcService.addCalculateExpress(expr.toString());
				}
			} catch (Exception e) {
				// Storing the exception in the status lets doCalculate turn the line into 0
				// instead of failing the whole run.
				line.status = new ExpressStatus(line.ruleExpr, e);
				String temp = ThrowableHelper.toString(e);
				temp = temp == null ? "" : temp;
				// 转换公式[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s
				errMsg.add(String.format(ResManager.loadKDString("转换公式[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s"
						, "InvElimGenerateService_0", "fi-bcm-business", new Object[0]), 
						line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2,
						temp.substring(0, Math.min(temp.length(), 400))));
				// The nested try falls back to logging the raw rule text if printing the parsed
				// expression throws.
				try {
					log.error(String.format("转换公式[%s]失败！", expr==null?line.ruleExpr:expr.toString()), e);
				} catch (Exception e1) {
					log.error(String.format("转换公式[%s]失败！", line.ruleExpr), e);
				}
			}
		}
	}

	/**
	 * Walks binary and unary operands recursively and rewrites the supported functions. Other
	 * nodes such as literals are left as they are, and an unknown function throws, which
	 * parseCalcExpression catches.
	 */
	private void walkExpress(Expression exprs, InvCalcLine line) {
		if (exprs instanceof FunctionExpr) {
			String func = ((FunctionExpr) exprs).getFuncionName().toUpperCase(Locale.ENGLISH);
			switch (func) {
				case "INV" :
					parseFormula_Inv((FunctionExpr) exprs,line);
				break;
				case "ESP":
					parseFormula_Esp((FunctionExpr) exprs,line);
					break;
				// V(维度,维度,维度...)
				case "V":
					parseFormula_V((FunctionExpr) exprs,line);
					break;
				case "GETINVPER":
					parseFormula_Getinvper((FunctionExpr) exprs,line);
				break;
				case "GETINVACT" :
					parseFormula_Getinvact((FunctionExpr) exprs,line);
				break;
				case "DESP":
					parseFormula_Desp((FunctionExpr) exprs,line);
					break;
				case "GETJLENTRY":
					InvestFormulaParseHelper.walkExpress(getInvestFormulaContext(), exprs, line);
					break;
				default:
					throw new KDBizException(String.format("Not support function [%s]", func));
			}
		} else if (exprs instanceof BinaryOperationExpr) {
			walkExpress(((BinaryOperationExpr) exprs).getLeft(), line);
			walkExpress(((BinaryOperationExpr) exprs).getRight(), line);
		} else if ((Object) exprs instanceof UnaryOperationExpr) {
			walkExpress(((UnaryOperationExpr) (Object) exprs).getOperand(), line);
		}
	}
	
	/**
	 * With at least six parameters, a blank currency (index 3) becomes the unit currency and a
	 * blank first parameter becomes the investee number.
	 */
	private void parseFormula_Inv(FunctionExpr exprs, InvCalcLine line) {
		List<Object> params = exprs.getParameters();
		if (params != null && params.size() >= 6) {
			// 投资币种
			if (isBlank(params.get(3))) {
				params.set(3, packString(getUnitCurrency()));
			}
			// 投资公司
			if (isBlank(params.get(0))) {
				params.set(0, packString(line.relaModel.invCompanyNum));
			}
		}
	}
	
	/**
	 * Fills a blank scenario, year and period with the current ones; the ESP period comes from the
	 * period-trend value when one is set. Index 5 is always set to the holder and index 6 to the
	 * investee.
	 */
	private void parseFormula_Esp(FunctionExpr exprs, InvCalcLine line) {
		List<Object> params = exprs.getParameters();
		if (params != null && params.size() >= 6) {
			// 情景
			if (isBlank(params.get(2))) {
				params.set(2, packString(ctx.getScenariodNum()));
			}
			String fyNum = "";
			String periodNum = "";

			// 维度年份
			if (isBlank(params.get(3))) {
				params.set(3, packString(ctx.getFyNum()));
			}else{
				if(params.get(3) instanceof StringExpr){
					fyNum = ((StringExpr)params.get(3)).getValue();
					params.set(3, params.get(3));
				}
			}
			// 维度期间
			if (isBlank(params.get(4))) {
				// 来源于期间趋势 往 前递推
				if (StringUtils.isNotEmpty(line.laspPeriod4Esp)) {
					params.set(4, packString(line.laspPeriod4Esp));
				} else {
					params.set(4, packString(ctx.getPeriodNum()));
				}
			}else{
				if(params.get(4) instanceof StringExpr){
					periodNum = ((StringExpr)params.get(4)).getValue();
					params.set(4, new StringExpr(periodNum));
				}
			}
			// CurrentYear and CurrentPeriod are literal keywords replaced by the context's year
			// and period numbers.
			if(fyNum.equals("CurrentYear")){
				params.set(3, new StringExpr(ctx.getFyNum()));
			}
			if(periodNum.equals("CurrentPeriod")){
				params.set(4, new StringExpr(ctx.getPeriodNum()));
			}
			// esp支持跨期间取数和跨年度取数,期间成员:上期 、上一年度
			if(!kd.bos.util.StringUtils.isBlank(fyNum) && fyNum.equals("LastYear") || !kd.bos.util.StringUtils.isBlank(periodNum) && periodNum.equals("LastPeriod")){
				// LastYear or LastPeriod is resolved by cvtPeriodAndYear, which overwrites both
				// the year and the period. For example LastPeriod alone gives period offset -1 and
				// year offset 0.
				Tuple<Long, Long> yearAndPeriod = cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), fyNum, periodNum);
				// 取得实际的年份/期间值并赋值给esp
				params.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1).getNumber()));
				params.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2).getNumber()));
			}
			// 持股主体
			params.set(5, packString(line.relaModel.holdCompanyNum));
			// 被投资公司
			params.set(6, packString(line.relaModel.invCompanyNum));
		}
	}
	
	/**
	 * Follows the ESP rewrite, except that indexes 5 and 6 accept HOLDER or INVESTORG, and a blank
	 * there defaults to the holder and the investee respectively.
	 */
	private void parseFormula_Desp(FunctionExpr exprs, InvCalcLine line) {
		List<Object> params = exprs.getParameters();
		if (params != null && params.size() >= 6) {
			// 情景
			if (isBlank(params.get(2))) {
				params.set(2, packString(ctx.getScenariodNum()));
			}
			String fyNum = "";
			String periodNum = "";

			// 维度年份
			if (isBlank(params.get(3))) {
				params.set(3, packString(ctx.getFyNum()));
			}else{
				if(params.get(3) instanceof StringExpr){
					fyNum = ((StringExpr)params.get(3)).getValue();
					params.set(3, params.get(3));
				}
			}
			// 维度期间
			if (isBlank(params.get(4))) {
				// 来源于期间趋势 往 前递推
				if (StringUtils.isNotEmpty(line.laspPeriod4Esp)) {
					params.set(4, packString(line.laspPeriod4Esp));
				} else {
					params.set(4, packString(ctx.getPeriodNum()));
				}
			}else{
				if(params.get(4) instanceof StringExpr){
					periodNum = ((StringExpr)params.get(4)).getValue();
					params.set(4, new StringExpr(periodNum));
				}
			}
			if(fyNum.equals("CurrentYear")){
				params.set(3, new StringExpr(ctx.getFyNum()));
			}
			if(periodNum.equals("CurrentPeriod")){
				params.set(4, new StringExpr(ctx.getPeriodNum()));
			}
			// esp支持跨期间取数和跨年度取数,期间成员:上期 、上一年度
			if(!kd.bos.util.StringUtils.isBlank(fyNum) && fyNum.equals("LastYear") || !kd.bos.util.StringUtils.isBlank(periodNum) && periodNum.equals("LastPeriod")){
				Tuple<Long, Long> yearAndPeriod = cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), fyNum, periodNum);
				// 取得实际的年份/期间值并赋值给esp
				params.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1).getNumber()));
				params.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2).getNumber()));
			}
			
			// 持股主体
			// 持股主体、被投资公司扩展HOLDER(持股主体)和INVESTORG（被投资公司）, 运行时转换成真正的值
			params.set(5, packString(getRealOrgNumber(handelParam( params.get(5) ), line
					, "HOLDER")));
			// 被投资公司
			params.set(6, packString(getRealOrgNumber(handelParam(params.get(6)), line
					, "INVESTORG")));
		}
	}
	/**
	 * Index 0 defaults to "defaultInvest"; indexes 3 and 4 resolve HOLDER or INVESTORG, and index
	 * 5 is forced to the holder entity's currency. Start and end keywords become concrete dates.
	 */
	private void parseFormula_Getinvact(FunctionExpr exprs, InvCalcLine line) {
		List<Object> params = exprs.getParameters();
		// 取数维度默认为【投资】
		if (isBlank(params.get(0))) {
			params.set(0, packString("defaultInvest"));
		}
		if (isBlank(params.get(1))) {
		}
		if (isBlank(params.get(2))) {
		}
		// 持股主体
		String holdorgNumber = getRealOrgNumber(handelParam( params.get(3) ), line,
				"HOLDER");
		params.set(3, packString(holdorgNumber));
		// 被投资公司扩展
		params.set(4, packString(getRealOrgNumber(handelParam(params.get(4)), line,
				"INVESTORG")));
		// The holder is resolved first because its entity member supplies the currency for index
		// 5.
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), holdorgNumber);
		// 法人实体维度币种
		params.set(5, packString(entityNode.getCurrency()));
		
		// 起始日期
		String begin = handelParam(params.get(6));
		if (!isBlank(begin)) {
			if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {
				// PeriodBegin becomes the formatted start date of the current period; without
				// dates from PeriodUtils the keyword stays.
				Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
				if (startAndEndDate != null) {
					params.set(6, packString(PeriodUtils.formatDate(startAndEndDate[0])));
				} 
			} else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) {
				DynamicObject model = getModel(ctx.getModelId());
				int beginPeriod = model.getInt("beginperiod");
				// BeginYear builds the year's first day from the model's begin period: with
				// beginperiod 4 the month is "04", giving "<year>-04-01", where year is the fiscal
				// year number without "FY".
				String year = ctx.getFyNum().replace("FY", "");
				//期间数
				String month = (beginPeriod < 10) 
					   		   ? ('0' + String.valueOf(beginPeriod)) 
					   		   : String.valueOf(beginPeriod); 
				String startdate =  year.concat("-").concat(month).concat("-01");
				params.set(6, new StringExpr(startdate));
			} else if (InvDateType.None.name().equalsIgnoreCase(begin)) {//None 代表无起始日期
				// None clears the parameter so that no date bound is applied.
				params.set(6,packString(""));
			}
		}
		// 结束日期
		String end = handelParam(params.get(7));
		if (!isBlank(end)) {
			if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {
				Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
				if (startAndEndDate != null) {
					params.set(7, packString(PeriodUtils.formatDate(startAndEndDate[1])));
				} 
			} else if (InvDateType.None.name().equalsIgnoreCase(end)) {//None 代表无结束日期
				params.set(7,packString(""));
			}
		}
	}
	
	/**
	 * Same rewrite as GETINVACT shifted down one slot (dates at indexes 5 and 6, no currency),
	 * applied only when there are exactly seven parameters.
	 */
	private void parseFormula_Getinvper(FunctionExpr exprs, InvCalcLine line) {
		List<Object> params = exprs.getParameters();
		if (params != null && params.size() == 7) {
			// 取数维度默认为【投资】
			if (isBlank(params.get(0))) {
				params.set(0, packString("defaultInvest"));
			}
			if (isBlank(params.get(1))) {
			}
			if (isBlank(params.get(2))) {
			}
			// 持股主体
			params.set(3, packString(getRealOrgNumber(handelParam( params.get(3) ), line
					, "HOLDER")));
			
			// 被投资公司扩展
			params.set(4, packString(getRealOrgNumber(handelParam(params.get(4)), line
					, "INVESTORG")));
			
			// 起始日期
			String begin = handelParam(params.get(5));
			if (!isBlank(begin)) {
				if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {
					Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
					if (startAndEndDate != null) {
						params.set(5, packString(PeriodUtils.formatDate(startAndEndDate[0])));
					} 
				} else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) {
					DynamicObject model = getModel(ctx.getModelId());
					int beginPeriod = model.getInt("beginperiod");
					String year = ctx.getFyNum().replace("FY", "");
					//期间数
					String month = (beginPeriod < 10) 
						   		   ? ('0' + String.valueOf(beginPeriod)) 
						   		   : String.valueOf(beginPeriod); 
					String startdate =  year.concat("-").concat(month).concat("-01");
					params.set(5, packString(startdate));
				} else if (InvDateType.None.name().equalsIgnoreCase(begin)) {
					//None 代表无起始日期
					params.set(5,packString(""));
				}
			}

			// 结束日期
			String end = handelParam(params.get(6));
			if (!isBlank(end)) {
				if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {
					Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
					if (startAndEndDate != null) {
						params.set(6, packString(PeriodUtils.formatDate(startAndEndDate[1])));
					} 
				} else if (InvDateType.None.name().equalsIgnoreCase(end)) {
					//None 代表无结束日期
					params.set(6,packString(""));
				}
			}
		}
	}
	
	/**
	 * Rewrites each "dim.member" parameter of V and notes which dimensions, period and year are
	 * present. It then appends defaults for the missing currency, scenario, process, audit trail,
	 * year and period, and finally resolves the entity and the converted currency.
	 */
	private void parseFormula_V(FunctionExpr exprs, InvCalcLine line) {
		List<Object> params = exprs.getParameters();
		int index = 0;
		// 如果没指定,则要添加维度
		Recorder<Boolean> isExistCurrency=new Recorder<Boolean>(false);
		Recorder<Boolean> isExistFy=new Recorder<Boolean>(false);
		Recorder<Boolean> isExistPeriod=new Recorder<Boolean>(false);
		Recorder<Boolean> isExistScenario=new Recorder<Boolean>(false);
		Recorder<Boolean> isExistProcess=new Recorder<Boolean>(false);
		Recorder<Boolean> isExistAuditTrail=new Recorder<Boolean>(false);
		String companyNum = null;
		String formulaEntityNum = null;
		// 折算币种维度位置
		int currencyIndex = -1;
		// 流程维度位置
		int processIndex = -1;
		boolean isInvCompany=false;
		boolean isExistAuditTrailDimension = MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModelId()));
		Pair<Integer, String> period = null, year = null;
		for (Object p : params) {
			String temp = handelParam(p);
			String[] splitArr = VFormula.splitDimAndMemb(temp);
			// 特殊维度 HolderOrg=持股公司 InvestOrg=被投资公司
			if (splitArr.length == 2) { // e.g. entity.HolderOrg
				if (splitArr[1].equalsIgnoreCase("HolderOrg")) { // 持股公司需要封装
					companyNum = line.relaModel.holdCompanyNum;
					params.set(index, packDimAndMemb(splitArr[0], companyNum));
				} else if (splitArr[1].equalsIgnoreCase("InvestOrg")) { //被投资公司
					companyNum = line.relaModel.invCompanyNum;
					// 如果存在控股持股公司，则使用控股持股公司, 取控股持股公司的值
					if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
						// For the entity dimension, an investee with a controlling holding company
						// is read through that company instead.
						String ctrlOrg = ctx.getCtrlHoldingCompanyScheme().searchCtrlHoldingCompany(companyNum);
						params.set(index, packDimAndMemb(splitArr[0], StringUtils.isEmpty(ctrlOrg)
								? companyNum : ctrlOrg));
						isInvCompany=true;
					}else {					
						params.set(index, packDimAndMemb(splitArr[0], companyNum));
					}
				} else if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
					companyNum = splitArr[1];
				} else if (isMatchDim(splitArr[0], DimTypesEnum.PERIOD)) {
					period = new Pair<Integer, String>(index, splitArr[1]);
				} else if (isMatchDim(splitArr[0], DimTypesEnum.YEAR)) {
					year = new Pair<Integer, String>(index, splitArr[1]);
				} else if (isMatchDim(splitArr[0], DimTypesEnum.CURRENCY)) {
					if (kd.bos.util.StringUtils.isNotEmpty(splitArr[1])) {
						currencyIndex = index;
					}
				}
				if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
					// Read back from the rewritten parameter, so it reflects any HolderOrg or
					// InvestOrg substitution.
					formulaEntityNum = VFormula.splitDimAndMemb(handelParam(params.get(index)))[1];
				}
				
			}
	        // Presence flags are set for any parameter naming the dimension, including a parameter
	        // without a member part.
	        PredicateExistDim(DimTypesEnum.CURRENCY, splitArr[0], isExistCurrency);
	        PredicateExistDim(DimTypesEnum.YEAR, splitArr[0], isExistFy);
	        PredicateExistDim(DimTypesEnum.PERIOD, splitArr[0], isExistPeriod);
	        PredicateExistDim(DimTypesEnum.SCENARIO, splitArr[0], isExistScenario);
	        PredicateExistDim(DimTypesEnum.PROCESS, splitArr[0], isExistProcess);
	        if(isExistAuditTrailDimension){
	        	PredicateExistDim(DimTypesEnum.AUDITTRIAL, splitArr[0], isExistAuditTrail);
	        }
			index++;
		}
		// 币种
		if (!isExistCurrency.getRecord()) {
			params.add(packDimAndMemb(DimTypesEnum.CURRENCY.getShortNumber(),
					elimTemplateType == 2 ? ctx.getDetailEntityCurrency().p2 : getUnitCurrency()));
		}
		// 情景、流程
		if (!isExistScenario.getRecord()) {
			params.add(packDimAndMemb(DimTypesEnum.SCENARIO.getShortNumber(), ctx.getScenariodNum()));
		}
		//外部调指标
		if (isExistProcess.getRecord()) {
			int i = 0;
			for (Object param : params) {
				StringExpr expr = (StringExpr) param;
				if (expr.getValue().equals(DimTypesEnum.PROCESS.getShortNumber() + "." + "EIRpt")) {
					params.set(i, new StringExpr(DimTypesEnum.PROCESS.getShortNumber() + "." + "IRpt"));
					break;
				}
				i++;
			}
		} else {
			//默认长流程
			params.add(packDimAndMemb(DimTypesEnum.PROCESS.getShortNumber(), "Rpt"));
		}
		//默认审计线索
		if(isExistAuditTrailDimension && !isExistAuditTrail.getRecord()){
			// Defaults the audit trail to ATTotal when the investee was read through its
			// controlling holding company, and to EntityInput otherwise.
			String ctrlOrg = ctx.getCtrlHoldingCompanyScheme().searchCtrlHoldingCompany(companyNum);
			params.add(isInvCompany && StringUtils.isNotEmpty(ctrlOrg) ? 
					packDimAndMemb(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal")
					: packDimAndMemb(DimTypesEnum.AUDITTRIAL.getShortNumber(), "EntityInput"));
		}
		// 处理年度期间
		handlePeriodAndYear(params,period,year,line);
		handleOrgRelaProcess(params,line);
		if(!line.isHasInvParseErr()) {
			// 折算币种
			handleCvtCurrency(currencyIndex,params,line,formulaEntityNum);			
		}
	}
	
	/**
	 * Replaces a given year or period with the resolved member number, or appends one when none
	 * was given. Relative keywords such as LastPeriod are resolved through cvtPeriodAndYear.
	 */
	private void handlePeriodAndYear(List<Object> params, Pair period, Pair year, InvCalcLine line) {
		String yearNum = year == null ? "" : (String)year.p2;
		String periodNum = period == null ? "" : (String)period.p2;
		Tuple<Long, Long> yearAndPeriod = cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), yearNum, periodNum);
		IDNumberTreeNode fyMember = MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1);
		IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2);
		if (year == null) {
			params.add(packDimAndMemb(DimTypesEnum.YEAR.getShortNumber(), fyMember.getNumber()));
		} else {
			params.set((Integer) year.p1, packDimAndMemb(DimTypesEnum.YEAR.getShortNumber(), fyMember.getNumber()));
		}
		// 未指定期间时，优先使用期间趋势的期间
		if (period == null) {
			if (StringUtils.isNotEmpty(line.lastPeriod4V)) {
				params.add(packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), line.lastPeriod4V));
			} else {
				params.add(packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), periodMember.getNumber()));
			}
		} else {
			params.set((Integer) period.p1, packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), periodMember.getNumber()));
		}
	}
	
	/**
	 * Explicit member numbers replace the ids, and LastYear or LastPeriod turn into offsets of -1
	 * applied by PeriodUtils. Blank, CurrentYear and CurrentPeriod keep the given ids; with both
	 * offsets 0 the ids come back unchanged.
	 */
	public static Tuple<Long, Long> cvtPeriodAndYear(long modelId, long scenarioId, long yearId, long periodId, String yearNum, String periodNum) {
		int periodOffset = 0, yearOffset = 0;
		String modelNum = MemberReader.findModelNumberById(modelId);
		String scenarioNum = MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber();
		if(!StringUtils.isEmpty(yearNum) && !yearNum.equals("CurrentYear")){
			if(yearNum.equals("LastYear")){
				yearOffset = -1;
			}else{
				IDNumberTreeNode yearMemberByNum = MemberReader.findFyMemberByNum(modelNum, yearNum);
				yearId = yearMemberByNum.getId();
			}
		}
		if(!StringUtils.isEmpty(periodNum) && !periodNum.equals("CurrentPeriod")){
			if(periodNum.equals("LastPeriod")){
				periodOffset = -1;
			}else{
				IDNumberTreeNode periodMemberByNum = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
				periodId = periodMemberByNum.getId();
			}
		}
		if(periodOffset == 0 && yearOffset == 0){
			return Tuple.create(yearId,periodId);
		}else{
			return PeriodUtils.getPeriodByOffset(modelId, ScenarioMemberEnum.getMemberByNumber(scenarioNum),
					yearId, periodId, yearOffset, periodOffset);
		}
	}

	/**
	 * Acts only when the formula names a currency member. That member is mapped to the matching
	 * entity's real currency, and the source data is converted unless the line comes from a period
	 * trend.
	 */
	private void handleCvtCurrency(int currencyIndex, List<Object> params, InvCalcLine line,
								   String entityNum) {
		if (currencyIndex != -1) {
			InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(),
					ctx.getFyId(), ctx.getPeriodId());
			context.setCslschemeId(OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
			context.setMergeOrgId(ctx.getOrgUnitId());
			String temp = handelParam(params.get(currencyIndex));
			String[] splitArr = VFormula.splitDimAndMemb(temp);
			CvtSplitItem cvtItem = new CvtSplitItem();
			// For entity numbers containing "_", the part after the first underscore is used for
			// DC lookups: "A_B" gives "B".
			String detailEntity = entityNum.contains("_")?entityNum.split("_")[1]:entityNum;
			
			IDNumberTreeNode orgNode = null;
			//特殊币种转换处理
			String curNum = splitArr[1];
			// Keywords choose whose currency applies: EC uses the formula's entity, DC the
			// effective detail org, INVESTORG* and HOLDERORG* the investee or holder, and
			// COMMONORGEC their nearest common parent. Prefixed keywords map to plain EC or PC.
			switch (curNum) {
			case "EC":
				orgNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum);
				break;
			case "DC":
				orgNode = InvestServiceHelper.queryEffectiveOrgNode(context, ctx.getOrgUnitId(), detailEntity);    	    		
				break;
			case "INVESTORGEC":
				orgNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getRelaModel().invCompanyNum);
				curNum = "EC";
				break;
			case "INVESTORGPC":
				orgNode = InvestServiceHelper.queryEffectiveOrgNode(context, ctx.getOrgUnitId(), line.getRelaModel().invCompanyNum);
				curNum = "PC";
				break;
			case "HOLDERORGEC":
				orgNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getRelaModel().holdCompanyNum);
				curNum = "EC";
				break;
			case "HOLDERORGPC":
				orgNode = InvestServiceHelper.queryEffectiveOrgNode(context, ctx.getOrgUnitId(), line.getRelaModel().holdCompanyNum);
				curNum = "PC";
				break;
			case "COMMONORGEC":
				IDNumberTreeNode holderNode = InvestServiceHelper.queryEffectiveOrgNode(context, ctx.getOrgUnitId(), line.getRelaModel().holdCompanyNum);
				IDNumberTreeNode investNode = InvestServiceHelper.queryEffectiveOrgNode(context, ctx.getOrgUnitId(),line.getRelaModel().invCompanyNum);
				// Both companies must resolve. If their only common ancestor is the Entity root
				// there is no parent company, and the line is marked as having no currency.
				if(IDNumberTreeNode.NotFoundTreeNode!=holderNode && IDNumberTreeNode.NotFoundTreeNode!=investNode) {
					String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(
							holderNode.getLongNumber(), investNode.getLongNumber());
					if("Entity".equals(theSameParentLongNum)) {
						line.notFoundCurr=true;
						return;
					}
					curNum = "EC";
					// The last "!" segment of the shared long number is the parent's member
					// number.
					orgNode=BcmThreadCache.findMemberByNum(context.getModelNum(),
							"Entity",
							theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1));
				}else {
					line.notFoundCurr=true;
					return;
				}
				break;
			default:
				break;
			}
			if(orgNode!=null) {
				if(IDNumberTreeNode.NotFoundTreeNode==orgNode) {
					line.notFoundCurr=true;
					return;
				}
				String processNum = null;
				for (Object p : params) {
					if (match(DimTypesEnum.PROCESS, VFormula.splitDimAndMemb(handelParam(p))[0])) {
						processNum = VFormula.splitDimAndMemb(handelParam(p))[1];
					}
				}
				// The process found in params is needed because currency resolution depends on it;
				// a blank result leaves the formula's currency unchanged.
				String adjCurrency = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, ctx.getModelId(), processNum, curNum).p2;
				if(StringUtils.isNotEmpty(adjCurrency)) {
					params.set(currencyIndex, packDimAndMemb(DimTypesEnum.CURRENCY.getShortNumber(), adjCurrency));
				}
			}			
			// 来自期间趋势 不需解析折算维值
			if (StringUtils.isNotEmpty(line.lastPeriod4V))
				return;
			String processNum=null;
			for (Object temp2 : params) {
				String[] dimAndMember=VFormula.splitDimAndMemb(handelParam(temp2));
				String memb = dimAndMember[0];
				String dimType=dimAndMember[1];
				if (isMatchDim(memb,DimTypesEnum.ENTITY)) {
					cvtItem.entity = dimType;
				} else if (isMatchDim(memb,DimTypesEnum.YEAR)) {
					cvtItem.fy = dimType;
				} else if (isMatchDim(memb,DimTypesEnum.PERIOD)) {
					cvtItem.period = dimType;
				} else if (isMatchDim(memb,DimTypesEnum.CURRENCY)) {
					cvtItem.cvtCurrency = dimType;
				} else if( isMatchDim(memb,DimTypesEnum.SCENARIO)) {
					cvtItem.scenario = dimType;
				}else if(isMatchDim(memb, DimTypesEnum.PROCESS)) {
					processNum = dimType;
				}
			}
			// Converts the source data for the entity, year, period, scenario, process and
			// currency found in params; any returned messages mark the line as failed so it
			// evaluates to 0.
			Set<String> errmsgSet =  ConvertServiceHelper.convert4ProcessSpilt(ctx.getModelId(),cvtItem.scenario, cvtItem.fy, cvtItem.period, cvtItem.entity,processNum,cvtItem.cvtCurrency,true);
			if(!CollectionUtil.isEmpty(errmsgSet)) {
				line.setCvtSuccess(false);
				line.setErrorMsg(errmsgSet.toString());
			}
		}		
	}
	
	/**
	 * 处理组织维度关联流程
	 * @param params
	 */
	private void handleOrgRelaProcess(List<Object> params, InvCalcLine line){
		String processNum = null;
		String fsConfig=null;
		String entityNum=null;
		int i=-1;
		int j=-1;
		int index = 0;
		for(Object p : params) {
			String[] splitArr = VFormula.splitDimAndMemb(handelParam(p));
			if (match(DimTypesEnum.ENTITY, splitArr[0])) {
				i = index;
				entityNum=splitArr[1];
			}else if(match(DimTypesEnum.PROCESS, splitArr[0])){
				processNum = splitArr[1];
			}else if("FS".equals(splitArr[0])) {
				fsConfig= splitArr[1];
				j=index;
			}
			index++;
		}
		String config = StringUtils.isBlank(fsConfig)?"":fsConfig;
		Pair<Boolean, String> entityNumPair = InvestServiceHelper.handleEntityByProcess(getInvestFormulaContext(), entityNum, line.getRelaModel().getHoldCompanyNum(),
				line.getRelaModel().getInvCompanyNum(), processNum, config);
		entityNum=entityNumPair.p2;
		line.setHasInvParseErr(!entityNumPair.p1);
		params.set(i, packDimAndMemb(DimTypesEnum.ENTITY.getShortNumber(), entityNum));
		// The FS entry is removed after the entity is set, so the stored entity index is still
		// valid even when FS comes first.
		if(j!=-1) {
			params.remove(j);
		}
	}
	
	
	/**
	 * One context per thread and per ctx instance; the cache key uses ctx's hash code, so repeated
	 * calls reuse the same scheme lookup.
	 */
	private InvestFormulaContext getInvestFormulaContext(){
		return (InvestFormulaContext) ThreadCache.get("InvestFormulaContext_"+ctx.hashCode(), ()->{
			InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(),
					ctx.getFyId(), ctx.getPeriodId());
			context.setCslschemeId(OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
			context.setMergeOrgId(ctx.getOrgUnitId());
			return context;
		});
	}
	
	/**
	 * 匹配维度编码或简码
	 * @param compare
	 * @param dimType
	 * @return
	 */
	private boolean isMatchDim(String compare,DimTypesEnum dimType) {
		// Accepts either the dimension's full number or its short number.
		return dimType.getShortNumber().equals(compare)
				|| dimType.getNumber().equals(compare);
	}
	
	/**
	 * Only ever sets the flag to true, so a flag stays true once any parameter matched.
	 */
	private void PredicateExistDim(DimTypesEnum dim, String compareTo, Recorder<Boolean> recorder) {
		if (match(dim,compareTo))
			recorder.setRecord(true);
	}

	// 匹配编码或简码
	private boolean match(DimTypesEnum dim, String compareTo) {
		return dim.getNumber().equals(compareTo) || dim.getShortNumber().equals(compareTo);
	}
	
	/**
	 * Normalizes a parameter to plain text: null gives "", and a quoted "Entity.A" with spaces
	 * gives Entity.A.
	 */
	private String handelParam(Object p) {
		return p == null ? "" : p.toString().trim().replaceAll("\"", "");
	}
	
	private boolean isBlank(Object param) {
		String temp=handelParam(param);
		return StringUtils.isBlank(temp);
	}
	
	/**
	 * Joins a dimension and member into a string literal: "C" and "X" give C.X.
	 */
	private StringExpr packDimAndMemb(String dim,String memb) {
		return packString(dim + '.' + memb);
	}
	
	private StringExpr packString(String param) {
		return new StringExpr(param);
	}
	
	/**
	 * 折算前的维值
	 */
	private static class CvtSplitItem{
		private String entity;
		private String fy;
		private String period;
		private String cvtCurrency;
		private String scenario;
		@Override
		public String toString() {
			return new ToStringBuilder(this).append(entity).append(fy).append(period).append(cvtCurrency)
					.append(scenario).toString();
		}
		@Override
		public int hashCode() {
			// Equality and hashing use all five members, so two items match only when every member
			// is equal.
			return new HashCodeBuilder().append(entity).append(fy).append(period).append(cvtCurrency)
					.append(scenario).hashCode();
		}
		@Override
		public boolean equals(Object oth) {
			if(!(oth instanceof CvtSplitItem)) {
				return false;
			}
			CvtSplitItem item=(CvtSplitItem)oth;
			return new EqualsBuilder().append(entity,item.entity).append(fy,item.fy).append(period,item.period)
				.append(cvtCurrency,item.cvtCurrency).append(scenario,item.scenario).isEquals();
		}
	}
	
	/**
	 * Organizations whose period was found closed; dealErrorMsg reports them after generation.
	 */
	private Set<String> periodStatusOrgSet = new HashSet<>();

	static {
		// Maps each E-prefixed process and CS to the base process it reads as.
		processMap.put("EIRpt", "IRpt");
		processMap.put("ERAdj", "RAdj");
		processMap.put("ERpt", "Rpt");
		processMap.put("CS", "Rpt");
	}

	/**
	 * 构造计算模型
	 */
	private void buildCrossCalcModel() {
		// Recreated on each call, so lines from an earlier run are discarded.
		calcPool = LinkedHashMultimap.create();
		for (InvElimTemplateModel template : templates) {
			// 合并档案下期间未开启时跳过
			if (
				OrgRelaProcessMembPool.isRelaProcess(template.getProcess()) 
				&& !checkAdjustPeriodStatus(ctx.getOrgUnitNumber())
			){
				continue;
			}
			// Only relations whose catalog and relation type match the template's relation type
			// are paired with it.
			for (RelaModel relaModel : relaTypeAndModelMap.get(template.getRelaType().p1 + "_" + template.getRelaType().p2)) {
				if(!checkCross(template, relaModel))
					continue;
				addtemplateNum2Rela(template, relaModel);
				// Line sequence restarts for each relation, so seq orders the entries within one
				// holder/investee pair.
				int seq = 1;
				for (InvElimTemplateEntry entry : template.getEntries()) {
					InvCalcLine line = new InvCalcLine();
					line.entryId = entry.getEntryId();
					line.relaModel = relaModel;
					line.relaType = template.getRelaType();
					line.ruleExpr = entry.getRuleExpression();
					line.entry = entry;
					line.isCvtAlone = template.isCvtAlone();
					line.holderId = relaModel.holdCompanyId;
					line.investId = relaModel.invCompanyId;
					line.holder = relaModel.holdCompanyNum;
					line.invest = relaModel.invCompanyNum;
					line.seq = seq++;
					calcPool.put(template.getTemplateId(), line);
				}
			}
		}
	}
	
	/**
	 * 校验模板是否适用于该投资关系
	 */
	private boolean checkCross(InvElimTemplateModel template, RelaModel relaModel){
		// A relation with assigned templates accepts only those. A relation without any rejects
		// only-linked templates, and its direct relations must match the template's rule flag and
		// be unconfirmed.
		if(!relaModel.dispenseTmplIds.isEmpty()  && !relaModel.dispenseTmplIds.contains(template.getTemplateId()))
			return false;
        if(relaModel.dispenseTmplIds.isEmpty()) {
            boolean isOnlyLinked = template.isOnlyLinked();
            if (isOnlyLinked) {
                return false;
            }
            if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(relaModel.getCategorized())
                    && InvRelaTypeEnum.DirectRelaType.getType().equals(relaModel.getRelationType())) {
                // Both flags are present here, because buildRelaModels stores them only for
                // relation-catalog models, and this branch requires that catalog.
                boolean isUsedInvRule = (boolean)relaModel.get("isUsedInvRule");
                boolean isConfirmedInv = (boolean)relaModel.get("isConfirmedInv");
                return template.isUsedInvAdjElimTmpl() == isUsedInvRule && !isConfirmedInv;
            }
        }
        return true;
	}
	
	/**
	 * Returns true when no relation model was built, which makes generate() stop early.
	 */
	private boolean buildRelaModel(){
		this.relaTypeAndModelMap = HashMultimap.create();
		noMerge = MergeControlHelper.getNoMergeByNumber(ctx.getModelId(), ctx.getScenarioId(),
				ctx.getFyId(), ctx.getPeriodId());
		QFBuilder qf = new QFBuilder();
		// 基础数据查询器
		qf.add("model", "=", ctx.getModelId());
		qf.add("scenario", "=", ctx.getScenarioId());
		qf.add("year", "=", ctx.getFyId());
		qf.add("period", "=", ctx.getPeriodId());
		qf.add("orgunit.number", "=", ctx.getOrgUnitNumber());
		// Type 2 keeps only direct relations whose shareholder is the detail entity.
		if(elimTemplateType == 2){
			qf.add("shareholder.number", "=", ctx.getDetailEntity().p2);
			qf.add("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
		}
		qf.add("isdelete", "=", "0");
		// Plain relations are built first, then the change-type relations of the unit's base
		// member are added to the same lists.
		buildRelationMaps(qf);
		buildChangeRelaMaps(ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
		return this.relaModels.isEmpty();
	}
	
	private void buildChangeRelaMaps(long scenarioId, long yearId, long periodId) {
		// Change-type relations are loaded for the unit's base member with the "0" filter and
		// catalogued as change_type.
		Long selectedBaseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId());
		DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(
				scenarioId, yearId, periodId, Lists.newArrayList("0"), selectedBaseOrgId,
				InvDynamicStockRatioConstant.getSelectFields());
		dynamicObjects.stream().forEach(dy->{
			String relaType = dy.getString("invchangetype.number");
			DynamicObjectCollection tmplEntries = dy.getDynamicObjectCollection("invelimtemplate");
			buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.change_type.getCode(), tmplEntries, dy, false);
		});
	}

	/**
	 * key:relaType; value:RelaModel
	 * 构造关联模型
	 * @param qf
	 */
	private void buildRelationMaps(QFBuilder qf) {
		// Loaded through the cache and then deduplicated by relation type, unit, holder and
		// investee before models are built.
		Collection<DynamicObject> coll=BusinessDataServiceHelper.loadFromCache("bcm_invrelation", qf.toArray()).values();
		Map<String,DynamicObject> temMap = checkRepeat(coll);
		for (DynamicObject dyna : temMap.values()) {
			boolean isUsedInvAdjElimTmpl = false;
			boolean isConfirmedInv = dyna.getBoolean("isconfirmed");
			String relaType = dyna.getString("invrelatype");
			boolean isUsedInvRule = dyna.getBoolean("isusedinvrule");
			DynamicObjectCollection tmplEntries = dyna.getDynamicObjectCollection("invelimtemplate");
			// 直接持股
			if(InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)){
				// 已确认的直接持股关系跳过
				if (isConfirmedInv) {
					continue;
				}
				isUsedInvAdjElimTmpl = isUsedInvRule;
				//穿透关系 且未指定模板时，若处于不合并的公司则跳过
			}else if (InvRelaTypeEnum.INDirectRelaType.getType().equals(relaType)
					|| InvRelaTypeEnum.MultiRelaType.getType().equals(relaType)) {
				// The investee's key is "<parent>!<number>", the same form as the noMerge entries.
				IDNumberTreeNode node=MemberReader.findEntityMemberById(ctx.getModelNum(), dyna.getLong("investeecompany_id"));
				String pNumber = node.getParent().getNumber();
				String key = pNumber + "!" + node.getNumber();
				if((tmplEntries == null || tmplEntries.isEmpty()) && noMerge.contains(key)){
					continue;
				}
			}
			buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.relation.getCode(), tmplEntries,
					dyna, isUsedInvAdjElimTmpl);
		}
	}
	
	/**
	 * Copies the holder and investee from the record into a new model and registers it under
	 * "<catalog>_<relationType>". Relation-catalog models also get the rule, confirmation and
	 * minimum-scale fields.
	 */
	private void buildRelaModels(String relaType, String categoried, DynamicObjectCollection tmplEntries,
			DynamicObject dyna, boolean isUsedInvAdjElimTmpl) {
		RelaModel model = new RelaModel();
		model.isUsedInvAdjElimTmpl = isUsedInvAdjElimTmpl;
		model.holdCompanyId = dyna.getLong("shareholder_id");
		model.holdCompanyNum = dyna.getString("shareholder.number");
		model.holdCompanyName = dyna.getString("shareholder.name");
		model.invCompanyId = dyna.getLong("investeecompany_id");
		model.invCompanyNum = dyna.getString("investeecompany.number");
		model.invCompanyName = dyna.getString("investeecompany.name");
		//投资关系的审核等信息，方便取数
		if(InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categoried)){
			model.put("isUsedInvRule", dyna.getBoolean("isusedinvrule"));
			model.put("isConfirmedInv", dyna.getBoolean("isconfirmed"));
			model.put("minConfirmScale", dyna.getBigDecimal("minconfirmscale"));
		}
		model.setRelationType(relaType);
		model.setCategorized(categoried);
		// 组织维度上所有的持股公司
		invCompanyNumSet.add(model.holdCompanyNum);
		if (tmplEntries != null) {
			// The assigned templates come from each entry's fbasedataid_id; an empty set leaves
			// the model open to any template that checkCross allows.
			tmplEntries.forEach(e -> model.dispenseTmplIds.add(e.getLong("fbasedataid_id")));
		}
		this.relaModels.add(model);
		this.relaTypeAndModelMap.put(categoried + "_" + relaType, model);
	}

	private void initInvRelaCurrency() {
	}

	/**
	 * Loads the templates assigned to the unit that are approved (billstatus "C"), apply to the
	 * scenario and fit the process filters. Only those effective for the current year and period
	 * are kept; returns true when none remain.
	 */
	private boolean buildElimTemplateModel() {
		Set<String> tplNumbers = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(),
				ctx.getOrgUnitId(), "bcm_invelimtplassign");
		if (CollectionUtils.isEmpty(tplNumbers)) {
			return true;
		}
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", ctx.getModelId());
		qf.add("billstatus", "=", "C");
		Set<Long> applySceneTmpls = CheckUtil.getApplySceneTmpls(ctx.getModelId(), ctx.getScenarioId(),
				"bcm_invelimtemplate");
		// A template restriction narrows the scenario-applicable set to the requested ids.
		if (!CollectionUtil.isEmpty(templateIds)) {
			applySceneTmpls.retainAll(templateIds);
		}
		qf.add("id", "in", applySceneTmpls);
		List<String> process = getProcesses();
		// Type 1 accepts templates by adjustment flag and process: those with adjustment "0" and
		// no process or one of the listed adjustment processes, and those with adjustment "1"
		// whose process is in the full type-1 list.
		if (elimTemplateType == 1) {
			process.retainAll(Lists.newArrayList("ADJ", "EJE", "EOE", "EOther", "CCADJ", "CADJ"));
			QFilter oldQF = new QFilter("adjustment", "=", "0").and("process", "=", 0L)
					.or("process.number", "in", process);
			QFilter newQF = new QFilter("adjustment", "=", "1").and("process.number", "in", getProcesses());
			qf.add(oldQF.or(newQF));
		} else if (elimTemplateType == 2) {
			process.retainAll(Lists.newArrayList("IRpt"));
			QFilter oldQF = new QFilter("adjustment", "=", "1").and("process", "=", 0L)
					.or("process.number", "in", process);
			QFilter newQF = new QFilter("process.number", "in", getProcesses());
			qf.add(oldQF.or(newQF));
		}
		// Only templates whose bill number was assigned to this unit are loaded.
		qf.add("billno", "in", tplNumbers);
		Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_invelimtemplate", qf.toArray()).values();
		List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(ctx.getModelId());
		for (DynamicObject dyna : coll) {
			// 仅加载当前年度期间生效的模板
			if (ConvertDifferenceHandle.isApply(ctx.getFyId(), ctx.getPeriodId(),
					dyna.getDynamicObjectCollection("effective"), yearIdsList)) {
				templates.add(InvElimTemplateModel.load2Model(dyna));
			}
		}
		return templates.isEmpty();
	}
	
	/**
	 * 按投资关系去重，重复记录合并比例信息
	 * @param coll
	 * @return
	 */
	private Map<String,DynamicObject> checkRepeat(Collection<DynamicObject> coll){
		// Keeps the first record per key. A duplicate that counts as modified copies its confirm
		// scales and modified flag onto the kept record; any other duplicate copies only its
		// equity scale.
		Map<String,DynamicObject> temMap=new HashMap<String,DynamicObject>(coll.size());
		for(DynamicObject dyna:coll){
			String invkey=dyna.getString("invrelatype") + "->" +dyna.getString("orgunit.number") +"->"+
					 dyna.getString("shareholder.number")+"->"+
					 dyna.getString("investeecompany.number");
			DynamicObject v=temMap.get(invkey);
			if(v!=null){
				// 组织、股东、被投资公司相同时，已修改的记录覆盖确认比例，否则覆盖权益比例
				if(checkModify(dyna)){
					v.set("confirmscale", dyna.getBigDecimal("confirmscale"));
					v.set("minconfirmscale", dyna.getBigDecimal("minconfirmscale"));
					v.set("ismodified", dyna.get("ismodified"));
				}else{
					v.set("equvscale", dyna.getBigDecimal("equvscale"));
				}
				continue;
			}
			temMap.put(invkey, dyna);
		}
		return temMap;
	}
	
	/**
	 * A record counts as modified when flagged, or when its equity scale differs from its confirm
	 * scale. Relation types above 3 compare against the minimum confirm scale instead.
	 */
	private boolean checkModify(DynamicObject v){
		BigDecimal equvscale = v.getBigDecimal("equvscale");
		BigDecimal confirmScale = (v.getInt("invrelatype") > 3 ? v.getBigDecimal("minconfirmscale") :
			v.getBigDecimal("confirmscale"));
		return v.getBoolean("ismodified") || equvscale.compareTo(confirmScale) != 0;
	}
	
	/**
	 * 将HOLDER/INVESTORG转换为实际的组织编码
	 * @param orgNumber
	 * @param line
	 * @param defaultNumber
	 * @return
	 */
	private String getRealOrgNumber(String orgNumber, InvCalcLine line, String defaultNumber) {
		// 持股：本行对应主体、投资：本行对应被投资方
		if (Objects.equals("HOLDER", orgNumber)) {
			return line.relaModel.holdCompanyNum;
		} else if (Objects.equals("INVESTORG", orgNumber)) {
			return line.relaModel.invCompanyNum;
		} else {
			if(StringUtils.isEmpty(orgNumber)) {
				return getRealOrgNumber(defaultNumber, line, "");
			}
			return orgNumber;
		}
	}
	
	/**
	 * Cached per thread under a key joining the model, year and period ids, so repeated date
	 * keywords in one run query the period dates once.
	 */
	private Date[] getStartAndEndDate(long modelId, long fyId, long periodId) {
		return (Date[]) ThreadCache.get("StartAndEndDate" + modelId + fyId + periodId, () -> {
			return PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId);
		});
		
	}
	
	/**
	 * Loads the model record once per thread; BeginYear keywords read its beginperiod.
	 */
	private DynamicObject getModel(long modelId) {
		return (DynamicObject) ThreadCache.get("model" + modelId, () -> {
			return BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
		});
	}
	
	private Optional<String> getSpecificFy(String modelNum, String fyNum, String periodNum) {
		return (Optional<String>) ThreadCache.get("SpecificFy" + modelNum + fyNum + periodNum, () -> {
			return PeriodUtils.trans2SpecificFy(modelNum, fyNum, periodNum);
		});
	}
}
