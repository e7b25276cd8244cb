/*
 * Holds one enum entry of a variable as a NamedItem with its dseq and a default flag, and has no
 * logic.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import kd.fi.bcm.formplugin.excel.dto.NamedItem;

/**
 * 变量枚举项
 */
public class VariableEnum extends NamedItem {

    private int dseq;
    /**
     * Read through getIsDefault and defaults to false until set.
     */
    private boolean isDefault;

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
