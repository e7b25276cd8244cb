/*
 * Catalogue of the modules of a disclosure report. Each module has a label, a numeric type code, a
 * lowercase number that also builds its form id, and the dataset types it accepts. Lookups by type
 * or by number scan the constants in order and return null, or false, when none match.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The modules a disclosure report is built from: type code, number, the dataset types each takes,
 * the form it is edited in and its scope ("1" for disclosure modules).
 */
public enum ModuleEnum {
    /**
     * VAR accepts dataset types "1" and "3", while the table and every chart accept only "2".
     */
    VAR(new MultiLangEnumBridge("变量", "DisModuleEnum_1", "fi-bcm-business"), "1", "var", new String[]{"1", "3"}),
    TABLE(new MultiLangEnumBridge("表格", "DisModuleEnum_2", "fi-bcm-business"), "2", "table", new String[]{"2"}),
    PIE(new MultiLangEnumBridge("饼图", "DisModuleEnum_3", "fi-bcm-business"), "3", "pie", new String[]{"2"}),
    DOUGHNUT(new MultiLangEnumBridge("环形图", "DisModuleEnum_4", "fi-bcm-business"), "4", "doughnut", new String[]{"2"}),
    STACKED_COLUMNAR(new MultiLangEnumBridge("堆积柱状图", "DisModuleEnum_5", "fi-bcm-business"), "5", "stacked_columnar", new String[]{"2"}),
    CLUSTERED_COLUMNAR(new MultiLangEnumBridge("簇状柱状图", "DisModuleEnum_6", "fi-bcm-business"), "6", "clustered_columnar", new String[]{"2"}),
    STACKED_BAR(new MultiLangEnumBridge("堆积条形图", "DisModuleEnum_7", "fi-bcm-business"), "7", "stacked_bar", new String[]{"2"}),
    CLUSTERED_BAR(new MultiLangEnumBridge("簇状条形图", "DisModuleEnum_8", "fi-bcm-business"), "8", "clustered_bar", new String[]{"2"}),
    LINE(new MultiLangEnumBridge("折线图", "DisModuleEnum_9", "fi-bcm-business"), "9", "line", new String[]{"2"}),
    AREA(new MultiLangEnumBridge("面积图", "DisModuleEnum_10", "fi-bcm-business"), "10", "area", new String[]{"2"}),
    LINE_STACKED_COLUMNAR(new MultiLangEnumBridge("折线堆积柱状图", "DisModuleEnum_11", "fi-bcm-business"), "11", "line_stacked_columnar", new String[]{"2"}),
    LINE_CLUSTERED_COLUMNAR(new MultiLangEnumBridge("折线簇状柱状图", "DisModuleEnum_12", "fi-bcm-business"), "12", "line_clustered_columnar", new String[]{"2"}),
    /**
     * These three take no dataset, so they hold empty arrays rather than null, and looping over
     * their types does nothing.
     */
    REPORT_SECTION(new MultiLangEnumBridge("报表", "DisModuleEnum_13", "fi-bcm-business"), "13", "report_section", new String[]{}),
    REPORT_INFO(new MultiLangEnumBridge("报告信息", "DisModuleEnum_14", "fi-bcm-business"), "14", "report_info", new String[]{}),
    TOC(new MultiLangEnumBridge("目录", "DisModuleEnum_15", "fi-bcm-business"), "15", "toc", new String[]{});

    private final MultiLangEnumBridge bridge;
    private final String type;
    private final String number;
    private final String[] datasetTypes;

    ModuleEnum(MultiLangEnumBridge bridge, String type, String number, String[] datasetTypes) {
        this.bridge = bridge;
        this.type = type;
        this.number = number;
        this.datasetTypes = datasetTypes;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The enum's own array is returned, so a caller that changes it changes it for every later
     * caller.
     */
    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    /** The module's edit form: "fidm_" and its number. */
    public String getFormId() {
        // For example, PIE gives "fidm_pie".
        return "fidm_" + number;
    }

    public String getScope() {
        // The same for every constant.
        return "1";
    }

    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum value : values()) {
            // The type is trimmed first, so " 2 " finds TABLE. A null type throws a
            // NullPointerException here, while the other lookups just find nothing.
            if (value.type.equals(type.trim())) {
                return value;
            }
        }
        return null;
    }

    public static ModuleEnum getModuleByNumber(String number) {
        for (ModuleEnum value : values()) {
            // The match is exact and case-sensitive, so "Pie" finds nothing.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    public static Boolean containsType(String type) {
        for (ModuleEnum value : values()) {
            // Unlike getModuleByType, nothing is trimmed here, so " 2 " gives false even though
            // getModuleByType finds TABLE for it.
            if (value.type.equals(type)) {
                return true;
            }
        }
        return false;
    }
}
