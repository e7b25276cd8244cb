/*
 * Gives a service run read access to its fixed coordinates and to the scheme's mappings, plus two
 * mutable stores: custom parameters, and the result map from mapped rows to value lists.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.common.Pair;

/**
 * One run of an integration service: where it writes (model, scheme, currency, scenario, year,
 * period, org), the scheme's mappings and the values produced.
 */
public interface IIntegrateContext {

    Pair<Long, String> getModel();

    /**
     * In IntegrateContext, p1 is the scheme id used to query every mapping table of the scheme.
     */
    Pair<Long, String> getSchema();

    Pair<Long, String> getCurrency();

    Pair<Long, String> getScene();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getOrg();

    Class<? extends AbstractIntegrateService> getIntegrateService();

    Object getCustomParam(String key);

    /**
     * In IntegrateContext, a null value removes the key instead of storing it.
     */
    void putCustomParam(String key, Object value);

    DimMappedRelation getMappedRelation();

    List<MappedGroup> getCombineMappedGroup();

    MappedDimItem getMappedDimItemById(Long dimId);

    Map<Long, DimMappedRelation.SourceDefault> getSourceDefaultValsMap();

    Map<MappedRow, ValueList> getResult();
}
