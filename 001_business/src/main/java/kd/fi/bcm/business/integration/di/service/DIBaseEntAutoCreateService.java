/*
 * Seeds the bcm_isbaseentlist records of an integration scheme from the scheme's data source.
 * excute stops early when records already exist, or when DIExtendDim4SchemeService handles an
 * extension-table scheme. Otherwise it picks a source by datasrctype: a service object's
 * properties, a database table's columns, a model's dimensions, or a fixed list for report push.
 * Each item becomes an unsaved record, and all of them are saved in one call. Every record carries
 * the scheme id given to the constructor and is marked issys.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class DIBaseEntAutoCreateService {

    /**
     * Scheme whose records are created; createDy also writes it into each new record.
     */
    private long schemeId;

    public DIBaseEntAutoCreateService(long schemeId) {
        this.schemeId = schemeId;
    }

    public void excute(){
        // 查询系统已创建的数据
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        // Any existing record for the scheme ends the run, so records are seeded once and never
        // merged with new ones.
        if (QueryServiceHelper.exists("bcm_isbaseentlist",qFilter.toArray())){
            return;
        }

        DynamicObject query = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");

        if(query!=null){

            String dataSrcType = query.getString("datasrctype");
            String extendstable = query.getString("extendstable");

            // Because && short-circuits, the extension service runs only if the first three
            // conditions hold. If it returns false, the normal path below still runs.
            if(query.getDynamicObject("extendsmodel")!=null&&DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)&& StringUtils.isNotEmpty(extendstable)&&new DIExtendDim4SchemeService(query).excute()) {
                return;
            }

            List<DynamicObject> list= new ArrayList<>(10);

            if(query.get("sourceobj")!=null&&DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)){

                long srcObj = query.getLong("sourceobj.id");
                DynamicObject src = BusinessDataServiceHelper.loadSingle(srcObj, "isc_metadata_schema", "group,prop_entryentity.prop_name,prop_entryentity.prop_label");
                DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");

                // Property name and label are both lowercased with the English locale, so record
                // numbers do not depend on the server's default locale.
                prop_entryentity.forEach(p->
                        list.add(createDy(p.getString("prop_name").toLowerCase(Locale.ENGLISH),p.getString("prop_label").toLowerCase(Locale.ENGLISH)))
                );

            }else if(DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)){

                // The table counts as present under its own name or with a $0 suffix, compared
                // without case. Columns are still read under the lowercased base name, and each
                // column name serves as both number and name.
                if(StringUtils.isNotEmpty(extendstable) && DB.getTables(BCMConstant.DBROUTE).stream().anyMatch(e-> e.equalsIgnoreCase(extendstable) || e.equalsIgnoreCase(extendstable+"$0"))){
                    List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, extendstable.toLowerCase(Locale.ENGLISH));
                    columnNames.forEach(e-> list.add(createDy(e.toLowerCase(Locale.ENGLISH),e.toLowerCase(Locale.ENGLISH))));
                }
            }else if(DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)){

                // Needs the scheme to have a modelconfig record; its modelnum selects the model
                // whose dimensions are listed.
                getModelAdptorBaseList(list,query.getDynamicObject("modelconfig"));

            }else if(DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)){

                getEASReportPushBaseList(list,schemeId);
            }

            // With an unmatched source type or nothing found, nothing is saved and the scheme
            // stays unseeded, so a later run tries again.
            if(!list.isEmpty()){
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }

        }
    }

    private void getModelAdptorBaseList(List<DynamicObject> list,DynamicObject dynamicObject){
        String number = dynamicObject.getString("modelnum");
        Long modelId = MemberReader.findModelIdByShowNum(number);
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        for (Map.Entry<String, String> map : dimMap.entrySet()) {
            // The lowercased dimension number becomes the record number, and the dimension name is
            // kept as given.
            list.add(createDy(map.getKey().toLowerCase(), map.getValue()));
        }
    }

    /**
     * Unlike createDy, these records take entitynumber from the preset table and a localized name.
     */
    private void getEASReportPushBaseList(List<DynamicObject> list,long schemeId){
        //number: 编码、name：名称、entitynumber: 维度编码
        String[][] preData = initPreData();

        boolean isTrue = true;
        for (int i = 0; i < preData.length; i++) {
            String[] row = preData[i];
            DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            basedataList.set("number", row[0]);
            basedataList.set("name", new LocaleString(row[1]));
            basedataList.set("entitynumber", row[2]);
            basedataList.set("scheme", schemeId);
            basedataList.set("issys", isTrue);
            basedataList.set("creator", RequestContext.get().getUserId());
            basedataList.set("createtime", new Date());
            list.add(basedataList);
        }

    }

    /**
     * Each row is number, localized display name and entity number, and each of the ten rows
     * becomes one record.
     */
    private String[][] initPreData(){
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "ds_orgunit"},
                {"ReportItem", ResManager.loadKDString("报表项目", "IProduct_9", "fi-bcm-business", new Object[0]), "ds_rptitem"},
                {"Reportperiod",ResManager.loadKDString("报表周期", "IProduct_10", "fi-bcm-business", new Object[0]), "ds_reportperiod"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "ds_fiscalyear"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "ds_fiscalperiod"},
                {"ReportType",ResManager.loadKDString("报表类型", "IProduct_11", "fi-bcm-business", new Object[0]), "ds_reporttype"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "ds_currency"},
                {"DataElement", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "ds_dataelement"},
                {"Customer", ResManager.loadKDString("客户", "IProduct_12", "fi-bcm-business", new Object[0]),  "ds_customer"},
                {"Supplier", ResManager.loadKDString("供应商", "IProduct_13", "fi-bcm-business", new Object[0]), "ds_supplier"}};
    }

    /**
     * Builds an unsaved record with an empty entitynumber, the current request's user as creator
     * and the current server time. excute saves the collected records.
     */
    private DynamicObject createDy(String number,String name){
        DynamicObject newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));
        newDy.set("number", number);
        newDy.set("name", name);
        newDy.set("scheme", schemeId);
        newDy.set("issys", true);
        newDy.set("entitynumber", null);
        newDy.set("creator", RequestContext.get().getUserId());
        newDy.set("createtime", TimeServiceHelper.now());
        return newDy;
    }
}
