package kd.fi.bcm.computing.bizrule;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/** One rule run: the model (cube), the rule and its script, and the context members per dimension. */
public class BizRuleExecParam {

    private final String modelNum;
    /**
     * Dimensions keep insertion order. A second pair for the same dimension replaces the first.
     */
    private final Map<String, Pair<Long, String>> commonParam = new LinkedHashMap<>();
    /**
     * Zero until setRuleId is called. It keys the failure map of RuleExecuteServiceHelper, so
     * params sharing an id overwrite each other's failure.
     */
    private long ruleId;
    private String script;

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    /** The member (id, number) of a dimension the rule runs for. */
    public void addCommonParamPair(String dimNumber, Pair<Long, String> member) {
        commonParam.put(dimNumber, member);
    }

    public Map<String, Pair<Long, String>> getCommonParam() {
        return commonParam;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
