package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;

/**
 * Whether a member lies in the range a template fixes for its dimension (page members with their
 * ranges, the view point member and, when asked, the filter scheme). A dimension the template does
 * not fix is not limited.
 */
public class TemplateRangeService {

    private TemplateRangeService() {
    }

    /** Collects whether a member matched the filter scheme of a template. */
    public static class RangeStatus {

        /**
         * Starts false, and only hit() changes it.
         */
        private boolean inner;

        public boolean isInner() {
            return inner;
        }

        void hit() {
            inner = true;
        }
    }

    private static Long toId(Object id) {
        // Any id whose text parses as a long is accepted. Other text throws NumberFormatException.
        return id == null ? null : Long.valueOf(id.toString());
    }

    private static boolean covers(String entity, Member m, Long id, boolean custom, Long modelId, boolean expand) {
        // Without expand, only the member itself counts, not what its range covers.
        if (!expand) {
            return Objects.equals(m.getId(), id);
        }
        boolean[] hit = {false};
        // An array so the lambda can set it. The whole range is walked even after a hit.
        new MembRangeItem(entity, m.getId(), m.getNumber(), m.getScope(), custom, modelId).matchItems(e -> hit[0] |= e.getId().equals(id));
        return hit[0];
    }

    private static boolean check(String entity, TemplateModel tm, Long id, boolean withFilter, boolean expand) {
        boolean limited = false;
        for (PageDimensionEntry pde : tm.getPageDimensionEntries()) {
            if (entity.equals(pde.getDimension().getMemberEntityNumber())) {
                limited = true;
                for (Member m : pde.getMembers()) {
                    // Page members are never treated as custom.
                    if (covers(entity, m, id, false, tm.getModelId(), expand)) {
                        return true;
                    }
                }
            }
        }
        for (ViewPointDimensionEntry vpe : tm.getViewPointDimensionEntries()) {
            if (entity.equals(vpe.getDimension().getMemberEntityNumber())) {
                // A view point matches only its exact member, and its range is never expanded.
                limited = true;
                if (Objects.equals(vpe.getMember().getId(), id)) {
                    return true;
                }
            }
        }
        if (withFilter) {
            for (FilterDimensionEntry fde : tm.getFilterDimensionEntries()) {
                if (entity.equals(fde.getDimension().getMemberEntityNumber())) {
                    limited = true;
                    for (FilterDimMember m : fde.getMembers()) {
                        if (covers(entity, m, id, m.isCustom(), tm.getModelId(), expand)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Found nowhere, the member is in range only when nothing limits this dimension. For
        // example, pages A and B with member C give false, while no entry for the dimension gives
        // true.
        return !limited;
    }

    public static boolean isInnerRange(String entity, TemplateModel tm, Object memberId) {
        return check(entity, tm, toId(memberId), false, true);
    }

    /** With includeFilter the template's filter scheme limits the member too. */
    public static boolean isInnerRange(String entity, TemplateModel tm, Object memberId, boolean includeFilter) {
        return check(entity, tm, toId(memberId), includeFilter, true);
    }

    /** Whether the member, or the member standing for it (the org's currency for EC or DC), is in range. */
    public static boolean isInnerRange(String entity, TemplateModel tm, Object memberId, Long standInId) {
        return isInnerRange(entity, tm, memberId) || standInId != null && isInnerRange(entity, tm, standInId);
    }

    /** Like isInnerRange with a stand-in, but the template must name the member itself, ranges not expanded. */
    public static boolean isInnerRangeNotAnalyCY(String entity, TemplateModel tm, Object memberId, Long standInId) {
        return check(entity, tm, toId(memberId), false, false) || standInId != null && check(entity, tm, standInId, false, false);
    }

    /** Whether the member fits the template's view point (a dimension without view point member is not limited). */
    public static boolean isViewInnerRange(String entity, TemplateModel tm, Long memberId) {
        for (ViewPointDimensionEntry vpe : tm.getViewPointDimensionEntries()) {
            if (entity.equals(vpe.getDimension().getMemberEntityNumber())) {
                // The first view point entry for the dimension decides, and later ones are
                // ignored.
                return Objects.equals(vpe.getMember().getId(), memberId);
            }
        }
        return true;
    }

    private static void handleFilter(RangeStatus status, String entity, TemplateModel tm, Long memberId, Set<Long> candidates, boolean custom) {
        for (FilterDimensionEntry fde : tm.getFilterDimensionEntries()) {
            if (!entity.equals(fde.getDimension().getMemberEntityNumber())) {
                continue;
            }
            for (FilterDimMember m : fde.getMembers()) {
                // Only filter members of the asked kind count. When candidates are given, they
                // must also contain the member.
                if (m.isCustom() == custom && covers(entity, m, memberId, custom, tm.getModelId(), true)
                        && (candidates == null || candidates.contains(memberId))) {
                    status.hit();
                    // Stops at the first hit. Status is never reset to false, so earlier hits
                    // stay.
                    return;
                }
            }
        }
    }

    /** Marks the status inner when a member of the filter scheme covers the member. */
    public static void handleFilterDimRange(RangeStatus status, String entity, TemplateModel tm, Long memberId, Set<Long> candidates) {
        handleFilter(status, entity, tm, memberId, candidates, false);
    }

    /** Marks the status inner when a property value of the filter scheme covers the member. */
    public static void handleFilterPropRange(RangeStatus status, String entity, TemplateModel tm, Long memberId, Set<Long> candidates) {
        handleFilter(status, entity, tm, memberId, candidates, true);
    }

    public static List<TemplateModel> getWholeTemplateModels(Set<Long> templateIds) {
        List<TemplateModel> result = new ArrayList<>(templateIds.size());
        // One model per id, in the set's iteration order.
        templateIds.forEach(id -> result.add(TemplateUtil.getTemplateModel(id)));
        return result;
    }
}
