/*
 * Reads the confirmed shareholding ratio of a shareholder in an investee company from
 * bcm_dynamicstockratio and fills each formula with it divided by 100. Parameters 0 to 6 hold the
 * change type, fetch type, scenario, year, period, shareholder number and investee number. All
 * shareholder numbers are first resolved to ids in one query. Each formula then gets an ordered
 * set of filters and a single-row query, and the selected scale is stored in kvMap. A final pass
 * fills every formula with a map from its key to that value, which is null when a parameter was
 * rejected or no row matched.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 取投资方对被投资公司的确认持股比例
 */
public class DEspCalculate extends AbstractCalculate<DEspFormula>{

    /**
     * Holds the ratio per formula key between the query loop and the fill-back pass.
     */
    private Map<String,BigDecimal> kvMap = new HashMap<>();
    /**
     * Shareholder number to id, replaced on each execCalculate by getIcMap.
     */
    private Map<String,Long> icMap = new HashMap<>(8);

    @Override
    protected void execCalculate(List<DEspFormula> formulas) {
        int size = formulas.size();
        Long modelId = _ctx.getModelId();
        String modelNumber =  MemberReader.findModelNumberById(modelId);
        Set<String> icSet = new HashSet<>(size);
        Set<String> changeTypeSet = new HashSet<>(8);
        // Parameter 5 of every formula is gathered first, so a single query resolves all
        // shareholders.
        formulas.stream().forEach(s->{
            ParamItem item = s.getParamList().get(0);
            if (!StringUtils.isEmpty(item.toString())) {
                changeTypeSet.add(item.toString());
            }
            icSet.add(s.getParamList().get(5).toString());
        });
        icMap = getIcMap(icSet);
        for (DEspFormula formula : formulas) {
            // Insertion order is kept, so the filters are built in the order the conditions are
            // added.
            LinkedHashMap<String,Object> contionds =new LinkedHashMap<>(8);
            contionds.put("model",modelId);
            IDNumberTreeNode snode = MemberReader.findScenaMemberByNum(modelNumber,
                    formula.getParamList().get(2).toString());
            contionds.put("scenario",snode.getId());
            IDNumberTreeNode ynode = MemberReader.findFyMemberByNum(modelNumber,
                    formula.getParamList().get(3).toString());
            contionds.put("year",ynode.getId());
            IDNumberTreeNode pnode = MemberReader.findPeriodMemberByNum(modelNumber,
                    formula.getParamList().get(4).toString());
            contionds.put("period",pnode.getId());

            // The merge filter is applied only when the context carries an org unit number.
            if(_ctx.getProperty("orgUnitNumber")!=null){
                IDNumberTreeNode onode = MemberReader.findEntityMemberByNum(modelNumber,(String)_ctx.getProperty("orgUnitNumber"));
                contionds.put("merge",onode.getId());
            }
            ParamItem changetypeitem= formula.getParamList().get(0);
            // A rejected formula gets its exception and is skipped, so it has no kvMap entry and
            // is filled with null.
            if(StringUtils.isEmpty(changetypeitem.toString())){
                formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式[%s]变更类型不能为空。", "DEspCalculate_1", "fi-bcm-business", new Object[0]),formula)));
                continue;
            }
            contionds.put("invchangetype.number",formula.getParamList().get(0).toString());

            Object id = icMap.get(formula.getParamList().get(5).toString());
            // A shareholder number absent from bcm_icmembertree for this model has no id here.
            if(id == null){
                formula.setException(
                        new InvalidParamException(
                                String.format(
                                        ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1",
                                                "fi-bcm-business", new Object[0]),6)));
                continue;
            }
            contionds.put("shareholder.number",formula.getParamList().get(5).toString());

            IDNumberTreeNode investnode = MemberReader.findEntityMemberByNum(modelNumber,
                    formula.getParamList().get(6).toString());
            // Compared by reference with the NotFoundTreeNode constant; the investee filter then
            // uses the node's number as found.
            if(IDNumberTreeNode.NotFoundTreeNode == investnode){
                formula.setException(
                        new InvalidParamException(
                                String.format(
                                        ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。", "GetInvPerCalculate_1",
                                                "fi-bcm-business", new Object[0]),7)));
                continue;
            }
            contionds.put("investeecompany.number",investnode.getNumber());

            // Level 2 and status "0" are fixed conditions on every query.
            contionds.put("level",2);
            contionds.put("status","0");

            String fetchType =formula.getParamList().get(1).toString();
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_dynamicstockratio",
                    "confirmopenscale,confirmchangescale,confirmsharescale", getQfilters(contionds));
            if(obj !=null){
                // A fetch type matching none of the three names, compared case-insensitively,
                // leaves the result at zero. The stored scale is divided by 100, so a stored 60
                // becomes 0.6.
                BigDecimal result = BigDecimal.ZERO;
                if(InvFetchType.ConfirmBeginScale.name().equalsIgnoreCase(fetchType)){
                    result = obj.getBigDecimal("confirmopenscale");
                }else if(InvFetchType.ConfirmChangeScale.name().equalsIgnoreCase(fetchType)){
                    result = obj.getBigDecimal("confirmchangescale");
                }else if(InvFetchType.ConfirmEndScale.name().equalsIgnoreCase(fetchType)){
                    result = obj.getBigDecimal("confirmsharescale");
                }
                kvMap.put(formula.getKey(),result.divide(new BigDecimal(100)));
            }
        }

        formulas.forEach(e->{
            Map<String,Object> result = new HashMap<>();
            result.put(e.getKey(),kvMap.get(e.getKey()));
            e.fillBack(result);
        });
    }

    /**
     * Turns each condition into a QFilter: Collection values use "in" and all others use "=". The
     * conditions built in execCalculate are single ids, numbers or strings, so they all become "="
     * filters.
     */
    private QFilter[] getQfilters(LinkedHashMap<String,Object> contionds) {
        ArrayList<QFilter> filters = new ArrayList<>(contionds.size());
        contionds.forEach((k,v)->{
            if(v instanceof Collection){
                filters.add(new QFilter(k,"in",v));
            }else{
                filters.add(new QFilter(k,"=",v));
            }
        });
        return filters.toArray(new QFilter[0]);
    }


    /**
     * Groups the change types with the given numbers, defined in the current model or in model 0,
     * into a map from number to the set of their ids; numbers with no match are absent.
     */
    protected Map<String, Set<Long>> getChangeTypeMap(Collection<String> numbers) {
        QFBuilder qfBuilder = new QFBuilder("number", "in", numbers);
        qfBuilder.and(new QFilter("model", "=", this._ctx.getModelId()).or("model", "=", Long.valueOf(0L)));
        DynamicObjectCollection objs = QueryServiceHelper.query("bcm_invchangetype", "id,number",
                qfBuilder.toArray());
        Map<String, Set<Long>> result = new HashMap<>(objs.size());
        Map<String, List<DynamicObject>> temp = (Map) objs.stream()
                .collect(Collectors.groupingBy((s) -> {
                    return s.getString("number");
                }));
        temp.forEach((k, v) -> {
            result.put(k, (Set) v.stream()
                    .map((s) -> {
                        return s.getLong("id");
                    }).collect(Collectors.toSet()));
        });
        return result;
    }

    /**
     * Maps each given shareholder number in the current model to its id; Collectors.toMap throws
     * IllegalStateException if the query returns the same number twice.
     */
    private Map<String,Long> getIcMap(Collection<String> numbers) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", this._ctx.getModelId());
        qfBuilder.add("number", "in", numbers);
        DynamicObjectCollection objs = QueryServiceHelper.query("bcm_icmembertree",
                "id,number", qfBuilder.toArray());
        Map<String,Long> result = (Map)objs.stream()
                .collect(Collectors.toMap((s) -> {
                    return s.getString("number");
                },(v) -> {
                   return  v.getLong("id");
                }));
        return result == null ?Maps.newHashMap():result ;
    }




    @Override
    protected void initFormula() {

    }
}
