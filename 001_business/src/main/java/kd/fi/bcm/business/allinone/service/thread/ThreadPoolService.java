/*
 * Runs background work on a set of named, fixed-size thread pools, one for each kind of
 * consolidation task. Each pool is built by BcmThreadPool and registered by name in a shared
 * executor map. Most entry points wrap an IRunner in a timing lambda and hand it to doExecute,
 * which submits it with a RequestContext copied from the caller and returns at once. The
 * runInWaiting4... and ForCallable methods instead submit every task and block on a CountDownLatch
 * until all have finished. Some paths copy the caller's thread-cache process id and all-in-one
 * flag into the worker, and a static block resizes each pool when its size setting changes.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Holds only static state, so declaration order matters. ThreadPoolExecutorHolder must come before
 * the pool fields, and the pool fields before the static block. Static initialisers run in text
 * order, each pool registers itself in that map, and the block then iterates the map.
 */
public class ThreadPoolService {

    private static final Log log = LogFactory.getLog(ThreadPoolService.class);
    /**
     * Each pool name below is the key in ThreadPoolExecutorHolder and the prefix of its worker
     * thread names. With "_pool_maxthread" appended, it is also the name of the setting the static
     * block watches for resizing.
     */
    private static final String pool_name_allInOne = "bcm_allInOne";
    private static final String pool_name_detail = "bcm_allInOne_detail";
    private static final String pool_name_unit = "bcm_allInOne_unit";
    private static final String pool_name_unitwaiting = "bcm_allInOne_wait";
    private static final String pool_name_Integrate = "bcm_Integrate-detail";
    private static final String pool_name_Integrate_bat = "bcm_Integrate-detail_bat";
    private static final String pool_name_dataCollect = "bcm_dataCollect";
    private static final String pool_name_dataCollect4org = "bcm_dataCollect4org";
    private static final String pool_name_modelOlap = "bcm_modelolap";
    private static final String pool_name_adjustOper = "bcm_adjustOper";
    private static final String pool_name_adjustChildTaskOper = "bcm_adjustChildTaskOper";
    private static final String pool_name_syncthread = "bcm_syncThreadOpr";
    private static final String pool_name_syncthreadOther = "bcm_syncThreadOprOther";
    private static final String pool_name_fumularCollect = "bcm_cslreportprocess";
    private static final String pool_name_mergechkCollect = "bcm_merge_chk";
    private static final String pool_name_reportlistchk = "bcm_reportlist_chk";
    private static final String pool_name_schedulechk = "bcm_schedule_chk";
    private static final String pool_name_reportexport = "bcm_reportexport";
    private static final String pool_name_reportexport2 = "bcm_reportexport2";
    private static final String pool_name_syncfumulars = "bcm_sync_formulas";
    private static final String pool_name_permUpgrade = "bcm_perm_upgrade";
    private static final String pool_name_modelUpgrade = "bcm_model_upgrade";
    private static final String pool_name_tplLinkInfo = "bcm_tplLinkInfo";

    private static final String pool_name_glIntegrate = "bcm_glIntegrate";
    private static final String pool_name_calAfterIntegrate = "bcm_calAfterIntegrate";
    private static final String pool_name_extMerge = "bcm_extMerge";

    private static final String pool_name_bizruleExec = "bcm_BizRuleExecuteThreadPool";


    /**
     * These names are public, so callers can reach these two pools through getTreadPoolByName and
     * getCurrentMaxThreadPool. With the suffix they form the properties
     * "pool_name_adjustunitwaiting_pool_maxthread" and
     * "pool_name_adjustdetailtask_pool_maxthread".
     */
    public static final String pool_name_adjustunitwaiting="pool_name_adjustunitwaiting";
    public static final String pool_name_adjustdetailtask="pool_name_adjustdetailtask";
    // 调整单位等待线程池最大线程数:优先取配置项，否则默认为150
    public static final int pool_AdjustUnitWaiting_MaxThread = getCurrentMaxThreadPool(pool_name_adjustunitwaiting,150);
    // 调整明细任务线程池最大线程数:优先取配置项，否则默认为50
    public static final int pool_AdjustDetailTask_MaxThread = getCurrentMaxThreadPool(pool_name_adjustdetailtask,50);


    // 明细线程池最大线程数:优先取配置项，否则默认为100
    private static final int pool_detail_MaxThread =Integer.getInteger(pool_name_detail +"_pool_maxthread",100);
    // 单位线程池最大线程数:优先取配置项，否则默认为100
    private static final int pool_unit_MaxThread=Integer.getInteger(pool_name_unit+"_pool_maxthread",100);
    // 单位等待线程池最大线程数:优先取配置项，否则默认为100
    private static final int pool_wait_MaxThread=Integer.getInteger(pool_name_unitwaiting+"_pool_maxthread",100);

    /**
     * Filled by genThreadPoolExecutor as each pool field below is initialised, keyed by pool name.
     * For example, getTreadPoolByName("bcm_adjustOper") yields the raw executor behind
     * threadPool4AdjustOper, and the static block resizes pools by these keys.
     */
    private static final Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);

    /**
     * The general bcm_allInOne pool takes its core and maximum from pool_detail_MaxThread, which
     * defaults to 100.
     */
    private static final ThreadPool threadPool = BcmThreadPool.createCachedExecutorService(pool_name_allInOne,pool_detail_MaxThread,pool_detail_MaxThread);
    private static final ThreadPool threadPool4Detail = BcmThreadPool.createCachedExecutorService(pool_name_detail,pool_detail_MaxThread,pool_detail_MaxThread);
    private static final ThreadPool threadPool4Unit = BcmThreadPool.createCachedExecutorService(pool_name_unit,pool_unit_MaxThread,pool_unit_MaxThread);
    private static final ThreadPool threadPool4UnitWaiting = BcmThreadPool.createCachedExecutorService(pool_name_unitwaiting,pool_wait_MaxThread,pool_wait_MaxThread);
    /**
     * From here on, most sizes are literals with core equal to maximum. The permission upgrade
     * pool, for instance, runs at most 8 tasks at once and queues the rest.
     */
    private static final ThreadPool threadUserPermDetail = BcmThreadPool.createCachedExecutorService(pool_name_permUpgrade, 8, 8);
    private static final ThreadPool threadModelPermUpgrade = BcmThreadPool.createCachedExecutorService(pool_name_modelUpgrade, 8, 8);
    private static final ThreadPool threadPoolIntegrateDetail = BcmThreadPool.createCachedExecutorService(pool_name_Integrate, 10, 10);
    private static final ThreadPool threadPoolIntegrateDetailBat = BcmThreadPool.createCachedExecutorService(pool_name_Integrate_bat, 5, 5);

    private static final ThreadPool threadPool4glIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_glIntegrate, 5, 5);
    private static final ThreadPool threadPool4CalAfterIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_calAfterIntegrate, 10, 10);

    private static final ThreadPool threadPool4DataCollect = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect, 5, 5);
    private static ThreadPool threadPool4DataCollect4org = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect4org, 5, 5);
    private static final ThreadPool threadPool4ModelOlap = BcmThreadPool.createCachedExecutorService(pool_name_modelOlap, 10, 10);
    private static final ThreadPool threadPool4AdjustOper = BcmThreadPool.createCachedExecutorService(pool_name_adjustOper, 10, 10);
    private static final ThreadPool threadPool4AdjustChildTaskOper = BcmThreadPool.createCachedExecutorService(pool_name_adjustChildTaskOper, 15, 15);
    /**
     * Sized from pool_AdjustUnitWaiting_MaxThread, which is already set when this line runs
     * because it is declared above; the default is 150 threads.
     */
    private static final ThreadPool threadPool_AdjustUnitWaiting = BcmThreadPool.createCachedExecutorService(pool_name_adjustunitwaiting, pool_AdjustUnitWaiting_MaxThread, pool_AdjustUnitWaiting_MaxThread);
    private static final ThreadPool threadPool_AdjustDetailTask = BcmThreadPool.createCachedExecutorService(pool_name_adjustdetailtask,pool_AdjustDetailTask_MaxThread, pool_AdjustDetailTask_MaxThread);
    private static final ThreadPool threadPool4Sync = BcmThreadPool.createCachedExecutorService(pool_name_syncthread, 50, 50);
    private static final ThreadPool threadPool4SyncOther = BcmThreadPool.createCachedExecutorService(pool_name_syncthreadOther, 50, 50);
    private static final ThreadPool threadPool4FumularCollect = BcmThreadPool.createCachedExecutorService(pool_name_fumularCollect, 50, 50);
    /**
     * A single thread with a FIFO queue, so formula sync tasks run one at a time in submission
     * order.
     */
    private static final ThreadPool threadPool4SyncFumulars = BcmThreadPool.createCachedExecutorService(pool_name_syncfumulars, 1, 1);
    private static final ThreadPool threadPool4MergeChkCollect = BcmThreadPool.createCachedExecutorService(pool_name_mergechkCollect, 5, 5);
    private static final ThreadPool threadPool4ReportListChk = BcmThreadPool.createCachedExecutorService(pool_name_reportlistchk, 5, 5);
    private static final ThreadPool threadPool4ScheduleChk = BcmThreadPool.createCachedExecutorService(pool_name_schedulechk, 5, 5);
    private static final ThreadPool threadPool4ReportExport = BcmThreadPool.createCachedExecutorService(pool_name_reportexport, 10, 10);
    /**
     * Also a single thread, so exports sent through runInReportExportThread2 never overlap one
     * another.
     */
    private static final ThreadPool threadPool4ReportExport2 = BcmThreadPool.createCachedExecutorService(pool_name_reportexport2, 1, 1);
    private static final ThreadPool threadPool4UpdateTplLinkInfo = BcmThreadPool.createCachedExecutorService(pool_name_tplLinkInfo, 10, 10);
    private static final ThreadPool threadPool4ExtMerge = BcmThreadPool.createCachedExecutorService(pool_name_extMerge, 10, 10);
    private static final ThreadPool threadPoolRuleExec = BcmThreadPool.createCachedExecutorService(pool_name_bizruleExec, 10, 10);


    static {
        // 监听各线程池 <池名>_pool_maxthread 的配置变化, 更新对应线程池的核心线程数
        ThreadPoolExecutorHolder.forEach((key, value) -> {
            // Each pool gets its own listener on "<pool name>_pool_maxthread". The key is captured
            // from the map entry, so the callback knows which executor to resize.
            ConfigurationUtil.observeChange(key + "_pool_maxthread", (changedKey, newValue) -> {
                // The new size is read back as a JVM system property through Integer.getInteger. A
                // missing or non-numeric value yields null, and the change is then ignored.
                Integer newMaxThread = Integer.getInteger(key + "_pool_maxthread");
                // Zero or negative sizes leave the pool as it was.
                if (newMaxThread != null && newMaxThread > 0) {
                    // The maximum size is raised first when needed, as the core size may not exceed
                    // it. The work queue is an unbounded LinkedBlockingQueue, so the executor never
                    // grows past its core size, and the core size alone caps concurrency.
                    if (newMaxThread > value.getMaximumPoolSize()) {
                        value.setMaximumPoolSize(newMaxThread);
                    }
                    // Example: raising bcm_adjustOper from 10 to 20 first lifts the maximum to 20,
                    // then the core to 20. Lowering it to 4 keeps the maximum at 10 and sets the
                    // core to 4, so surplus threads stop once idle.
                    value.setCorePoolSize(newMaxThread);
                    log.info(String.format("--bcm-- threadPool [%s] set core pool size [%d] successfull.", key, newMaxThread));
                }
            });
        });
    }

    // 获取线程池的最大线程数:优先取配置项，否则取默认值
    public static int getCurrentMaxThreadPool(String poolName,int defaultSize){
        // For poolName "pool_name_adjustdetailtask" with default 50, this reads the system
        // property "pool_name_adjustdetailtask_pool_maxthread". A missing or non-numeric value
        // gives back 50.
        return Integer.getInteger(poolName + "_pool_maxthread", defaultSize);
    }

    /**
     * Runs the runner on the sync pool and returns without waiting. The process id and all-in-one
     * flag live in the caller's ThreadCache, which is why they are read here on the calling thread
     * and written again inside the worker.
     */
    public static void runInSyncThread(final IRunner runner) {
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        doExecute(threadPool4Sync, () -> {
            long start=System.currentTimeMillis();
            // Only the presence of the flag is carried over; the worker stores true whatever value
            // the caller had.
            if (isAllInOne) {
                ThreadCache.put("all_in_one_thread", true);
            }
            // Runs before doRun, so code inside the runner already sees the caller's process id in
            // the worker's cache.
            hintAllInOneFlag(processId);
            runner.doRun();
            // The elapsed time is logged only when doRun returns normally; an exception skips this
            // line.
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Fire-and-forget on the 50-thread formula collection pool, logging the task's duration after
     * it finishes.
     */
    public static void runFormularCollectThread(final IRunner runner) {
        doExecute(threadPool4FumularCollect, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Uses the single-thread pool, so template formula syncs never run side by side.
     */
    public static void runTemplateFormularsSyncThread(final IRunner runner) {
        doExecute(threadPool4SyncFumulars, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }


    /*** 多线程执行外部合并 */
    public static void runExtMergeThread(final IRunner runner) {
        // External merges share a ten-thread pool; an eleventh concurrent submission waits in the
        // unbounded queue.
        doExecute(threadPool4ExtMerge, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Merge checks share a five-thread pool, and further submissions wait in its queue; the log
     * label marks merge-check timings.
     */
    public static void runMergeChkThread(final IRunner runner) {
        doExecute(threadPool4MergeChkCollect, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--merge--chk--spendtime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Same pattern on the five-thread report list check pool, with its own log label.
     */
    public static void runReportListChkThread(final IRunner runner) {
        doExecute(threadPool4ReportListChk, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--reportlist--chk--spendtime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Same pattern on the five-thread schedule check pool, with its own log label.
     */
    public static void runScheduleChkThread(final IRunner runner) {
        doExecute(threadPool4ScheduleChk, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--schedule--chk--spendtime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Submits every task to the other-sync pool, blocks until each has finished and returns their
     * results. The list is in completion order, not task order. A task that throws is logged and
     * adds nothing, so the list can be shorter than tasks. With no tasks, the latch starts at zero
     * and an empty list returns at once.
     */
    public static <R> List<R> runInWaiting4Thread(Callable<R>... tasks) {
        final CountDownLatch latch = new CountDownLatch(tasks.length);
        // Copy-on-write because several worker threads add to it concurrently.
        final List<R> result = new CopyOnWriteArrayList<>();
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // Without a caller process id, a new global id is generated and turned into a string, so
        // all tasks of one call share that same id.
        processId = (processId == null) ? "" + GlobalIdUtil.genGlobalLongId() : processId;
        Object finalProcessId = processId;

        for (Callable<R> task : tasks) {
            // createRequestContext is evaluated here on the calling thread, once per task, before
            // the worker starts.
            threadPool4SyncOther.submit(() -> {
                try {
                    long start=System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(finalProcessId);
                    R r = task.call();
                    result.add(r);
                    log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

                    return r;
                } catch (Exception e1) {
                    log.error(e1);
                    throw new RuntimeException(e1);
                } finally {
                    // Counting down in finally keeps await from hanging when a task throws.
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            // Waits with no timeout, so a task that never returns keeps the caller blocked. An
            // interrupt is logged and rethrown as a RuntimeException, while submitted tasks keep
            // running.
            latch.await();
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until all runners have finished. A failing runner is logged and counted down, and
     * once all have finished the first failure is rethrown to the caller.
     */
    public static void runInWaiting4AdjustChildTaskThread(IRunner... tasks) {
        final CountDownLatch latch = new CountDownLatch(tasks.length);
        // Collects every failure; after the latch opens, only the first one added (the earliest to
        // fail) is rethrown.
        final List<Exception> failures = new CopyOnWriteArrayList<>();
        // Read once on the calling thread, so every child task writes the same id into its own
        // cache.
        Object processId = ThreadCache.get("cache_node_prefix", GlobalIdUtil::genGlobalLongId);
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // 日志跟踪
        TraceLog tl_Log = TraceLogUtil.getLogInstance("redis");
        for (IRunner task : tasks) {
            threadPool4AdjustChildTaskOper.submit(() -> {
                try {
                    long start=System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    // 日志跟踪
                    TraceLogUtil.set(tl_Log);
                    hintAllInOneFlag(processId);
                    task.doRun();
                    log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

                    // The empty string is only a placeholder, since the submitted lambda has to
                    // return a value.
                    return "";
                } catch (Exception e1) {
                    log.error(e1);
                    failures.add(e1);
                    throw new RuntimeException(e1);
                } finally {
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
        // Checked only after every task has finished, so one failure never cuts the others short.
        if (!failures.isEmpty()) {
            throw new RuntimeException(failures.get(0));
        }
    }

    /**
     * Fire-and-forget on the ten-thread model OLAP pool.
     */
    public static void runInModelOlapThread(final IRunner runner) {
        doExecute(threadPool4ModelOlap, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Ten-thread export pool; runInReportExportThread2 below is its single-thread counterpart.
     */
    public static void runInReportExportThread(final IRunner runner) {
        doExecute(threadPool4ReportExport, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }
    public static void runInReportExportThread2(final IRunner runner) {
        doExecute(threadPool4ReportExport2, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Fire-and-forget on the ten-thread adjust operation pool, which is separate from the
     * child-task pool used by runInWaiting4AdjustChildTaskThread.
     */
    public static void runInAdjustOperThread(final IRunner runner) {
        doExecute(threadPool4AdjustOper, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Adjust detail tasks run on a pool sized by pool_AdjustDetailTask_MaxThread, 50 unless
     * configured.
     */
    public static void runInAdjustDetailTaskThread(final IRunner runner){
        doExecute(threadPool_AdjustDetailTask, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Adjust unit waiting tasks run on a pool sized by pool_AdjustUnitWaiting_MaxThread, 150
     * unless configured.
     */
    public static void runInAdjustUnitWaitingThread(final IRunner runner){
        doExecute(threadPool_AdjustUnitWaiting, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }
    /**
     * Ten concurrent integration detail tasks; the batch variant below allows five.
     */
    public static void runInIntegrateThread(final IRunner runner)  {
        doExecute(threadPoolIntegrateDetail,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    public static void runInIntegrateBatThread(final IRunner runner)  {
        doExecute(threadPoolIntegrateDetailBat,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }

    /**
     * General-ledger integration runs on its own five-thread pool.
     */
    public static void runInGlIntegrateThread(final IRunner runner)  {
        doExecute(threadPool4glIntegrate,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }

    /**
     * Logs under the label runInCalAfterIntegrateThread instead of --bcm--, so these timings can
     * be told apart in the log.
     */
    public static void runInCalAfterIntegrateThread(final IRunner runner)  {
        doExecute(threadPool4CalAfterIntegrate,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--runInCalAfterIntegrateThread--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }
    /**
     * Fire-and-forget variant on the template link pool;
     * runInUpdateTemplateLinkInfoThreadForCallable uses the same pool but waits.
     */
    public static void runInUpdateTemplateLinkInfoThread(final IRunner runner)  {
        doExecute(threadPool4UpdateTplLinkInfo,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }

    /**
     * Runs on the bcm_allInOne pool, whose size comes from pool_detail_MaxThread.
     */
    public static void runInThread(final IRunner runner) {
        doExecute(threadPool, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }


    public static void runInThread4Detail(final IRunner runner) {
        doExecute(threadPool4Detail,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }


    /**
     * The unit pool and the wait pool used by waitInThread4Unit are separate, each with a
     * 100-thread default, so tasks in one never take threads from the other.
     */
    public static void runInThread4Unit(final IRunner runner) {
        doExecute(threadPool4Unit,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }

    public static void waitInThread4Unit(final IRunner runner) {
        doExecute(threadPool4UnitWaiting,()->{
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
        });
    }

    /**
     * The data collection pool and the per-organisation pool below have five threads each.
     */
    public static void runDataCollectThread(final IRunner runner) {
        doExecute(threadPool4DataCollect, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    public static void runDataCollect4OrgThread(final IRunner runner) {
        doExecute(threadPool4DataCollect4org, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }


    /**
     * Runs on the eight-thread permission upgrade pool.
     */
    public static void upgradeServiceThread(final IRunner runner) {
        doExecute(threadUserPermDetail, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Runs on the separate eight-thread model upgrade pool.
     */
    public static void upgradeModelThread(final IRunner runner) {
        doExecute(threadModelPermUpgrade, () -> {
            long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));

        });
    }

    /**
     * Like runInWaiting4Thread, but on the template link pool and without carrying the process id
     * or all-in-one flag. Results arrive in completion order, and a failing task is logged and
     * left out.
     */
    public static <R> List<R> runInUpdateTemplateLinkInfoThreadForCallable(Callable<R>... tasks) {
        final CountDownLatch latch = new CountDownLatch(tasks.length);
        final CopyOnWriteArrayList<R> result = new CopyOnWriteArrayList<>();
        // Obtained on the calling thread and set into each worker, so every task traces to the
        // same instance.
        TraceLog tl_Log = TraceLogUtil.getLogInstance("redis");
        for (Callable<R> task : tasks) {
            threadPool4UpdateTplLinkInfo.submit(() -> {
                try {
                    // 日志跟踪
                    TraceLogUtil.set(tl_Log);
                    long start=System.currentTimeMillis();
                    R r = task.call();
                    result.add(r);
                    log.info(String.format("%s--bcm--spentime-->%dms" , Thread.currentThread().getName(),System.currentTimeMillis()-start));
                    return r;
                } catch (Exception e1) {
                    log.error(e1);
                    throw new RuntimeException(e1);
                } finally {
                    // Counted down in finally, so a failing task still releases the waiting
                    // caller.
                    latch.countDown();
                    tl_Log.close();
                }
            }, createRequestContext());
        }
        try {
            latch.await();
            return result;
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Batch rule executions use their own ten-thread pool and log under a batchRules label.
     */
    public static void runRulesAsyncThread(IRunner runner) {
    	doExecute(threadPoolRuleExec, () -> {
    		long start=System.currentTimeMillis();
            runner.doRun();
            log.info(String.format("%s--bcm--batchRules--spendtime-->%dms" , Thread.currentThread().getName(), System.currentTimeMillis()-start));
        });
    }

    /**
     * Builds the request context on the calling thread and returns as soon as the pool accepts the
     * task.
     */
    private static void doExecute(ThreadPool threadPool, final Runnable runner) {
        threadPool.execute(runner, createRequestContext());
    }

    /**
     * Builds a fresh pool context and copies only the client type and login IP from
     * RequestContext.get(). Because it reads the calling thread's context, every submit path
     * invokes it before submission, never inside a worker.
     */
    public static RequestContext createRequestContext() {
        final RequestContext copy = RequestContextCreator.createForThreadPool();
        copy.setClient(RequestContext.get().getClient());//set client type
        copy.setLoginIP(RequestContext.get().getLoginIP());//set loginIP

        return copy;
    }

    /**
     * Writes the id as a string into the current worker's ThreadCache. A null id, or one whose
     * text is empty, leaves the cache as it was.
     */
    private static void hintAllInOneFlag(Object processId) {
        if (processId != null && StringUtils.isNotEmpty(processId.toString())) {
            ThreadCache.put("cache_node_prefix", processId+"");
        }
    }

    static class BcmThreadPool {
        /**
         * Wraps the raw executor with ThreadLifeCycleManager and ThreadPoolImpl. The holder keeps
         * the unwrapped executor, so its sizes can be changed later.
         */
        private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {

            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, int coreThread, int maxThread) {
            // Every caller passes equal core and maximum sizes, and because the queue is
            // unbounded, extra tasks wait in it instead of adding threads.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new ThreadFactory() {
                // A counter per pool, so thread names run poolName-1, poolName-2 and on. Numbering
                // keeps climbing as idle threads exit and new ones are made.
                private final AtomicInteger atomicInteger = new AtomicInteger(0);
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                }
            });

            // Lets even core threads end after 30 idle seconds, so an unused pool holds no
            // threads.
            executor.allowCoreThreadTimeOut(true);
            // A second pool with the same name would replace the first in the map, and resizing
            // and lookups would then reach only the newer one.
            ThreadPoolExecutorHolder.put(poolName, executor);
            return executor;
        }
    }

    /**
     * Returns the raw executor for a pool name such as "bcm_reportexport", or null for a name that
     * was never registered.
     */
    public static ThreadPoolExecutor getTreadPoolByName(String name) {
        return ThreadPoolExecutorHolder.get(name);
    }

}
