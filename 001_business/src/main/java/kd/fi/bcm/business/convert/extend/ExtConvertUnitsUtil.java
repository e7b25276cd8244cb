/*
 * Wraps a list of ExtConvertBaseUnit and derives lookups from it: orgs grouped by extension model,
 * and each org number's origin currency. The target currency and base data are read from the first
 * unit only, so those two getters throw IndexOutOfBoundsException on an empty list.
 */
package kd.fi.bcm.business.convert.extend;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;

public class ExtConvertUnitsUtil {
    private List<ExtConvertBaseUnit> extConvertBaseUnits;

    public ExtConvertUnitsUtil(List<ExtConvertBaseUnit> extConvertBaseUnits) {

        this.extConvertBaseUnits = extConvertBaseUnits;
    }

    public Map<SimpleVo, Collection<SimpleVo>> groupByExtModelOrgs() {
        Multimap<SimpleVo, SimpleVo> extModelOrgs = HashMultimap.create();
        // HashMultimap stores an org only once per model, even when several units carry it. The
        // returned map is a view of the multimap.
        extConvertBaseUnits.stream().forEach( s -> s.getExtModels().forEach( v -> extModelOrgs.put(v, s.getOrg())));
        return extModelOrgs.asMap();
    }

    public Map<String, String> getOrgSourceCurrency() {
        Map<String, String> orgSourceCurrency = new HashMap<>(16);
        // When two units share an org number, the later unit's currency overwrites the earlier
        // one.
        extConvertBaseUnits.stream().forEach( s -> orgSourceCurrency.put(s.getOrg().number, s.getOrginCurrency()));
        return orgSourceCurrency;
    }

    public String getTargetCurrency() {
        return extConvertBaseUnits.get(0).getTargetCurrency();
    }

    public BaseData getBaseData() {
        return extConvertBaseUnits.get(0).getBaseData();
    }

    public List<ExtConvertBaseUnit> getExtConvertBaseUnits() {
        return extConvertBaseUnits;
    }
}
