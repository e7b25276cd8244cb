/*
 * Holds the dimension members of one calculation and converts between member numbers and ids on
 * demand. One constructor stores numbers, the other stores ids. A getter returns the stored form
 * or looks up the other one through MemberReader: by model id when turning an id into a number, by
 * cube number when turning a number into an id. Nothing looked up is kept, so each call repeats
 * the lookup. Organisation and currency are held only as numbers.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The plain calculation context: either member numbers (ids are looked up in the model when asked)
 * or member ids (numbers are looked up when asked).
 */
public class CalContext extends AbstractCalContext {

    private String org;
    private String year;
    private String period;
    private String scenario;
    private String currency;
    private Long modelId;
    private Long yearId;
    private Long periodId;
    private Long scenarioId;
    private String commonDimension;
    private List<String> processList;
    private String process;
    private Map<String, Long> bpNumber2Id;

    /**
     * Without a cube number or a model id, every lookup yields null. Only the values set through
     * the setters are available, and isFilled is false.
     */
    public CalContext() {
        super(null);
    }

    public CalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        super(cubeNumber);
        this.org = org;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.currency = currency;
    }

    public CalContext(String cubeNumber, Long modelId, Long yearId, Long periodId, Long scenarioId) {
        super(cubeNumber);
        this.modelId = modelId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
    }

    /**
     * Returns null when the id or the model is unknown. A NotFoundTreeNode result also gives null,
     * so an unknown member reads as absent instead of failing.
     */
    private String number(BiFunction<Long, Long, IDNumberTreeNode> find, Long id) {
        if (id == null || getModelId() == null) {
            return null;
        }
        IDNumberTreeNode node = find.apply(getModelId(), id);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getNumber();
    }

    /**
     * Counterpart of number: it needs the cube number and maps a missing or NotFoundTreeNode
     * member to null.
     */
    private Long id(BiFunction<String, String, IDNumberTreeNode> find, String number) {
        if (number == null || getCubeNumber() == null) {
            return null;
        }
        IDNumberTreeNode node = find.apply(getCubeNumber(), number);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }

    @Override
    public String getYear() {
        return year != null ? year : number(MemberReader::findFyMemberById, yearId);
    }

    @Override
    public String getPeriod() {
        return period != null ? period : number(MemberReader::findPeriodMemberById, periodId);
    }

    @Override
    public String getOrg() {
        return org;
    }

    @Override
    public String getScenario() {
        return scenario != null ? scenario : number(MemberReader::findScenaMemberById, scenarioId);
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getCommonDimension() {
        return commonDimension;
    }

    @Override
    public void setCommonDimension(String commonDimension) {
        this.commonDimension = commonDimension;
    }

    @Override
    public Long getModelId() {
        // A stored model id wins. Otherwise it is looked up by cube number on every call, and with
        // neither set the result is null.
        return modelId != null || getCubeNumber() == null ? modelId : MemberReader.findModelIdByNum(getCubeNumber());
    }

    @Override
    public Long getYearId() {
        return yearId != null ? yearId : id(MemberReader::findFyMemberByNum, year);
    }

    @Override
    public Long getPeriodId() {
        return periodId != null ? periodId : id(MemberReader::findPeriodMemberByNum, period);
    }

    @Override
    public Long getOrgId() {
        // Looked up from the org number only. The id constructor sets no org, so in that form this
        // is null.
        return id(MemberReader::findEntityMemberByNum, org);
    }

    @Override
    public Long getScenarioId() {
        return scenarioId != null ? scenarioId : id(MemberReader::findScenaMemberByNum, scenario);
    }

    @Override
    public Long getCurrencyId() {
        return id(MemberReader::findCurrencyMemberByNum, currency);
    }

    @Override
    public List<String> getProcessList() {
        return processList;
    }

    @Override
    public void setProcessList(List<String> processList) {
        this.processList = processList;
    }

    @Override
    public String getProcess() {
        return process;
    }

    @Override
    public void setProcess(String process) {
        this.process = process;
    }

    @Override
    public Map<String, Long> getBpNumber2Id() {
        return bpNumber2Id;
    }

    @Override
    public void setBpNumber2Id(Map<String, Long> bpNumber2Id) {
        this.bpNumber2Id = bpNumber2Id;
    }

    @Override
    public boolean isFilled() {
        // Organisation and currency are not required. In the id form each check triggers a lookup,
        // so an id that no longer resolves makes the context unfilled.
        return getCubeNumber() != null && getYear() != null && getPeriod() != null && getScenario() != null;
    }
}
