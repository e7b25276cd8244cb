/*
 * Builds a report-slice table for a disclosure module and returns it as a calculation result. The
 * module's reportSection node and the component record it links to are checked first. If either is
 * missing, the method returns a failure result that names the module. Default dimension members
 * are then merged with the slice's own members into one key map, and the template data for that
 * map is exported as Excel bytes. Those bytes are converted into a Word table node and serialized
 * into the success result.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;

public class ReportSectionCalculate {


    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportSectionCalculate.class);


    /**
     * dimDefaultMemberMap is keyed by dimension number; each value must hold non-null "id" and
     * "number" entries or the merge loop below throws.
     */
    public JSONObject createReportSection(Long dmModelId, Map<String,Map> dimDefaultMemberMap, JSONObject moduleProperties){
        String msg = "";

        //模板名称
        String moduleName =  moduleProperties.getString("name");

        //初始节点数据
        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        if (reportSection == null) {
            msg = String.format(ResManager.loadKDString("%s:无报表切片的核心节点数据，请重新操作报表切片保存。", "ModuleDataGeneralHelper_2", "fi-bcm-formplugin" , new Object[0]), moduleName);
            return CalculateHelper.dataResultFail(msg);
        }
        String componentId = DisclosureJsonHelper.getValue(moduleProperties,"specialMap","componentId","");
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info",
                "id,template.templatetype,template.id,selectedarea",
                new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        // When no component row matches the id read from specialMap, the module fails with an
        // invalid-link message.
        if (component == null) {
            msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。", "ModuleDataGeneralHelper_3", "fi-bcm-formplugin" , new Object[0]), moduleName);
            return CalculateHelper.dataResultFail(msg);
        }

        //封装维度数据
        Map<String,String> dimMemberMap = new HashMap<>(10);
        // Each dimension contributes two keys, its number plus "Id" and its number plus "Number";
        // a default for dimension Entity yields EntityId and EntityNumber.
        for(Map.Entry<String, Map> item : dimDefaultMemberMap.entrySet()){
            Map itemMap = item.getValue();
            dimMemberMap.put(item.getKey() + "Id", itemMap.get("id").toString());
            dimMemberMap.put(item.getKey() + "Number", itemMap.get("number").toString());
        }

        //初始化报表切片-节点数据
        for (Object dimObject : reportSection.getJSONArray("reportDims")) {
            JSONObject dim = (JSONObject)dimObject;
            if (dim == null) {
                continue;
            }
            String dimNumber = dim.getString("dim_number");
            if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(dim.getString("member_id"))) {
                dimMemberMap.put(dimNumber + "Id", dim.getString("member_id"));
                dimMemberMap.put(dimNumber + "Number", dim.getString("member_number"));
            }
        }

        String selectedarea = "";
        Long templateId = component.getLong("template.id");
        String templateType = component.getString("template.templatetype");
        // Only a template type of "0" takes the component's selected area; any other type, and a
        // selection of "ALL" in any letter case, pass an empty string to the converter.
        if ("0".equals(templateType)) {
            selectedarea = component.getString("selectedarea");
        }
        if ("ALL".equalsIgnoreCase(selectedarea)) {
            selectedarea = "";
        }

        ReportSectionExportService reportSectionExportService = new ReportSectionExportService();
        // The export receives the merged map, so slice overrides decide which members' data fills
        // the template.
        byte[] excelData = reportSectionExportService.getExcelData(dmModelId,templateId,dimMemberMap);


        //获取返回数据
        WordTableNode tableNode = new ReportSectionConvertWord(excelData,selectedarea,moduleProperties).createReportSection();
        JSONObject result = new JSONObject();
        // The list is always empty here; only tableNode carries content, as a JSON string rather
        // than a nested object.
        List<String> list = new ArrayList<>(2);
        result.put("list", list);
        result.put("tableNode", JSON.toJSONString(tableNode));


        return CalculateHelper.dataResultSuccess(result);
    }


}
