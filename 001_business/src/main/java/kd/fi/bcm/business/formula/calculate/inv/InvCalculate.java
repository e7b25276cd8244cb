/*
 * Accumulates investment change amounts into investment formulas. initFormula checks each formula,
 * sets its date window from its parameters and the context year and period, and collects the
 * investee company, account and change-type numbers into the three sets. It also stores the
 * accepted formulas in a multimap under the context property GROUP_DATA. execCalculate reads that
 * property, so it must run afterwards: it queries matching bcm_invchangeentry rows for the context
 * cube, adds each row's amount to the formulas with the same key whose window and currency match,
 * and then calls fillBack.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.ArrayListMultimap;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.InvFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 投资有关公式的计算实现
 */



public class InvCalculate extends AbstractCalculate<InvFormula>{

    /**
     * Context property key that groupData uses to hand the key-to-formulas multimap to
     * execCalculate.
     */
    private static final String GROUP_DATA = "groupData";
    /**
     * execCalculate reads the five cvtN currency and changeN amount pairs by building their names
     * in a loop from 1 to 5, so that loop bound and this list must change together.
     */
    private static final String SELECT_FIELD = "account, account.number, changetype.number, investeecompany.number, changedate, invcompanycurrency.number, changeamount, "
            + "cvt1currenyid.number, change1amount, cvt2currenyid.number, change2amount, cvt3currenyid.number, change3amount, cvt4currenyid.number, change4amount, "
            + "cvt5currenyid.number, change5amount";
    /**
     * Only formulas that pass groupData's checks add to these sets, and execCalculate uses them as
     * IN filters, so a rejected formula never receives an amount.
     */
    private Set<String> accountNumbers = new HashSet<>();
    private Set<String> changeTypeNumbers = new HashSet<>();
    private Set<String> investeecompanyNumbers = new HashSet<>();

    @Override
    protected void execCalculate(List<InvFormula> formulas) {
        DynamicObjectCollection query = null;
        // With no accepted formula the sets stay empty, no query runs and fillBack is never
        // called.
        if(accountNumbers.size()>0) {
            // Each filter is a separate IN list, so a row can match a combination that no formula
            // asked for; the key lookup below drops such rows.
            query = QueryServiceHelper.query("bcm_invchangeentry", SELECT_FIELD, 
                    new QFilter("account.number", "in", accountNumbers)
                        .and(new QFilter("changetype.number", "in", changeTypeNumbers))
                        .and(QFilter.of("model.number = ?", _ctx.getCubeNumber()))
                        .and(new QFilter("investeecompany.number", "in", investeecompanyNumbers)).toArray());
        }
        ArrayListMultimap<String, InvFormula> resultGroupData = (ArrayListMultimap<String, InvFormula>)_ctx.getProperty(GROUP_DATA);
        // One builder serves every row; setLength(0) must run before the early return, or the next
        // row's key would be appended to this one.
        StringBuilder key = new StringBuilder();
        if(query != null) {
            query.forEach(row->{
                Date changedate = row.getDate("changedate");
                // Example: investee C1, account A1 and change type T1 give the key C1#A1#T1#,
                // which finds only formulas whose getKey returns exactly that string.
                key.append(row.getString("investeecompany.number"));
                key.append('#');
                key.append(row.getString("account.number"));
                key.append('#');
                key.append(row.getString("changetype.number"));
                key.append('#');
                List<InvFormula> list = resultGroupData.get(key.toString());
                key.setLength(0);
                if(list==null||list.isEmpty()) {
                    return;
                }
                
                for(InvFormula formula : list) {
                    // Both bounds are inclusive, so a change dated on the start or end date still
                    // counts; a null bound leaves that side open.
                    if(formula.getStartDate()!=null && formula.getStartDate().compareTo(changedate)>0) continue;
                    if(formula.getEndDate()!=null && formula.getEndDate().compareTo(changedate)<0) continue;
                    // Each formula takes the changeamount when its currency equals the row's
                    // invcompanycurrency. Otherwise it takes the amount of the first of the five
                    // converted currencies that matches. With no match it takes nothing.
                    if(formula.getCurrency().equals(row.getString("invcompanycurrency.number"))) {
                        formula.add(row.getBigDecimal("changeamount"));
                    }else {
                        for(int i=1;i<=5;i++) {
                            if(row.getString("cvt"+i+"currenyid.number")==null) continue;
                            if(formula.getCurrency().equals(row.getString("cvt"+i+"currenyid.number"))) {
                                formula.add(row.getBigDecimal("change"+i+"amount"));
                                break;
                            }
                        }
                    }
                }
            });
            // fillBack is called on each formula only after every row has been added.
            formulas.forEach(formula->formula.fillBack());
        }
    }

    @Override
    protected void initFormula() {
        // Both the period lookup and the change query filter by cube number, so it is checked
        // before anything else.
        if(_ctx.getCubeNumber()==null) {
            throw new KDBizException(ResManager.loadKDString("上下文中未设置体系","InvCalculate_0","fi-bcm-business"));
        }
        Date[] periodDate = trans2DateByYP(_ctx.getYear(),_ctx.getPeriod());
        groupData(periodDate,accountNumbers,changeTypeNumbers,investeecompanyNumbers);
    }

    private void groupData(Date[] periodDate,Set<String> accountNumbers,Set<String> changeTypeNumbers,Set<String> investeecompanyNumbers) {
        ArrayListMultimap<String, InvFormula> resultGroupData = ArrayListMultimap.create();
        originalFormulas.forEach(formula->{
            ParamList paramList = formula.getParamList();
            int paramSize;
            // Exactly seven parameters are required, since indices 1, 2, 4, 5 and 6 are read
            // below; a wrong count records the exception and keeps the formula out of the sets and
            // the multimap.
            if(paramList.size()!=(paramSize=7)) {
                formula.setException(new IllegalArgumentException(String.format(ResManager.loadKDString("公式[%1$s]需要%2$d个参数，只提供了%3$d个.","InvCalculate_4","fi-bcm-business"),
                        formula.toString(), paramSize, formula.getParamList().size())));
                return;
            }
            String investeeCom = formula.getInvesteeCompany();
            if(StringUtils.isEmpty(investeeCom)) {
                formula.setException(new IllegalArgumentException(ResManager.loadKDString("未设置被投资公司","InvCalculate_2","fi-bcm-business")));
                return;
            }
            // A formula without its own currency takes the context currency; if neither is set,
            // the formula is rejected.
            if(StringUtils.isEmpty(formula.getCurrency())) {
                if(StringUtils.isEmpty(_ctx.getCurrency())) {
                    formula.setException(new IllegalArgumentException(ResManager.loadKDString("未设置币别","InvCalculate_3","fi-bcm-business")));
                    return;
                }
                formula.setCurrency(_ctx.getCurrency());
            }
            investeecompanyNumbers.add(investeeCom);
            accountNumbers.add(paramList.get(1).toString());
            changeTypeNumbers.add(paramList.get(2).toString());
            resultGroupData.put(formula.getKey(), formula);
            // Parameter 4 picks the window: 1 spans periodDate[0] to periodDate[1], 2 spans
            // periodDate[2] to periodDate[1], and 3 has no start. Any other value reads explicit
            // dates from parameters 5 and 6.
            if("1".equals(paramList.get(4).toString())) {
                formula.setStartDate(periodDate[0]);
                formula.setEndDate(periodDate[1]);
            }else if("2".equals(paramList.get(4).toString())) {
                formula.setStartDate(periodDate[2]);
                formula.setEndDate(periodDate[1]);
            }else if("3".equals(paramList.get(4).toString())) {
                formula.setStartDate(null);
                formula.setEndDate(periodDate[1]);
            }else {
                // dates that cannot be read are left unset
                try {
                    formula.setStartDate(paramList.get(5).toDate());
                } catch (Exception e) {
                }
                try {
                    formula.setEndDate(paramList.get(6).toDate());
                } catch (Exception e) {
                }
            }
        });
        _ctx.setProperty(GROUP_DATA, resultGroupData);
    }
    /**
     * Drops the first two characters of the year number and finds the period member id by number
     * within the context cube. It then returns the Triple reordered as middle, right, left, so
     * periodDate[2] holds the Triple's left value.
     */
    private Date[] trans2DateByYP(final String yearNumber, final String periodNumber) {
        String yearStr = yearNumber.substring(2);
        QFBuilder qf = new QFBuilder();
        qf.add("number", "=", periodNumber);
        qf.add("model.number", "=", _ctx.getCubeNumber());
        DynamicObject periodDyn = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", qf.toArray());
        Triple<Date, Date, Date> triple = PeriodUtils.getPeiodStartEndAndYearStartDate(yearStr, periodDyn.getLong("id"));
        return new Date[] {triple.getMiddle(),triple.getRight(),triple.getLeft()};
    }
}
