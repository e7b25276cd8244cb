/*
 * Collects the change records of one holder -> investee relation and turns them into
 * bcm_dynamicstockratio rows. Records are added per change type, and types keep the order in which
 * they were first seen. forEach then sorts each group by invest date and emits a change-type
 * summary row followed by one detail row per record. One running sequence numbers the rows across
 * all groups. Ratios are rounded to the scale given at construction, or left as they are when that
 * scale is null.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;

/**
 * The equity changes of one holder -> investee relation under one merge node, grouped by change
 * type. Each group gives a change-type row of bcm_dynamicstockratio (opening ratio before its
 * first change, summed change, closing ratio) followed by one detail row per change.
 */
public class DynamicStockNode {

    private final InvStructureContext ctx;
    private final Integer scale;
    /**
     * A LinkedHashMap keeps change types in the order first added, which fixes both the order and
     * the seqnum of the emitted rows.
     */
    private final Map<String, List<DynamicObject>> changeType2Records = new LinkedHashMap<>(4);

    public DynamicStockNode(InvStructureContext ctx, Integer scale) {
        this.ctx = ctx;
        this.scale = scale;
    }

    public void addChildDynamicStockInfo(DynamicObject shareRela) {
        // Groups by the record's own change type number; the two-argument form lets the caller
        // choose the group key instead.
        addChildDynamicStockInfo(shareRela, shareRela.getString("invchangetype.number"));
    }

    public void addChildDynamicStockInfo(DynamicObject shareRela, String changeType) {
        changeType2Records.computeIfAbsent(changeType, k -> new ArrayList<>(2)).add(shareRela);
    }

    /** Hands out the rows, change type first, numbered in order. */
    public void forEach(BiConsumer<String, DynamicObject> action) {
        Map<String, ChangeTypeModel> changeTypes = ctx.invChangetypeModel();
        int seq = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : changeType2Records.entrySet()) {
            List<DynamicObject> records = entry.getValue();
            // Sorts the stored list in place; records without an invest date come first.
            records.sort(Comparator.comparing(r -> r.getDate("investdate"), Comparator.nullsFirst(Comparator.<Date>naturalOrder())));
            ChangeTypeModel changeType = changeTypes.get(entry.getKey());
            long changeTypeId = changeType == null ? 0L : changeType.id();
            // A group always holds at least one record, since lists are created only when a record
            // is added.
            DynamicObject first = records.get(0);
            // Example: a first record with sharescale 30 and changescale 10 gives an opening ratio
            // of 20; missing values count as zero.
            BigDecimal open = nvl(first.getBigDecimal("sharescale")).subtract(nvl(first.getBigDecimal("changescale")));
            BigDecimal change = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            List<DynamicObject> details = new ArrayList<>(records.size());
            for (DynamicObject r : records) {
                BigDecimal rowOpen = nvl(r.getBigDecimal("sharescale")).subtract(nvl(r.getBigDecimal("changescale")));
                details.add(newRow(InvDynamicStockRatioConstant.LevelEnum.detail.getCode(), changeTypeId, rowOpen,
                        nvl(r.getBigDecimal("changescale")), r.getDate("investdate"), nvl(r.getBigDecimal("investamount"))));
                change = change.add(nvl(r.getBigDecimal("changescale")));
                amount = amount.add(nvl(r.getBigDecimal("investamount")));
            }
            // The summary row takes the first record's opening ratio, the sum of all changes and
            // the latest invest date, so its closing ratio is the opening ratio plus the total
            // change, e.g. 20 + (10 + 5) = 35.
            DynamicObject group = newRow(InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(), changeTypeId, open,
                    change, records.get(records.size() - 1).getDate("investdate"), amount);
            // seq runs across all groups: the first summary row gets 1, its two details get 2 and
            // 3, and the next group starts at 4.
            group.set("seqnum", ++seq);
            action.accept(entry.getKey(), group);
            for (DynamicObject d : details) {
                d.set("seqnum", ++seq);
                action.accept(entry.getKey(), d);
            }
        }
    }

    private DynamicObject newRow(String level, long changeTypeId, BigDecimal open, BigDecimal change, Date investDate, BigDecimal amount) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
        // Open and change are rounded before share is summed, so share equals the sum of the
        // rounded parts; e.g. with scale 2, 20.005 becomes 20.01.
        open = round(open);
        change = round(change);
        BigDecimal share = open.add(change);
        row.set("level", level);
        row.set("invchangetype", changeTypeId);
        row.set("openscale", open);
        row.set("changescale", change);
        row.set("sharescale", share);
        // The confirmed ratios start equal to the calculated ones.
        row.set("confirmopenscale", open);
        row.set("confirmchangescale", change);
        row.set("confirmsharescale", share);
        row.set("investdate", investDate);
        row.set("investammount", amount);
        return row;
    }

    private BigDecimal round(BigDecimal v) {
        // A null scale leaves the value unrounded.
        return scale == null ? v : v.setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    @Override
    public String toString() {
        return changeType2Records.keySet().toString();
    }
}
