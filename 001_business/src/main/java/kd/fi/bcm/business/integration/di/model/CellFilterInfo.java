/*
 * Holds one source-dimension condition as plain mutable state: each setter replaces its field,
 * while addSqlParam appends, so SQL parameters build up in the order they are added.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * One source-dimension condition of a member mapping: the SQL fragment with its parameters, and the
 * same condition as member, symbol and parameter key (or pairs of them for ranges).
 */
public class CellFilterInfo {

    private String srcDim;
    private String targetDim;
    private int type;
    private String member;
    private String symbol;
    private String paramKey;
    /**
     * Pair forms of member, symbol and paramKey. Each setter stores its own field, so both the
     * single and the pair forms can be set at once.
     */
    private Pair<String, String> memberPair;
    private Pair<String, String> symbolPair;
    private Pair<String, String> paramKeyPair;
    private String sql;
    /**
     * Final and created with the object, so the list is never null, and no method here clears or
     * replaces it. The capacity of 4 only sizes the first backing array.
     */
    private final List<Object> sqlParams = new ArrayList<>(4);
    /**
     * Stored as the reference passed in, so later changes made through the caller's map show here
     * too.
     */
    private Map<String, String> originalValue;

    public void setSrcDim(String srcDim) {
        this.srcDim = srcDim;
    }

    public void setTargetDim(String targetDim) {
        this.targetDim = targetDim;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public void setMemberPair(Pair<String, String> memberPair) {
        this.memberPair = memberPair;
    }

    public void setSymbolPair(Pair<String, String> symbolPair) {
        this.symbolPair = symbolPair;
    }

    public void setParamKeyPair(Pair<String, String> paramKeyPair) {
        this.paramKeyPair = paramKeyPair;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Appends with no checks; null and duplicate parameters are kept as given.
     */
    public void addSqlParam(Object param) {
        sqlParams.add(param);
    }

    public void setOriginalValue(Map<String, String> originalValue) {
        this.originalValue = originalValue;
    }
}
