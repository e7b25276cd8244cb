/*
 * Holds the state of one calculation context: a cube number fixed at construction, a string-keyed
 * property map that can be changed, and slots for data providers, formula handles, collect-result
 * handles and a formula check predicate. Each getter returns what its matching setter last stored,
 * and null until then. getCalculateService has no field of its own and reads the property map, so
 * a caller must first store the service under "calculateService". Subclasses supply the dimension
 * getters and process accessors that ICalContext still declares.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.common.util.ToStringHelper;

public abstract class AbstractCalContext implements ICalContext {

    private final String cubeNumber;
    /**
     * A plain HashMap, so keys are unique, a later put replaces the earlier value, and concurrent
     * writers are not coordinated.
     */
    private final Map<String, Object> properties;

    private INestDataProvider provider;
    private IExternalDataProvider externalProvider;

    private IFormulaHandle fhandle;

    private IFormulaHandle defaultParamHandle;

    private ICollectResultHandle collectResultHandle;

    private ICollectStableResultHandle collectStableResultHandle;

    private Predicate<IFormula> predicate;

    public AbstractCalContext(String cubeNumber) {
        this.cubeNumber = cubeNumber;
        this.properties = new HashMap<>();
    }

    @Override
    public String getCubeNumber() {
        return cubeNumber;
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment, not here. A missing key gives null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(String key) {
        return (T) this.properties.get(key);
    }

    /**
     * HashMap accepts null values, so getProperty cannot tell a stored null from an absent key.
     */
    @Override
    public <T> void setProperty(String key, T val) {
        properties.put(key, val);
    }

    @Override
    public void removeProperty(String key) {
        properties.remove(key);
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    @Override
    public void setNestDataProvider(INestDataProvider ndp) {
        this.provider = ndp;
    }

    @Override
    public INestDataProvider getNestDataProvider() {
        return this.provider;
    }

    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return this.externalProvider;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider ndp) {
        this.externalProvider = ndp;
    }


    /**
     * Returns null when no "calculateService" property was set, and throws ClassCastException if
     * another type was stored under that key.
     */
    @Override
    public CalculateService getCalculateService() {
        return (CalculateService) getProperty("calculateService");
    }


    @Override
    public void setFormulaHandle(IFormulaHandle handle) {
        this.fhandle = handle;
    }

    @Override
    public IFormulaHandle getFormulaHandle() {
        return this.fhandle;
    }

    @Override
    public void setDefaultParamHandle(IFormulaHandle handle) {
        this.defaultParamHandle = handle;
    }

    @Override
    public IFormulaHandle getDefaultParamHandle() {
        return this.defaultParamHandle;
    }

    /**
     * Returns the live map, not a copy, so changes made through it are seen by getProperty and
     * removeProperty.
     */
    public Map<String, Object> getProperties() {
        return this.properties;
    }

    @Override
    public void setCollectResultHandle(ICollectResultHandle handle) {
        this.collectResultHandle = handle;
    }

    @Override
    public ICollectResultHandle getCollectResultHandle() {
        return this.collectResultHandle;
    }

    @Override
    public void setCollectStableResultHandle(ICollectStableResultHandle handle) {
        this.collectStableResultHandle = handle;
    }

    @Override
    public ICollectStableResultHandle getCollectStableResultHandle() {
        return this.collectStableResultHandle;
    }

    @Override
    public void setCheckFormulaHandle(Predicate<IFormula> predicate) {
        this.predicate = predicate;
    }

    @Override
    public Predicate<IFormula> getCheckFormulaHandle() {
        return this.predicate;
    }

}
