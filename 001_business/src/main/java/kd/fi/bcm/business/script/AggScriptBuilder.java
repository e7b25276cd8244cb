/*
 * Builds an aggregation script. getBuildScript writes one run(...) statement per given member,
 * joined with ";". Each statement refers to the parameter SCOPE_4_Agg, so buildScope2ScriptParam
 * must put the scope into the same params map before the script runs. isNeedUpdateDataStatus
 * reports whether the added scopes touch the entity dimension.
 */
package kd.fi.bcm.business.script;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * An aggregation script: each given member (dimension, member) is written as the signed sum of its
 * children in the member tree ("~" children are left out), over the dimension scopes added.
 */
public class AggScriptBuilder extends ScopeBuilder {

    private static final String SCOPE_PARAM = "SCOPE_4_Agg";

    private final String modelNumber;
    private final PairList<String, String> aggMembers = new PairList<>();

    public AggScriptBuilder(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public AggScriptBuilder addAggMember(String dimNum, String member) {
        aggMembers.addPair(dimNum, member);
        return this;
    }

    public String getBuildScript(Map<String, Object> params, OlapConnection conn, IOutline outline) {
        StringJoiner script = new StringJoiner(";");
        for (Pair<String, String> agg : aggMembers) {
            // The member must exist in the model, since its children are read directly.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, agg.p1, agg.p2);
            StringBuilder sum = new StringBuilder();
            for (IDNumberTreeNode child : node.getChildren()) {
                String oprt = child.getAggOprt();
                // Children with no operator or with "~" add nothing to the sum.
                if (oprt == null || "~".equals(oprt)) {
                    continue;
                }
                // A leading "+" is dropped, while a leading "-" is kept. For example, Total with
                // children A "+", B "-" and C "+" gives
                // v('Account@A')-v('Account@B')+v('Account@C').
                sum.append(sum.length() == 0 && "+".equals(oprt) ? "" : oprt)
                        .append("v('").append(agg.p1).append('@').append(child.getNumber()).append("')");
            }
            // A member with no counted children produces no statement. The example above gives
            // run(SCOPE_4_Agg,"v('Account@Total')=v('Account@A')-v('Account@B')+v('Account@C')").
            if (sum.length() > 0) {
                script.add("run(" + SCOPE_PARAM + ",\"v('" + agg.p1 + '@' + agg.p2 + "')=" + sum + "\")");
            }
        }
        return script.toString();
    }

    public void buildScope2ScriptParam(Map<String, Object> params, OlapConnection conn, IOutline outline) {
        // Stores the scope under the same name that the run(...) statements use.
        params.put(SCOPE_PARAM, genScopeInfo());
    }

    /** Aggregating organization data changes the data state of the organizations in scope. */
    public boolean isNeedUpdateDataStatus() {
        // True when any added scope is on the entity dimension.
        return getScopes().stream().anyMatch(s -> PresetConstant.ENTITY_DIM.equals(s.getDimNum()));
    }
}
