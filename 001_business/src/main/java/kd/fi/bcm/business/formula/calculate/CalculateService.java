/*
 * Parses spreadsheet-style expressions into rewritten expression text plus the formula calls they
 * contain, computes those formulas in dependency levels, and then evaluates each rewritten
 * expression against the computed values. addCalculateExpress4Book adds every parsed formula to a
 * pool grouped by formula name and queues a CalcQueue per expression. batchCalculate repeatedly
 * pulls the next level from every pending queue, runs one handler per formula name, and copies
 * values into resultMap. The engine's name resolver reads resultMap, so evalExpress and the
 * trans2* printers must run only after batchCalculate. The trace methods rebuild readable formula
 * text with the member placeholders ("@") filled in.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.factory.FormulaCalculateFactory;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.value.NotExistValue;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

public class CalculateService {

    /**
     * Calculation context shared with every handler through initEvn; the constructor and
     * resetCalcCtx register this service in it under "calculateService".
     */
    private ICalContext _ctx;

    /**
     * Every formula parsed since the last clear, grouped by formula name; it feeds
     * getFormulaOldString2UUID and the UUID lookup used when printing formulas.
     */
    private FormulaPoolManager poolMng;

    private static ExpressParser parser = new ExpressParser();

    private EncoderService coder;
    /**
     * Holds two kinds of keys: cell references (or null) mapped to CalcQueue objects, and formula
     * UUIDs mapped to computed values; transVal unwraps the queues when they are read.
     */
    private final Map<String, Object> resultMap;
    /**
     * Exception messages by formula UUID, filled by toMapResult only for formulas that reported
     * one.
     */
    private final Map<String, String> errorMsg;
    private final Map<String, String> logMsg;

    private FelCalculateEngine engine;

    /**
     * Built lazily from poolMng on the first trans2FormulaEexprss or trans2FormulaEexprssByHandler
     * call.
     */
    private Map<String, IFormula> uuid2FormalaMap;

    /**
     * Queues still waiting to be computed; batchCalculate removes each one once its current level
     * reads -1, and any left over after a stalled pass get the cycle exception.
     */
    private Map<ExpressStatus, CalcQueue> calcQueuePool = new HashMap<>();

    /**
     * Returned by the engine resolver whenever a name is found neither in resultMap nor in the
     * external provider.
     */
    private final NotExistValue notExistValue = new NotExistValue(null);

    private final Value trueValue = new Value(true);

    private WatchLogger log = BcmLogFactory.getWatchLogInstance(Boolean.TRUE, getClass());

    private boolean ignoreError;

    private boolean openTrace;

    /**
     * Formulas per expression, kept only while openTrace is on; as a HashMultimap it keeps no
     * iteration order and stores equal pairs once.
     */
    private Multimap<ExpressStatus, IFormula> traceMap = HashMultimap.create();

    /**
     * Static and reassigned by every constructor, so all instances see the set loaded by the
     * latest one; it holds lower-case formula names.
     */
    protected static Set<String> batchSupportFormulas = new HashSet<>(16);

    private boolean isLog = Boolean.TRUE;

    /**
     * Also installs a NestDataProvider bound to this service unless the context already has one.
     */
    public CalculateService(ICalContext ctx) {
        this();
        _ctx = ctx;
        if (_ctx != null) {
            _ctx.setProperty("calculateService", this);
            if (_ctx.getNestDataProvider() == null) {
                _ctx.setNestDataProvider(new NestDataProvider(this));
            }
        }
    }

    public CalculateService() {
        this.poolMng = new FormulaPoolManager();
        this.coder = new EncoderService();
        this.resultMap = new HashMap<>();
        this.errorMsg = new HashMap<>(16);
        batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();
        this.logMsg = new HashMap<>(16);
        // Resolver the engine calls for each name in a rewritten expression, tried in order: the
        // ignore-error flag, resultMap, then the external provider, then the shared NotExistValue.
        this.engine = FelCalculateEngine.engine(name -> {
            if (name.equalsIgnoreCase("rptignorerror")) {
                // Reads the property from _ctx, so the flag can be resolved only when a context
                // has been set.
                return this._ctx.getProperty("rptignorerror") != null ? trueValue : null;
            }
            if (this.resultMap.containsKey(name)) {

                // A cell-reference key yields its queue's value, a UUID key yields the stored
                // formula value.
                return new Value(this.transVal(this.resultMap.get(name)));
            }
            if (this._ctx != null && this._ctx.getExternalDataProvider() != null) {
                if (this._ctx.getExternalDataProvider().get(name) != null) {
                    return new Value(this._ctx.getExternalDataProvider().get(name));
                }
            }
            return this.notExistValue;
        });
    }

    public Object transVal(Object v) {
        if(v instanceof CalcQueue) {
            return CalcQueue.class.cast(v).getValue();
        }
        return v;
    }

    public FelCalculateEngine getCalculateEngine() {
        return engine;
    }

    public ExpressStatus addCalculateExpress(String express) {
        return addCalculateExpress4Book(express, null);
    }



    /**
     * Parses the expression, registers its formulas, and files the queue in resultMap under
     * cellReference so other expressions can refer to the cell by name. A parse failure is logged
     * and returned as an ExpressStatus carrying the exception instead of being thrown.
     */
    public ExpressStatus addCalculateExpress4Book(String express, String cellReference) {
        try {
            // p1 is the expression text rewritten for the engine and p2 the formula calls
            // extracted from it.
            Pair<String, List<IFormula>> pair = parser.parse(express, coder);

            this.poolMng.push(pair.p2);
            ExpressStatus es = new ExpressStatus(pair.p1);
            CalcQueue cq = new CalcQueue(es, pair.p2,this._ctx);
            // Only queues with formulas wait in calcQueuePool; an expression without formulas,
            // such as "100*50%", is marked calculated at once and is never visited by
            // batchCalculate.
            if (!pair.p2.isEmpty()) {
                calcQueuePool.put(es, cq);
                // 批量取数公式解析节点
                setChildParseExpr(pair, es);
            } else {
                cq.setHasCalc(true);
            }
            // addCalculateExpress passes null, so each such call replaces the single null-key
            // entry of the HashMap.
            this.resultMap.put(cellReference, cq);

            if (_ctx.getFormulaHandle() != null) {
                pair.p2.forEach(f -> _ctx.getFormulaHandle().handle(f));
            }
            // The original text is stored only while tracing, because the trace methods print it
            // back.
            if (openTrace) {
                traceMap.putAll(es, pair.p2);
                es.setFormula(express);
            }
            return es;
        } catch (Exception e) {
            log.error("formula parse error", e);
            return new ExpressStatus(express, e);
        }
    }

    /**
     * Records the UUIDs of formulas whose lower-case name is batch-capable and whose text contains
     * "@", the placeholders the collect path fills per row or column.
     */
    private void setChildParseExpr(Pair<String, List<IFormula>> pair, ExpressStatus es) {
        es.setChildParseExpr(pair.p2.stream().filter(
                e -> batchSupportFormulas.contains(e.getName().toLowerCase(Locale.ENGLISH))
                        && e.toString().indexOf("@") != -1)
                .map(e -> e.getUUID()).collect(Collectors.toList()));
    }

    /**
     * Keys are the formula texts; when two formulas print the same text, the UUID visited last
     * wins.
     */
    public Map<String, String> getFormulaOldString2UUID() {
        Map<String, String> oldString2UUID = new HashMap<>();
        this.poolMng.forEach(e -> {
            e.getValue().forEach(f -> {
                oldString2UUID.put(f.toString(), f.getUUID());
            });
        });
        return oldString2UUID;
    }
    /**
     * Each pass of the outer loop takes one level from every pending queue and computes them
     * together, so formulas of different expressions at the same level share one handler call per
     * formula name. A pass that collects nothing ends the loop and marks the remaining queues with
     * the cycle exception.
     */
    public void batchCalculate() {
        if(isLog()) {
            log.startWatch();
        }
        int calcTotal = 0;
        boolean isCycleRefrenceCalc = false;
        FormulaPoolManager singleCalPool =new FormulaPoolManager();
        List<CalcQueue> finishCalcQueue = new ArrayList<>();
        while (!calcQueuePool.isEmpty()) {
            Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();
            CalcQueue cq = null;
            List<IFormula> fq = null;
            singleCalPool.clear();
            finishCalcQueue.clear();
            while (it.hasNext()) {
                Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
                // The next level is fetched before the level check, so a queue that has just
                // handed out its last formulas is still computed in this pass and is removed in
                // the same step.
                if ((cq = entry.getValue()) != null && (fq = cq.getNextCalcFormulas()) != null) {
                    singleCalPool.push(fq);
                }
                if (cq != null && cq.getCurrentCalcLevel() == -1) {
                    it.remove();
                    finishCalcQueue.add(cq);
                }
            }
            calcTotal+=builtinBatchCalculate(singleCalPool);
            // Finished queues are flagged only after builtinBatchCalculate has copied the values
            // into resultMap, so a flagged queue already has its values stored.
            finishCalcQueue.forEach(q -> q.setHasCalc(true));
            if (singleCalPool.isEmpty()) {
                isCycleRefrenceCalc = true;
                break;
            }
        }
        // When the loop ends because the pool emptied, no exception is set even if the last pass
        // was empty.
        if (isCycleRefrenceCalc && !calcQueuePool.isEmpty()) {
            Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算！", "CalculateService_1", "fi-bcm-business"));
            calcQueuePool.values().forEach(c -> c.setCycleRefrenceCalcException(cycleException));
        }
        if(isLog()) {
            log.infoEnd(String.format("计算[%d]个公式总耗时-->", calcTotal));
        }

    }



    /**
     * With isBatch false each queue's level is computed on its own handler call instead of grouped
     * by formula name. It also turns per-formula logging off for this instance, which stays off
     * for later calls, while the start and end of this run are still logged.
     */
    public void batchCalculate(boolean isBatch) {
        if (isBatch) {
            batchCalculate();
            return;
        }
        setLog(false);
        log.startWatch();
        int calcTotal = 0;
        boolean isCycleRefrenceCalc = false;
        FormulaPoolManager singleCalPool =new FormulaPoolManager();
        List<CalcQueue> finishCalcQueue = new ArrayList<>();
        while (!calcQueuePool.isEmpty()) {
            Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();
            CalcQueue cq = null;
            List<IFormula> fq = null;
            int passStart = calcTotal;
            while (it.hasNext()) {
                // Both collections are cleared for every entry here, so each queue's level is
                // computed on its own. The cycle test below therefore counts what the whole pass
                // computed, not what the last entry left in singleCalPool.
                singleCalPool.clear();
                finishCalcQueue.clear();
                Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
                if ((cq = entry.getValue()) != null && (fq = cq.getNextCalcFormulas()) != null) {
                    singleCalPool.push(fq);
                }
                if (cq != null && cq.getCurrentCalcLevel() == -1) {
                    it.remove();
                    finishCalcQueue.add(cq);
                }
                calcTotal+=builtinBatchCalculate(singleCalPool);
                finishCalcQueue.forEach(q -> q.setHasCalc(true));
            }

            // Example: if the pass starts with calcTotal at 12 and every queue returned no
            // formulas, calcTotal is still 12 and the loop stops as a cycle.
            if (calcTotal == passStart) {
                isCycleRefrenceCalc = true;
                break;
            }
        }
        if (isCycleRefrenceCalc && !calcQueuePool.isEmpty()) {
            Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算！", "CalculateService_1", "fi-bcm-business"));
            calcQueuePool.values().forEach(c -> c.setCycleRefrenceCalcException(cycleException));
        }
        log.infoEnd(String.format("完成计算[%d]个公式", calcTotal));
    }

    protected Map<ExpressStatus, CalcQueue> getCalcQueuePool() {
        return calcQueuePool;
    }

    /**
     * Runs one handler per formula-name group of the given pool, passing it the context and that
     * group's formulas, then copies all results into resultMap. Returns how many formulas were
     * handed to handlers; a Recorder holds the running total because the lambda cannot assign a
     * local.
     */
    protected int builtinBatchCalculate(FormulaPoolManager poolMng) {
        Recorder<Integer> subtotal = new Recorder(0);
        poolMng.forEach(e -> {
            if(isLog()) {
                log.startWatch();
            }
            ICalculateHandle<IFormula> calculate = getCalculateHandle(e.getKey());
            calculate.initEvn(this._ctx, e.getValue());
            calculate.calculate();
            subtotal.setRecord(subtotal.getRecord() + e.getValue().size());
            if(isLog()) {
                log.info(String.format("[%d]个[%s]公式计算耗时-->", e.getValue().size(), e.getKey()));
            }
        });
        this.toMapResult(poolMng);
        return subtotal.getRecord();
    }

    /**
     * Returns a new CollectCalculate only when the context property "is_calc_collect_single" is
     * TRUE and the formula name is batch-capable; every other case goes to the factory. A
     * reflection failure is rethrown as KDBizException.
     */
    private <T extends ICalculateHandle<?>> T getCalculateHandle(String formulaName) {
        Boolean isCalcSingleCollect = (Boolean)_ctx.getProperty("is_calc_collect_single");
        if(isCalcSingleCollect!=null&&isCalcSingleCollect&&batchSupportFormulas.contains(formulaName.toLowerCase(Locale.ENGLISH))) {
            try {
                return (T)CollectCalculate.class.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new KDBizException(
                        String.format("new instance class %s fail,cause:%s", CollectCalculate.class.getName(), e.getMessage()));
            }
        }
        return FormulaCalculateFactory.getCalculateHandle(formulaName);
    }

    /**
     * Computes every pending queue, not just this expression's, before evaluating it.
     */
    public <T> T singleCalculate(String express) {
        ExpressStatus status = this.addCalculateExpress(express);
        batchCalculate();
        return this.<T>evalExpress(status);
    }

    /**
     * Evaluates the rewritten expression with the engine, or returns the parse exception stored in
     * the status without running the engine. The ThreadCache key "allnull" is set before
     * evaluation and removed afterwards so it does not carry over to the next call on the same
     * thread; the result counts as all-null only if the key is still there after the engine has
     * run.
     */
    public <T> T evalExpress(ExpressStatus expr) {
        ThreadCache.put("allnull", true);
        T v = expr.hasException() ? (T)expr.getException() : (T)engine.calculate(expr.getParseExpr());
        boolean isnull = ThreadCache.exists("allnull");
        ThreadCache.remove("allnull");
        if (v instanceof Exception) {
            return v;
        }

        // Only when the context asks to tell zero from null does an all-null evaluation come back
        // as null instead of the engine's value.
        boolean isDis = _ctx.getProperty("isDistinguish0AndNull") != null
                && (boolean)_ctx.getProperty("isDistinguish0AndNull");
        if (isDis && isnull) {
            return null;
        }
        return v;
    }

    /**
     * Prints the rewritten expression with each name replaced by its current value, or "0" when
     * resultMap has none; any failure returns the exception message as the text.
     */
    public String trans2EvalExpress(ExpressStatus status) {
        try {
            Expression expr = ExcelFormulaPaserHelper.parse(status.getParseExpr());
            StringBuffer buffer = new StringBuffer();
            walk(buffer, expr, true);
            return buffer.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Prints the rewritten expression with each name replaced by the text of the formula with that
     * UUID.
     */
    public String trans2FormulaEexprss(ExpressStatus status) {
        initUUID2FormulaMap();
        try {
            Expression expr = ExcelFormulaPaserHelper.parse(status.getParseExpr());
            StringBuffer buffer = new StringBuffer();
            walk(buffer, expr, false);
            return buffer.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private void initUUID2FormulaMap() {
        if (this.uuid2FormalaMap == null) {
            this.uuid2FormalaMap = new HashMap<>();
            this.poolMng.iterator().forEachRemaining(e -> {
                e.getValue().forEach(f -> uuid2FormalaMap.put(f.getUUID(), f));
            });
        }
    }

    /**
     * Applies the context's default-parameter handle to each formula and stores clones of
     * ReferenceFormula objects before printing. This happens only when the UUID map is still null,
     * so if trans2FormulaEexprss ran first the existing map is reused without the handle.
     */
    public String trans2FormulaEexprssByHandler(ExpressStatus status) {
        if (this.uuid2FormalaMap == null) {
            this.uuid2FormalaMap = new HashMap<>();

            this.poolMng.iterator().forEachRemaining(e -> {
                e.getValue().forEach(f -> {
                    if(_ctx.getDefaultParamHandle()!=null) {
                        _ctx.getDefaultParamHandle().handle(f);
                    }
                    if(f instanceof ReferenceFormula) {
                        uuid2FormalaMap.put(f.getUUID(), ((ReferenceFormula)f).clone(true));
                    }else {
                        uuid2FormalaMap.put(f.getUUID(), f);
                    }


                });
            });
        }
        return trans2FormulaEexprss(status);
    }

    /**
     * Rebuilds expression text from the parse tree; isOutVal chooses between values (true) and
     * formula text (false) for names. Operand parentheses are decided by packOperationExprWalk.
     */
    private void walk(StringBuffer buffer, Expression expr, boolean isOutVal) {
        if (expr instanceof BinaryOperationExpr) {
            BinaryOperationExpr boexpr = (BinaryOperationExpr) expr;
            boolean isLowPriority = isLowPriorityOprt(boexpr);
            if (boexpr.getLeft() instanceof OperationExpr) {
                packOperationExprWalk(buffer, (OperationExpr) boexpr.getLeft(), isOutVal, isLowPriority);
            } else {
                walk(buffer, boexpr.getLeft(), isOutVal);
            }
            // The operator is written between the two operands, so the output keeps the tree's
            // infix order.
            buffer.append(boexpr.getOperation());
            if (boexpr.getRight() instanceof OperationExpr) {
                // For the right operand the flag passed down comes from OperationType priorities:
                // the parent compares below the child, or both compare equal and the parent's type
                // number is smaller.
                isLowPriority = OperationType.comparePRI(boexpr.getOperationType(),
                        ((OperationExpr) boexpr.getRight()).getOperationType()) < 0
                        || OperationType.comparePRI(boexpr.getOperationType(),
                        ((OperationExpr) boexpr.getRight()).getOperationType()) == 0
                                && boexpr.getOperationType() < ((OperationExpr) boexpr.getRight()).getOperationType();
                packOperationExprWalk(buffer, (OperationExpr) boexpr.getRight(), isOutVal, isLowPriority);
            } else {
                walk(buffer, boexpr.getRight(), isOutVal);
            }
        }  else if (expr instanceof NameExpr) {
            if (isOutVal) {
                buffer.append(resultMap.get(expr.toString()) == null ? "0" : this.transVal(resultMap.get(expr.toString())));
            } else {
                // A UUID with no entry appends "null", since StringBuffer prints a null object
                // that way.
                buffer.append(uuid2FormalaMap.get(expr.toString()));
            }
        } else if (expr instanceof UnaryOperationExpr) {
            // Unary operands are always bracketed, so a leading minus prints as -(x).
            buffer.append(((UnaryOperationExpr) expr).getOperation());
            buffer.append('(');
            walk(buffer, ((UnaryOperationExpr) expr).getOperand(), isOutVal);
            buffer.append(')');
        } else {
            expr.output(buffer);
        }
    }

    /**
     * Wraps a nested operation in parentheses according to its own class and the flag from its
     * parent. On the left side, with the parent as the flag: (a+b)*c keeps its brackets because
     * the child is low and the parent is not; a*b+c gets none because the classes differ; (a+b)+c
     * and (a*b)*c are bracketed because parent and child share a class.
     */
    private void packOperationExprWalk(StringBuffer buffer, OperationExpr boexpr, boolean isOutVal,
                                       boolean isLowPriorityOnSuperior) {
        boolean isLowPriority = isLowPriorityOprt(boexpr) && !isLowPriorityOnSuperior;
        if (!isLowPriority && boexpr instanceof BinaryOperationExpr) {
            // (!x) == (!y) is true exactly when both flags are equal.
            isLowPriority = (!isLowPriorityOprt(boexpr)) == (!isLowPriorityOnSuperior);
        }

        if (isLowPriority) {
            buffer.append('(');
        }
        walk(buffer, boexpr, isOutVal);
        if (isLowPriority) {
            buffer.append(')');
        }
    }

    /**
     * Anything other than "*" and "/" counts as low priority, including comparisons.
     */
    private boolean isLowPriorityOprt(OperationExpr oprt) {
        return !oprt.getOperation().equals("/") && !oprt.getOperation().equals("*");
    }

    /**
     * Stores each formula's value by UUID; error and log messages are stored only when present, so
     * an older message for the same UUID stays when a new run reports none.
     */
    private void toMapResult(FormulaPoolManager poolMng) {
        poolMng.forEach(e -> {
            e.getValue().forEach(f -> {
                this.resultMap.put(f.getUUID(), f.getValue());
                if (f.getExceptionMsg() != null) {
                    this.errorMsg.put(f.getUUID(), f.getExceptionMsg());
                }
                if (f.getLogMsg() != null) {
                    this.logMsg.put(f.getUUID(), f.getLogMsg());
                }
            });
        });
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public ICalContext get_ctx() {
        return _ctx;
    }

    /**
     * Clears all calculation state before switching context, and registers this service only if
     * the new context has no "calculateService" yet. Unlike the constructor it installs no
     * NestDataProvider.
     */
    public void resetCalcCtx(ICalContext newCtx) {
        clear();
        this._ctx = newCtx;
        if(this._ctx!=null&&this._ctx.getProperty("calculateService")==null) {
            this._ctx.setProperty("calculateService", this);
        }
    }

    /**
     * logMsg, traceMap and the openTrace and log flags are left as they are; the UUID map is
     * emptied but kept.
     */
    public void clear() {
        this.poolMng.clear();
        this.coder.reset();
        this.resultMap.clear();
        this.calcQueuePool.clear();
        this.errorMsg.clear();
        if (this.uuid2FormalaMap != null) {
            this.uuid2FormalaMap.clear();
        }

    }

    public FormulaPoolManager getPoolMng() {
        return poolMng;
    }

    public static void main(String[] args) {
        CalculateService.testCellRefNestFormulaCalc();
    }

    /**
     * Seeds resultMap with five named values and reassigns the expression several times; only the
     * last assignment is parsed and computed, and the printed text is not kept.
     */
    protected static void normalFormulaCalc() {
        ICalContext ctx = new CalContext("CUBEtest0314581578804632254464", "013", "FY2018", "M_M10", "Actual", "CNY");
        ctx.setProperty("BP", "IRpt");
        CalculateService service = new CalculateService(ctx);
        service.resultMap.put("A", 1);
        service.resultMap.put("B", 2);
        service.resultMap.put("C", 3);
        service.resultMap.put("D", 4);
        service.resultMap.put("E", 5);
        String express = "(-(V(V(\"A.R3011\"),\"FY.FY2099\",V(\"A.R3012\",V(\"A.R3013\")),\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")+V(\"A.R3012\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")))*V(\"A.R3013\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")/V(\"A.R3014\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")";


        express = "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2<3,3,2))";

        express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),50,60)";
        express = "aBs(-8-abs(0.5-3))>11";
        express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),\"true\",60)";
        express = "IF(10=10,40,66)";
        express = "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2>3,3,2))";
        express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),2>1,60)";
        express = "if(1>-1,  1>=0,false) ";

        ExpressStatus status = service.addCalculateExpress(express);
        service.batchCalculate();
        service.trans2EvalExpress(status);

    }

    /**
     * Supplies an external provider backed by a map, computes a constant expression under cell
     * "A5", and builds a text dump of resultMap with queues unwrapped.
     */
    protected static void testCellRefNestFormulaCalc() {
        ICalContext ctx = new CalContext();
        final Map<String, Object> externalValues = new HashMap<>();
        externalValues.put("B1", 100);
        externalValues.put("B2", 200);
        externalValues.put("B3", 300);
        ctx.setExternalDataProvider(new IExternalDataProvider() {
            @Override
            public Object get(String key) {
                return externalValues.get(key);
            }

            @Override
            public boolean containsKey(String key) {
                return externalValues.containsKey(key);
            }
        });
        CalculateService service = new CalculateService(ctx);
        service.addCalculateExpress4Book("100*50%", "A5");
        service.batchCalculate();

        StringBuilder sb = new StringBuilder();
        service.resultMap.entrySet().forEach(
                v -> sb.append(String.format("%s->%s\n", v.getKey(), v.getValue() instanceof CalcQueue ? CalcQueue.class.cast(v.getValue()).getValue():v.getValue())));
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public boolean isIgnoreError() {

        return ignoreError;
    }

    public Map<String, String> getErrorMsg() {
        return errorMsg;
    }

    public Map<String, String> getLogMsg() {
        return logMsg;
    }

    public void setOpenTrace(boolean openTrace) {
        this.openTrace = openTrace;
    }

    /**
     * Returns null when tracing is off or the expression evaluates to an exception. Otherwise the
     * result carries the value text, the original expression and one item per traced formula,
     * numbered from 0 in the multimap's iteration order.
     */
    public DataTraceFrom getFormulaForTrace(ExpressStatus status) {
        if (openTrace) {
            // Evaluation runs here and again below, each run setting and removing the ThreadCache
            // flag.
            if (this.evalExpress(status) instanceof Exception) {
                return null;
            }
            DataTraceFrom dc = new DataTraceFrom();
            Object v = this.evalExpress(status);

            dc.setM(v == null ? null : v.toString());

            dc.setD(status.getFormula());
            List<DataTraceFromItem> ld = new ArrayList<>();
            dc.setDf(ld);
            AtomicInteger i = new AtomicInteger();
            traceMap.get(status).forEach(f -> {
                DataTraceFromItem dci = new DataTraceFromItem();
                dci.setS(i.getAndIncrement());
                dci.setD(f.toString());
                dci.setV(f.getValue() != null ? f.getValue().toString() : null);
                ld.add(dci);
            });
            return dc;
        }
        return null;
    }
    /**
     * Same as getFormulaForTrace, but the expression and each formula text have their "@"
     * placeholders filled for the current row and column: account placeholders by literal text
     * replacement first, then float parameters by re-parsing.
     */
    public DataTraceFrom getCollectFormulaForTrace(ExpressStatus status, List<String> rowcols, List<String> rowcolMemNum, Pair<Map<String, List<String>>, List<String>> formulaGlDims, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems, boolean isIntegrate, Table<String, String, String> param2BcmDim) {
        if (openTrace) {
            if (this.evalExpress(status) instanceof Exception) {
                return null;
            }
            DataTraceFrom dc = new DataTraceFrom();
            Object v = this.evalExpress(status);

            dc.setM(v == null ? null : v.toString());

            Map<String, String> acctParamMap = getAcctParamMap(rowcols,rowcolMemNum,formulaGlDims,glDimToBcmDim,glDimBcmMem2GlMems,isIntegrate);
            String formula = status.getFormula();
            Table<String, String, String> floatParam2mem  =  getFloatParam2mem(rowcols,rowcolMemNum,formulaGlDims.p1,param2BcmDim,isIntegrate);

            formula = replaceAcctParamFormula(acctParamMap,formula);
            formula = replceFloatParam(formula, floatParam2mem);

            dc.setD(formula);
            List<DataTraceFromItem> ld = new ArrayList<>();
            dc.setDf(ld);
            AtomicInteger i = new AtomicInteger();
            traceMap.get(status).forEach(f -> {
                DataTraceFromItem dci = new DataTraceFromItem();
                dci.setS(i.getAndIncrement());
                String formulastr = f.toString();
                // Each replacement step runs only while the text still contains "@", so formulas
                // without placeholders are printed unchanged.
                if(formulastr.contains("@")){
                    formulastr  = replaceAcctParamFormula (acctParamMap,formulastr);
                }
                if(formulastr.contains("@")){
                    formulastr  = replceFloatParam(formulastr,floatParam2mem);
                }
                dci.setD(formulastr);
                dci.setV(f.getValue() != null ? f.getValue().toString() : null);
                ld.add(dci);
            });
            return dc;
        }
        return null;
    }

    /**
     * Returns the text unchanged when no float members are known. Otherwise every "@" parameter of
     * a batch-capable function is swapped for a string literal of the member mapped for that
     * function name and the configured parameter name at the same position, and the re-rendered
     * expression is returned.
     */
    private static String replceFloatParam(String formula, Table<String, String, String> floatParam2mem  ) {
        if(!floatParam2mem.isEmpty() ){
            Map<String, List<String>>  formulaParamMap= FormulaConfig.getInstance().getFormulaParamMap();
            Expression expression = AnalysisFormulaUtil.parseExpression(formula);
            AnalysisFormulaUtil.handleExpression(expression, e -> {
                FunctionExpr functionExpr = (FunctionExpr) e;
                String funcionName = functionExpr.getFuncionName().toLowerCase();
                List<String> paramLists = formulaParamMap.get( funcionName );
                // The function name is lower-cased before both lookups, matching the lower-case
                // names in the config and the batch-capable set.
                if(DataCollectUtil.getCanBatchFormulaNums().contains(funcionName)
                        && functionExpr.toString().contains("@")){
                    for (int i = 0; i < functionExpr.getParameters().size(); i++) {
                        Object param = functionExpr.getParameters().get(i);
                        if(param.toString().contains("@")){
                            String mem = floatParam2mem.get( funcionName,paramLists.get(i) );
                            StringExpr stringExpr = new StringExpr(mem);
                            functionExpr.getParameters().set(i,stringExpr);
                        }
                    }
                }
            });
            formula = expression.toString();
        }
        return formula;
    }

    /**
     * Builds one replacement per GL dimension in formulaGlDims.p2, keyed "dim|@". The mapped
     * dimension must appear in rowcols, whose position gives the member number from rowcolMemNum
     * used to look up the GL members.
     */
    private static Map<String, String> getAcctParamMap(List<String> rowcols,List<String> rowcolMemNum,Pair<Map<String, List<String>>, List<String>> formulaGlDims, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems, boolean isIntegrate) {
        Map<String, String> floatParamMap = new HashMap<>(5);

        for (int i = 0; i < formulaGlDims.p2.size(); i++) {
            String glDim = formulaGlDims.p2.get(i);
            String bcmDim = glDimToBcmDim.get(glDim);
            Set<String> glMemSet = glDimBcmMem2GlMems.get(glDim+"_-"+rowcolMemNum.get(rowcols.indexOf(bcmDim)));
            int size = glMemSet.size();
            StringBuilder sb = new StringBuilder();
            sb.append(glDim).append("|");
            // Example: for dimension D1 with members m1 and m2, integration gives "D1|@", equal to
            // the key so the text stays unchanged, and otherwise "D1|m1,m2". The member order
            // follows the set's iteration order.
            if (isIntegrate && size > 1) {
                sb.append("@");
            } else {
                int index = 0;
                for (String mem : glMemSet) {
                    index++;
                    sb.append(mem);
                    if (size != index) {
                        sb.append(",");
                    }
                }
            }
            floatParamMap.put(formulaGlDims.p2.get(i)+"|@",sb.toString());
        }
        return floatParamMap;
    }


    /**
     * Maps each (formula name, parameter name) pair to the row or column member of the dimension
     * that pair is bound to; an empty or null binding table gives an empty result, which makes
     * replceFloatParam a no-op.
     */
    private static Table<String, String, String>  getFloatParam2mem(List<String> rowcols,List<String> rowcolMemNum,Map<String, List<String>> formula2floatParam, Table<String, String, String> param2BcmDim, boolean isIntegrate) {
        Table<String, String, String> table = HashBasedTable.create();
        if(param2BcmDim == null || param2BcmDim.isEmpty() ){
            return table;
        }

        for (Map.Entry<String, List<String>> formula2param : formula2floatParam.entrySet()) {
            String formula= formula2param.getKey();
            List<String> params = formula2param.getValue();
            for (String param : params) {
                String bcmDim = param2BcmDim.get(formula,param);
                table.put(formula, param, rowcolMemNum.get(rowcols.indexOf(bcmDim)));
            }
        }

        return table;
    }

    /**
     * Plain text replacement of every occurrence of each key, applied in the map's iteration
     * order.
     */
    private static String replaceAcctParamFormula(Map<String, String> floatParamMap, String formula) {
        for (Map.Entry<String, String> entry : floatParamMap.entrySet()) {
            formula = formula.replace(entry.getKey(), entry.getValue());
        }
        return formula;
    }

    public boolean isLog() {
        return isLog;
    }

    public void setLog(boolean log) {
        isLog = log;
    }
}
