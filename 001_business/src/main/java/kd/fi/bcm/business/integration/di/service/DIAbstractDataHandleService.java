/*
 * Builds the DDL for per-scheme, per-period integration working tables and offers shared helpers
 * to subclasses. createPlan loads the scheme and resolves the model, year and period numbers.
 * Under a distributed lock per scheme, it then asks DIIntegrationUtil whether to call the
 * subclass's doCreate. Subclasses use getMappingDim to collect dimension names, getCopyTableDdl to
 * turn them into a create statement plus a primary-key statement, and createIndex for the lookup
 * indexes. createPlan sets scheme and modelNum, so helpers that read them, such as the
 * three-argument fillDimMap, need createPlan to have run first on the same instance.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public abstract class DIAbstractDataHandleService implements IDIDataHandleService {

    protected static final Log log = LogFactory.getLog(DIAbstractDataHandleService.class);

    /**
     * Column-name suffixes: f<dim>_s holds a source value and f<dim>_t a target value. _sum goes
     * before _s for total columns, so metric amt gives famt_s and famt_sum_s.
     */
    protected static final String FILED_SOURCE="_s";
    protected static final String FILED_TARGET="_t";
    protected static final String FILED_SUM="_sum";

    /**
     * Column types written into the generated DDL; transformFileType maps source database types
     * onto several of them.
     */
    protected static final String VARCHAR_100="varchar(100)";
    protected static final String VARCHAR_200="varchar(200)";
    protected static final String VARCHAR_1800="varchar(1800)";
    protected static final String NVARCHAR_2000="nvarchar(2000)";
    protected static final String BIGINT="bigint";
    protected static final String DATETIME="datetime";
    protected static final String DECIMAL="decimal(38,20)";
    protected static final String INT="int8";
    protected static final String TIMESTAMP="timestamp";
    protected static final String CHAR="char(1)";

    /**
     * Set by createPlan before doCreate runs, so subclasses can read it while building tables.
     */
    protected DynamicObject scheme;
    /**
     * Model number resolved in createPlan; the three-argument fillDimMap reads it, so that method
     * depends on createPlan having run on this instance.
     */
    protected String modelNum;
    /**
     * Holds targets from fillDimMap that are not dimension numbers of the model; entries
     * accumulate across calls and are not cleared in this class.
     */
    protected Set<String> extendMembers=new HashSet<>(16);

    /**
     * Not assigned in this class; getCopyTableDdl uses it as the type of the fimpid column.
     */
    protected String impTablePkType;



    @Override
    public void createPlan(long schemeId, long yearId, long periodId) {

        scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");

        long modelId = scheme.getLong("model.id");

        modelNum = MemberReader.findModelNumberById(modelId);

        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();

        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();

        // The lock name includes the scheme id, so concurrent calls for the same scheme wait for
        // each other while different schemes proceed in parallel.
        try (DLock lock = DLock.create("createPlan." + schemeId)) {
            try {
                lock.lock();

                // doCreate runs only when p1 is false, and then receives the p2 pair together with
                // the scheme, year and period numbers.
                Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
                // 创建表

                if (!levelTable.p1) {
                    doCreate(levelTable.p2, scheme,yearNum,periodNum);
                }
                lock.unlock();

            } catch (Exception ex) {
                // A failure is logged against the model with the scheme number, the year and
                // period numbers and the message. It is then rethrown as a business exception
                // carrying the same message.
                ErrorLogServiceHelper.saveErrorLog(modelId, "createPlan", scheme.getString("number") + "|" + yearNum + periodNum + ex.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("创建表失败：%s", "DIDataHandleService_15", "fi-bcm-business", new Object[0]), ex.getMessage()));
            } finally {
                lock.unlock();
            }
        }
    }

    protected abstract void doCreate(Pair<String, String> p2, DynamicObject scheme, String yearNum,String periodNum);

    /**
     * The existence check on ksql_indexes makes the statement re-runnable: a second run finds
     * pk_<table> and adds nothing.
     */
    protected String buildPkSql(String table,String pk){
        return "if not exists (select 1 from ksql_indexes where ksql_indname = 'pk_"+table+"') "
                +"alter  table "+table+" add constraint pk_"+table+" primary key("+pk+");";
    }

    protected void appendCreate(StringBuilder sb,String tableName){
        // Leaves the column list open; getCopyTableDdl closes it by replacing the last comma.
        sb.append(" create table ").append(tableName).append(" (");
    }

    protected void buildSql(StringBuilder sb,String filed,String filedType){
        // Empty names are dropped, as are f_s and f_sum_s, which getCopyTableDdl produces when the
        // metric name is empty. Each kept column ends with a comma.
        if (StringUtils.isEmpty(filed)||"f_s".equals(filed)||"f_sum_s".equals(filed)){
            return;
        }
        sb.append(" ").append(filed).append(" ").append(filedType).append(",");
    }

    protected void dropTable(String tableName){
        // 如果存在则删除
        DIIntegrationUtil.dropTable(tableName);
    }

    protected void createIndex(String importTable,String compareTable){
        // Each index is guarded by an existence check, so repeating the call for the same tables
        // adds nothing. The compare table is indexed on both fexecuteid and ftraceid.
        String importIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"+importTable+"') create index idx_"+importTable+" on " + importTable + " (fexecuteid)";
        String compareIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"+compareTable+"') create index idx_"+compareTable+" on " + compareTable + " (fexecuteid)";
        String compareIndexDdl2 = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"+compareTable+"traceid') create index idx_"+compareTable+"traceid on " + compareTable + " (ftraceid)";
        DB.execute(BCMConstant.DBROUTE, importIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl2);
    }

    /**
     * 将字段类型转换为建表使用的类型
     * @param dataType 源数据类型
     * @return 转换后的数据类型
     */
    protected String transformFileType(String dataType) {
        // Checks run in order and the first match wins. decimal(19,0) and decimal(10,0) become
        // bigint, anything containing varchar becomes varchar(200), and a name starting with int,
        // such as int4 or integer, becomes bigint.
        if (StringUtils.containsIgnoreCase(dataType, "decimal(19,0)")){
            dataType= BIGINT;
        } else if (StringUtils.containsIgnoreCase(dataType, "decimal(10,0)")){
            dataType= BIGINT;
        } else if (StringUtils.containsIgnoreCase(dataType, "varchar")){
            dataType= VARCHAR_200;
        } else if (StringUtils.equalsIgnoreCase(dataType, "date")){
            dataType= DATETIME;
        } else if(StringUtils.equalsIgnoreCase(dataType, "decimal")){
            dataType= DECIMAL;
        } else if(StringUtils.equalsIgnoreCase(dataType, "numeric")){
            dataType= DECIMAL;
        } else if(StringUtils.equalsIgnoreCase(dataType, "character varying")){
            dataType= VARCHAR_200;
        } else if(StringUtils.equalsIgnoreCase(dataType, "timestamp without time zone")){
            dataType= TIMESTAMP;
        } else if(StringUtils.startsWithIgnoreCase(dataType, "int")){
            dataType= BIGINT;
        }
        // A type matching no branch, such as text, is returned as given.
        return dataType;
    }

    /**
     *增加表字段标签
     */
    protected void addTableLabelObj(List<DynamicObject> objectList, Long schemeId, String tableName, String propName, String propLabel) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("di_tablelabel");
        dc.set("id", GlobalIdUtil.genGlobalLongId());
        dc.set("tablename", tableName);
        dc.set("attrname", propName);
        // Without a label, the property name doubles as the label.
        dc.set("attrlabel", propLabel == null ? propName : propLabel);
        dc.set("scheme", schemeId);
        dc.set("creator", RequestContext.get().getCurrUserId());
        dc.set("createtime", new Date());
        dc.set("modifier", RequestContext.get().getCurrUserId());
        dc.set("modifytime", new Date());
        objectList.add(dc);
    }

    /**
     * The statement holds fidnew, one column per source and per target dimension, the metric and
     * optional text columns with their totals, trace, execute and import-key columns, a message
     * column and two status columns. It is returned paired with the primary-key statement on
     * fidnew.
     */
    protected Pair<String, String> getCopyTableDdl(String tableName,String singlemetric,String metricType,
                                                   String textfield,String textType,Pair<Set<String>, Collection<String>> mappingDim){
        // 创建新表语句
        StringBuilder sbCompare = new StringBuilder();

        appendCreate(sbCompare, tableName);

        // 增加数据匹配系统内码
        buildSql(sbCompare,"fidnew",BIGINT);

        // 增加维度字段 源
        for (String srcDim : mappingDim.p1) {
            // Source names arrive lowercased from getMappingDim, so org gives forg_s.
            buildSql(sbCompare, "f" + srcDim.toString() + FILED_SOURCE, VARCHAR_100);
        }
        // 增加维度字段 目标
        for (String targetDim : mappingDim.p2) {
            // Targets are the model's dimension numbers from getMappingDim, so Entity gives
            // fEntity_t.
            buildSql(sbCompare, "f" + targetDim + FILED_TARGET, VARCHAR_100);
        }
        // 增加指标字段
        buildSql(sbCompare,"f"+singlemetric+FILED_SOURCE,metricType);
        // 增加文本字段
        if (StringUtils.isNotEmpty(textfield)){
            buildSql(sbCompare,"f"+textfield+FILED_SOURCE,textType);
        }
        // 增加合计金额字段
        buildSql(sbCompare,"f"+singlemetric+FILED_SUM+FILED_SOURCE,metricType);
        // 增加合计文本字段
        if (StringUtils.isNotEmpty(textfield)){
            buildSql(sbCompare,"f"+textfield+FILED_SUM+FILED_SOURCE,textType);
        }

        buildSql(sbCompare,"ftraceid",BIGINT);

        buildSql(sbCompare,"fexecuteid",BIGINT);

        // 增加导入表主键字段
        buildSql(sbCompare, "fimpid", impTablePkType);

        // 增加消息字段
        buildSql(sbCompare,"fmsg",NVARCHAR_2000);

        // 增加匹配状态字段
        buildSql(sbCompare,"fmatchingstatus",CHAR);
        buildSql(sbCompare,"folapstatus",CHAR);

        // Every buildSql call leaves a trailing comma, and replacing it with a parenthesis closes
        // the column list. fidnew is always appended, so a comma is always there to replace.
        sbCompare.setCharAt(sbCompare.length()-1,')');
        sbCompare.append(";");

        String pkSql = buildPkSql(tableName,"fidnew");
        return Pair.onePair(sbCompare.toString(), pkSql);
    }


    /**
     * Sources are the lowercased dimension names from the scheme's SIMPLE, COMBO and SPECIAL
     * mappings. Targets are all values of the model's short-number-to-number map, whether mapped
     * or not.
     */
    protected Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        QFilter schemeQf = new QFilter("scheme", "=", id);
        // 获取映射关系
        QFilter typeQf = new QFilter("mappedtype", "in", new String[]{DimMappTypeEnum.COMBO.getCode(), DimMappTypeEnum.SIMPLE.getCode(), DimMappTypeEnum.SPECIAL.getCode()});
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension",
                new QFilter[]{schemeQf,typeQf},"mappedtype asc");

        Set<String> srcDim = new HashSet<>(16);

        for (DynamicObject dynamicObject : load) {
            if (DimMappTypeEnum.SIMPLE.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getString("number"), srcDim);
            } else if (DimMappTypeEnum.COMBO.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            } else if (DimMappTypeEnum.SPECIAL.getCode().equals(dynamicObject.getString("mappedtype")) && DIIntegrationUtil.getSpecialMappingStatus(id)) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            }
        }
        // 获取维度短编码 到维度编码的映射
        Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));

        return Pair.onePair(srcDim, dimMap.values());
    }

    /**
     * Collects the source-dimension ids of the entries, loads their bcm_isbaseentlist records and
     * adds each record's number lowercased.
     */
    private void fillDimMap(DynamicObjectCollection isdimmapsrcentry,Set<String> srcDim){
        Set<Long> srcdimensionIdSet= new HashSet<>();

        for(DynamicObject targentry: isdimmapsrcentry){
            srcdimensionIdSet.add(targentry.getLong("srcdimension_id"));
        }
        DynamicObject[] bases = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number,name",
                new QFilter[]{new QFilter("id", "in", srcdimensionIdSet)});

        for (DynamicObject dim : bases) {
            srcDim.add(dim.getString("number").toLowerCase());
        }
    }

    /**
     * Expects target-src1,src2: for ENT-ORG,DEPT it adds org and dept, and the target part is
     * ignored.
     */
    private void fillDimMap(String number,Set<String> srcDim){
        String[] numbers = number.split("-");
        String[] srcNumbers = numbers[1].split(",");
        for (String srcNumber : srcNumbers) {
            srcDim.add(srcNumber.toLowerCase());
        }
    }

    /**
     * For ENT-ORG,DEPT where ENT is a dimension number of modelNum, adds org and dept as sources
     * and ENT as a target. Otherwise only ENT goes into extendMembers and the sources are dropped.
     */
    protected void fillDimMap(String number,Set<String> srcDim,Set<String> targetDim){
        String[] numbers = number.split("-");
        String target = numbers[0];
        if(MemberReader.getDimensionShortNumber2NumberMap(modelNum).containsValue(target)){
            String[] srcNumbers = numbers[1].split(",");
            for(String srcNumber : srcNumbers){
                srcDim.add(srcNumber.toLowerCase());
            }
            targetDim.add(target);
        }else {
            extendMembers.add(target);
        }
    }
}
