/*
 * Wraps this module's exchanges with the multidimensional OLAP store: it creates and drops cubes,
 * dimensions, measures, members and aggregation factors, saves and queries cell data, runs compute
 * scripts, backs up and restores cubes, and probes data sources. Most cube, dimension, measure and
 * member commands go through executeCommand. Aggregation factors, storage types and shield rules
 * go through executeUpdateMetadata, which sends nothing unless the model's CM006 parameter is on.
 * Both take a connection from getOlapConnection, open trace and audit spans, and close the
 * connection in a finally block. Member changes are followed by cache invalidation. Most creators
 * first call batCheckMemberIsExistOlap so that only members the store lacks are sent.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.backup.DirectFile;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleDataPartitionMetadataItem;
import kd.bos.olap.dataSources.BackupCommandInfo;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.RecoveryCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.sql.CellSetResultSet;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.DatasourceModel;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

import kotlin.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * 多维访问服务
 *
 */
public final class OlapServiceHelper {
    /**
     * Cube property key that createCubeSchemes sets to "true" on every cube it creates.
     */
    public static final String IS_UPGRADE_DYNA_COMPUTING = "is_dynamic";
    /**
     * These tags are passed to OlapEnhancementHelper.enhanceOlapCommandWithAudit. The save tag is
     * used for cell writes, meta for metadata commands, and function for custom function calls.
     */
    public static final String OP_TYPE_SAVE = "save";
    public static final String OP_TYPE_META="meta";
    public static final String OP_TYPE_FUNCTION="function";
    /**
     * Shield rule name that includeYear assigns to a year member in place of the ExcludeMonths
     * rule.
     */
    public static final String OTHER="other";
    /**
     * Name of the aggregation shield rule that changeExcludeMonth and excludeMonth create or
     * repair and then attach to one member.
     */
    public static final String EXCLUDEMONTHS = "ExcludeMonths";

    /**
     * Shared logger. Every catch block in this class logs here before it rethrows or returns a
     * fallback.
     */
    private static WatchLogger logger=BcmLogFactory.getWatchLogInstance(true,OlapServiceHelper.class);

    /**
     * Builds the cube for a model record and then its measures, in a fixed order: cube, amount
     * measure, then the optional source and lock measures. Each step is a separate command on its
     * own connection. If a later step fails, the objects created earlier stay in the store.
     */
    public static void createCubeSchemes(DynamicObject model){
        String cube=model.getString("number");
        checkCubeCatalogIsNotNull(cube);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cube);
        // The caption format is name(shownumber,tenantId). For name "Group", shownumber "G1" and
        // tenant "t1" the caption is "Group(G1,t1)". updateCubeCaption builds the same format.
        cmd.getProperties().set("caption", model.getString("name") +"("+model.getString("shownumber")+","+RequestContext.get().getTenantId()+")");
        cmd.getProperties().set(IS_UPGRADE_DYNA_COMPUTING, "true");
        executeCommand(cmd, cube);
        // 创建金额度量
        createMeasureSchemes(cube, false, FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Before this check, the amount measure was created with isInt false, so it keeps the
        // store's default type, while the source and lock measures below are int64. The version
        // gate needs a 9.6 or later store (see canAddMeasure). It runs after the cube and amount
        // measure commands, so those already exist when it throws.
        if (model.getBoolean("issourcemeasure") || model.getBoolean("islockmeasure")) {
            if (!canAddMeasure(model.getLong("datasource.id"))) {
                throw new KDBizException(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库版本后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0]));
            }
        }
        // 创建数据来源度量
        if (model.getBoolean("issourcemeasure")) {
            createMeasureSchemes(cube, true, FacTabFieldDefEnum.FIELD_SOURCE.getField());
        }
        // 创建数据锁定度量
        if (model.getBoolean("islockmeasure")) {
            createMeasureSchemes(cube, true, FacTabFieldDefEnum.FIELD_LOCK.getField());
            // Locking puts a read-only expression on the amount measure, and also on the source
            // measure when that one is enabled.
            lockMeasure(cube, FacTabFieldDefEnum.FIELD_MONEY.getField(), true);
            // 同时锁定数据来源度量
            if (model.getBoolean("issourcemeasure")){
                lockMeasure(cube, FacTabFieldDefEnum.FIELD_SOURCE.getField(), true);
            }
        }
        // Drops the cached measure list so that checkMeasure sees the new measures.
        AppCacheServiceHelper.clearMeasureCache(cube);
    }

    /**
     * Sends only a new caption to an existing cube through an alter command. The tenant id comes
     * from the current request context.
     */
    public static void updateCubeCaption(String cubeName, String modelName, String modelShowNumber) {
        checkCubeCatalogIsNotNull(cubeName);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cubeName);
        cmd.getProperties().set("caption", modelName +"("+modelShowNumber+","+RequestContext.get().getTenantId()+")");
        executeCommand(cmd, cubeName);
    }

    /**
     * Creates one dimension under the cube and uses the short number as its alias. Year, period,
     * scenario, currency, multi-GAAP, version, data sort, process and audit-trail dimensions are
     * also flagged as continuous data.
     */
    public static void createDimensionSchemes(String cubeCatalog,String dimNumber,String shortNumber){
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeCatalog);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);
        cmd.getProperties().set("alias",shortNumber);
        if(isContinuousDimension(dimNumber)){
            cmd.setDimensionContinuousData(true);
        }
        // Preset dimensions are made non-nullable instead of getting a generated default. Every
        // other dimension gets a default member named short number plus "None": short number "AB"
        // gives default member "ABNone".
        boolean flag = isPreSetDefaultMember(dimNumber);
        if (flag){
            cmd.setAllowNull(false);
        } else{
            cmd.setDefaultMemberName(shortNumber+"None");// 配置默认成员
        }
        executeCommand(cmd, cubeCatalog);
    }

    /**
     * Pushes every short-number alias that MemberReader knows for the cube back into the store.
     * The map is keyed by short number, with the dimension number as value. Each dimension gets
     * its own alter command and connection, so a failure stops the remaining aliases.
     */
    public static void syncDimensionShortNumber2Cube(String cubeCatalog){
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(cubeCatalog);
        dimensionShortNumber2NumberMap.forEach((shortNumber,dimNumber)->{
            MetadataCommandInfo cmd=new MetadataCommandInfo();
            cmd.setAction(CommandTypes.alter);
            cmd.setOwnerUniqueName(cubeCatalog);
            cmd.setMetadataType(MetadataTypes.Dimension);
            cmd.setName(dimNumber);
            cmd.getProperties().set("alias",shortNumber);
            executeCommand(cmd, cubeCatalog);
        });
    }

    /**
     * True only for the nine preset dimension numbers listed. Any other number, including null,
     * gives false.
     */
    private static boolean isContinuousDimension(String dimNumber){
       return DimTypesEnum.YEAR.getNumber().equals(dimNumber)
                || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)
                || DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
                || DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)
                || DimTypesEnum.MULTIGAAP.getNumber().equals(dimNumber)
                || DimTypesEnum.VERSION.getNumber().equals(dimNumber)
                || DimTypesEnum.DATASORT.getNumber().equals(dimNumber)
                || DimTypesEnum.PROCESS.getNumber().equals(dimNumber)
                || DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNumber);
    }

    /**
     * True for the dimensions that get allowNull false instead of a None default member. Year,
     * period, scenario, process, multi-GAAP and data sort appear in both this list and the
     * continuous list.
     */
    private static boolean isPreSetDefaultMember(String dimNumber){
        return DimTypesEnum.ENTITY.getNumber().equals(dimNumber)
                || DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber)
                || DimTypesEnum.YEAR.getNumber().equals(dimNumber)
                || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)
                || DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
                || DimTypesEnum.PROCESS.getNumber().equals(dimNumber)
                || DimTypesEnum.CHANGETYPE.getNumber().equals(dimNumber)
                || DimTypesEnum.MULTIGAAP.getNumber().equals(dimNumber)
                || DimTypesEnum.DATASORT.getNumber().equals(dimNumber);

    }


    /**
     * Drops one dimension through executeCommand. Because the action is not alter, that method
     * then clears the dimension cache for the cube.
     */
    public static void dropDimensionSchemes(String dimNumber,String cubeCatalog){
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);
        cmd.setOwnerUniqueName(cubeCatalog);
        executeCommand(cmd, cubeCatalog);
    }

    /**
     * 清除维度缓存
     *
     * @param cubeCatalog 体系编码
     * @param dimNumber   维度编码
     */
    public static void clearDimMemberCache(String cubeCatalog, String dimNumber) {
        // For a sandbox cube nothing is invalidated or published, not even the common cache.
        if (isSandBoxCube(cubeCatalog)) {
            return;
        }

        // The whole common cache is invalidated before the null checks, so even a call with a
        // blank cube or dimension clears it.
        GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.CommonCache);

        // A blank cube or dimension stops here, before any message is published.
        if (StringUtils.isNull(cubeCatalog) || StringUtils.isNull((dimNumber))) {
            return;
        }
        // Other nodes learn of the change through a published message rather than a direct cache
        // call.
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubeCatalog, dimNumber);

        // A change to the entity dimension also invalidates template dispense data and publishes a
        // clear for the internal-company dimension.
        if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            MQMessagePublisherServiceHelper.publishInvalidateTemplateDispense(cubeCatalog);
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubeCatalog, PresetConstant.INTERNALCOMPANY_DIM);
        }
    }

    /**
     * Clears the short-number entry, then every common-cache and member-cache key that starts with
     * the model number. Because this is a prefix match, "M1" also clears keys that belong to
     * "M10".
     */
    public static void clearDimensionCache(String modelNum) {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("dim-number-short-" + modelNum);
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(modelNum);
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(modelNum);
    }

    /**
     * Drops the whole cube in one command.
     */
    public static void dropCubeSchemes(String cubeCatalog){
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cubeCatalog);
        executeCommand(cmd, cubeCatalog);
    }

    /**
     * Guards every schema command. An empty or null catalog raises IllegalArgumentException rather
     * than KDBizException, so a caller that catches only KDBizException will not stop it.
     */
    private static void checkCubeCatalogIsNotNull(String cubeCatalog){
        if(StringUtils.isEmpty(cubeCatalog)){
            throw new IllegalArgumentException(ResManager.loadKDString("创建cube方案时,提供的体系编码不能为空!", "OlapServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 创建度量
     * @param cubeCatalog 模型名
     * @param isInt 是否指定类型
     * @param measureFields 度量名称集合
     */
    public static void createMeasureSchemes(String cubeCatalog, boolean isInt, String...measureFields){
        checkCubeCatalogIsNotNull(cubeCatalog);
        // One command object is reused for every measure, and only its name changes between
        // executions. Once isInt sets int64, that type stays on for every later measure in the
        // same call.
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        for (String measure : measureFields){
            cmd.setAction(CommandTypes.create);
            cmd.setMetadataType(MetadataTypes.Measure);
            cmd.setOwnerUniqueName(cubeCatalog);
            cmd.setName(measure);
            if (isInt) {
                cmd.setDataType(OlapDataTypes.int64);
            }
            // Each measure runs as its own command and connection. If one fails, the measures
            // created before it stay in the store.
            executeCommand(cmd, cubeCatalog);
        }
    }

    /**
     * 锁定度量
     * @param modelNum 模型名
     * @param measure 度量名称
     * @param lock 是否锁定
     */
    public static void lockMeasure(String modelNum, String measure, boolean lock){
        // Locking works through OlapCommandUtil.setReadonlyExpression on an alter command for the
        // named measure. Passing lock false goes through the same path to clear the expression.
        checkCubeCatalogIsNotNull(modelNum);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Measure);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setName(measure);
        OlapCommandUtil.setReadonlyExpression(cmd, lock);
        executeCommand(cmd, modelNum);
    }

    /**
     * 保存数据
     *@param info 命令对象
     *@param cellSets 单元格数据集
     *@param cubeCatalog 体系编号
     */
    public static VerifyResult saveData(SaveCommandInfo info,CellSet cellSets,String cubeCatalog) {
        // Defaults to data-status monitoring on and currency-scale handling on.
        return saveData(info, cellSets, cubeCatalog, true);
    }

    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean isNeedMonitorDataStatus) {
        // Keeps currency handling on.
        return saveData(info, cellSets, cubeCatalog, isNeedMonitorDataStatus, true);
    }

    /**
     * Full save path: adjust scales, write the cells through saveCore, then record data status.
     * The returned VerifyResult is null in two cases: nothing was written, or flow-control
     * verification was skipped for a sandbox cube.
     */
    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean isNeedMonitorDataStatus,boolean isNeedHandleCurrency) {
        VerifyResult vr = null;

        // 币种和货币位数处理
        if (isNeedHandleCurrency) {
            // CurrencyScaleHandler.handle is given the cube number along with the command and
            // cells. handleToOlapScale works only on the command and cells.
            CurrencyScaleHandler.handle(info, cellSets, cubeCatalog);
        } else {
            CurrencyScaleHandler.handleToOlapScale(info, cellSets);
        }

        try {
            // Data status is recorded only after a successful write. It is never recorded for
            // sandbox cubes or when the caller turns monitoring off.
            vr = saveCore(info, cellSets, cubeCatalog);
            // 更新数据状态
            if (isNeedMonitorDataStatus && !isSandBoxCube(cubeCatalog)) {
                // 沙盘不更新数据状态
                DataMonitorServiceHelper.dataMonitor(info, cubeCatalog, cellSets);
            }
        } catch (Exception e) {
            // On failure, builds a dimension-to-member map for the log: fixed dimensions first,
            // then each cell's member for every selected dimension. Keys repeat across cells, so
            // the map ends up holding the members of the last cell read: one sample cell, not the
            // whole set.
            Map<String, String> cellDim = new HashMap<>(16);

            try {
                for (FixedDimension fixedDimension : info.getFixedDimensions()) {
                    cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
                }
                List<String> dims = info.getDimensions();
                String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
                for (String measure : info.getMeasures()) {
                    // Keys of the amount metric are read by position: key.get(i) is the member for
                    // dims.get(i), so key order must match getDimensions.
                    Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
                    while (it.hasNext()) {
                        Pair<MembersKey, Object> entry = it.next();
                        MembersKey key = entry.getFirst();
                        for (int i = 0; i < dims.size(); i++) {
                            cellDim.put(dims.get(i), key.get(i).toString());
                        }

                    }
                }
            } catch (Exception ex) {
                // A failure while building the diagnostic map is only logged, so the original save
                // error is still the one rethrown.
                logger.error(ex);
            } finally {
                logger.info("saveData Error: \n" + cellDim);
            }
            logger.error(e);
            // Every save error, whatever its type, leaves this method as a KDBizException that
            // carries only the message text.
            throw new KDBizException(String.format(ResManager.loadKDString("olap保存失败，%s", "OlapServiceHelper_1", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
        return vr;
    }

    /**
     * Writes cells after two pruning passes. The count is checked both before and after them
     * because verification may remove every cell. In that case no connection is opened and vr is
     * returned as is.
     */
    private static VerifyResult saveCore(SaveCommandInfo info, CellSet cellSets, String cubeCatalog) {

        VerifyResult vr = null;
        if(cellSets.getCount()<=0){
            return vr;
        }
        OlapDataWriter writer=null;
        // 针对保存数据情况的特殊处理
        OlapDataVerifyServiceHelper.handleCellSetAndCheck(info,cellSets);

        // 各种数据校验
        if (!isSandBoxCube(cubeCatalog)) {
            // Flow-control verification is skipped for sandbox cubes, which leaves vr null for
            // them.
            vr = OlapDataVerifyServiceHelper.verifyDataFlowControl(info, cellSets, cubeCatalog);
        }

        if(cellSets.getCount()<=0){
            return  vr;
        }

        // Audit enhancement changes the command before the connection and writer are created, so
        // the writer is built from the enhanced command.
        OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeCatalog, OP_TYPE_SAVE,info);

        OlapConnection conn=getOlapConnection(cubeCatalog);

        try {
            conn.Open();
            OlapCommand cmd=new OlapCommand(conn,info);
            // The trace id is attached to the command before the writer is created from it.
            OlapComTraceUtil.setTraceId(info);
            writer=cmd.CreateWriter();

            try(MemSpanTrace span= MemSpanTrace.create("olap","save");
                TraceSpan ts=Tracer.create("olap","save");
                Auditable audit=Audit.audit("olap_cost","save",info)){
                if(Tracer.isTracing() && TraceConfig.isTypeEnable("olap")){
                    ts.addTag("sql",info.toString());
                }
                ts.addTag("route",cubeCatalog);
                ts.addTag("count", String.valueOf(cellSets.getCount()));
                // The source-measure check runs inside the spans, just before the write, so its
                // time counts toward the save audit.
                OlapCommandUtil.checkIsSetSource(cubeCatalog, info);
                cellSets.Save(writer);
            }
        } finally {
            if(conn!=null){
                // The connection is closed whether or not the write succeeds. The writer is not
                // closed separately here.
                conn.Close();
            }
        }

        return vr;
    }


    /**
     * 是否为沙盘体系
     *
     * @return true 是
     */
    public static boolean isSandBoxCube(String cubeNum) {
        // Delegates to the current OlapSandBoxContext. getOlapConnection uses the same check to
        // choose the sandbox connection.
        return OlapSandBoxContext.get().isSandboxEnv(cubeNum);
    }

    /**
     * 查询数据，返回一个Map，其中key为各维度成员以“|”拼接的组合
     *
     * @param queryInfo 查询命令对象
     * @param cubeCatalog 体系
     * @return Map
     */
    @SDKMark(description = "")
    public static Map<String,Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog)
    {
        // Wraps the query in memory, trace and audit spans. The SQL text is tagged only when
        // tracing is active and the olap type is enabled. Route and row count are always tagged.
        try(MemSpanTrace span=MemSpanTrace.create("olap","query");
            TraceSpan ts=Tracer.create("olap","query");
            Auditable audit=Audit.audit("olap_cost","query",queryInfo)){
            if(Tracer.isTracing() && TraceConfig.isTypeEnable("olap")){
                ts.addTag("sql",queryInfo.toString());
            }
            ts.addTag("route",cubeCatalog);
            Map<String, Object> result= queryDataCore(queryInfo,cubeCatalog);
            ts.addTag("count", String.valueOf(result.size()));
            return result;
        }
    }

    /**
     * Translates the select command into an SQLBuilder and returns rows keyed by their members
     * joined with "|", in the command's dimension order. Dimensions [Entity, Account] with members
     * E01 and A01 give key "E01|A01". A null result set, which comes back when the builder is
     * cancelled, becomes an empty map.
     */
    private static Map<String,Object> queryDataCore(SelectCommandInfo queryInfo, String cubeCatalog){
        SQLBuilder sql=new SQLBuilder(cubeCatalog);
        sql.addSelectField(queryInfo.getDimensions().toArray(new String[0]));
        // A null filter list adds no filters, so every member of each selected dimension is
        // queried.
        if(queryInfo.getFilter()!=null)
            queryInfo.getFilter().forEach(f -> sql.addFilter(f.getName(), f.getValues().toArray(new String[0])));

        sql.addMeasures(queryInfo.getMeasures().toArray(new String[0]));
        sql.setTop(queryInfo.getTop());
        sql.setExcludeDynaData(queryInfo.getExcludeDynamicCalcResult());
        //查询
        MDResultSet rs = queryData(sql);
        //转换返回
        Map<String, Object> result = rs == null ? new HashMap<>(16) : rs.asMap("|", queryInfo.getDimensions());
        return result;
    }

    /**
     * 按sql查询数据集
     * {@link MDResultSet}
     */
    @SDKMark
    public static MDResultSet queryData(SQLBuilder sql) {
        // Single-measure query: only the builder's first measure is fetched.
        return queryData(sql, false);
    }

    /**
     * Builds a result set from the builder and the given dimensions through MDResultSet.makeup,
     * without opening any connection.
     */
    public static MDResultSet madeUpData(SQLBuilder sql, List<String> carsdim) {
        MDResultSet rs = new MDResultSet();
        rs.makeup(sql, carsdim);
        return rs;
    }

    /**
     * Returns a two-element array: index 0 is the open OlapDataReader, index 1 the OlapConnection
     * that feeds it. On success the connection is left open, so the caller owns closing both. On
     * failure the method throws MDQueryException with the cause attached.
     */
    public static Object[] queryDataToReader(SQLBuilder sql){
        sql.checkSelf();
        SelectCommandInfo queryInfo=new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1,p.p2));
        Object[] result= new Object[2];
        OlapConnection conn=null;

        try  {
            conn=getOlapConnection(sql.getCubecatalog());
            conn.Open();
            OlapCommand cmd=new OlapCommand(conn,queryInfo);
            result[0]=cmd.ExecuteReader();
            result[1]=conn;
            // The trace and audit spans open only after ExecuteReader has returned, so the reader
            // call itself falls outside them.
            try(TraceSpan ts=Tracer.create("olap","query");
                Auditable audit=Audit.audit("olap_cost","query",queryInfo)){
                if(Tracer.isTracing() && TraceConfig.isTypeEnable("olap")){
                    ts.addTag("sql",queryInfo.toString());
                }
                ts.addTag("route",sql.getCubecatalog());
            }
            return result;
        } catch (Exception e) {
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s","OlapServiceHelper_3","fi-bcm-business",new Object[0]),e.getMessage()),e);
        }
    }

    /**
     * This single-member drop, batchDropDimensionMembers and dropDimensionMemberForce all end in
     * the same forced batch drop.
     */
    public static void dropDimensionMember(String cubeCatalog,String dimNum,String memNum){
        batchDropDimensionMembersForce(cubeCatalog, dimNum, Lists.newArrayList(memNum));
    }

    public static void batchDropDimensionMembers(String cubeCatalog, String dimNum, Collection<String> members){
        batchDropDimensionMembersForce(cubeCatalog,dimNum,members);
    }

    public static void dropDimensionMemberForce(String cubeCatalog,String dimNum,String memNum){
        batchDropDimensionMembersForce(cubeCatalog, dimNum, Lists.newArrayList(memNum));
    }

    /**
     * 批量删除维度成员
     *@param cubeCatalog 体系编号
     *@param dimNum 维度编号
     *@param members 成员集合
     */
    public static void batchDropDimensionMembersForce(String cubeCatalog, String dimNum, Collection<String> members) {
        // An empty or null collection returns before the catalog check, so no command is built.
        if(CollectionUtils.isEmpty(members)){
            return;
        }
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeCatalog+"."+dimNum);
        // Asks the store to drop members even when data rows still reference them.
        cmd.getProperties().set("allowDropMemberWhenRowReferenced","true");

        // 只删除olap中已存在的成员
        Set<String> notExistMemberSet = batCheckMemberIsExistOlap(dimNum, members.toArray(new String[0]), cubeCatalog);
        for(String name:members){
            //已经存在才能进行删除
            if(notExistMemberSet.contains(name)){
                continue;
            }
            MemberMetadataItem memeber=new MemberMetadataItem();
            memeber.setName(name);
            cmd.getItems().add(memeber);
        }
        // When none of the names exist, no command is sent at all.
        if(!cmd.getItems().isEmpty()) {
            executeCommand(cmd, cubeCatalog);
        }
    }


    /**
     * Runs one metadata command through audit enhancement, an opened connection and trace spans,
     * then brings the caches in line. Member commands clear that dimension's member cache, and
     * member creates may add parent-entity factors. Dimension creates or drops clear the dimension
     * cache. Any failure becomes a KDBizException, and account-scale cleanup runs only after
     * success.
     */
    private static void executeCommand(MetadataCommandInfo cmd,String cubeCatalog){
        OlapConnection conn=null;
        OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeCatalog,OP_TYPE_META,cmd);
        try {
            conn=getOlapConnection(cubeCatalog);
            conn.Open();
            OlapCommand olapCommand=new OlapCommand(conn,cmd);
            try(MemSpanTrace span= MemSpanTrace.create("olap","executeNonQuery");
                TraceSpan ts=Tracer.create("olap","executeNonQuery");
                Auditable audit=Audit.audit("olap_cost","executeNonQuery",cmd)){
                if(Tracer.isTracing()&&TraceConfig.isTypeEnable("olap")){
                    ts.addTag("sql",cmd.toString());
                }
                ts.addTag("route",cubeCatalog);
                olapCommand.executeNonQuery();
                // 成员变更后清理维度成员缓存
                String ownerUniqueName = cmd.getOwnerUniqueName();
                // Owner names for member commands have the form cube.dimension. For owner
                // "M1.Entity" and cube "M1", the substring below gives "Entity".
                if (StringUtils.isNotEmpty(ownerUniqueName) && ownerUniqueName.startsWith(cubeCatalog)
                        && cmd.getMetadataType() == MetadataTypes.Member) {
                    String dimNum = ownerUniqueName.substring(cubeCatalog.length() + 1);
                    // Cache clearing and factor creation run inside the try. A failure there also
                    // becomes a KDBizException even though the store change has already been
                    // applied.
                    clearDimMemberCache(cubeCatalog, dimNum);
                   //是否需要更新实体事实表
                    if(CommandTypes.create==cmd.getAction())
                        appendFactor2EntityWithParent(cubeCatalog, dimNum, cmd.getName());
                }
                // Dimension alters, such as alias sync, leave the dimension cache untouched;
                // creates and drops clear it.
                if(cmd.getMetadataType() == MetadataTypes.Dimension && CommandTypes.alter!=cmd.getAction()) {
                    clearDimensionCache(cubeCatalog);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s","OlapServiceHelper_4","fi-bcm-business",new Object[0]),e.getMessage()));

        } finally {
            if(conn!=null){
                conn.Close();
            }
        }
        // Reached only when the command succeeded, because the catch always rethrows.
        deleteScale(cmd, cubeCatalog);
    }



    /**
     * @description 在成员删除时，删除对应的精度数据
     */
    private static void deleteScale(MetadataCommandInfo cmd, String cubeCatalog){
       // Removes account-scale records for Account members being dropped. All item names of the
       // command go into one "in" filter, scoped to the cube's model id. Other actions, types and
       // dimensions do nothing.
       if(CommandTypes.drop== cmd.getAction()){
        if(MetadataTypes.Member== cmd.getMetadataType()){
            // Matches on the owner's suffix, so only an owner that ends in ".Account" qualifies.
            if(cmd.getOwnerUniqueName().endsWith(".Account")){
                Long modelid = MemberReader.findModelIdByNum(cubeCatalog);
                List<String> accountList = new ArrayList<>(cmd.getItems().size());
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add(new QFilter("model","=", modelid));
                for(MetadataItem item:cmd.getItems()){
                    accountList.add(item.getName());
                }
                qfBuilder.add(new QFilter("accountnumber","in",accountList));
                DeleteServiceHelper.delete("bcm_accountscale", qfBuilder.toArray());
               }
          }
       }
    }

    /**
     * An entity member numbered parent_child is made dynamic, with the child as its only factor.
     * "P01_C01" becomes DynamicCalc and gets factor C01 with operator 1. Only the second
     * underscore segment is used, so "P_C_X" gets factor C. Null names, names without an
     * underscore and other dimensions are ignored.
     */
    private static void appendFactor2EntityWithParent(String cubeName,String dimNumber,String member ){

        if(member!=null && member.contains("_") && PresetConstant.ENTITY_DIM.equals(dimNumber)){
            //带父实体成员设为动态计算，并以子实体作为其聚合因子
            alterMemberStorageType(cubeName,dimNumber,member,MemberStorageTypes.DynamicCalc);
            createAggFactor(cubeName, dimNumber, member.split("_")[1], 1, member);
        }
    }

    /**
     * 修复实体包含的实体事实表
     *@param cubeName 体系
     */
    public static void repairEntityWithParentFactor(String cubeName, Set<String> involvedNumbers) {

        // Maps each parent_child entity number to a one-item factor list: the child with operator
        // 1.
        Map<String, List<AggFactorMetadataItem>> numberAggFactsMap = new HashMap<>(16);

        // Leaf and shared nodes are skipped. Only children named in involvedNumbers produce
        // entries, so an empty set leaves the map empty and nothing is sent.
        MemberReader.getAllNodeByDimNum(PresetConstant.ENTITY_DIM, cubeName).forEach(e -> {
            if (!e.isLeaf() && !e.isShare()) {
                e.getChildren().forEach(c -> {
                    if (involvedNumbers.contains(c.getNumber())) {
                        AggFactorMetadataItem aggFactorMetadataItem = OlapUtils.createAggFactorMetadataItem(c.getNumber(), 1);
                        List<AggFactorMetadataItem> factorList = Collections.singletonList(aggFactorMetadataItem);
                        String withParentEntity = e.getNumber() + "_" + c.getNumber();
                        numberAggFactsMap.put(withParentEntity, factorList);
                    }
                });
            }
        });

        if (!numberAggFactsMap.isEmpty()) {

            // Storage types are set before the factors, so every qualified member is DynamicCalc
            // by the time its factor is written.
            batchAlterMemberStorageType(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap.keySet().stream().collect(Collectors.toMap(x -> x, x -> MemberStorageTypes.DynamicCalc)));

            try {
                // If the repair throws anything, the qualified members are created (those already
                // present are filtered out) and the repair runs once more. A second failure
                // propagates.
                batchRepairAggFactor(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap);
            } catch (Throwable e) { // 异常，尝试生成成员再修复一遍
               batchCreateDimensionMembers(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap.keySet().toArray(new String[0]));
               batchRepairAggFactor(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap);
            }
        }
    }

    /**
     * 设置流程成员过滤规则
     *
     * @param cubeName 体系
     */
    public static void setProcessShieldRule(final String cubeName) {


        // Collects ADJ, TADJ, CCADJ and CADJ when they are found, plus EJE. For each collected
        // member it saves an entity-based shield rule.
        final List<IDNumberTreeNode> processes = new ArrayList<>(8);
        final long modelId = MemberReader.findModelIdByNum(cubeName);

        IDNumberTreeNode adj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "ADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != adj) {
            processes.add(adj);
        }
        IDNumberTreeNode TADJ = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "TADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != TADJ) {
            processes.add(TADJ);
        }
        IDNumberTreeNode eje = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "EJE");
        // When EJE is a parent, its direct children are used in its place, so the rule lands one
        // level below it.
        if (eje.isLeaf()) {
            processes.add(eje);
        } else {
            eje.getChildren().forEach(e -> {
                processes.add(e);
            });
        }
        IDNumberTreeNode ccadj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "CCADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != ccadj) {
            processes.add(ccadj);
        }
        IDNumberTreeNode cadj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "CADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != cadj) {
            processes.add(cadj);
        }


        processes.forEach(p -> {
            // A new builder is made for each member. The rule id is derived from the member's
            // dimension id and the entity short number, then saved against that member.
            ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
            long srid = srb.getShieldRule(p.getDimId(), DimTypesEnum.ENTITY.getShortNumber());
            srb.save(p.getDimId(), p.getId(), srid);
        });
    }
    /**
     * 创建单个维度成员，不带聚合因子.
     *@return boolean 是否新创建，如果已经存在，则返回false，否则返回true.
     */
    public static boolean createMember(String cubeName,String dimNumber,String member){
        // Members are compared without regard to case, so "e01" counts as present when the store
        // holds "E01". In that case the method returns false without sending anything.
        checkCubeCatalogIsNotNull(cubeName);
        //创建之前需要先检查olap中是否存在，存在则不创建。
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimNumber, new String[]{member}, cubeName);
        if (notExistsMember.isEmpty()) {
            return false;
        }
        // Creating an entity member invalidates the template dispense cache before the command
        // runs.
        if(PresetConstant.ENTITY_DIM.equals(dimNumber))
            AppCacheServiceHelper.removeTemplateDispenseCache(cubeName);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeName+"."+dimNumber);
        cmd.setName(member);
        executeCommand(cmd, cubeName);
        return true;
    }
    /**
     * 创建单个维度成员，带聚合因子.
     *如果仅创建维度成员的，不能直接使用此方法
     */
    public static void createMember(String cubeName,String dimNumber,String member,int aggOprt,String parentNumber){
        // Fallback in both directions. A newly created member gets a create-factor call that falls
        // back to alter on KDBizException. An existing member tries alter first and falls back to
        // create. Either way the factor is written under parentNumber's owner, not under the
        // member itself.
        if (createMember(cubeName, dimNumber, member)){
            try{
                createAggFactor(cubeName, dimNumber,  member, aggOprt, parentNumber);
            }catch (KDBizException e){//如果存在，则直接修改父聚合因子
                handleAggFactor(cubeName,dimNumber,parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member,aggOprt)),
                        CommandTypes.alter);
            }
        }else {//如果存在, 则直接修改父聚合因子
            try{
                handleAggFactor(cubeName,dimNumber,parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member,aggOprt)),
                        CommandTypes.alter);
            }catch (KDBizException e){
                createAggFactor(cubeName, dimNumber,  member, aggOprt, parentNumber);
            }
        }
    }

    public static void batchCreateDimensionSchemes(String cubeName, String dimension, String dimShortNumber, String[] members) {
        // Creates the dimension first, then sends only the members the store lacks, in one command
        // whose default member is short number plus "None".
        createDimensionSchemes(cubeName, dimension, dimShortNumber);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setDefaultMemberName(dimShortNumber +"None");
        Set<String> notExistsMem = batCheckMemberIsExistOlap(dimension, members, cubeName);
        if(CollectionUtils.isNotEmpty(notExistsMem)){
            notExistsMem.forEach(mem -> {
                MemberMetadataItem metadataItem = new MemberMetadataItem();
                metadataItem.setName(mem);
                cmd.getItems().add(metadataItem);
            });
            executeCommand(cmd, cubeName);
        }
    }

    /**
     * 批量创建维度成员 带聚合因子
     *@param cubeName 体系编号
     *@param dimension 维度
     *@param dimShortNumber 默认成员 前缀
     *@param tupleList 成员及对应的聚合因子
    */
    public static void batchCreateDimensionSchemes(String cubeName,String dimension,String dimShortNumber,List<Tuple<String,Integer,String>> tupleList) {
        // Same dimension and member creation as the overload above, but members go out 5000 per
        // command, and factors are then created per parent. Each tuple holds member (p1), operator
        // (p2) and parent (p3). A tuple with an empty parent adds no factor.
        createDimensionSchemes(cubeName, dimension, dimShortNumber);
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName+"."+dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setDefaultMemberName(dimShortNumber +"None");
        String[] members = new String[tupleList.size()];
        for (int i = 0; i < tupleList.size(); i ++){
            members[i] = tupleList.get(i).p1;
        }
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);

        if (notExistsMember.isEmpty()){
            return ;
        }
        List<MemberMetadataItem> metadataItems = new ArrayList<>(notExistsMember.size());
        notExistsMember.forEach(mem -> {
            MemberMetadataItem metadataItem = new MemberMetadataItem();
            metadataItem.setName(mem);
            metadataItems.add(metadataItem);
        });
        // One command object is reused across batches: its items are filled, executed and cleared.
        // 12000 new members become three commands of 5000, 5000 and 2000.
        BatchProcessHelper.batchConsume(new ArrayList<>(metadataItems), 5000, batchBetadataItems -> {
                cmd.getItems().addAll(batchBetadataItems);
                executeCommand(cmd, cubeName);
                cmd.getItems().clear();
            }
        );

        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
        // Members named Entity or RatePreset never become factors of their parent. Their parent
        // key is still put into the map, possibly with an empty list.
        List<String> ignores = Arrays.asList("Entity","RatePreset");

        tupleList.forEach(t -> {
            if (StringUtils.isNotEmpty(t.p3)){
                // Example: tuples (A,1,P), (B,1,P) and (Entity,1,X) give P with factors A and B,
                // and X with an empty list. createAggFactor is then called for both keys.
                List<AggFactorMetadataItem> l = map.getOrDefault(t.p3, new ArrayList<>(10));
                if(!ignores.contains(t.p1)){//跳过实体和汇率预置根成员的聚合因子
                    l.add(OlapUtils.createAggFactorMetadataItem(t.p1, t.p2));
                }
                map.put(t.p3,l);
            }
        });
        for(Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()){
            // Factor creation here has no fallback: the first failure stops the remaining parents.
            createAggFactor(cubeName, dimension, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates only the missing members, in a single command with no default member and no factors.
     */
    public static void batchCreateDimensionMembers(String cubeName, String dimension, String[] members){
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
        if (notExistsMember.isEmpty()){
            return ;
        }
        notExistsMember.forEach(mem -> {
            MemberMetadataItem metadataItem = new MemberMetadataItem();
            metadataItem.setName(mem);
            cmd.getItems().add(metadataItem);
        });
        executeCommand(cmd, cubeName);
    }
    /**
     * 批量创建维度成员
     *@param cubeName 体系
     *@param dimension 维度
     *@param tupleList 需要创建的成员集合
     */
    public static void batchCreateDimensionMembers(String cubeName, String dimension, List<Tuple<String, Integer, String>> tupleList) {
        // Creates the missing members in one command, then writes factors for the whole tuple
        // list, including members that already existed. If every member already exists, the method
        // returns before the factor step.
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName+"."+dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        String[] members = new String[tupleList.size()];
        for (int i = 0; i< tupleList.size(); i ++){
            members[i] = tupleList.get(i).p1;
        }
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
        if (notExistsMember.isEmpty()){
            return ;
        }
        notExistsMember.forEach(mem -> {
            MemberMetadataItem metadataItem = new MemberMetadataItem();
            metadataItem.setName(mem);
            cmd.getItems().add(metadataItem);
        });
        executeCommand(cmd, cubeName);

        batchCreateAggFactors(cubeName, dimension, tupleList);
    }

    /**
     * 批量创建聚合因子
     *@param cubeName 体系
     *@param dimension 维度
     *@param tupleList 成员及聚合因子
     */
    public static void batchCreateAggFactors(String cubeName, String dimension, List<Tuple<String, Integer, String>> tupleList) {
        // A null list is ignored.
        if(tupleList==null)
            return;

        // Two groupings by parent. map holds the factor items that are sent in one command.
        // parentSourceMap keeps the original tuples for the one-by-one fallback.
        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
        Map<String, List<Tuple<String, Integer, String>>> parentSourceMap = new HashMap<>(16);


        tupleList.forEach(t -> {
            // Tuples with a null parent are skipped. Unlike the schema builder, a parent that is
            // an empty string is still grouped.
            if(t.p3!=null) {
                List<AggFactorMetadataItem> l = map.getOrDefault(t.p3, new ArrayList<>(10));
                l.add(OlapUtils.createAggFactorMetadataItem(t.p1, t.p2));
                map.put(t.p3, l);

                // 按父成员缓存一份成员及源数据信息
                if (!parentSourceMap.containsKey(t.p3)) {
                    parentSourceMap.put(t.p3, new ArrayList<>(8));
                }

                parentSourceMap.get(t.p3).add(t);
            }
        });

        for(Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()){

            try {
                // Recovery per parent: if the grouped create fails, each tuple is retried alone
                // with create, and a failed single create falls back to alter. Only KDBizException
                // triggers that alter; any other exception from a single create propagates.
                createAggFactor(cubeName, dimension, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                logger.error(ResManager.loadKDString("olap 更新元数据失败", "OlapServiceHelper_19", "fi-bcm-business", new Object[0]), e);

                List<Tuple<String, Integer, String>> sameParentBatch = parentSourceMap.get(entry.getKey());
                for (Tuple<String, Integer, String> tuple : sameParentBatch) {
                    try {
                        createAggFactor(cubeName, dimension, tuple.p1, tuple.p2, tuple.p3);
                    } catch (KDBizException ex) {
                        logger.error(ResManager.loadKDString("olap 更新元数据失败", "OlapServiceHelper_19", "fi-bcm-business", new Object[0]), ex);
                        handleAggFactor(cubeName, dimension, tuple.p3, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(tuple.p1, tuple.p2)), CommandTypes.alter);
                    }
                }
            }
        }
    }

    /**
     * 创建、删除或修复聚合因子（覆盖）
     *
     * @param cubeNum    模型编码
     * @param dimNum     维度编码
     * @param memNum     成员编码
     * @param factorList 元数据成员集合
     * @param commandType 操作类型
     */
    private static void handleAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList, CommandTypes commandType) {
        // Factors of the Entity root in the entity dimension are never written, whatever the
        // action.
        if(isEntityRoot(dimNum, memNum))
            return;
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(commandType);
        cmd.setMetadataType(MetadataTypes.AggFactor);
        // OwnerUniqueName 为 [体系名].[维度名称]@[父成员名称]
        cmd.setOwnerUniqueName(cubeNum+"."+dimNum+"@"+memNum);
        cmd.getItems().addAll(factorList);
        // Drops are best effort: their errors are logged and swallowed. Create, alter and repair
        // errors propagate as KDBizException from executeUpdateMetadata.
        if (CommandTypes.drop == commandType){
            try {
                executeUpdateMetadata(cmd, cubeNum);
            }catch (Exception e){
                logger.error(e);
            }
        }else {
            executeUpdateMetadata(cmd, cubeNum);
        }
        // The member cache is cleared even when executeUpdateMetadata sent nothing because CM006
        // is off.
        clearDimMemberCache(cubeNum,dimNum);
    }

    /**
     * 是实体维度根节点
     *@param dimNum 维度
     *@param memNum 成员
     */
    private static boolean isEntityRoot(String dimNum, String memNum) {
        // Matches only the member number Entity inside the entity dimension.
        return"Entity".equals(memNum) && PresetConstant.ENTITY_DIM.equals(dimNum);
    }

    /**
     * 创建聚合因子
     * @param cubeNum 模型
     * @param dimNum 维度
     * @param memNum 成员
     * @param factorList 因子列表
     */
    public static void createAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList){
        // memNum is the parent here; factorList holds its children.
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.create);
    }

    /**
     * 创建聚合因子
     *
     * @param cubeNum      模型
     * @param dimNum       维度
     * @param memNum       成员
     * @param aggOprt      操作符
     * @param parentNumber 父成员
     */
    public static void createAggFactor(String cubeNum, String dimNum, String memNum, int aggOprt, String parentNumber) {
         // Here memNum is the child that becomes a factor, and parentNumber owns it. Member C01
         // with operator 1 under P01 sends one factor item to owner cube.dim@P01.
         handleAggFactor(cubeNum, dimNum, parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(memNum, aggOprt)),
                 CommandTypes.create);
    }

    /**
     * 修改聚合因子
     * @param cubeNum 模型
     * @param dimNum 维度
     * @param memNum 成员
     * @param factorList 因子列表
     */
    public static void alterAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList){
        // Same owner rule as create, sent as an alter.
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.alter);
    }

    /**
     * 删除聚合因子
     * @param cubeNum 模型
     * @param dimNum 维度
     * @param memNum 成员
     * @param factorList 因子列表
     */
    public static void dropAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList){
        // Drop errors are logged and swallowed by handleAggFactor.
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.drop);
    }

    /**
     * 删除聚合因子
     *
     * @param cubeNum      模型
     * @param dimNum       维度
     * @param memNum       成员
     * @param aggOprt      操作符
     * @param parentNumber 父成员
     */
    public static void dropAggFactor(String cubeNum, String dimNum, String memNum, int aggOprt, String parentNumber) {
        // memNum is the factor to remove from parentNumber.
        handleAggFactor(cubeNum, dimNum, parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(memNum, aggOprt)),
                CommandTypes.drop);
    }

    /**
     * 删除聚合因子
     *
     * @param cubeNum  模型
     * @param dimNum   维度
     * @param multimap 父成员和其子成员的组合
     */
    public static void batchDropAggFactor(String cubeNum, String dimNum, Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimap) {
        // Sends one drop command per parent key, holding all of that parent's child and operator
        // pairs. An error for one parent is swallowed, so later parents are still processed.
        for (String key : multimap.keySet()) {
            List<AggFactorMetadataItem> list = Lists.newArrayListWithExpectedSize(multimap.get(key).size());
            for (kd.fi.bcm.common.Pair<String, Integer> pair : multimap.get(key)) {
                list.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
            }
            handleAggFactor(cubeNum, dimNum, key, list, CommandTypes.drop);
        }
    }

    /**
     * 修复聚合因子
     * @param cubeNum 模型
     * @param dimNum 维度
     * @param memNum 成员
     * @param factorList 因子列表
     */
    public static void repairAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList){
        // Sends a repair for the parent's owner with the given list.
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.repair);
    }

    /**
     * Replaces the factors on many members through an alter of member type rather than the factor
     * type. Each map key is a member, and its value list becomes that member's factors. Items are
     * sent in batches of 5000.
     */
    public static void batchAlterAggFactorNoRetry(String cubeNum, String dimNum, Map<String, List<AggFactorMetadataItem>> map) {
        if (map == null || map.size() <= 0) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
        List<MetadataItem> items = cmd.getItems();

        for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
            String memNum = entry.getKey();
            List<AggFactorMetadataItem> agg = entry.getValue();
            MemberMetadataItem memItem = new MemberMetadataItem();
            memItem.setName(memNum);
            memItem.setFactors(agg);
            items.add(memItem);
            //分批提交，避免单次调整的成员过多
            if (items.size() % 5000 == 0) {
                // The modulo test fires right after the 5000th, 10000th item and so on. With 12000
                // entries the store gets 5000, then 5000, then the remaining 2000 after the loop.
                executeUpdateMetadata(cmd, cubeNum);
                items.clear();
            }
        }
        if (items.size() > 0) {
            executeUpdateMetadata(cmd, cubeNum);
        }
        // The member cache is cleared once after all batches, even if CM006 blocked the sends.
        clearDimMemberCache(cubeNum, dimNum);
    }

    /**
     * 批量修复父成员下的聚合因子（覆盖）
     * @param cubeNum 模型
     * @param dimNum 维度
     * @param map 成员聚合因子
     */
    public static void batchRepairAggFactor(String cubeNum, String dimNum, Map<String, List<AggFactorMetadataItem>> map){
        // Same member-level alter and 5000-item batching as batchAlterAggFactorNoRetry. A null or
        // empty map sends nothing and clears no cache.
        if(map==null||map.size()<=0){
            return;
        }
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum+"."+dimNum);
        List<MetadataItem> items = cmd.getItems();

        for(Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()){
            String memNum = entry.getKey();
            List<AggFactorMetadataItem> agg = entry.getValue();
            MemberMetadataItem memItem=new MemberMetadataItem();
            memItem.setName(memNum);
            memItem.setFactors(agg);
            items.add(memItem);
            //分批提交，避免单次调整的成员过多
            if(items.size()%5000==0){
                executeUpdateMetadata(cmd, cubeNum);
                items.clear();
            }
        }
        if(items.size()>0) {
            executeUpdateMetadata(cmd, cubeNum);
        }
        clearDimMemberCache(cubeNum, dimNum);
    }


    /**
     * Sends metadata through updateMetadata rather than executeNonQuery. It returns silently when
     * the model's CM006 parameter is off, so every factor, storage-type and shield-rule change
     * routed here then has no effect in the store. On failure it records an error log entry before
     * throwing.
     */
    private static void executeUpdateMetadata(MetadataCommandInfo cmd,String cubeNum){
        //未开启参数CM006时不执行更新指令
        if(!ConfigServiceHelper.getBoolParam(cubeNum,"CM006")) {
            return;
        }

        String bizType = ResManager.loadKDString("OLAP更新指令", "OlapServiceHelper_18", "fi-bcm-business", new Object[0]);

        OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeNum, OP_TYPE_META,cmd);
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cubeNum);
            conn.Open();
            OlapCommand olapCommand=new OlapCommand(conn, cmd);
            try(MemSpanTrace span= MemSpanTrace.create("olap","executeUpdateMetadata");
                TraceSpan ts=Tracer.create("olap","executeUpdateMetadata");
                Auditable audit=Audit.audit("olap_cost","executeUpdateMetadata",cmd)){
                if(Tracer.isTracing()&&TraceConfig.isTypeEnable("olap")){
                    ts.addTag("sql",cmd.toString());
                }
                ts.addTag("route",cubeNum);
                olapCommand.updateMetadata();
            }
        } catch(Exception e){
            logger.error(e);
            // The error log entry is keyed by the model id looked up from the cube number and
            // holds the command text and full stack trace.
            ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(cubeNum), bizType, cmd.toString(), ThrowableHelper.toString(e));
            throw new KDBizException(String.format(ResManager.loadKDString("olap 更新元数据失败，%s","OlapServiceHelper_7","fi-bcm-business",new Object[0]), e.getMessage()));
        } finally {
            if (conn!=null){
                conn.Close();
            }
        }
    }

    /**
     * 修改成员存储类型
     * @param cubeNum 模型
     * @param dimNum 维度
     * @param memNum 成员
     * @param storetype 存储类型
     */
    public static void alterMemberStorageType(String cubeNum, String dimNum, String memNum, String storetype){
        // Only the dynamic option's index maps to DynamicCalc. Any other value, including null,
        // maps to Stored.
        if(StorageTypeEnum.DYNAMIC.getOIndex().equals(storetype))
            alterMemberStorageType(cubeNum, dimNum, memNum, MemberStorageTypes.DynamicCalc);
        else
            alterMemberStorageType(cubeNum, dimNum, memNum, MemberStorageTypes.Stored);
    }

    /**
     * 修改成员存储类型
     *
     * @param cubeNum 模型
     * @param dimNum  维度
     * @param memNum  成员
     * @param type    存储类型
     */
    public static void alterMemberStorageType(String cubeNum, String dimNum, String memNum, MemberStorageTypes type){
        // Single-member form of the batch method below.
        Map<String, MemberStorageTypes> map = new HashMap<>(16);
        map.put(memNum, type);
        batchAlterMemberStorageType(cubeNum, dimNum, map);
    }

    /**
     * 批量修改成员存储类型
     * @param cubeNum 模型
     * @param dimNum 维度
     * @param map 成员对应的存储类型
     */
    public static void batchAlterMemberStorageType(String cubeNum, String dimNum, Map<String, MemberStorageTypes> map){
        // Stored is written as an empty storageType string, and other types as their code. Batches
        // hold up to 100000 members.
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum+"."+dimNum);
        List<MetadataItem> items = cmd.getItems();
        for(Map.Entry<String, MemberStorageTypes> entry : map.entrySet()){
            String memNum = entry.getKey();
            MemberStorageTypes type = entry.getValue();
            MemberMetadataItem memItem=new MemberMetadataItem();
            if(type==MemberStorageTypes.Stored){
                memItem.getProperties().set("storageType", "");
            }else{
                memItem.getProperties().set("storageType", type.getCode());
            }
            memItem.setName(memNum);
            items.add(memItem);
            // Flushes after each 100000th member: 250000 entries give sends of 100000, 100000 and
            // 50000.
            if(items.size()%100000==0){
                executeUpdateMetadata(cmd, cubeNum);
                items.clear();
            }
        }
        // Unlike the factor batches, no member cache is cleared afterwards.
        if(items.size()>0) {
            executeUpdateMetadata(cmd, cubeNum);
        }
    }

    /**
     * Sets the aggShieldRule property on one member. Like other updates, it depends on the CM006
     * switch.
     */
    public static void alterMemberAggRule(String cubeNum, String dimNum, String memNum, String rule){
        MetadataCommandInfo cmd=new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum+"."+dimNum);
        cmd.setName(memNum);
        cmd.getProperties().set("aggShieldRule", rule);
        executeUpdateMetadata(cmd, cubeNum);
    }

    public static void excuteAggScript(String cube, AggScriptBuilder builder){
        // Errors are rethrown by default.
        excuteAggScript(cube, builder, true);
    }

    /**
     * Builds the script from the builder and runs it on one opened connection. The params map
     * starts with the outline, and the builder adds its scope entries only after the script text
     * is built. With throwException false, any failure is logged and the method returns normally.
     */
    public static void excuteAggScript(String cube, AggScriptBuilder builder, boolean throwException){
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube);
            conn.Open();
            IOutline ot = new Outline(conn);
            ComputingEngine computingEngine = new ComputingEngine(conn, ot);
            Map<String, Object> params = new HashMap<>(16);
            params.put("outline", ot);
            String script = builder.getBuildScript(params, conn, ot);
            builder.buildScope2ScriptParam(params, conn, ot);
            computingEngine.execute(script, params);
            // Data status is updated only when the builder asks for it and the script finished
            // without error.
            if (builder.isNeedUpdateDataStatus()) {
                DataMonitorServiceHelper.dataMonitor(builder, cube, null);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (throwException) {
                throw new RuntimeException(String.format(ResManager.loadKDString("olap 操作失败，%s","OlapServiceHelper_4","fi-bcm-business",new Object[0]), e.getMessage()), e);
            }
        } finally {
            if (conn!=null){
                conn.Close();
            }
        }
    }

    /**
     * Runs a ready script. The caller's params map is changed in place: the outline is added under
     * "outline".
     */
    public static void excuteScript(String cube, String script, Map<String, Object> params){
        OlapConnection conn=null;
        try {
            conn=getOlapConnection(cube);
            conn.Open();
            IOutline ot = new Outline(conn);
            ComputingEngine computingEngine = new ComputingEngine(conn, ot);
            params.put("outline", ot);
            computingEngine.execute(script, params);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * Every value in params must be a common Pair, because each one is cast while the rule
     * parameters are collected. The map is then cleared and refilled with "outline" and "ctx", so
     * the caller's map is replaced. The script result is cast to the caller's type without a
     * check.
     */
    public static <T> T excuteScriptNew(String cube, String script, Map<String, Object> params) {
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube);
            conn.Open();
            IOutline ot = new Outline(conn);
            BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
            params.forEach((k, v) -> bizRuleExecParam.addCommonParamPair(k, (kd.fi.bcm.common.Pair) v));
            params.clear();
            ComputingEngine computingEngine = new ComputingEngine(conn, ot);
            params.put("outline", ot);
            // The computing context carries the connection, the outline and the collected common
            // parameters.
            params.put("ctx", ComputingContext.create(conn, ot, bizRuleExecParam.getCommonParam()));
            T result = (T)computingEngine.execute(script, params);
            return result;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Failures surface as InvalidParamException rather than KDBizException.
            throw new InvalidParamException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business", new Object[0]), e.getMessage()));

        } finally{
            if (conn != null) {
                conn.Close();
            }
        }
    }

    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app) {
        // Both overloads delegate to RuleExecuteServiceHelper unchanged.
        return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, paramList, app);
    }

    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app, boolean isDebug) {
        return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, paramList, app, isDebug);
    }

    /**
     * 检查OLAP连接状态
     */
    public static boolean checkIsOnline(String olapconnect, String username, String password) {
        // Probes a server by sending a create for a cube named olapTestCube. Any exception,
        // whether from connecting or from the create itself, yields false.
        boolean flag = true;
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName("olapTestCube");
        OlapConnection conn = null;

        try {
            conn = getOlapConnection(olapconnect, username, password, "olapTestCube");
            conn.Open();

            new OlapCommand(conn, cmd).executeNonQuery();
        } catch (Exception e) {
            flag = false;
            logger.error("Olap Check Connection Error:" + e.getMessage(), e);
            return flag;
        } finally {
            if (conn!=null) {
                conn.Close();
            }
        }
        return flag;
    }

    /**
     * A sandbox cube gets a sandbox-flagged connection, which is registered with
     * OlapSandBoxContext. The method then returns whatever the context holds for the cube, not
     * necessarily the object it just built. Other cubes use the regular connection from
     * RuleExecuteServiceHelper. The returned connection has not been opened.
     */
    public static OlapConnection getOlapConnection(String cubeNum) 
    {
        OlapConnection olapConnection;
        if(OlapSandBoxContext.get().isSandboxEnv(cubeNum)) 
        {
            olapConnection = RuleExecuteServiceHelper.getOlapConnection(cubeNum, true);
            OlapSandBoxContext.get().initOlapConnection(cubeNum, olapConnection);

            olapConnection = OlapSandBoxContext.get().getOlapConnection(cubeNum);
        }else 
        {
            olapConnection = RuleExecuteServiceHelper.getOlapConnection(cubeNum);
        }
        return olapConnection;
    }

    /**
     * Builds an unopened connection from a connect string and catalog. A password that starts with
     * the eight-character prefix OlapPwd_ has the prefix cut and the rest decrypted with the AES
     * encrypter, so "OlapPwd_abc" decrypts "abc". Any other password is used as given.
     */
    public static OlapConnection getOlapConnection(String olapconnect, String username,
                                                   String password, String catalog) {
        OlapConnection conn = new OlapConnection(OlapConstant.getConnectSerial(olapconnect, catalog));
        //加密密码先解密
        if (password.startsWith("OlapPwd_")) {
            String subPwd = password.substring(8);
            password = EncrypterFactory.getAesEncrypter().decrypt(subPwd);
        }
        conn.setUserName(username);
        conn.setPassword(password);
        return conn;
    }

    /**
     * 用于olap智能分析结果的保留小数位数
     */
    public static BigDecimal getLegalDecimalForOlap(BigDecimal value) {
        // Rounds to 15 decimal places with HALF_UP: 1.0000000000000005 becomes 1.000000000000001.
        // A null value throws.
        return value.setScale(15, RoundingMode.HALF_UP);
    }

    /**
     * 选择可用的数据源 返回id 若没有返回0
     *
     * @return id
     */
    public static long selectDatasource(boolean isCheckAvailable) {
        // Without the availability check, the first record returned is chosen. With it, the
        // records are probed in turn and the first that answers wins. No records, or none online,
        // gives 0.
        DynamicObjectCollection dataSources = QueryServiceHelper.query("bcm_datasourceedit", "id", new QFilter[0]);
        if (!dataSources.isEmpty()) {
            if (!isCheckAvailable) {
                return dataSources.get(0).getLong("id");
            } else {
                for (DynamicObject dsDy : dataSources) {
                    long dataSourceID = dsDy.getLong("id");
                    if (checkConnection(dataSourceID)) {
                        return dataSourceID;
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * Lists a dimension's member names by calling getMetadataNames with children enabled. The
     * store returns them as one newline-separated "children" value. A dimension reported as
     * missing gives an empty list.
     */
    public static List<String> getMembersOfDimFromOlap(String dimensionNum, String cube) {
        OlapConnection connect = OlapServiceHelper.getOlapConnection(cube);
        PropertyBag propertyBag = OlapServiceHelper.isExistMetadataNames(connect, dimensionNum, true);
        String[] childs = null;
        List<String> olapMembers = new ArrayList<>(10);
        if (propertyBag.get("exist").equals("true")) {
            childs = propertyBag.get("children" ).split("\n");
            olapMembers = new ArrayList<>(Arrays.asList(childs));
        }
        return olapMembers;
    }

    /**
     * 批量检查成员是否在olap中存在
     *
     * @param dimensionNum 维度
     * @param memberNum    成员
     * @param cube         体系
     * @return olap中不存在的成员
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimensionNum, String[] memberNum, String cube) {
        // Returns the requested names the store lacks. Null or empty input gives an empty set. A
        // dimension with no members returns every requested name.
        if (memberNum == null || memberNum.length == 0){
            return Sets.newHashSet();
        }
        List<String> olapMembers = getMembersOfDimFromOlap(dimensionNum, cube);
        if (CollectionUtils.isEmpty(olapMembers)){
            return Sets.newHashSet(memberNum);
        }
        // Both sides are lowercased with Locale.ENGLISH, so the result does not depend on the
        // server's default locale. Example: the store holds E01 and E02, and the request [e01,
        // E03] gives {E03}.
        Set<String> olapMembersLowCase = new HashSet<>(olapMembers.size());
        Set<String> notExistMember = new HashSet<>(memberNum.length);
        //统一转小写进行比较，忽略大小写差异
        olapMembers.forEach(member -> olapMembersLowCase.add(member.toLowerCase(Locale.ENGLISH)));
        for (int i = 0; i < memberNum.length; i++) {
            if (!olapMembersLowCase.contains(String.valueOf(memberNum[i]).toLowerCase(Locale.ENGLISH))) {
                // The result keeps the caller's spelling, not the store's.
                notExistMember.add(String.valueOf(memberNum[i]));
            }
        }
        return notExistMember;
    }

    /**
     * Calls the store's getMetadataNames function for a path; children "true" also asks for the
     * child names. Callers here read "exist" and "children" from the returned bag.
     */
    public static PropertyBag isExistMetadataNames(OlapConnection con,String path,boolean children){
        PropertyBag propertyBag=new PropertyBag();

        propertyBag.set("path", path);
        propertyBag.set("children", String.valueOf(children));
        FunctionCommandInfo functionCommandInfo=new FunctionCommandInfo("getMetadataNames",propertyBag);

        OlapCommand cmd=new OlapCommand(con, functionCommandInfo);
        return cmd.executeFunction();
    }

    /**
     * An empty path asks about the connection's catalog itself. Any exception is logged and
     * treated as "does not exist".
     */
    public static boolean isExistCube(String cube) {
        try {
            OlapConnection connect = OlapServiceHelper.getOlapConnection(cube);
            PropertyBag propertyBag = OlapServiceHelper.isExistMetadataNames(connect, "", false);
            if (!"true".equals(propertyBag.get("exist"))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistCube check faield:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Attaches an aggregation shield rule to one member through an alter, which depends on CM006.
     */
    public static void setMemberAggShieldRule(String cubeNum, String dimNum, String memNum, String ruleNumber){
        MetadataCommandInfo memberCreateCmd = new MetadataCommandInfo();
        memberCreateCmd.setMetadataType(MetadataTypes.Member);
        memberCreateCmd.setAction(CommandTypes.alter);
        memberCreateCmd.setOwnerUniqueName(cubeNum+'.'+dimNum);
        memberCreateCmd.setName(memNum);
        memberCreateCmd.setMemberAggShieldRule(ruleNumber);
        executeUpdateMetadata(memberCreateCmd, cubeNum);
    }

    /**
     * Fetches all shield rules of the cube through getAggShieldRules, parses the JSON array in
     * "result", and compares each entry's name with case. An IOException yields false; other
     * exceptions propagate.
     */
    public static boolean existAggShieldRule(String cube, String name) {
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cube);
        FunctionCommandInfo info = new FunctionCommandInfo("getAggShieldRules");
        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, info);
            PropertyBag propertyBag = cmd.executeFunction();
            String result = propertyBag.get("result");
            Map<String, Object>[] cast = JSONUtils.cast(result, Map[].class);
            for (Map<String,Object> map: cast) {
                Object n = map.get("name");
                if (name.equals(n)) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
        return false;
    }

    /**
     * Creates a blacklist-type shield rule named number over the given dimensions. Like other
     * updates, it depends on CM006.
     */
    public static void createAggShieldRule(String cubeNum, String number, List<String> dims){
        MetadataCommandInfo createAggShieldRuleCmd = new MetadataCommandInfo();
        createAggShieldRuleCmd.setMetadataType(MetadataTypes.AggShieldRule);
        createAggShieldRuleCmd.setAction(CommandTypes.create);
        createAggShieldRuleCmd.setOwnerUniqueName(cubeNum);
        List<MetadataItem> items = createAggShieldRuleCmd.getItems();
        AggShieldRuleBlackListMetadataItem item1 = new AggShieldRuleBlackListMetadataItem(number);
        item1.setDimensionList(dims);
        items.add(item1);
        executeUpdateMetadata(createAggShieldRuleCmd, cubeNum);
    }

    /**
     * @description 调用多维库内核服务，检测是否支持动态计算。
     * @return boolean
     */
    public static boolean checkDSIsEnableDynamic(String ip , String port , String user , String pwd){
        // Builds a connect string from host and port, then checks that server for dynamic-calc
        // support. The password rule matches getOlapConnection: OlapPwd_ values are decrypted
        // after the prefix is removed.
        String olapconnect = "http://" + ip + ":" + port + "/bos-olap-webserver/services/httpolap";

        String CUBE_CATALOG = "provider=kingdee.olap.Shrek;isForTest=false;datasource=" + olapconnect;
        OlapConnection conn = new OlapConnection(CUBE_CATALOG);

        conn.setUserName(user);
        //加密密码先解密
        if (pwd.startsWith("OlapPwd_")) {
            String subPwd = pwd.substring(8);
            pwd = EncrypterFactory.getAesEncrypter().decrypt(subPwd);
        }
        conn.setPassword(pwd);

        return checkIsEnableDynamic(conn);

    }

    /**
     * Same check, made through the cube's regular or sandbox connection.
     */
    public static boolean checkCubeIsEnableDynamic(String cube){
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cube);
        return checkIsEnableDynamic(conn);
    }

    /**
     * Calls isEnableDynamic and reads "isEnable"; only the exact string "true" counts. Any failure
     * becomes a KDBizException with the original message.
     */
    private static boolean checkIsEnableDynamic(OlapConnection conn){
        try {

            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("isEnableDynamic");

            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);

            String result = cmd.executeFunction().get("isEnable");
            return "true".equals(result);
        }catch (Exception e){
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Calls the named store function with param passed as its "path" parameter and returns the
     * "result" value. The command is audit-enhanced as a function call first. Any failure is
     * rethrown as a KDBizException.
     */
    public static String excuteCustomFunction(String cube, String function, String param){
        try{
            OlapConnection conn = OlapServiceHelper.getOlapConnection(cube);

            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo(function);

            OlapEnhancementHelper.enhanceOlapCommandWithAudit(cube,OP_TYPE_FUNCTION,functionCommandInfo);

            functionCommandInfo.getParameters().set("path", param);

            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);

            String result = cmd.executeFunction().get("result");

            return result;

        }catch (Exception e){
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 验证olap数据源是否可用
     */
    private static boolean checkConnection(long datasourceId) {
        // Reads the data source record's address, port and credentials and probes that server with
        // checkIsOnline. A missing record gives false.
        QFilter idFilter = new QFilter("id", "=", datasourceId);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_datasourceedit", "serveraddress,port,username,password", new QFilter[]{idFilter});
        if(dyn==null)
            return false;

        String serveraddress = dyn.getString("serveraddress");
        String port = dyn.getString("port");
        String username = dyn.getString("username");
        String password = dyn.getString("password");
        String conn = "http://" + serveraddress + ":" + port +"/bos-olap-webserver/services/httpolap";

        boolean online = checkIsOnline(conn, username, password);

        return online;
    }

    /**
     * Renames a member by sending the new name as the "newName" property of an alter. Errors
     * propagate unwrapped, and no member cache is cleared here.
     */
    public static void alterSingleMemberName(String cube, String dimensionName, String memberOldName, String memberNewName){
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Member);
        commandInfo.setAction(CommandTypes.alter);
        commandInfo.setName(memberOldName);
        commandInfo.setOwnerUniqueName(cube+"."+dimensionName);
        commandInfo.getProperties().set("newName", memberNewName);

        OlapConnection olapConnection = getOlapConnection(cube);
        try{
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection,commandInfo);
            cmd.executeNonQuery();
        }finally {
            olapConnection.Close();
        }
    }

    /**
     * Backs up into a new, uniquely named folder under the system temp directory and returns the
     * first file with the backup extension found there. If no such file appears, next() throws
     * inside the try and is wrapped like any other backup failure.
     */
    public static File backupCube(String cubeName) throws IOException {
        File _tempDir = FileUtils.getTempDirectory();
        File genDataDir = new File(_tempDir, String.format("modeback_%s_%s", cubeName, GlobalIdUtil.genStringId()));
        FileUtils.forceMkdir(genDataDir);
        BackupCommandInfo commandInfo = new BackupCommandInfo(new DirectFile(genDataDir.getAbsolutePath()));
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cubeName);
            conn.Open();

            OlapCommand cmd = new OlapCommand(conn, commandInfo);
            cmd.executeBackup();
            return FileUtils.listFiles(genDataDir, new String[]{"backup"}, false).iterator().next();
        } catch(Exception e) {
            String errMsg = String.format(ResManager.loadKDString("备份CUBE: %1$s 到文件 %2$s 失败: %3$s", "OlapServiceHelper_8", "fi-bcm-business", new Object[0]), cubeName, genDataDir.getAbsolutePath(), e.getMessage());
            logger.error(errMsg, e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg), new Object[0]);
        } finally {
            if (conn!=null){
                conn.Close();
            }
        }
    }

    public static void backupCube(String cubeName, File targetFile) throws IOException {
        File backFile = backupCube(cubeName);
        // commons-io moveFile fails when targetFile already exists. The temp folder itself is left
        // in place.
        FileUtils.moveFile(backFile, targetFile);
    }

    /**
     * Restores targetCubeName from a backup file. It first binds the cube to the chosen data
     * source by caching that source's connection settings, so getOlapConnection below reaches that
     * server. Then it checks that the server version supports the model's source or lock measures.
     */
    public static void restoreCubeFromFile(String targetCubeName, long datasourceId, File dataFile) {
        if (!dataFile.exists()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指定文件：%s 不存在。", "OlapServiceHelper_9", "fi-bcm-business", new Object[0]), dataFile.getPath()));
        } else {
            RecoveryCommandInfo commandInfo = new RecoveryCommandInfo(targetCubeName, new DirectFile(dataFile.getAbsolutePath()));
            OlapConnection conn = null;

            try {
                QFilter idFilter = new QFilter("id", "=", datasourceId);
                DynamicObject dsDy = QueryServiceHelper.queryOne("bcm_datasourceedit", "id,dataconnect,serveraddress,port,username,password,number", idFilter.toArray());
                // The data source number is checked before its settings are cached for the target
                // cube.
                DataConnectCacheUtil.checkDataSource(dsDy.getString("number"));
                DatasourceModel datasource = new DatasourceModel(dsDy.getString("dataconnect"), dsDy.getString("username"), dsDy.getString("password"));
                DataConnectCacheUtil.cacheDataSource(targetCubeName, datasource);

                QFilter filter = new QFilter("number", "=", targetCubeName);

                DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "issourcemeasure,islockmeasure", filter.toArray());

                // If the target cube has no model record, the version check is skipped.
                if(null!=model){
                    if (model.getBoolean("issourcemeasure") || model.getBoolean("islockmeasure")) {
                        boolean canAddMeasure = canAddMeasure(dsDy.getLong("id"));
                        if (!canAddMeasure) {
                            throw new KDBizException(ResManager.loadKDString("导入的体系开启了数据来源或报表数据锁定标记，当前多维库版本不支持，请升级多维库版本后再执行导入。", "OlapServiceHelper_21", "fi-bcm-business", new Object[0]));
                        }
                    }
                }

                conn = getOlapConnection(targetCubeName);
                conn.Open();
                OlapCommand cmd = new OlapCommand(conn, commandInfo);
                cmd.executeRecovery();
            } catch (Exception e) {
                String errMsg = String.format(ResManager.loadKDString("还原CUBE: %1$s 从文件 %2$s 失败: %3$s", "OlapServiceHelper_11", "fi-bcm-business", new Object[0]), targetCubeName, dataFile, e.getMessage());
                logger.error(errMsg, e);
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg), new Object[0]);
            } finally {
                if (conn != null) {
                    conn.close();
                }

            }

        }
    }

    /**
     * 获取各成员在指定维度下库中是否存在度量值不为空的数据
     *@param dimNum 维度
     *@param members 成员编号列表
     *@return Map<String, Boolean>
     */
    public static Map<String, Boolean> judgeExistMDDataByMember(String cubeCatalog, String dimNum,
                                                                Set<String> members) {
        // Answers, for each member, whether non-empty amount data exists. One builder is reused:
        // each pass replaces the dimension filter with a single member, so every member gets its
        // own query that excludes nulls and dynamic results.
        Map<String, Boolean> result = new HashMap<>(members.size());
        SQLBuilder sql = new SQLBuilder(cubeCatalog);

        sql.addSelectField(dimNum);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        sql.addMeasures(measure);
        // 不包含空值
        sql.setIncludeNull(false);
        // 请求olap数据不包括动态计算结果
        sql.setExcludeDynaData(true);

        for (String member : members) {
            sql.replaceOrAddFilter(dimNum, member);
            result.put(member, judeExistNotNullMDData(sql));
        }
        return result;
    }

    /**
     * True when any member still in the list has data. queryData first removes members the store
     * lacks from the caller's list.
     */
    public static boolean hasOlapData(String cubeNum, List<String> memberNum,String dimensionNum) {
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum);
        return memberNum.stream().anyMatch(m -> queryData.get(m));
    }

    /**
     * Returns the members whose entry is true, in map order rather than input order.
     */
    public static List<String> getHasOlapDataMembers(String cubeNum, List<String> memberNum,String dimensionNum) {
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum);
        return queryData.keySet().stream().filter(k -> queryData.get(k)).collect(Collectors.toList());
    }

    /**
     * The outcome of checkConnection is stored in the common cache under a key built from the cube
     * number, so later calls may reuse it instead of probing again. Members missing from the store
     * are removed from the caller's list in place. If none remain, an empty map is returned.
     */
    public static Map<String, Boolean> queryData(String cubeNum, List<String> memberNum, String dimensionNum) {
        boolean result = (boolean) GlobalCacheServiceHelper
                .getCommonCache()
                .getOrLoad("checkOlapDataSourceIsEffect" + cubeNum, () -> checkConnection(cubeNum));
        if (!result) {
            throw new KDBizException(ResManager.loadKDString("体系多维数据源校验失败，请检查对应配置。", "OlapServiceHelper_20", "fi-bcm-business", new Object[0]));
        }
        // 批量检查成员是不是存在olap中，不存在则需要剔除掉
        Set<String> notExistMembers = OlapServiceHelper.batCheckMemberIsExistOlap(dimensionNum, memberNum.toArray(new String[0]), cubeNum);
        if (!CollectionUtils.isEmpty(notExistMembers)){
            memberNum.removeAll(notExistMembers);
        }
        if (memberNum.isEmpty()) {
            return Maps.newHashMap();
        }
        Set<String> members = Sets.newHashSet(memberNum);
        return judgeExistMDDataByMember(cubeNum, dimensionNum, members);
    }

    // 至少有一个不为空
    public static boolean judeExistNotNullMDData(SQLBuilder sql) {
        // 最多遍历100万条多维数据
        int limitCount = 1000000;
        // Only the first measure is inspected, and at most one million rows are read. A row counts
        // as data when its value is a non-zero number or a non-empty string: 0.00 is ignored,
        // while 5 or "abc" counts. Numbers are compared through their string form, so 0, 0.0 and
        // 0E-10 are all zero.
        String measure = sql.getMeasures()[0];
        boolean isExist = false;
        // The reader is closed by try-with-resources, whether or not a hit returns early.
        try (IMDResultSet rs = queryDataReader(sql)) {
            for (int exeCount = 0; rs.next() && exeCount < limitCount; exeCount++) {
                Object v = rs.getOriginalValue(measure);
                if (v != null) {
                    //度量值是非零的
                    if (v instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(v.toString())) != 0) {
                        isExist = true;
                        return isExist;
                    }
                    if (v instanceof String && StringUtils.isNotEmpty(v.toString())) {
                        // 文本型
                        isExist = true;
                        return isExist;
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * Builds a select command from the builder and returns a reader filled from the live result
     * set. The connection is handed to CellSetResultSet instead of being closed here. Nulls are
     * excluded on the store side only when the client API supports it and neither top nor
     * include-null is set.
     */
    public static MDResultSetReader queryDataReader(SQLBuilder sql)  {
        sql.checkSelf();
        SelectCommandInfo queryInfo=new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        setExcludeNull(sql, queryInfo);
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1,p.p2));

        // A top of zero or less means no row limit.
        if (sql.getTop() > 0){
            queryInfo.setTop(sql.getTop());
        }
        OlapConnection conn=null;
        OlapDataReader cs = null;

        try{
            conn = getOlapConnection(sql.getCubecatalog());
            conn.Open();
            OlapCommand cmd=new OlapCommand(conn,queryInfo);
            cs = cmd.ExecuteReader();
            MDResultSetReader rs=new MDResultSetReader();
            CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
            // A top limit forces null cells to be kept, in line with the exclude-null flag sent to
            // the store.
            set.setIncludeNull(sql.getTop() > 0 || sql.isIncludeNull());
            try(MemSpanTrace span= MemSpanTrace.create("olap","query");
                TraceSpan ts=Tracer.create("olap","query");
                Auditable audit=Audit.audit("olap_cost","query",queryInfo)){
                if(Tracer.isTracing() && TraceConfig.isTypeEnable("olap")){
                    ts.addTag("sql",queryInfo.toString());
                }
                ts.addTag("route",sql.getCubecatalog());
                rs.populate(set);
            }
            return rs;
        } catch (Exception e) {
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s","OlapServiceHelper_3","fi-bcm-business",new Object[0]),e.getMessage()));
        }
    }

    /**
     * Repairs the ExcludeMonths rule with the given month list, then attaches the rule to
     * includeYear in the Year dimension; each step uses its own connection. The input loses its
     * first character before being split on commas, so ",1,2" gives ["1","2"]. An empty or null
     * input repairs the rule with an empty list.
     */
    public static void changeExcludeMonth(String cubeNum, String mounthArray, String includeYear){
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.AggShieldRule);
        commandInfo.setAction(CommandTypes.repair);
        commandInfo.setOwnerUniqueName(cubeNum);
        String ruleName = EXCLUDEMONTHS;
        List<String> aggShieldRuleList = new ArrayList<>();
        if (StringUtils.isNotEmpty(mounthArray)){
            mounthArray = mounthArray.substring(1, mounthArray.length());
            String[] mounths = mounthArray.split(",");
            aggShieldRuleList = Arrays.asList(mounths);
        }
        AggShieldRuleDataPartitionMetadataItem item = new AggShieldRuleDataPartitionMetadataItem(ruleName, aggShieldRuleList);
        commandInfo.getItems().add(item);
        OlapConnection olapConnection = getOlapConnection(cubeNum);
        try{
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection,commandInfo);
            cmd.executeNonQuery();
        }catch (Exception exception){
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s","OlapServiceHelper_12","fi-bcm-business",new Object[0]),exception.getMessage()));
        }finally {
            // Closed even on failure. A failure in this first step throws before the year member
            // is touched.
            olapConnection.Close();
        }

        /* 包括某年 */
        MetadataCommandInfo commandIncludeYear = new MetadataCommandInfo();
        commandIncludeYear.setMetadataType(MetadataTypes.Member);
        commandIncludeYear.setAction(CommandTypes.alter);
        commandIncludeYear.setName(includeYear);
        commandIncludeYear.setOwnerUniqueName(cubeNum + '.' + "Year");
        commandIncludeYear.setMemberAggShieldRule(ruleName);
        OlapConnection olapYearConnection = getOlapConnection(cubeNum);
        try{
            olapYearConnection.Open();
            OlapCommand yearCmd = new OlapCommand(olapYearConnection,commandIncludeYear);
            yearCmd.executeNonQuery();
        }catch (Exception exception){
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s","OlapServiceHelper_12","fi-bcm-business",new Object[0]),exception.getMessage()));
        }finally {
            olapYearConnection.Close();
        }
    }

    /**
     * Same two steps as changeExcludeMonth, with two differences: the rule is created when
     * hasShieldRule is false, and the member lives in dimNum rather than Year. The month string
     * must be non-null with at least one character, since substring(1) runs on it directly. A null
     * hasShieldRule throws on unboxing.
     */
    public static void excludeMonth(String cubeNum, String mounthArray, String includeYear, String dimNum, Boolean hasShieldRule){
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.AggShieldRule);
        if (hasShieldRule){
            commandInfo.setAction(CommandTypes.repair);
        }else{
            commandInfo.setAction(CommandTypes.create);
        }
        commandInfo.setOwnerUniqueName(cubeNum);
        String ruleName = EXCLUDEMONTHS;
        mounthArray = mounthArray.substring(1, mounthArray.length());
        String[] mounths = mounthArray.split(",");
        AggShieldRuleDataPartitionMetadataItem item = new AggShieldRuleDataPartitionMetadataItem(ruleName, Arrays.asList(mounths));
        commandInfo.getItems().add(item);
        OlapConnection olapConnection = getOlapConnection(cubeNum);
        try{
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection,commandInfo);
            cmd.executeNonQuery();
        }catch (Exception exception){
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s","OlapServiceHelper_12","fi-bcm-business",new Object[0]),exception.getMessage()));
        }finally {
            olapConnection.Close();
        }

        /* 包括某年 */
        MetadataCommandInfo commandIncludeYear = new MetadataCommandInfo();
        commandIncludeYear.setMetadataType(MetadataTypes.Member);
        commandIncludeYear.setAction(CommandTypes.alter);
        commandIncludeYear.setName(includeYear);
        commandIncludeYear.setOwnerUniqueName(cubeNum + '.' + dimNum);
        commandIncludeYear.setMemberAggShieldRule(ruleName);
        OlapConnection olapConnection1 = getOlapConnection(cubeNum);
        try{
            olapConnection1.Open();
            OlapCommand cmd1 = new OlapCommand(olapConnection1, commandIncludeYear);
            cmd1.executeNonQuery();
        }catch (Exception exception){
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s","OlapServiceHelper_12","fi-bcm-business",new Object[0]),exception.getMessage()));
        }finally {
            olapConnection1.Close();
        }
    }

    /**
     * Moves a member off ExcludeMonths by assigning the rule named other.
     */
    public static void includeYear(String excludeYear, String cubNum, String dimNum){
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Member);
        commandInfo.setAction(CommandTypes.alter);
        commandInfo.setName(excludeYear);
        commandInfo.setOwnerUniqueName(cubNum + '.' + dimNum);
        commandInfo.setMemberAggShieldRule(OTHER);
        OlapConnection olapConnection = getOlapConnection(cubNum);
        try{
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection,commandInfo);
            cmd.executeNonQuery();
        }catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s","OlapServiceHelper_12","fi-bcm-business",new Object[0]),exception.getMessage()));
        }finally {
            olapConnection.Close();
        }
    }

    /**
     * @description 多维数据源校验
     * @return boolean
     */
    public static boolean checkConnection(String cubeNum) {
        // Looks up the model's data source id. A missing model or an id of 0 gives false without a
        // probe; otherwise that id is probed with checkConnection.
        QFilter qf = new QFilter("number", "=", cubeNum);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "datasource", qf.toArray());
        if(dynamicObject == null || dynamicObject.getLong("datasource") == 0){
            return false;
        }
        long id = dynamicObject.getLong("datasource");
        if(checkConnection(id)){
            return true;
        }
        return false;
    }

    /**
     * Repairs the cube's partitioning on the Year dimension. Failures are only logged, so callers
     * get no signal.
     */
    public static void addPartitions(String cubNum){
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Partition);
        commandInfo.setAction(CommandTypes.repair);
        commandInfo.setOwnerUniqueName(cubNum);
        commandInfo.addPartitions(new String[]{"Year"});
        OlapConnection connection = null;
        try{
            connection = getOlapConnection(cubNum);
            connection.Open();
            OlapCommand cmd= new OlapCommand(connection,commandInfo);
            cmd.executeNonQuery();
        }catch (Exception exception){
            logger.error(exception);
        }finally {
            if(connection!=null){
                connection.Close();
            }
        }
    }

    /**
     * 创建组织范围
     * @param cubeNum 体系
     * @param number 范围编码
     */
    public static void createOrgPiecewise(String cubeNum, String number,String quoteNumber){
        // The scope methods from here on all delegate to OlapScopeHelper with the same arguments.
        OlapScopeHelper.createOrgPiecewise(cubeNum, number,quoteNumber);
    }

    /**
     * olap组织范围是否存在
     * @param cubeNum 体系
     * @param number 范围编码
     */
    public static boolean findOrgPiecewise(String cubeNum, String dimNumber, String number){
        return OlapScopeHelper.findOrgPiecewise(cubeNum, dimNumber, number);
    }

    /**
     * 创建汇率组织范围
     *@param cubeNum 体系
     *@param number 范围编号
     */
    public static void createRateOrgPiecewise(String cubeNum, String number,String quoteNumber){
        OlapScopeHelper.createRateOrgPiecewise(cubeNum, number,quoteNumber);
    }

    public static boolean findRateOrgPiecewise(String cubeNum, String dimNumber, String number){
        return OlapScopeHelper.findRateOrgPiecewise(cubeNum, dimNumber, number);
    }

    /**
     * 添加组织范围
     * @param cubeNum 体系
     * @param number 范围编码
     * @param pairList 成员集合
     */
    public static void addOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList){
        OlapScopeHelper.addOrgPointScope(cubeNum, number, pairList);
    }

    public static void addRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList){
        OlapScopeHelper.addRateOrgPointScope(cubeNum, number, pairList);
    }

    public static void removePointScope(String cubeNum, String number, PairList<String, Object> pairList){
        OlapScopeHelper.removePointScope(cubeNum, number, pairList);
    }

    public static void dropRateOrgPointScope(String cubeNum, String number){
        OlapScopeHelper.dropRateOrgPointScope(cubeNum, number);
    }

    public static void removeRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList){
        OlapScopeHelper.removeRateOrgPointScope(cubeNum, number, pairList);
    }

    /**
     * 获取体系下的度量
     *@param cube 体系
     */
    public static Set<String> getCubeMeasures(String cube) {
        // Fetches measure names through getCubeMeasures from a JSON array of objects that each
        // carry a "name" field. Any failure, including a parse error, returns a set holding only
        // the amount measure.
        OlapConnection con = OlapServiceHelper.getOlapConnection(cube);
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeMeasures");
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        Set<String> measures = new HashSet<>(16);
        try {
            String result = cmd.executeFunction().get("measures");
            @SuppressWarnings("rawtypes")
			List<LinkedHashMap> list = JSONUtils.cast(result, ArrayList.class);
            list.forEach(l -> {
                measures.add((String)l.get("name"));
        });
        } catch (Throwable e) {
            logger.error("getCubeMeasures fail."+ThrowableHelper.toString(e));
            return Sets.newHashSet(FacTabFieldDefEnum.FIELD_MONEY.getField());
        }

        return measures;
    }

    /**
     * 检查体系缓存的度量中是否包含指定度量
     *@param modelNum 体系
     *@param measure 度量
     *@return 是否包含
     */
    public static boolean checkMeasure(String modelNum, String measure){
        // Reads the cached measure list, which createCubeSchemes clears after creating measures.
        return AppCacheServiceHelper.getCacheMeasures(modelNum).contains(measure);
    }

    /**
     * 获取olap系统版本信息
     * @param connect url
     */
    public static Map<String,String> getOlapServerVersion(String connect, String username, String password){
        // Calls getServerInfo on a connection with an empty catalog and copies the major, minor
        // and string versions into a map. On any failure the map stays empty, and a missing field
        // becomes the string "null".
        Map<String, String> version = new HashMap<>(10);
        OlapConnection con = getOlapConnection(connect, username, password, "");
        FunctionCommandInfo command = new FunctionCommandInfo("getServerInfo");
        OlapCommand cmd = new OlapCommand(con,command);
        try {
            PropertyBag bag = cmd.executeFunction();
            Map<String,String> map = JSONUtils.cast(bag.get("version"),Map.class);
            version.put("majorVersion",String.valueOf(map.get("majorVersion")));
            version.put("minorVersion",String.valueOf(map.get("minorVersion")));
            version.put("stringValue",String.valueOf(map.get("stringValue")));
        } catch (Throwable e) {
            logger.error("getOlapServerVersion fail."+ThrowableHelper.toString(e));
        }

        return  version;
    }

    /**
     * 是否可以新增度量
     * @param datasource 数据源id
     */
    public static boolean canAddMeasure(Long datasource) {
        // Requires server version 9.6 or newer: 9.5 gives false, while 9.6 and 10.0 give true. An
        // unknown data source gives false. So does an empty version map, where both parts read as
        // 0, or a non-numeric part such as "null".
        QFilter filter = new QFilter("id", "=", datasource);
        DynamicObject datasourceDy = QueryServiceHelper.queryOne("bcm_datasourceedit", "dataconnect,username,password", filter.toArray());
        if (datasourceDy == null){
            return false;
        }
        Map<String, String> olapVersion = getOlapServerVersion(datasourceDy.getString("dataconnect"), datasourceDy.getString("username"), datasourceDy.getString("password"));
        try {
            String major = olapVersion.get("majorVersion");
            String minor = olapVersion.get("minorVersion");
            int majorVersion = StringUtils.isNotEmpty(major) ? Integer.parseInt(major):0;
            int minorVersion = StringUtils.isNotEmpty(minor) ? Integer.parseInt(minor):0;
            // 需要9.6及以上版本
            if (majorVersion < 9 || (majorVersion == 9 && minorVersion < 6)) {
                return false;
            }
        } catch (Throwable e) {
            logger.error("getOlapServerVersion fail."+ThrowableHelper.toString(e));
            return false;
        }
        return true;
    }

    /**
     * Calls setExcludeNull by reflection because older client libraries may not have it. The value
     * is the opposite of keeping nulls, so top > 0 or include-null sends false. Any failure is
     * logged, and the command goes out without the setting.
     */
    private static void setExcludeNull(SQLBuilder sql, SelectCommandInfo queryInfo) {
        try {
            // 低版本OLAP可能没有该方法，通过反射调用
            Method setExcludeNull = queryInfo.getClass().getMethod("setExcludeNull", boolean.class);
            setExcludeNull.invoke(queryInfo, !(sql.getTop() > 0 || sql.isIncludeNull()));
        } catch (Throwable e) {
            logger.error("olap low version");
        }
    }

    /**
     * 查询多维数据，可指定是否查询多个度量
     */
    public static MDResultSet queryData(SQLBuilder sql, boolean multiMeasure) {
        // A cancelled builder returns null without touching the store; queryDataCore turns that
        // into an empty map.
        if (sql.isCancel()) {
            return null;
        }

        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        if (multiMeasure){
            queryInfo.addMeasures(sql.getMeasures());
        }else {
            // Single-measure mode sends only the first measure, although the checks below look at
            // all of the builder's measures.
            queryInfo.addMeasures(new String[]{sql.getMeasures()[0]});
        }
        List<String> measures = Arrays.asList(sql.getMeasures());
        // 包含来源或锁定度量时不包含动态计算结果
        if (measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField()) || measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())){
            // When the source or lock measure is among the builder's measures, dynamic results are
            // excluded regardless of the builder flag.
            queryInfo.setExcludeDynamicCalcResult(true);
        }else{
            queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        }
        if(!sql.getLazyFilter().isEmpty()){
            // When lazy filters exist, the store is asked to include dynamic members for empty
            // filters, and the filters themselves are handed to the result set below.
            queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        }
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));

        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        OlapConnection conn = null;
        OlapDataReader cs = null;

        try {
            MDResultSet rs = new MDResultSet();
            try (TraceSpan ts = Tracer.create("olap", "query")) {
                conn = getOlapConnection(sql.getCubecatalog());
                conn.Open();
                OlapCommand cmd = new OlapCommand(conn, queryInfo);
                cs = cmd.ExecuteReader();
                CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
                // Top or include-null keeps null cells, but the exclude-null-data flag overrides
                // both and drops them.
                set.setIncludeNull(sql.getTop() > 0 || sql.isIncludeNull());
                set.setLazyFilters(sql.getLazyFilter());
                set.getDataChecker().setCheckPar_Son(sql.isCheckPar_Son());

                if ( sql.isExcludeNullData()){
                    set.setIncludeNull(false);
                }
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
                // populates reads every requested measure; populate handles the single measure.
                if (multiMeasure){
                    rs.populates(set);
                }else{
                    rs.populate(set);
                }
                ts.addTag("count", String.valueOf(rs.getCount()));
            }
            return rs;
        } catch (Throwable e) {// NOSONAR
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_3", "fi-bcm-business",new Object[0]), e.getMessage()), e);
        }finally {
            // The reader and connection are closed after the MDResultSet has been filled, so
            // callers work on the filled set, not on an open reader.
            if(cs!=null){
                cs.close();
            }
            if(conn!=null){
                conn.close();
            }
        }
    }
}
