/*
 * Resolves the parameter values for one analysis dataset from a JSON request: the request is read
 * into AnalysisData, then the values in the inherited varParams and dimMembers maps are
 * overwritten in layers. Variables take page values, then the dataset's own settings, then chart
 * series settings. Dimensions take model defaults, then page dimensions, then dataset settings,
 * then chart settings. Each later layer overwrites earlier ones, and every write made in this
 * class touches only keys already present in those maps.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.faranalysis.DimDefaultValueHelper;
import kd.fi.bcm.business.faranalysis.calculate.CalculateHelper;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.AnalysisData;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分析模型：数据集
 */
public class AnalysisDataSetCalculate extends DataSetCalculate {

    /**
     * Marker compared with ParamData.getIsDim: "1" means a dimension entry keyed by short number
     * and set from a member number, and anything else means a variable keyed by number. Inside
     * chartHandler, the boolean parameter of the same name hides this field.
     */
    private static final String isDim = "1";

    private AnalysisData data;


    /**
     * Unknown JSON properties are ignored, but any failure to read the request becomes a business
     * exception with a localized message. chapterId must be set before buildParam, because
     * varHandler reads it.
     */
    public AnalysisDataSetCalculate(Long dataSetId,
                                    JSONObject jsonObject) {
        super(dataSetId);
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try{
            data = objectMapper.readValue(jsonObject.toJSONString(), AnalysisData.class);
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("数据集参数异常。","AnalysisDataSetCalculate1","fi-bcm-business",new Object[0]));
        }
        chapterId = data.getChapterId();
        buildParam();
    }


    private void buildParam(){
        //变量处理
        varHandler();
        //维度处理
        dimHandler();
    }


    private void varHandler(){
        if(this.varParams.isEmpty()){
            return;
        }
        // Uses the request's chapter id when it is valid, and otherwise the chapter id stored on
        // the dataset record.
        Long id = LongUtil.isvalidLong(chapterId)?chapterId.longValue():ds.getLong("chapterId");
        dbHandler(id);
        pageVarHandler();
        //2. 数据集添加创建者设置
        buildModifyParams(data.getItem().getDataset().getVarParams(),this.varParams,false);
        //3. 图表系列变量处理
        chartHandler(this.varParams,false);
    }


    private void dimHandler(){
        if(dimMembers.isEmpty()){
            return;
        }
        //1. 数据集默认参数
        this.buildDefaultParams(dimMembers);

        //2. 页面维度设置
        if(Objects.nonNull(data.getQueryConfig())){
            buildDimPageParams(data.getQueryConfig().getDimList(),this.dimMembers);
        }

        //2. 数据集添加创建者设置
        buildModifyParams(data.getItem().getDataset().getDimParams(),this.dimMembers,false);
        //3. 图表的系列维度处理
        chartHandler(this.dimMembers,true);
    }


    /**
     * Every existing dimension key is replaced by its default member for the record's discmodel
     * under the CM model type, discarding any prior value.
     */
    private void buildDefaultParams(Map<String, Object> dimMembers) {
        for (String key : dimMembers.keySet()) {
            dimMembers.put(key, DimDefaultValueHelper.getDefaultValue(key, ds.getLong("discmodel"), DisModelTypeEnum.CM).getDefaultValue());
        }
    }


    private void chartHandler(Map<String,Object> params, boolean isDim){
        // Chart settings are skipped only when the flag is exactly false; a null flag still lets
        // them apply.
        if(Objects.equals(this.data.getItem().getC().getChartParameters(),false)){
            return;
        }
        if(Objects.isNull(data.getItem().getC().getQueryConfig())){
            return;
        }
        if(isDim){
            buildModifyParams(data.getItem().getC().getQueryConfig().getDimList(),params,true);
        }else{
            buildModifyParams(data.getItem().getC().getQueryConfig().getVarList(),params,true);
        }

    }

    /**
     * With isReset true, an entry overwrites only when its isRest is "YES", ignoring case; entries
     * with a null member number or an empty modify value never write. For example, a variable
     * entry with number "v1", modify value "10" and isRest "no" sets v1 in the dataset layer but
     * not in the chart layer.
     */
    private void buildModifyParams(List<ParamData> paramDatas,
                                   Map<String, Object> params,boolean isReset){
        if(CollectionUtils.isEmpty(paramDatas)){
            return;
        }
        for(ParamData param:paramDatas){
            if(Objects.equals(param.getIsDim(),isDim)){
                if(params.containsKey(param.getShortNumber())){
                    if(Objects.nonNull(param.getMember()) && Objects.nonNull(param.getMember().getNumber())){
                        if(isReset){
                            if("YES".equalsIgnoreCase(param.getIsRest())){
                                params.put(param.getShortNumber(), param.getMember().getNumber());
                            }
                        }else{
                            params.put(param.getShortNumber(), param.getMember().getNumber());
                        }

                    }
                }
            }else{
                if(params.containsKey(param.getNumber())){
                    if(StringUtils.isNotEmpty(param.getModifyvalue())){
                        if(isReset){
                            if("YES".equalsIgnoreCase(param.getIsRest())){
                                params.put(param.getNumber(),param.getModifyvalue());
                            }
                        }else{
                            params.put(param.getNumber(),param.getModifyvalue());
                        }
                    }
                }
            }
        }
    }

    private void pageVarHandler(){
        if(Objects.isNull(data.getQueryConfig())){
            return;
        }
        // Page variables are taken from the page dimension list, as the entries not marked "1".
        List<ParamData> varList = data.getQueryConfig().getDimList().stream().filter(param->!Objects.equals("1",param.getIsDim())).collect(Collectors.toList());
        buildPageParams(varList,this.varParams);
    }


    private void buildPageParams(List<ParamData> paramDatas,
                                 Map<String, Object> params){
        if(CollectionUtils.isEmpty(paramDatas)){
            return;
        }
        for(ParamData param:paramDatas){
            if(params.containsKey(param.getNumber())){
                // Dimension-typed variables take the selected member number and stay unchanged
                // when no member is chosen; any other type takes the default value as it is, even
                // when that is null.
                if(Objects.equals(Integer.valueOf(VariableTypeEnum.DIM.getCode()),param.getValuetype())){
                    if(Objects.nonNull(param.getMember())){
                        params.put(param.getNumber(),param.getMember().getNumber());
                    }
                } else {
                    params.put(param.getNumber(),param.getDefaultvalue());
                }
            }
        }
    }


    private void buildDimPageParams(List<ParamData> paramDatas,
                                    Map<String, Object> dimMembers){
        if(CollectionUtils.isEmpty(paramDatas)){
            return;
        }
        for(ParamData param:paramDatas){
            // Only entries that CalculateHelper accepts as dimension query settings, and that have
            // a member selected, overwrite a value.
            if(!CalculateHelper.isDimQueryConfig(param)){
                continue;
            }
            if(dimMembers.containsKey(param.getShortNumber()) && Objects.nonNull(param.getMember())){
                dimMembers.put(param.getShortNumber(), param.getMember().getNumber());
            }
        }
    }




}
