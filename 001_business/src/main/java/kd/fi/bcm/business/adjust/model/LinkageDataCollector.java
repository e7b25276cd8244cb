package kd.fi.bcm.business.adjust.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What building linkage adjustments produced: for each source adjustment the linkage adjustment
 * built for it, 0 when none was.
 */
public class LinkageDataCollector {

    /**
     * Keeps the order in which sources were added. A second put for the same source replaces its
     * earlier id.
     */
    private final Map<Long, Long> sourceId2LinkageIdMap = new LinkedHashMap<>(16);

    public void put(Long sourceId, Long linkageId) {
        sourceId2LinkageIdMap.put(sourceId, linkageId);
    }

    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }
}
