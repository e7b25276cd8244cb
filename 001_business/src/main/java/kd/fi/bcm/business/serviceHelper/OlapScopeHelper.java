/*
 * Keeps organization scopes as AggShieldRule data partition rules of a cube, each named by a
 * prefix plus the scope number. points reads every rule through the getAggShieldRules function and
 * picks one by name. create, change and drop send a create, alter or drop MetadataCommandInfo
 * through execute. Each call to points or execute opens and closes its own OLAP connection, so a
 * change reads on one connection and writes on another.
 */
package kd.fi.bcm.business.serviceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggShieldRuleDataPartitionMetadataItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

/**
 * Organization scopes ("piecewise") kept in the cube as data partition rules: a scope has a number
 * and a set of points ("member=value"); a new scope starts with the points of the scope it quotes.
 * Organization scopes and rate organization scopes are kept apart by a prefix of the rule name.
 */
public class OlapScopeHelper {

    /**
     * With number "S1" the rules are named "org_S1" and "rateorg_S1", so the two kinds never
     * collide.
     */
    private static final String ORG = "org_";
    private static final String RATE_ORG = "rateorg_";

    private OlapScopeHelper() {
    }

    public static void createOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        create(cubeNum, ORG, number, quoteNumber);
    }

    /**
     * True when the rule exists, even if it has no points.
     */
    public static boolean findOrgPiecewise(String cubeNum, String dimNumber, String number) {
        return points(cubeNum, ORG + number) != null;
    }

    public static void createRateOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        create(cubeNum, RATE_ORG, number, quoteNumber);
    }

    public static boolean findRateOrgPiecewise(String cubeNum, String dimNumber, String number) {
        return points(cubeNum, RATE_ORG + number) != null;
    }

    /**
     * Each pair becomes a "member=value" point; a missing scope is created with the given points.
     */
    public static void addOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        change(cubeNum, ORG + number, pairList, true);
    }

    public static void addRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        change(cubeNum, RATE_ORG + number, pairList, true);
    }

    /**
     * Acts on organization scopes only; removing from a missing scope creates it with no points.
     */
    public static void removePointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        change(cubeNum, ORG + number, pairList, false);
    }

    public static void removeRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        change(cubeNum, RATE_ORG + number, pairList, false);
    }

    public static void dropRateOrgPointScope(String cubeNum, String number) {
        // A missing scope is left alone instead of sending a drop.
        if (points(cubeNum, RATE_ORG + number) != null) {
            execute(cubeNum, CommandTypes.drop, RATE_ORG + number, Collections.emptyList());
        }
    }

    private static void create(String cubeNum, String prefix, String number, String quoteNumber) {
        // An existing scope is kept as it is and the quote is ignored.
        if (points(cubeNum, prefix + number) != null) {
            return;
        }
        // The quoted scope is looked up with the same prefix; if it is missing or no quote is
        // given, the scope starts empty. Creating "B" quoting "A" with points [E1=x] gives org_B
        // the points [E1=x].
        List<String> quoted = quoteNumber == null ? null : points(cubeNum, prefix + quoteNumber);
        execute(cubeNum, CommandTypes.create, prefix + number, quoted == null ? new ArrayList<>() : quoted);
    }

    private static void change(String cubeNum, String name, PairList<String, Object> pairList, boolean add) {
        List<String> current = points(cubeNum, name);
        // LinkedHashSet keeps the existing order and drops duplicates: points [a=1] plus pairs
        // (a,1) and (b,2) give [a=1, b=2].
        Set<String> points = new LinkedHashSet<>(current == null ? Collections.emptyList() : current);
        for (Pair<String, Object> p : pairList) {
            // Built by string concatenation, so a null value becomes the text "null".
            String point = p.p1 + "=" + p.p2;
            if (add) {
                points.add(point);
            } else {
                points.remove(point);
            }
        }
        // The rule is created when it did not exist, otherwise altered.
        execute(cubeNum, current == null ? CommandTypes.create : CommandTypes.alter, name, new ArrayList<>(points));
    }

    private static void execute(String cubeNum, CommandTypes action, String name, List<String> points) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.AggShieldRule);
        cmd.setAction(action);
        cmd.setOwnerUniqueName(cubeNum);
        // The full point list is sent, replacing the rule's points as a whole.
        cmd.getItems().add(new AggShieldRuleDataPartitionMetadataItem(name, points));
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cubeNum);
        try {
            conn.Open();
            new OlapCommand(conn, cmd).executeNonQuery();
        } finally {
            // The connection is closed even when the command throws.
            conn.Close();
        }
    }

    /** The points of the scope, or null when the cube has no such scope. */
    @SuppressWarnings("unchecked")
    private static List<String> points(String cubeNum, String name) {
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cubeNum);
        try {
            conn.Open();
            PropertyBag result = new OlapCommand(conn, new FunctionCommandInfo("getAggShieldRules")).executeFunction();
            // The function result is cast to an array of maps; an IOException from the cast is
            // rethrown as IllegalStateException.
            for (Map<String, Object> rule : JSONUtils.cast(result.get("result"), Map[].class)) {
                if (name.equals(rule.get("name"))) {
                    Object values = rule.get("values");
                    // Values that are not a list read as an empty list, so the rule still counts
                    // as existing.
                    return values instanceof List ? new ArrayList<>((List<String>) values) : new ArrayList<>();
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            conn.Close();
        }
    }
}
