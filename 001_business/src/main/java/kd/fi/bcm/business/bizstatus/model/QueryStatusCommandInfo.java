package kd.fi.bcm.business.bizstatus.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A status query: the model, members fixed for every cell, the crossing dimensions with one
 * member list per combination, the status kinds asked for, and whether the extended group takes
 * part in consolidation.
 */
public class QueryStatusCommandInfo {

    private final String modelNumber;
    private final Map<String, String> fixDimensions = new LinkedHashMap<>();
    private List<String> crossDimensions = new ArrayList<>();
    /**
     * Each entry lines up by index with crossDimensions.
     */
    private final List<List<String>> crossMembers = new ArrayList<>();
    private List<Integer> bizStatusQueryTypes = new ArrayList<>();
    private boolean bizGroupInMerge;

    public QueryStatusCommandInfo(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void addFixDimension(String dim, String member) {
        // A second member for the same dimension replaces the first; insertion order sets the
        // order of the result keys.
        fixDimensions.put(dim, member);
    }

    public Map<String, String> getFixDimensions() {
        return fixDimensions;
    }

    public List<String> getCrossDimensions() {
        return crossDimensions;
    }

    public void setCrossDimensions(List<String> crossDimensions) {
        // Replaces the list; its order must match every member list.
        this.crossDimensions = crossDimensions;
    }

    /** One combination: a member for each crossing dimension, in order. */
    public void addCrossMembers(List<String> members) {
        // The list is stored as given, not copied.
        crossMembers.add(members);
    }

    public List<List<String>> getCrossMembers() {
        return crossMembers;
    }

    public List<Integer> getBizStatusQueryTypes() {
        return bizStatusQueryTypes;
    }

    public void setBizStatusQueryTypes(List<Integer> bizStatusQueryTypes) {
        this.bizStatusQueryTypes = bizStatusQueryTypes;
    }

    public boolean isBizGroupInMerge() {
        return bizGroupInMerge;
    }

    public void setBizGroupInMerge(boolean bizGroupInMerge) {
        this.bizGroupInMerge = bizGroupInMerge;
    }
}
