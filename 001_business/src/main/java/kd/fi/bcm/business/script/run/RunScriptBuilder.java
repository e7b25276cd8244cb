package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * Builds and runs a script of equations over a scope on a cube:
 * {@code run(SCOPE, "v('Dim@M')=expr", ...)}. Each equation is appended piece by piece and closed
 * with endRunExpress.
 */
public class RunScriptBuilder {

    private final String cube;
    private final ScopeBuilder scope = new ScopeBuilder();
    private final List<String> equations = new ArrayList<>(4);
    /**
     * The equation being built. Pieces collect here until endRunExpress.
     */
    private StringBuilder current = new StringBuilder();
    private OlapSourceEnum sourceEnum;

    public RunScriptBuilder(String cube) {
        this.cube = cube;
    }

    public void addDimensionScope(String dimNum, String... members) {
        scope.addDimensionScope(dimNum, members);
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    /** A cube cell on the members, the scope giving the other dimensions. */
    public void appendV(PairList<String, String> members) {
        StringJoiner joiner = new StringJoiner(",", "v('", "')");
        for (Pair<String, String> p : members) {
            joiner.add(p.p1 + "@" + p.p2);
        }
        current.append(joiner);
    }

    public void appendEqualSign() {
        current.append('=');
    }

    public void appendStr(String text) {
        // A null text is written as the word "null".
        current.append(text == null ? "null" : text);
    }

    public void endRunExpress() {
        // Pieces appended after the last endRunExpress are not included by runScript.
        equations.add(current.toString());
        current = new StringBuilder();
    }

    /** Runs the equations built so far over the scope, then starts over. */
    public void runScript() {
        if (equations.isEmpty()) {
            return;
        }
        StringJoiner script = new StringJoiner(", ", "run(SCOPE, ", ")");
        // Double quotes inside an equation become single quotes so they cannot end the quoted
        // equation, e.g. a"b becomes a'b.
        equations.forEach(e -> script.add("\"" + e.replace("\"", "'") + "\""));
        Map<String, Object> params = new HashMap<>(4);
        params.put("SCOPE", scope.genScopeInfo());
        if (sourceEnum != null) {
            // Passed only when set, as the enum constant's name.
            params.put("source", sourceEnum.name());
        }
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cube);
        try {
            conn.Open();
            new ComputingEngine(conn, new Outline(conn)).execute(script.toString(), params);
        } finally {
            // The connection is closed even when execution throws.
            conn.close();
        }
        // Cleared only after a successful run. If execution throws, the equations stay and run
        // again on the next call. The scope is never reset.
        equations.clear();
    }
}
