/*
 * Turns a stored adjustment template into an in-memory model through load. Head fields are copied,
 * and each page and column dimension row is resolved to a Dimension through a per-call cache. Page
 * rows with a member get their Member, and a Process member also sets process. A non-empty
 * serialized sheet is deserialized and scanned by readEntries into CommonTemplateEntry rows.
 * readEntries needs spreadManager to be set already, so it runs only inside load after
 * deserialization. orgScope starts as an empty set and mergeNode as null until a caller sets them.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * A common adjustment template (bcm_papertemplate of the PRTADJUST kind) as generation uses it:
 * its head values, page dimensions with their members, column dimensions, and the entry rows read
 * from its sheet. The organizations it runs for and the merge node are set by the caller.
 */
public class CommonAdjustTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String process;
    private BigDecimal executeOreder;
    private String bussnesstype;
    private String linkCreateType;
    private int balancetype;
    private String journaltype;
    private String multiplecurrency;
    private Long cvtBeforeCurrencyId;
    private Object permClass;
    private SpreadManager spreadManager;
    private final List<CommDimensionEntry> commDimensionEntries = new ArrayList<>(8);
    private final List<SpreadDimensionEntry> spreadDimensionEntries = new ArrayList<>(8);
    private final List<CommonTemplateEntry> entries = new ArrayList<>(16);
    /**
     * An immutable empty set by default; setOrgScope replaces the whole set and does not add to
     * it.
     */
    private Set<Long> orgScope = Collections.emptySet();
    private IDNumberTreeNode mergeNode;

    /**
     * Builds the model from a loaded template with its "commembentry" and "spreadmembentry" entries
     * and its serialized sheet ("data"); permClass is the template's permission class, or null.
     */
    public static CommonAdjustTemplateModel load(long modelId, DynamicObject tmpl, DynamicObject permClass) {
        CommonAdjustTemplateModel m = new CommonAdjustTemplateModel();
        m.id = tmpl.getLong("id");
        m.number = tmpl.getString("number");
        m.name = tmpl.getString("name");
        // A null execute order is stored as zero, so getExecuteOreder never returns null.
        m.executeOreder = tmpl.getBigDecimal("executeorder") == null ? BigDecimal.ZERO : tmpl.getBigDecimal("executeorder");
        m.bussnesstype = tmpl.getString("bussnesstype");
        m.linkCreateType = tmpl.getString("linkcreatetype");
        m.balancetype = tmpl.getInt("balancetype");
        m.journaltype = tmpl.getString("journaltype");
        m.multiplecurrency = tmpl.getString("multiplecurrency");
        // refId accepts either a loaded reference object or a raw id value; a missing reference
        // gives 0.
        m.cvtBeforeCurrencyId = refId(tmpl.get("cvtbeforecurrency"));
        if (permClass != null) {
            JSONObject pc = new JSONObject();
            pc.put("id", permClass.getLong("id"));
            m.permClass = pc;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Shared by both entry loops, so a dimension that is found is queried at most once per
        // load.
        Map<Long, Dimension> dims = new HashMap<>(16);
        for (DynamicObject row : tmpl.getDynamicObjectCollection("commembentry")) {
            Dimension dim = dimension(dims, refId(row.get("comdimension")));
            // Rows whose dimension is not found are skipped, so commDimensionEntries can hold
            // fewer entries than the template has rows.
            if (dim == null) {
                continue;
            }
            CommDimensionEntry comm = new CommDimensionEntry(dim, row.getInt("seq"));
            long memId = row.getLong("commembid");
            // A member id of 0 means no member; the entry is still added, with a null member.
            if (memId != 0) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getMemberEntityNumber(), memId);
                comm.setMember(new Member(dim, memId, node.getNumber(), node.getName(), 0));
                // Only the dimension numbered "Process" feeds process; if several such rows carry
                // members, the last one read wins.
                if ("Process".equals(dim.getNumber())) {
                    m.process = node.getNumber();
                }
            }
            m.commDimensionEntries.add(comm);
        }
        for (DynamicObject row : tmpl.getDynamicObjectCollection("spreadmembentry")) {
            Dimension dim = dimension(dims, refId(row.get("spreaddimension")));
            if (dim != null) {
                m.spreadDimensionEntries.add(new SpreadDimensionEntry(dim, row.getInt("seq")));
            }
        }
        // Without sheet data, the model has no spread manager and an empty entry list.
        String data = tmpl.getString("data");
        if (data != null && !data.isEmpty()) {
            m.spreadManager = ObjectSerialUtil.deSerializedBytes(data);
            m.readEntries();
        }
        return m;
    }

    private static Long refId(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        // Other values are parsed from their string form, so "123" gives 123, and a non-numeric
        // string throws NumberFormatException.
        return ref == null ? 0L : Long.valueOf(ref.toString());
    }

    private static Dimension dimension(Map<Long, Dimension> dims, Long dimId) {
        // computeIfAbsent stores nothing when the lookup returns null, so an id matching no
        // bcm_dimension row is queried again each time it appears.
        return dims.computeIfAbsent(dimId, id -> {
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,shortnumber,fieldmapped,membermodel",
                    new QFilter[]{new QFilter("id", "=", id)});
            return dim == null ? null : Dimension.of(dim);
        });
    }

    /**
     * Row 0 of the sheet holds each column's sign; every later row with an amount, a formula or a
     * balance mark in its debit or credit cell is an entry (debit first). Dimension columns give
     * the member id of the cell, the others its value.
     */
    private void readEntries() {
        // The TreeMaps keep columns and rows in ascending order, so entries come out in sheet row
        // order and each row's signs are visited left to right.
        Map<Integer, String> signs = new TreeMap<>();
        Map<Integer, Map<Integer, Cell>> rows = new TreeMap<>();
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            // Header row 0 only supplies column signs; its cells never become entries.
            if (cell.getRow() == 0) {
                Object sign = cell.getUserObject("entitysign");
                if (sign != null) {
                    signs.put(cell.getCol(), sign.toString());
                }
            } else {
                // Cells are grouped by row, and a row with no cell never appears in rows, so empty
                // rows yield nothing.
                rows.computeIfAbsent(cell.getRow(), r -> new HashMap<>(16)).put(cell.getCol(), cell);
            }
        });
        rows.values().forEach(row -> {
            Map<String, Object> rowData = new HashMap<>(16);
            Cell debit = null;
            Cell credit = null;
            // Only columns with a sign in row 0 are read; other cells of a row are ignored.
            for (Map.Entry<Integer, String> sign : signs.entrySet()) {
                Cell cell = row.get(sign.getKey());
                if ("debit".equals(sign.getValue())) {
                    debit = cell;
                } else if ("credit".equals(sign.getValue())) {
                    credit = cell;
                } else if (cell != null) {
                    Object membId = cell.getUserObject("membid");
                    rowData.put(sign.getValue(), membId != null ? Long.valueOf(membId.toString()) : cell.getValue());
                }
            }
            // Debit takes precedence: a row filled on both sides yields only the debit entry, and
            // a row filled on neither side yields none.
            if (isFilled(debit)) {
                entries.add(entry(rowData, DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS, debit));
            } else if (isFilled(credit)) {
                entries.add(entry(rowData, DrCRDirectEnum.LOAN_PLUS_BORROW_MINUS, credit));
            }
        });
    }

    private static boolean isFilled(Cell cell) {
        // A cell counts as filled when it is marked as a balance line, carries a formula, or has a
        // value that is not blank after trimming; a value of "  " is not filled.
        return cell != null && (Boolean.TRUE.equals(cell.getUserObject("isbalance")) || cell.getUserObject("formula") != null
                || (cell.getValue() != null && !cell.getValue().toString().trim().isEmpty()));
    }

    private static CommonTemplateEntry entry(Map<String, Object> rowData, DrCRDirectEnum dc, Cell cell) {
        // The cell's formula and balance mark are passed on, and the CommonTemplateEntry
        // constructor decides between a formula list and an entered amount.
        Object formula = cell.getUserObject("formula");
        return new CommonTemplateEntry(rowData, dc, cell.getValue(), formula == null ? null : formula.toString(),
                Boolean.TRUE.equals(cell.getUserObject("isbalance")));
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The number of the template's Process member. */
    public String getProcess() {
        return process;
    }

    public BigDecimal getExecuteOreder() {
        return executeOreder;
    }

    public String getBussnesstype() {
        return bussnesstype;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public int getBalancetype() {
        return balancetype;
    }

    public String getJournaltype() {
        return journaltype;
    }

    /** "1" when the template posts in a currency before conversion. */
    public String getMultiplecurrency() {
        return multiplecurrency;
    }

    public Long getCvtBeforeCurrencyId() {
        return cvtBeforeCurrencyId;
    }

    /** The permission class as a JSON object with its "id", or null. */
    public Object getPermClass() {
        return permClass;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public List<CommonTemplateEntry> getEntries() {
        return entries;
    }

    public Set<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(Set<Long> orgScope) {
        this.orgScope = orgScope;
    }

    public void setMergeNode(IDNumberTreeNode mergeNode) {
        this.mergeNode = mergeNode;
    }
}
