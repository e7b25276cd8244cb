/*
 * Runs the consolidation calculation for one org node and writes the results into the
 * multi-dimensional store. doExecuteService drives a fixed sequence: sum the children or blank the
 * node's own data, then generate eliminations under a distributed lock, roll up child journal
 * processes, run the DADJ/DEJE groups and build IRpt, then clean CWP text and derive period data.
 * Conversion and contribution rules follow. Every step reads the shared _ctx (model, scenario,
 * year, period, flags) and orgNode. Most generation steps catch their own exceptions and record
 * them through collectLog, so one failing step does not stop the ones after it.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.MultiDimAggCommandBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.OlapCommandUtil;

public class UnitOrgCslExecuteService extends AbstractCslExecuteService {

	public UnitOrgCslExecuteService(OrgNode orgNode) {
		super(orgNode);
	}

	@Override
	protected void doExecuteService() {
		logger.startWatch();
		// Returns early when the run is not forced and the calculate status already reports
		// success. In that case nothing is recomputed and the timing line at the end is never
		// logged.
		if (!_ctx.isForceExec() && status.getCalculate().isSuccess()) {
			return;
		}

		// The whole calculation block needs both the flow status and the inherited
		// needUpdateCalStatus check. Without them, only the conversion and contribution steps
		// below it run.
		if (status.getFlow().isNeeded() && needUpdateCalStatus()) {
			doSum();
			// The lock key joins the model, scenario, year, period and org numbers and passes them
			// through the encoder. Two runs for the same node and period therefore contend for the
			// same lock.
			Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
			String encryptKey = encrypt.ecode(
					String.format("/UnitOrgCslExecuteService/%s/%s/%s/%s/%s", _ctx.getModel().getNumber(),
							_ctx.getScenario().getNumber(), _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber(),
							orgNode.getNumber()));
			try (DLock lock = DLock.create(encryptKey)) {
				// The value passed is 10 * 60 * 60 = 36000. If tryLock returns false, doElim is
				// skipped without any error, and the steps from doJournalContribution onward still
				// run.
				if (lock.tryLock(10 * 60 * 60L)) {
					try {
						doElim();
					} finally {
						// Unlocks in finally so a failure inside doElim still releases the lock
						// before try-with-resources closes it.
						lock.unlock();
					}
				}

			}
			doJournalContribution();
			doDAdjAndDeje();
			doCsl();
			doExecuteCsRptRule();
			dealCwpText();
			generateDataOfCurrPeriodOrYDT();

		}

		// Runs on every call that gets past the early return, whether or not the calculation block
		// ran.
		doExtDimensionDataConvert();

		// 合并报表按照传参的值选择是否要合并折算
		// 其他按需合并折算
		if (!_ctx.isEntryCtx()) {
			doConvert();
		}

		// 联动层数据传递
		long modelId = (long) _ctx.getModel().getId();
		// The isContribution flag is a model-level parameter read on every call. Nodes marked to
		// skip merge never run the adjustment and elimination rules, even when the flag is on.
		boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
		if (isContribution && !orgNode.isSkipMerge()) {
			executeAdjAndElimBizRule();
		}

		logger.infoEnd(String.format(
				ResManager.loadKDString("组织[%s]执行[doExecuteService]耗时", "UnitOrgCslExecuteService_17",
						"fi-bcm-business", new Object[0]),
				orgNode.getNumber()));
	}

	/**
	 * 封装runScript传入的范围
	 */
	@Override
	protected ScopeBuilder genRunScriptScope() {
		// Currency scope is the consolidation currency when the context is a consolidation run,
		// otherwise the node's EC. Year, period and scenario come straight from the context.
		ScopeBuilder ss = new ScopeBuilder();
		ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
		ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
		ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
		ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
		if (_ctx.isFromRpt()) {
			// When launched from a report, each dimension in the temporary scope is added with its
			// full member list.
			for (String k : _ctx.getTmpscope().keySet()) {
				ss.addDimensionScope(k, _ctx.getTmpscope().get(k).toArray(new String[0]));
			}
		}
		return ss;
	}

	protected void doSum() {
		// CSTE nodes never aggregate children. They run the CSTE business rule in EC, but only
		// when the run is neither from a report nor a merge sum, and they return either way.
		if (orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
			if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
				executeBizRule("CSTE", orgNode.getEC());
			}
			return;
		}

		// Only children not flagged to skip the aggregation operator count here. Any such child
		// triggers the aggregate command; with none, the node's own SRPT is set to null instead.
		String[] childrenNums = orgNode.getNoSkipAggOprtChildrenNums();
		if (childrenNums.length > 0) {
			executeSumCommand();
		} else {
			RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().getNumber());
			List<String> processes = new ArrayList<>(6);
			processes.add("SRPT");

			// 先添加空判断
			processes.forEach(p -> buildEqualsNullRunScript(runs, p));
			// Limits the null assignment to the filters of the full scope, so only the current
			// calculation slice is cleared.
			getFullScopeInfo().getFilters()
					.forEach(f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[0])));
			runs.setSourceEnum(OlapSourceEnum.C1);
			runs.runScript();
		}
	}

	/**
	 * 日常分录汇总，只有下级的内容 执行一次run script
	 */
	protected void doJournalContribution() {
		// CSTE nodes have no child journal data to roll up.
		if (orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
			return;
		}

		String[] childrenNums = orgNode.getNoSkipAggOprtChildrenNums();

		// With children, the four script parts are joined into one run. The SCADJ and SCCADJ parts
		// are empty strings when the model lacks those process members, so they add nothing.
		if (childrenNums.length > 0) {
			StringBuilder script = new StringBuilder();

			script.append(buildEliminationScript());
			script.append(buildAdjustScript());
			script.append(buildSCADJScript());
			script.append(buildSCCADJScript());

			executeTheRunScript(script.toString());
		} else {
			RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().getNumber());
			List<String> processes = new ArrayList<>(6);
			// A CM02 model clears the single SEJE process; other models clear five elimination
			// processes. For a non-CM02 node without children, eight null assignments result:
			// SECF, SEIC, SEIT, SEOE, SEOther, SADJ, SCADJ and SCCADJ.
			if (DimensionServiceHelper.isCM02Model(_ctx.getModel().getId())) {
				processes.add("SEJE");
			} else {
				processes.add("SECF");
				processes.add("SEIC");
				processes.add("SEIT");
				processes.add("SEOE");
				processes.add("SEOther");
			}
			processes.add("SADJ");
			processes.add("SCADJ");
			processes.add("SCCADJ");

			// 先添加空判断
			processes.forEach(p -> buildEqualsNullRunScript(runs, p));
			getFullScopeInfo().getFilters()
					.forEach(f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[0])));
			runs.setSourceEnum(OlapSourceEnum.C1);
			runs.runScript();
		}
	}

	protected void doCsl() {
		doCslRpt();
	}

	private void doElim() {
		// calculateRpt runs first and inner-trade generation runs once. The per-group steps below
		// then work on that result.
		calculateRpt();
		if (!_ctx.isSkipIntrElim()) {
			doGenIntrElim();
		}

		// 当前节点关联的所有子公司直接父级数据 [(childId1, childNum), (chidlId2, childNum2)]
		long modelId = (long) _ctx.getModel().getId();
		// Fetched once and reused by the multi-org rule for every process group.
		PairList<Long, String> pair = orgNode.getMergeChildrenRelaWithParentPair();
		// 获取当前节点所有有效的消抵过程
		List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(modelId);

		// Each element is a group of process numbers. For each group the steps run in this order:
		// investment change handling, common paper, check, inner transaction, investment
		// eliminations, then business rules.
		elimProcess.forEach(p -> {
			// 实质性投资处理
			InvChangeHandleServiceHelper.handleAfterMerge(_ctx, p);

			if (!_ctx.isSkipCommPaperElim()) {
				doGenCommonPaperTmp(1, p);
			}

			// 包括EJE 过程才进行对账
			if (p.contains("EJE") && !_ctx.isSkipCheck()) {
				doChecking();
			}
			if (!_ctx.isSkipIntrElim()) {
				doGenInnerTransaction(p);
			}

			if (!_ctx.isSkipInvElim()) {
				doGenInvElim(1, p);
				doGenInvSheet(p);
				doGenInvSheetElim(p);
			}

			// Only groups containing ADJ, CADJ, EJE or CCADJ run the multi-org rule. This is the
			// same test doGenInnerTransaction applies.
			if (p.contains("ADJ") || p.contains("CADJ")
					|| p.contains("EJE") || p.contains("CCADJ")) {
				executeMultiOrgBizRule(p, orgNode.getEC(), pair);
			}
		});

		// 特别的 EJE
		if (!DimensionServiceHelper.isCM02Model((long) _ctx.getModel().getId())) {
			// After all groups, non-CM02 models aggregate the EJE process over the children.
			doCalcEJE();
		}
	}

	private void doDAdjAndDeje() {
		// These groups are fetched without a model id, unlike the elimination groups in doElim.
		List<List<String>> dadjAndDejeProcesses = MergeControlHelper.getUnitDADJAndDEJEProcesses();
		dadjAndDejeProcesses.forEach(p -> {
			// 实质性投资处理
			InvChangeHandleServiceHelper.handleAfterMerge(_ctx, p);

			if (!_ctx.isSkipCommPaperElim()) {
				doGenCommonPaperTmp(1, p);
			}

			// Same guard as the CSTE rule in doSum: skipped when launched from a report or during
			// a merge sum.
			if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
				executeBizRule(p, orgNode.getEC());
			}
		});
	}

	private void doCalcEJE() {
		// 汇总EJE
		PairList<String, String> aggList = new PairList<>();
		// Aggregates only the EJE process, scoped to the node's EC and the children's
		// parent-relation members.
		aggList.addPair(PresetConstant.PROCESS_DIM, "EJE");
		executeAggRule(aggList, ss -> {
			ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getEC());
			ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getChildrenRelaWithParent());
		});
	}

	private void doChecking() {
		logger.startWatch();
		try {
			// Checks one org in one period. The currency is passed with id 0 and only its number
			// (the node's EC) set.
			CheckResult checkResult = CheckServiceHelper.check(SimpleItem.toPair(_ctx.getModel()),
					SimpleItem.toPair(_ctx.getScenario()), SimpleItem.toPair(_ctx.getFy()),
					SimpleItem.toPair(_ctx.getPeriod()), Pair.onePair(orgNode.getId(), orgNode.getNumber()),
					Pair.onePair(0L, orgNode.getEC()));

			// A failed check result is recorded as a log entry but not thrown, so consolidation
			// goes on.
			if (!checkResult.getSuccess()) {
				collectLog(new BcmTransferException(String.format(
						ResManager.loadKDString("组织%1$s对账发生异常: %2$s", "UnitOrgCslExecuteService_12", "fi-bcm-business",
								new Object[0]),
						orgNode.getNumber(), checkResult.getMessage())));
			}
		} catch (Exception e) {
			String errmsg = String.format(ResManager.loadKDString("组织%1$s对账发生异常:", "UnitOrgCslExecuteService_11",
					"fi-bcm-business", new Object[0]), orgNode.getNumber());
			logger.error(errmsg, e);
			if (e instanceof KDBizException) {
				String code = ((KDBizException) e).getErrorCode().getCode();
				// 用于标识有没有未核对数量
				if (!"inner_chk_100".equals(code)) {
					collectLog(new BcmTransferException(errmsg, e));
				}
			} else {
				collectLog(new BcmTransferException(errmsg, e));
			}
		}
		logger.infoEnd(String.format(String.format(
				ResManager.loadKDString("组织[%s]合并执行对账耗时", "UnitOrgCslExecuteService_18", "fi-bcm-business", new Object[0]),
				orgNode.getNumber())));
	}

	private void doCslRpt() {
		executeTheRunScript(buildCslScript());
	}

	private void buildEqualsNullRunScript(RunScriptBuilder runs, String process) {
		// Appends one expression of the form V(process = given process, entity = this node) = null
		// and closes it. The caller then adds scope filters and runs the builder.
		runs.appendV(
				PairList.newWithParam(PresetConstant.PROCESS_DIM, process).addPair(PresetConstant.ENTITY_DIM, orgNode.getNumber()));
		runs.appendEqualSign();
		runs.appendStr("null");
		runs.endRunExpress();
	}

	private void doExecuteCsRptRule() {
		// Runs the EIRpt and ERAdj rules in the node's EC. The org cache is saved only after the
		// rules finish.
		getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt", "ERAdj"),
				orgNode.getEC());
		logger.info(String.format(ResManager.loadKDString("合并节点[%s]执行规则耗时", "UnitOrgCslExecuteService_21", "fi-bcm-business", new Object[0]),
				orgNode.getNumber()));

		saveOrgCacheByCalc();
	}

	/**
	 * S.IRpt={S.SRPT, E.ADJT, E.EJET};
	 */
	private String buildCslScript() {
		StringBuilder script = new StringBuilder();

		// The left side is IRpt for this node, narrowed to audit trail EntityInput when the model
		// has an audit trail dimension.
		PairList<String, String> dimpairList = PairList.newWithParam(PresetConstant.PROCESS_DIM, "IRpt");
		if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
			dimpairList.addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
		}
		PairList<String, String> left = buildLeft(dimpairList, orgNode.getNumber());

		List<PairList<String, String>> rightList = new ArrayList<>(10);

		MergeDataSourceEnum mergeType = orgNode.getMergeType();
		// One pair instance is shared by all right-hand terms. It targets audit trail ATTotal, so
		// the right side reads totals while the left writes EntityInput.
		Pair<String, String> atPair = Pair.onePair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
		switch (mergeType) {
			// With an audit trail, a SIRpt node gets three right-hand terms (SRPT, ADJT, EJET,
			// each at ATTotal) feeding IRpt at EntityInput.
			case SIRpt:
				PairList<String, String> tempPair1 = new PairList<>();
				PairList<String, String> tempPair2 = new PairList<>();
				PairList<String, String> tempPair3 = new PairList<>();
				// 节点有自己的维护报表,使用自己的报表主表项数据
				tempPair1.addPair(PresetConstant.PROCESS_DIM, "SRPT");
				tempPair2.addPair(PresetConstant.PROCESS_DIM, "ADJT");
				tempPair3.addPair(PresetConstant.PROCESS_DIM, "EJET");
				if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
					tempPair1.add(atPair);
					tempPair2.add(atPair);
					tempPair3.add(atPair);
				}
				rightList.add(buildLeft(tempPair1, orgNode.getNumber()));
				rightList.add(buildLeft(tempPair2, orgNode.getNumber()));
				rightList.add(buildLeft(tempPair3, orgNode.getNumber()));
				break;
			// A CSTE node takes IRpt from its own CSTE process only.
			case CSTE:
				PairList<String, String> tempPair4 = new PairList<>();
				tempPair4.addPair(PresetConstant.PROCESS_DIM, "CSTE");
				if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
					tempPair4.add(atPair);
				}
				rightList.add(buildLeft(tempPair4, orgNode.getNumber()));
				break;
			default:
				// Only SIRpt and CSTE are handled; any other merge type stops the run with a
				// business exception.
				throw new KDBizException("Invalidata MergeType:" + mergeType);
		}
		script.append(wrapRunFunction(buildEquation(left, rightList))).append(';');
		return script.toString();
	}

	private void executeSumCommand() {
		MultiDimAggCommandBuilder builder = new MultiDimAggCommandBuilder(_ctx.getModel().number, OlapSourceEnum.C1);
		// First axis: this entity is built from the non-skipped children with the default add
		// operator.
		builder.builtAggAxis().setMainDimensionName(PresetConstant.ENTITY_DIM).setLeftAggExpressionItem(orgNode.getNumber())
				.setRightAggExpressionItemsByDefaultAddOprt(orgNode.getNoSkipAggOprtChildrenNums()).endBuilt();
		// Second axis: SRPT is filled from Rpt, so the parent's SRPT receives its children's Rpt
		// data.
		builder.builtAggAxis().setMainDimensionName(PresetConstant.PROCESS_DIM).setLeftAggExpressionItem("SRPT")
				.setRightAggExpressionItemsByDefaultAddOprt("Rpt").endBuilt();

		// Copies the full-scope filters into a new list before handing them to the builder.
		builder.builtFilter().setDimensionFilter(new ArrayList<>(getFullScopeInfo().getFilters())).endBuilt();
		builder.postCommand();
	}

	/**
	 * S.SADJ = P.ADJ
	 */
	private String buildAdjustScript() {
		StringBuilder script = new StringBuilder();
		// SADJ on this node is set from ADJ on each non-skipped child's parent-relation member.
		PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SADJ"), orgNode.getNumber());
		List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"),
				orgNode.getNoSkipAggOprtChildrenRelaWithParent());
		script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		return script.toString();
	}

	/**
	 * 关联方内部调整分录过程
	 */
	private String buildSCADJScript() {
		// 关联方内部调整分录维度
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM,
				"SCADJ") == IDNumberTreeNode.NotFoundTreeNode) {
			return "";
		}
		StringBuilder script = new StringBuilder();
		PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCADJ"), orgNode.getNumber());
		List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"),
				orgNode.getNoSkipAggOprtChildrenRelaWithParent());
		script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		return script.toString();
	}

	/**
	 * 关联方账户相互调整分录过程
	 */
	private String buildSCCADJScript() {
		// 关联方账户相互调整分录维度
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM,
				"SCCADJ") == IDNumberTreeNode.NotFoundTreeNode) {
			return "";
		}
        StringBuilder script = new StringBuilder();
        PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCCADJ"), orgNode.getNumber());
        List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CCADJ"),
                orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        script.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return script.toString();
    }

	/**
	 * S.SECF = P.ECF; S.SEIC = P.EICA; S.SEIT = P.EIT; S.SEOE = P.EOE; S.SEOther = P.EOther;
	 */
	private String buildEliminationScript() {
		// The child relation members are fetched once and reused for every equation below.
		String[] orgRelaWithParent = orgNode.getNoSkipAggOprtChildrenRelaWithParent();
		StringBuilder script = new StringBuilder();
		// CM02 models use the single pair SEJE = EJE; other models write five equations.
		if (DimensionServiceHelper.isCM02Model((long)_ctx.getModel().getId())) {
			// S.SEJE = P.EJE
			PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEJE"), orgNode.getNumber());
			List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"), orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		} else {
			PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SECF"), orgNode.getNumber());
			List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ECF"), orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIC"), orgNode.getNumber());
			// The source member here is EICA, not EIC, as the comment above the method states.
			right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EICA"), orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIT"), orgNode.getNumber());
			right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EIT"), orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOE"), orgNode.getNumber());
			right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOE"), orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOther"), orgNode.getNumber());
			right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOther"), orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		}

		return script.toString();
	}

	/**
	 * 针对已删除成员的文本值处理
	 */
	private void dealCwpText() {
		// Models without a CWP member in the audit trail dimension have no CWP text to process.
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.AUDITTRIAL_DIM,
				"CWP") == IDNumberTreeNode.NotFoundTreeNode) {
			return;
		}
		SQLBuilder sql = new SQLBuilder(_ctx.getModel().number);
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
		sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
		sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
		// Filters on the context org, not on orgNode.
		sql.addFilter(PresetConstant.ENTITY_DIM, _ctx.getOrg().number);
		sql.addFilter(PresetConstant.PROCESS_DIM, "IRpt");
		sql.addFilter(PresetConstant.AUDITTRIAL_DIM, "CWP");

		// Every dimension of the model is selected so each row carries a full cell address.
		List<String> dimNumList = new ArrayList<>(
				QueryDimensionServiceHelper.getDimensionNums((long) _ctx.getModel().getId()));
		sql.addSelectField(dimNumList.toArray(new String[0]));
		MDResultSet set = OlapServiceHelper.queryData(sql);

		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		info.addfixedDimension(new String[] { PresetConstant.SCENE_DIM, _ctx.getScenario().number });
		info.addfixedDimension(new String[] { PresetConstant.FY_DIM, _ctx.getFy().number });
		info.addfixedDimension(new String[] { PresetConstant.PERIOD_DIM, _ctx.getPeriod().number });
		info.addfixedDimension(new String[] { PresetConstant.ENTITY_DIM, _ctx.getOrg().number });
		info.addfixedDimension(new String[] { PresetConstant.PROCESS_DIM, "IRpt" });
		info.addfixedDimension(new String[] { PresetConstant.AUDITTRIAL_DIM, "ATTotal" });
		List<String> fixDim = Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
				PresetConstant.ENTITY_DIM, PresetConstant.PROCESS_DIM, PresetConstant.AUDITTRIAL_DIM);
		// The fixed dimensions are removed. The rest form the cell key, in the same order for the
		// CellSet, the save info and buildKey.
		dimNumList.removeAll(fixDim);

		info.addDimensions(dimNumList.toArray(new String[0]));

		CellSet cellSets = new CellSet(dimNumList.toArray(new String[0]),
				new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		cellSets.setFromQuery(false);
		// Copies non-numeric CWP cells of IRpt into ATTotal. Numbers are skipped, text ending with
		// the localized "deleted" marker is written as null, and other values are copied as they
		// are.
		while (set.next()) {
			Row row = set.getRow();
			Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
			if (value instanceof Number) {
				continue;
			}
			if (value != null && value.toString().endsWith(ResManager.loadKDString("已删除", "UnitOrgCslExecuteService_0", "fi-bcm-business", new Object[0]))) {
				cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(),null);
				continue;
			}
			// A null value reaches this line and is written as null too, since it is neither a
			// Number nor matches the suffix test.
			cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
		}

		// Adds the C1 source measure to the save info before saving, matching the C1 source used
		// by the other writes in this class.
		OlapCommandUtil.addSourceMeasure(_ctx.getModel().number, info, OlapSourceEnum.C1);
		OlapServiceHelper.saveData(info, cellSets,_ctx.getModel().number,true,true);
	}

	private String[] buildKey(Row row, List<String> dim) {
		// Reads the row's value for each dimension in list order. The key length always equals the
		// list size and must line up with the CellSet dimension array.
		String[] key = new String[dim.size()];
		for (int i = 0; i < dim.size(); i++) {
			key[i] = row.getString(dim.get(i));
		}
		return key;
	}

	/**
	 * 生成权益投底稿源头表
	 */
	private void doGenInvSheet(List<String> process) {
		try {
			// A leaf node uses its parent's id as the unit; a non-leaf node uses its own entity
			// member id.
			IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().number, orgNode.getId());
			long unitId = org.getId();
			if (orgNode.isLeaf()) {
				IDNumberTreeNode parent = org.getParent();
				unitId = parent.getId();
			}
			InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService((long) _ctx.getModel().getId(),
					(long) _ctx.getScenario().getId(), (long) _ctx.getFy().getId(), (long) _ctx.getPeriod().getId(), unitId);
			paperGenService.setSpecifiedProcess(process);
			// Failures are logged and collected rather than rethrown, so the next group step still
			// runs.
			paperGenService.generatePaper();
		} catch (Exception e) {
			String msg = String.format(
					ResManager.loadKDString("组织%1$s生成权益抵销底稿发生异常：", "UnitOrgCslExecuteService_15", "fi-bcm-business",
							new Object[0]),
					orgNode.getNumber());
			logger.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	/**
	 * 生成权益投底稿分录
	 */
	private void doGenInvSheetElim(List<String> process) {
		try {
			// Resolves the unit the same way as doGenInvSheet, leaf nodes delegating to their
			// parent.
			IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), orgNode.getId());
			long unitId = org.getId();
			if (orgNode.isLeaf()) {
				IDNumberTreeNode parent = org.getParent();
				unitId = parent.getId();
			}
			InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService((long) _ctx.getModel().getId(),
					(long) _ctx.getScenario().getId(), (long) _ctx.getFy().getId(), (long) _ctx.getPeriod().getId(), unitId);
			elimGenService.setSpecifiedProcess(process);
			elimGenService.generate();
		} catch (Exception e) {
			String msg = String.format(
					ResManager.loadKDString("组织%1$s生成权益抵销底稿分录发生异常：", "UnitOrgCslExecuteService_16", "fi-bcm-business", new Object[0]),
					orgNode.getNumber());
			logger.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	/**
	 * 生成权益投抵销分录
	 */
	private void doGenInvElim(int genType, List<String> processes) {
		try {
			long unitId = orgNode.getId();
			// The member lookup uses the node's own id, before unitId may be replaced by the
			// parent id.
			IDNumberTreeNode unitNode = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), unitId);
			// 末级节点读取父级的权益投配置
			if (orgNode.isLeaf()) {
				IDNumberTreeNode parent = unitNode.getParent();
				unitId = parent.getId();
			}
			// 取合并单位的权益投资方案
			long schemeId = (long) unitNode.getProperty("cslscheme.id");

			InvElimGenerateService service = new InvElimGenerateService((long) _ctx.getModel().getId(), (long) _ctx.getScenario().getId(),
					(long) _ctx.getFy().getId(), (long) _ctx.getPeriod().getId(), unitId, schemeId, true);
			service.setElimTemplateType(genType);
			service.setSpecifiedProcess(processes);
			// 末级节点，重新设置明细公司实体和币种
			if (orgNode.isLeaf()) {
				service.setDetailEntity(Pair.onePair(orgNode.getId(), orgNode.getNumber()));
				service.setDetailEntityCurrency(Pair.onePair(
						MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), orgNode.getEC()).getId(),
						orgNode.getEC()));
			}
			service.generate();
		} catch (Exception e) {
			String msg = String.format(
					ResManager.loadKDString("组织%1$s生成权益抵销分录发生异常：", "UnitOrgCslExecuteService_13", "fi-bcm-business",
							new Object[0]),
					orgNode.getNumber());
			logger.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	/**
	 * 生成普通抵销底稿临时表
	 */
	private void doGenCommonPaperTmp(int genType, List<String> processes) {
		try {
			// The adjustment context carries only model, scenario, year and period; the org is
			// passed to the operation itself.
			AdjustOperationContext actx = new AdjustOperationContext((long) _ctx.getModel().getId(), (long) _ctx.getScenario().getId(),
					(long) _ctx.getFy().getId(), (long) _ctx.getPeriod().getId());
			AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(actx,
					orgNode.getId());
			commonEntryOperation.setElimTemplateType(genType);

			// The process restriction applies only for template type 1. Every call in this class
			// passes 1.
			if (genType == 1) {
				commonEntryOperation.setSpecifiedProcess(processes);
			}

			commonEntryOperation.generate();
		} catch (Exception e) {
			String msg = String.format(
					ResManager.loadKDString("组织%1$s生成普通抵销底稿发生异常：", "UnitOrgCslExecuteService_14", "fi-bcm-business",
							new Object[0]),
					orgNode.getNumber());
			logger.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	private void doGenIntrElim() {
		try {
			SimpleItem entity = SimpleItem.newOne(orgNode.getId(), orgNode.getNumber());
			// Generation runs under the current user's id for this node only.
			IntrMergeHelper.generate4SmartMerge(UserServiceHelper.getCurrentUserId(), _ctx.getModel(), _ctx.getScenario(),
					_ctx.getFy(), _ctx.getPeriod(), entity);
		} catch (Exception e) {
			String errorMsg = String.format(
					ResManager.loadKDString("组织 %1$s 生成内部交易底稿发生异常:", "UnitOrgCslExecuteService_20", "fi-bcm-business",
							new Object[0]),
					orgNode.getNumber());
			logger.error(errorMsg, e);
			collectLog(new BcmTransferException(errorMsg, e));
		}
	}

	private void doGenInnerTransaction(List<String> processes) {
		// Only groups containing ADJ, CADJ, EJE or CCADJ generate entries.
		if (processes.contains("ADJ") || processes.contains("CADJ")
				|| processes.contains("EJE") || processes.contains("CCADJ")) {
			// Only the first process of the group is used. For a group ["EJE", "ADJ"], entries are
			// generated for EJE alone.
			String processNumber = processes.get(0);
			try {
				long modelId = (long) _ctx.getModel().getId();
				String modelNumber = _ctx.getModel().getNumber();
				long scenarioId = (long) _ctx.getScenario().getId();
				long fyId = (long) _ctx.getFy().getId();
				long periodId = (long) _ctx.getPeriod().getId();
				long orgId = orgNode.getId();
				Long ecId = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getEC()).getId();
				// Currency and process ids are looked up by number. A lookup failure is caught
				// below and reported together with the process number.
				Long processId = MemberReader.findProcessMemberByNum(modelNumber, processNumber).getId();

				AdjustRecordHelper.generateAdj4SmartMerge(modelId, scenarioId, fyId, periodId, ecId, orgId, processId);
			} catch (Exception e) {
				String errorMsg = String.format(
						ResManager.loadKDString("组织 %1$s 在过程 %2$s 上生成内部交易分录发生异常:", "UnitOrgCslExecuteService_19",
								"fi-bcm-business", new Object[0]),
						orgNode.getNumber(), processNumber);
				logger.error(errorMsg, e);
				collectLog(new BcmTransferException(errorMsg, e));
			}
		}
	}
}
