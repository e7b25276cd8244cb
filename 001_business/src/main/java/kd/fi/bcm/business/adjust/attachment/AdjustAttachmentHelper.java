package kd.fi.bcm.business.adjust.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;

/**
 * The attachments of adjustments: rows of the platform's attachment entity (bos_attachment) that
 * name the adjustment entity ("billtype") and the adjustment's id as text ("interid").
 */
public class AdjustAttachmentHelper {

    private static final String ATTACHMENT = "bos_attachment";
    private static final String BILL_TYPE = "bcm_rptadjust";

    private AdjustAttachmentHelper() {
    }

    /** Gives each target adjustment a copy of the attachments of its source (source id to target id). */
    public static void copyAttachment(Map<Long, Long> src2tarIds) {
        if (src2tarIds.isEmpty()) {
            return;
        }
        List<DynamicObject> copies = new ArrayList<>();
        // interid is text, so the source ids go into the filter as strings and are parsed back to
        // find each attachment's target.
        for (DynamicObject att : load(src2tarIds.keySet().stream().map(String::valueOf).toArray())) {
            Long tarId = src2tarIds.get(Long.valueOf(att.getString("interid")));
            if (tarId != null) {
                DynamicObject copy = AdjustOperationHelper.copyDynamicObject(att, false);
                // The copy gets a new id, so the source keeps its own attachments.
                copy.set("id", ID.genLongId());
                copy.set("interid", tarId.toString());
                copies.add(copy);
            }
        }
        // Saves even when nothing was copied.
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /** Moves the attachments of the source adjustments to the target one. */
    public static void moveAttachment(Set<String> srcIds, String tarId) {
        if (srcIds.isEmpty()) {
            return;
        }
        DynamicObject[] atts = load(srcIds.toArray());
        for (DynamicObject att : atts) {
            // The same rows are re-pointed, not copied, so the sources lose their attachments.
            att.set("interid", tarId);
        }
        SaveServiceHelper.save(atts);
    }

    private static DynamicObject[] load(Object[] interIds) {
        // The billtype filter limits this to adjustment attachments. Other bill types with the
        // same interid are untouched.
        return BusinessDataServiceHelper.load(ATTACHMENT, "id,billtype,interid,name,url,size,type",
                new QFilter[]{new QFilter("billtype", "=", BILL_TYPE), new QFilter("interid", "in", interIds)});
    }
}
