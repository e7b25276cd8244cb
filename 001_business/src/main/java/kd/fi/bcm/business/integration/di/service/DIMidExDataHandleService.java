/*
 * Derives the dimension columns and extended members of a scheme's simple and fixed-value mappings
 * and builds the compare table's DDL from them. getMappingDim reads the scheme's bcm_isdimmap
 * rows, fills source and target dimension sets, and adds fixed-value targets that are not
 * dimension numbers to the inherited extendMembers set. getCopyTableDdl then emits varchar columns
 * for both dimension sets and one typed _sum column per extended member, so it depends on
 * getMappingDim having run first on this instance, with scheme and impTablePkType set.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

public class DIMidExDataHandleService extends DIMidDataHandleService{


    @Override
    protected Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {

        QFilter schemeQf = new QFilter("scheme", "=", id);
        QFilter typeQf = new QFilter("mappedtype", "in", new String[]{"5", "2"});
        // 5传固定值 2 简单映射
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap",
                "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension",
                new QFilter[]{schemeQf,typeQf}, "mappedtype asc");

        Set<String> srcDim = new HashSet<>(16);
        Set<String> targetDim = new HashSet<>(16);

        // A fixed-value number found among these map values is a genuine target dimension; every
        // other number counts as an extended member.
        Map<String, String> dimNumMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);

        for (DynamicObject obj : load) {
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(obj.getString("mappedtype"))) {
                String target = obj.getString("number");
                if (dimNumMap.containsValue(target)) {
                    targetDim.add(target);
                } else {
                    // Stored in shared instance state, not in the returned pair, for
                    // getCopyTableDdl to pick up.
                    extendMembers.add(target);
                }
            } else if (DimMappTypeEnum.SIMPLE.getCode().equals(obj.getString("mappedtype"))) {
                fillDimMap(obj.getString("number"), srcDim, targetDim);
            }
        }
        return Pair.onePair(srcDim, targetDim);
    }

    @Override
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType,
        String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);
        buildSql(sbCompare, "fidnew", "bigint");
        for (String srcDim : mappingDim.p1) {
            // Suffixes keep sides apart: dimension ENT yields fENT_s as a source and fENT_t as a
            // target.
            buildSql(sbCompare, "f" + srcDim + "_s", "varchar(100)");
        }
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, "f" + targetDim + "_t", "varchar(100)");
        }

        DIExtendDim4SchemeService service = new DIExtendDim4SchemeService(scheme);
        Map<String, Tuple<String, String, Long>> fieldNumber2Name_DT_ID = service.getFieldNumber2Name_DT_ID();
        for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()){
            String fileId = entry.getKey();
            // Extended members alone get a column here; the tuple's second element chooses
            // varchar, decimal or datetime, and any other type is skipped.
            if(extendMembers.contains(fileId)){
                String dataType = entry.getValue().p2;
                if(dataType.equals(DataTypeEnum.TXT.getOIndex())){
                    buildSql(sbCompare, "f" + fileId +"_sum", "varchar(200)");
                }else if(dataType.equals(DataTypeEnum.CURRENCY.getOIndex()) ||
                        dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()) ||
                        dataType.equals(DataTypeEnum.PROPORTION.getOIndex()) ||
                        dataType.equals(DataTypeEnum.DEFAULT.getOIndex())){
                    buildSql(sbCompare, "f" + fileId +"_sum", "decimal(38,20)");
                }else if(dataType.equals(DataTypeEnum.DATETP.getOIndex())){
                    buildSql(sbCompare, "f" + fileId +"_sum", "datetime");
                }
            }
        }

        // 日志表衍生的字段;
        buildSql(sbCompare, "ftraceid", "bigint");
        buildSql(sbCompare, "fexecuteid", "bigint");
        buildSql(sbCompare, "fimpid", impTablePkType);
        buildSql(sbCompare, "fmsg", "nvarchar(2000)");
        buildSql(sbCompare, "fmatchingstatus", "char(1)");
        buildSql(sbCompare, "folapstatus", "char(1)");
        // The final buildSql call leaves one trailing character, which becomes the closing
        // parenthesis here.
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");

        String pkSql = buildPkSql(tableName, "fidnew");

        return Pair.onePair(sbCompare.toString(), pkSql);
    }
}
