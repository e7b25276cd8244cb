/*
 * First gathers, once, the members the template fixes for the requested dimensions: page members
 * expanded over their scope, and view point members. Each data area of the first sheet then gets
 * its own copy of these, extended with the members met on that area's data cells.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Reads which members of some dimensions the data areas of a template sheet hold.
 */
public class SpreadMemUtil {

    private SpreadMemUtil() {
    }

    /**
     * Per data area of the sheet: each of the dimensions that area or the template (page members with
     * their scope, and view point members) sets, to the member numbers met on the area's data cells.
     */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(SpreadManager sm, TemplateModel template, String[] dims) {
        // Only these dimension numbers are collected; members of other dimensions are skipped
        // everywhere.
        Set<String> wanted = new HashSet<>(Arrays.asList(dims));
        Map<String, Set<String>> fixed = new HashMap<>(8);
        for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
            if (wanted.contains(pde.getDimension().getNumber())) {
                // Several page entries of one dimension share one set, so their expanded members
                // merge.
                Set<String> set = fixed.computeIfAbsent(pde.getDimension().getNumber(), k -> new HashSet<>());
                for (Member m : pde.getMembers()) {
                    set.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(pde.getDimension().getMemberEntityNumber(), m.getId(),
                            m.getNumber(), m.getScope(), String.valueOf(template.getModelId()), DetailTypeEnum.OTHERS));
                }
            }
        }
        for (ViewPointDimensionEntry vpe : template.getViewPointDimensionEntries()) {
            if (wanted.contains(vpe.getDimension().getNumber())) {
                fixed.computeIfAbsent(vpe.getDimension().getNumber(), k -> new HashSet<>()).add(vpe.getMember().getNumber());
            }
        }
        List<Map<String, Set<String>>> result = new ArrayList<>(4);
        // Without a spread manager the fixed members are still computed, but an empty list comes
        // back.
        if (sm == null) {
            return result;
        }
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            Map<String, Set<String>> area = new HashMap<>(fixed.size() + 4);
            // Copies every fixed set, so members added from one area's cells reach neither the
            // other areas nor the shared map.
            fixed.forEach((k, v) -> area.put(k, new HashSet<>(v)));
            sm.getBook().getSheet(0).iteratorRangeCells(new RangeModel(ps.getAreaRange()), (Cell cell) -> {
                if (cell.isMdDataDomain()) {
                    for (IDimMember m : cell.getMemberUserObject()) {
                        String dim = m.getDimension().getNumber();
                        if (wanted.contains(dim)) {
                            // A dimension the template does not fix gets its set on the first cell
                            // that carries it.
                            area.computeIfAbsent(dim, k -> new HashSet<>()).add(m.getNumber());
                        }
                    }
                }
            });
            // The list follows the iteration order of the area position set, with one map per
            // area.
            result.add(area);
        }
        return result;
    }
}
