/*
 * Lets the user map each area address to one dimension member and returns that mapping to the
 * calling form. On creation the entry grid gets one row per passed-in address, prefilled from the
 * passed-in mapping. The select button opens a single-member F7 whose pick arrives in
 * closedCallBack, while the reset button and the donothing operation clear members. The OK button
 * builds a JSON result keyed by area, rejects duplicate members, returns it to the parent and
 * closes the view. Opening the F7 and receiving its pick both rely on the grid's selected row.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.strategy.FarModelStrategy;
import kd.fi.bcm.business.faranalysis.strategy.IFarModel;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

public class AnalysisMapMappingPlugin extends AbstractBaseDMFormPlugin {

    /**
     * Keys of the entry grid and its row fields; each row holds one area plus the id, number and
     * name of the member mapped to it.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String AREA = "area";
    private static final String MEMBER_ID = "member_id";
    private static final String MEMBER_NUMBER = "member_number";
    private static final String MEMBER_NAME = "member_name";
    private static final String SINGLE_MEMBER_F7 = "singleMemberF7";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller passes the existing mapping keyed by area text and the list of areas; each
        // area becomes exactly one row, in the order of the address array.
        Map<String,JSONObject> map = (Map<String,JSONObject>) getFormCustomParam("mapping");
        JSONArray address = (JSONArray) getFormCustomParam("address");
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        // Rows are rebuilt from scratch so the grid shows only the areas passed in this time.
        entryEntities.clear();

        for (Object curAddress : address) {
           DynamicObject entryEntity = entryEntities.addNew();
           entryEntity.set(AREA,curAddress.toString());
           // Areas with no key in the mapping keep empty member fields; an area found in the
           // mapping is prefilled with that entry's id, name and number as strings.
           if(map.containsKey(curAddress.toString())){
               JSONObject jsonObject = map.get(curAddress.toString());
               entryEntity.set(MEMBER_ID,jsonObject.getString("id"));
               entryEntity.set(MEMBER_NAME,jsonObject.getString("name"));
               entryEntity.set(MEMBER_NUMBER,jsonObject.getString("number"));

           }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_select_member","btn_reset_all","btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case "btn_select_member":
                EntryGrid entryentity = (EntryGrid) this.getControl("ENTRYENTITY");
                int[] selectRows = entryentity.getSelectRows();
                // The F7 pick is later written into the selected row by closedCallBack, so exactly
                // one row must be selected; with no rows or several rows selected, only a tip is
                // shown.
                if(selectRows == null || selectRows.length != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "AnalysisMapMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                openF7();
                break;
            case "btn_reset_all":
                clearMember();
                break;
            case "btn_ok":
                buildResultToVue();
                break;
        }
    }

    private void buildResultToVue() {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(ENTRYENTITY);
        // Collects the member ids of rows whose id passes LongUtil.isvalidLong; rows without such
        // an id are left out here but still appear in the full result below.
        List<Long> lists = entryEntities.stream().filter(dy->LongUtil.isvalidLong(dy.getLong(MEMBER_ID))).map(dy->dy.getLong(MEMBER_ID)).collect(Collectors.toList());
        Map<String,JSONObject> map = Maps.newHashMap();
        JSONObject returnValue = new JSONObject();
        returnValue.put("mappingDim",getFormCustomParam("dimNumber"));
        JSONObject emptyJson = new JSONObject();
        //全部清空
        if(CollectionUtils.isEmpty(lists)){
            // When no row has a valid member, every area is returned with one shared empty JSON
            // object.
            for (DynamicObject entryEntity : entryEntities){
                map.put(entryEntity.getString(AREA),emptyJson);
            }
            returnValue.put("data",map);
            this.getView().returnDataToParent(returnValue);
            this.getView().close();
            return;
        }
        //判断是否重复
        Set<Long> sets = new HashSet<>(lists);
        // A smaller set than list means two rows share a member: ids [5, 5] give a set of size 1,
        // so an error is raised and nothing is returned.
        if(!Objects.equals(lists.size(),sets.size())){
            throw new KDBizException(ResManager.loadKDString("存在相同维度成员,请重新选择。", "AnalysisMapMappingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        // Every row goes into the result, including rows whose member fields are empty.
        for (DynamicObject entryEntity : entryEntities){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",entryEntity.getString(MEMBER_ID));
            jsonObject.put("name",entryEntity.getString(MEMBER_NAME));
            jsonObject.put("number",entryEntity.getString(MEMBER_NUMBER));
            map.put(entryEntity.getString(AREA),jsonObject);
        }
        // The result has the shape {mappingDim: the dimNumber param, data: {area: {id, name,
        // number}}}.
        returnValue.put("data",map);
        this.getView().returnDataToParent(returnValue);
        this.getView().close();
    }

    private void openF7(){
        Long modelId = (Long)getFormCustomParam("modelId");
        DynamicObject model = DMDataReader.getModel(modelId);
        // The model type chooses the FAR model strategy, which resolves the dimension id from the
        // caller's dimension number; the F7 is then built for that model and dimension.
        int modelType = model.getInt("modeltype");
        // 获取维度ID
        IFarModel strategy = FarModelStrategy.getStrategy(DisModelTypeEnum.getEnumByType(String.valueOf(modelType)));
        Long dimId = strategy.getDimId(modelId,(String)getFormCustomParam("dimNumber"));
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(),this.getModel(),modelId, dimId, SINGLE_MEMBER_F7, null, false, SingleF7TypeEnum.COMMON, false,modelType);
        // Naming this class as callback routes the chosen member back to closedCallBack.
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayProp("name");
        f7.addBeforeF7SelectListener(this);
        f7.click();
    }

    private void clearMember(){
        // Clears the member of every row but keeps the areas, so the grid still lists all
        // addresses.
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject dynamicObject : entryEntities){
            dynamicObject.set(MEMBER_ID,null);
            dynamicObject.set(MEMBER_NAME,null);
            dynamicObject.set(MEMBER_NUMBER,null);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // A null return leaves the grid unchanged.
        if(Objects.isNull(returnData)){
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
        EntryGrid entryentity = (EntryGrid) this.getControl(ENTRYENTITY);
        // Writes into the first selected row, the one checked when the select button was clicked;
        // the id is stored here as a long, whereas afterCreateNewData sets it from a string.
        int selectRows = entryentity.getSelectRows()[0];
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(ENTRYENTITY);
        DynamicObject dy = entryEntities.get(selectRows);
        dy.set(MEMBER_ID,dynamicObject.getLong("id"));
        dy.set(MEMBER_NAME,dynamicObject.getString("name"));
        dy.set(MEMBER_NUMBER,dynamicObject.getString("number"));
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the donothing operation clears a member; any other operation passes through
        // untouched.
        if(!args.getOperateKey().equals("donothing"))   {
            return ;
        }
        EntryGrid entryentity = (EntryGrid) this.getControl("ENTRYENTITY");
        // Clears just the first selected row, leaving the members of other rows as they are.
        int selectRows = entryentity.getSelectRows()[0];
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(ENTRYENTITY);
        DynamicObject dynamicObject = dynamicObjectCollection.get(selectRows);
        dynamicObject.set(MEMBER_ID,null);
        dynamicObject.set(MEMBER_NAME,null);
        dynamicObject.set(MEMBER_NUMBER,null);
        this.getView().updateView(ENTRYENTITY);
    }
}
