/*
 * Holds a template in brief as a NamedItem with catalog id, dseq and status, and is the base that
 * the full Template extends.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import kd.fi.bcm.formplugin.excel.dto.NamedItem;

/**
 * 报告模板(简要)
 */
public class TemplateSimple extends NamedItem {

    private long catalogId;
    /**
     * Primitive fields, so an unset dseq reads as 0 and an unset status reads as false.
     */
    private int dseq;
    private boolean status;

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
