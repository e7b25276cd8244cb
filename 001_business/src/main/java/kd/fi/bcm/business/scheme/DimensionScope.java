/*
 * Collects, for one dimension, member ids with a range each, and expands them into the members
 * they cover. addDimeMemRange looks up each member's number in the member cache when it is added.
 * The getResolve methods build a MembRangeItem per entry on every call and gather the matches.
 * Order of first appearance is kept, and members covered twice appear once. getNoResolveScopes and
 * toString show the entries as given, without expansion.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Members of one dimension with their ranges, resolved to the members they cover.
 */
public class DimensionScope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a String and parsed with Long.valueOf on each lookup, so it must hold a numeric id.
     */
    private final String modelId;
    private final Dimension dimension;
    private final List<AbstractDimensionMember> dimensionMembers = new ArrayList<>(8);

    /**
     * A concrete subclass, needed because AbstractDimensionMember cannot be instantiated.
     */
    private static class ScopeMember extends AbstractDimensionMember {

        private static final long serialVersionUID = 1L;

        ScopeMember(Long id, String number, int scope) {
            super(id, number, scope);
        }
    }

    public DimensionScope(String modelId, Dimension dimension) {
        this.modelId = modelId;
        this.dimension = dimension;
    }

    /** Member id to range. */
    public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> memberRanges) {
        this(modelId, dimension);
        // Entries are added in the map's iteration order.
        memberRanges.forEach(this::addDimeMemRange);
    }

    public void addDimeMemRange(Long memberId, int range) {
        // Looks the member up by model, the dimension's member entity and id.
        IDNumberTreeNode node = MemberReader.findMemberById(Long.valueOf(modelId), dimension.getEntity(), memberId);
        // An id that is not found is still kept, with a null number. Adding the same id twice
        // keeps both entries.
        dimensionMembers.add(new ScopeMember(memberId, node == null ? null : node.getNumber(), range));
    }

    public List<AbstractDimensionMember> getDimensionMembers() {
        return dimensionMembers;
    }

    public boolean isEmpty() {
        return dimensionMembers.isEmpty();
    }

    public Set<Long> getResolveScopeIds() {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (AbstractDimensionMember m : dimensionMembers) {
            // Each entry is expanded afresh and nothing is cached. The ids gathered are the union
            // of all entries' matches, in order of first match.
            new MembRangeItem(dimension.getEntity(), m.getId(), m.getNumber(), m.getScope(), false, Long.valueOf(modelId))
                    .matchItems(e -> ids.add(e.getId()));
        }
        return ids;
    }

    /** Numbers of the members covered. */
    public Collection<String> getResolveScopes() {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (AbstractDimensionMember m : dimensionMembers) {
            // Expands the same way as getResolveScopeIds, but collects member numbers.
            new MembRangeItem(dimension.getEntity(), m.getId(), m.getNumber(), m.getScope(), false, Long.valueOf(modelId))
                    .matchItems(e -> numbers.add(e.getNumber()));
        }
        return numbers;
    }

    /** The members as given, "number" for a single member or "number@range" otherwise. */
    public Set<String> getNoResolveScopes() {
        Set<String> result = new LinkedHashSet<>(8);
        // For example, member "E01" with range 10 gives "E01", and with range 20 gives "E01@20".
        dimensionMembers.forEach(m -> result.add(m.getScope() == 10 ? m.getNumber() : m.getNumber() + "@" + m.getScope()));
        return result;
    }

    public boolean contains(String number) {
        // Each call expands the whole scope again.
        return getResolveScopes().contains(number);
    }

    @Override
    public String toString() {
        // For example, "Entity[E01, E02@20]", using the Set's bracketed form.
        return dimension.getNumber() + getNoResolveScopes();
    }
}
