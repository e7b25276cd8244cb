package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * How the source dimensions of a scheme relate to the model's: single mappings (one source to one
 * target dimension) and the dimensions of combined mappings.
 */
public class DimMappedRelation {

    /** A single mapping: one source dimension onto one target dimension. */
    public static class SingleDimRelationPair {

        private final MappedDimItem sourceDimItem;
        private final MappedDimItem targetDimItem;

        public SingleDimRelationPair(MappedDimItem sourceDimItem, MappedDimItem targetDimItem) {
            this.sourceDimItem = sourceDimItem;
            this.targetDimItem = targetDimItem;
        }

        public MappedDimItem getSourceDimItem() {
            return sourceDimItem;
        }

        public MappedDimItem getTargetDimItem() {
            return targetDimItem;
        }
    }

    /** The source and target dimensions of the combined mappings. */
    public static class MultiDimRelaionPair {

        /**
         * Both maps are keyed by dimension id and keep insertion order; a second item with the
         * same id replaces the first.
         */
        private final Map<Long, MappedDimItem> sourceDimMap = new LinkedHashMap<>(8);
        private final Map<Long, MappedDimItem> targetDimMap = new LinkedHashMap<>(8);

        public Map<Long, MappedDimItem> getSourceDimMap() {
            return sourceDimMap;
        }

        public Map<Long, MappedDimItem> getTargetDimMap() {
            return targetDimMap;
        }
    }

    /** The values a source dimension is limited to when rows do not map it. */
    public static class SourceDefault {

        private final MappedDimItem dimItem;
        /**
         * Starts empty; callers fill it through the list this returns.
         */
        private final List<SimpleItem> defVals = new ArrayList<>(4);

        public SourceDefault(MappedDimItem dimItem) {
            this.dimItem = dimItem;
        }

        /**
         * Built from the dimension item on every call.
         */
        public SimpleItem getDimItem() {
            return dimItem.getDimItem();
        }

        public List<SimpleItem> getDefVals() {
            return defVals;
        }
    }

    /**
     * Keyed by source dimension id, in insertion order.
     */
    private final Map<Long, SingleDimRelationPair> singlePairs = new LinkedHashMap<>(8);
    private final MultiDimRelaionPair multiDimRelaionPair = new MultiDimRelaionPair();

    public void addSingleDimRelation(SingleDimRelationPair pair) {
        // A second pair for the same source dimension replaces the earlier one.
        singlePairs.put(pair.getSourceDimItem().getId(), pair);
    }

    /** The single mapping of a source dimension, or null. */
    public SingleDimRelationPair getSingeDimRelationByDimId(Long sourceDimId) {
        return singlePairs.get(sourceDimId);
    }

    public MultiDimRelaionPair getMultiDimRelaionPair() {
        return multiDimRelaionPair;
    }
}
