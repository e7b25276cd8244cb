/*
 * Reads a template record into a plain snapshot: load2Model copies the header fields, converts the
 * stored relation type, and turns each "entryentity" row into an InvElimTemplateEntry in stored
 * order. There are no setters, so every field is filled once at load time. The entry list is
 * returned as is, so changes made by callers are seen by all holders of the model.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * An audited investment elimination template (bcm_invelimtemplate) read for generation.
 */
public class InvElimTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long templateId;
    private String number;
    private String name;
    private String process;
    private BalanceTypeEnum balanceType;
    private boolean usedInvAdjElimTmpl;
    private boolean onlyLinked;
    private boolean cvtAlone;
    private String linkCreateType;
    /** category (relation / change type) and the relation type within it */
    private Pair<String, String> relaType;
    /**
     * Filled in the order of the stored entry rows; generation reads the lines in this order.
     */
    private final List<InvElimTemplateEntry> entries = new ArrayList<>();

    public static InvElimTemplateModel load2Model(DynamicObject dy) {
        InvElimTemplateModel m = new InvElimTemplateModel();
        m.templateId = dy.getLong("id");
        m.number = dy.getString("billno");
        m.name = dy.getString("name");
        m.process = dy.getString("process.number");
        // The stored balance-type index is converted to its enum here, and the header later writes
        // the index back as a string.
        m.balanceType = BalanceTypeEnum.getEnumByIndex(dy.getInt("balancetype"));
        m.usedInvAdjElimTmpl = dy.getBoolean("adjustment");
        m.onlyLinked = dy.getBoolean("isonlylinked");
        m.cvtAlone = dy.getBoolean("iscvtalone");
        m.linkCreateType = dy.getString("linkcreatetype");
        String categorized = dy.getString("invrelatypebase.categorized");
        String type = dy.getString("invrelatypebase.number");
        // The type number is looked up once and is only used when the category is the relation
        // catalog.
        InvRelaTypeEnum relaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(type);
        // For the relation category, a type number with a known enum is replaced by that enum's
        // type; change-type categories and unknown numbers keep the raw number.
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized) && relaTypeEnum != null) {
            type = relaTypeEnum.getType();
        }
        m.relaType = Pair.onePair(categorized, type);
        for (DynamicObject row : dy.getDynamicObjectCollection("entryentity")) {
            m.entries.add(InvElimTemplateEntry.load(row));
        }
        return m;
    }

    public long getTemplateId() {
        return templateId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getProcess() {
        return process;
    }

    public BalanceTypeEnum getBalanceType() {
        return balanceType;
    }

    /** new-dimension template: one header for each holding relation */
    public boolean isUsedInvAdjElimTmpl() {
        return usedInvAdjElimTmpl;
    }

    /** applies only to relations it is dispensed to */
    public boolean isOnlyLinked() {
        return onlyLinked;
    }

    public boolean isCvtAlone() {
        return cvtAlone;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public Pair<String, String> getRelaType() {
        return relaType;
    }

    public List<InvElimTemplateEntry> getEntries() {
        return entries;
    }
}
