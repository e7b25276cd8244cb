/*
 * Produces the text for a report-info module as the configured prefix followed by one report value
 * chosen by specialMap's rptInfoNumber. createReportInfo checks that the report and the specialMap
 * exist, then appends either a formatted date, the default entity's name or number, or the report
 * creator's name. For the date, getDateStr looks up the default period's month and day in the
 * model's period tree, clamps the day with getLastday, and substitutes year, month, quarter and
 * day tokens into a pattern. Validation failures come back as dataResultFail results rather than
 * exceptions.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.rptformula.RptDateFormula;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**************************
 * 计算引擎
 * 我的报表信息取数
 *************************/

public class ReportInfoCalculate {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportInfoCalculate.class);

    /**
     * dimDefaultMemberMap is keyed by dimension number, and each value is a map holding that
     * member's "number" and "name". The result is a success wrapper around {"text": ...}.
     */
    public static JSONObject createReportInfo(Long dmModelId, Long reportId, Map<String, Map> dimDefaultMemberMap, JSONObject moduleProperties) {
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        // The report row is fetched only to confirm it exists and to read creator.name for the
        // modifyname option.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,createtime,creator.name", new QFilter("id", "=", reportId).toArray());
        //报表已空
        if (report == null) {
            msg = String.format(ResManager.loadKDString("%s:我的报告信息不存在。", "ModuleDataGeneralHelper_5", "fi-bcm-formplugin", new Object[0]), moduleName);
            return CalculateHelper.dataResultFail(msg);
        }
        // Without a specialMap there is no prefix or info setting to read, so the call fails with
        // a message naming the module.
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        if (specialMap == null) {
            msg = String.format(ResManager.loadKDString("%s:无编报信息的核心节点数据，请重新操作报表切片保存。", "ModuleDataGeneralHelper_6", "fi-bcm-formplugin", new Object[0]), moduleName);
            return CalculateHelper.dataResultFail(msg);
        }
        StringBuilder strText = new StringBuilder();
        String rptPrefix = specialMap.getString("rptPrefix");
        if (!StringUtils.isEmpty(rptPrefix)) {
            strText.append(rptPrefix);
        }
        // Only four rptInfoNumber values append anything; any other value leaves just the prefix.
        String rptInfoNumber = specialMap.getString("rptInfoNumber");
        if (!StringUtils.isEmpty(rptInfoNumber)) {
            if (rptInfoNumber.equals("modifytime")) { //取报告修改日期时，有特殊格式
                // A missing date pattern falls back to "YYYYMMDD".
                String rptDateFormatNumber = (specialMap.get("rptDateFormatNumber") == null) ? "" : specialMap.get("rptDateFormatNumber").toString();
                if (StringUtils.isEmpty(rptDateFormatNumber)) {
                    rptDateFormatNumber = "YYYYMMDD";
                }
                String format = "";
                try {
                    // An absent Year or Period default member becomes an empty number, which
                    // getDateStr rejects; its KDBizException is turned into a failure result
                    // below.
                    String yearNumber = (dimDefaultMemberMap.get(SysDimensionEnum.Year.getNumber()) == null) ? "" : dimDefaultMemberMap.get(SysDimensionEnum.Year.getNumber()).get("number").toString();
                    String periodNumber = (dimDefaultMemberMap.get(SysDimensionEnum.Period.getNumber()) == null) ? "" : dimDefaultMemberMap.get(SysDimensionEnum.Period.getNumber()).get("number").toString();
                    format = getDateStr(dmModelId, moduleName, rptDateFormatNumber, yearNumber, periodNumber);
                } catch (KDBizException kEx) {
                    return CalculateHelper.dataResultFail(kEx.getMessage());
                }
                if (!StringUtils.isEmpty(format)) {
                    strText.append(format);
                }
            } else if (rptInfoNumber.equals("entity.name")) { //主体名称，默认主体
                String entityName = (dimDefaultMemberMap.get(SysDimensionEnum.Entity.getNumber()) == null) ? "" : dimDefaultMemberMap.get(SysDimensionEnum.Entity.getNumber()).get("name").toString();
                if (!StringUtils.isEmpty(entityName)) {
                    strText.append(entityName);
                }
            } else if (rptInfoNumber.equals("entity.number")) { //主体编码，默认主体
                String entityNumber = (dimDefaultMemberMap.get(SysDimensionEnum.Entity.getNumber()) == null) ? "" : dimDefaultMemberMap.get(SysDimensionEnum.Entity.getNumber()).get("number").toString();
                if (!StringUtils.isEmpty(entityNumber)) {
                    strText.append(entityNumber);
                }
            } else if (rptInfoNumber.equals("modifyname")) { //修改人名称
                // The modifyname option appends the creator's name read from the report row, and
                // nothing if it is null.
                if (report.get("creator.name") != null) {
                    strText.append(report.get("creator.name").toString());
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("text", strText.toString());
        return CalculateHelper.dataResultSuccess(result);
    }

    /**
     * Throws KDBizException when the year or period number is empty, the period is not found in
     * the model, or both month and day are zero. Otherwise it returns the pattern with its tokens
     * replaced.
     */
    private static String getDateStr(Long modelId, String moduleName, String dateFormat, String yearNumber, String periodNumber) {
        String msg = "";
        String result = "";
        if (kd.bos.util.StringUtils.isEmpty(yearNumber)) {
            msg = String.format(ResManager.loadKDString("%s:财年参数不合法。", "ModuleDataGeneralHelper_14", "fi-bcm-formplugin", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        if (kd.bos.util.StringUtils.isEmpty(periodNumber)) {
            msg = String.format(ResManager.loadKDString("%s:期间参数不合法。", "ModuleDataGeneralHelper_13", "fi-bcm-formplugin", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        QFilter modelFilter = new QFilter("model.id", "=", modelId); //当前模型
        QFilter numberFilter = new QFilter("number", "=", periodNumber); //当前期间

        // The period member is matched by number within the current model and loaded through the
        // cache; only expmonth and expday are used.
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, expday, expmonth", new QFilter[]{numberFilter, modelFilter});
        if (periodDy == null) {
            msg = String.format(ResManager.loadKDString("%s:期间参数不合法。", "ModuleDataGeneralHelper_13", "fi-bcm-formplugin", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        Integer expmonth = periodDy.getInt("expmonth");
        Integer expday = periodDy.getInt("expday");
        // The day is capped at the value getLastday returns for this year and month, so an expday
        // beyond it is replaced by that value.
        int lastDay = getLastday(yearNumber, expmonth, expday);
        expday = expday < lastDay ? expday : lastDay;
        if (expmonth == 0 && expday == 0) {
            msg = String.format(ResManager.loadKDString("%s:期间参数不合法。", "ModuleDataGeneralHelper_13", "fi-bcm-formplugin", new Object[0]), moduleName);
            throw new KDBizException(msg);
        }
        result = dateFormat;
        // The "FY" prefix is stripped from the year; if the pattern holds "YYYY", any "yyyy" in it
        // is not replaced.
        if (dateFormat.contains("YYYY")) {
            result = dateFormat.replace("YYYY", yearNumber.replace("FY", ""));
        } else if (dateFormat.contains("yyyy")) {
            result = dateFormat.replace("yyyy", yearNumber.replace("FY", ""));
        }
        //替换月
        if (dateFormat.contains("MM")) {
            // Month, quarter and day are zero-padded to two digits, e.g. expmonth 3 becomes "03".
            result = result.replace("MM", (expmonth < 10) ? ("0" + expmonth) : Integer.toString(expmonth));
        }
        //替换季
        if (dateFormat.contains("Q") && expmonth != 0) {
            int periodNum = 0;
            // The quarter is ceil(month / 3), e.g. month 5 gives 2, and months above 12 give 4; a
            // period number containing "Q_Q", such as "Q_Q3", overrides this with the digits after
            // it.
            periodNum = expmonth > 12 ? 4 : (int) (Math.ceil(expmonth / 3.0));
            if (periodNumber.contains("Q_Q")) {
                periodNum = Integer.parseInt(periodNumber.replace("Q_Q", "").trim());
            }
            result = result.replace("Q", (periodNum < 10) ? ("0" + periodNum) : Integer.toString(periodNum));
        }
        //替换日
        if (dateFormat.contains("DD")) {
            // Every "DD" in the pattern is replaced with the clamped day.
            result = result.replace("DD", (expday < 10) ? ("0" + expday) : Integer.toString(expday));
        }

        return result;
    }

    /**
     * 给定年份和期间，获取最大日期
     */
    private static Integer getLastday(String yearNumber, int expmonth, int expday) {

        // The year is parsed as an integer after removing "FY", and a non-numeric remainder throws
        // NumberFormatException. expmonth - 1 is passed as the month argument.
        return RptDateFormula.getLastDay(Integer.parseInt(yearNumber.replace("FY", "")), expmonth - 1, expday);
    }
}
