/*
 * Enumerates the task activity kinds, tying each one to a string type code, a multi-language
 * display name, a status class and a menu form id. getEnumByType maps a stored code back to a
 * constant by scanning values(), and it throws KDBizException for an unknown code instead of
 * returning null. getRelaOper lists the related operations for a kind, always starting with
 * TaskRelaOperEnum.NULL. Codes do not follow declaration order: Check carries "13" but is declared
 * between Report ("8") and Adjust ("9").
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.ReportStatus;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum TaskActivityTypeEnum {

    /**
     * Report and Check use ReportStatus as their status class; every other constant uses
     * AbstractStatus.
     */
    PeriodManage("1", new MultiLangEnumBridge("期间管理", "TaskActivityTypeEnum_0", "fi-bcm-business"), AbstractStatus.class, "bcm_periodsetting"),
    YearCarry("2", new MultiLangEnumBridge("年初结转", "TaskActivityTypeEnum_1", "fi-bcm-business"), AbstractStatus.class, "bcm_carrylist"),
    ExchangeRate("3", new MultiLangEnumBridge("汇率管理", "TaskActivityTypeEnum_2", "fi-bcm-business"), AbstractStatus.class, "bcm_exchangerate_maintain"),
    Invest("4", new MultiLangEnumBridge("股权及权益信息维护", "TaskActivityTypeEnum_3", "fi-bcm-business"), AbstractStatus.class, "bcm_invsharerelalist"),
    InvestRelation("5", new MultiLangEnumBridge("合并所有权设置", "TaskActivityTypeEnum_4", "fi-bcm-business"), AbstractStatus.class, "bcm_invrelation_search"),
    Formula("6", new MultiLangEnumBridge("公式取数", "TaskActivityTypeEnum_5", "fi-bcm-business"), AbstractStatus.class, "bcm_datacollection"),
    Integration("7", new MultiLangEnumBridge("集成取数", "TaskActivityTypeEnum_6", "fi-bcm-business"), AbstractStatus.class, "bcm_isschemecollectlist2"),
    Report("8", new MultiLangEnumBridge("编制报表", "TaskActivityTypeEnum_7", "fi-bcm-business"), ReportStatus.class, "bcm_report_list"),
    Check("13", new MultiLangEnumBridge("对账管理", "TaskActivityTypeEnum_12", "fi-bcm-business"), ReportStatus.class, "bcm_checkmainpage"),
    Adjust("9", new MultiLangEnumBridge("调整抵销分录", "TaskActivityTypeEnum_8", "fi-bcm-business"), AbstractStatus.class, "bcm_rptadjust_list"),
    Merge("10", new MultiLangEnumBridge("智能合并", "TaskActivityTypeEnum_9", "fi-bcm-business"), AbstractStatus.class, "bcm_mergecontrollist"),
    InveReport("11", new MultiLangEnumBridge("股权报告", "TaskActivityTypeEnum_10", "fi-bcm-business"), AbstractStatus.class, "bcm_invsharereport"),
    InvlimSheet("12", new MultiLangEnumBridge("调整抵销底稿", "TaskActivityTypeEnum_11", "fi-bcm-business"), AbstractStatus.class, "bcm_invlimsheetlist"),
    ;

    private String type;

    private MultiLangEnumBridge bridge;

    private Class<AbstractStatus> statusClass;

    private String menuFormId;

    /**
     * statusClass takes a raw Class, which lets both AbstractStatus.class and ReportStatus.class
     * be passed in and stored in the Class<AbstractStatus> field.
     */
    TaskActivityTypeEnum(String type, MultiLangEnumBridge bridge, Class statusClass, String menuFormId) {
        this.type = type;
        this.bridge = bridge;
        this.statusClass = statusClass;
        this.menuFormId = menuFormId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Loads the display text from the bridge on every call instead of caching it.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public static TaskActivityTypeEnum getEnumByType(String type) {
        for (TaskActivityTypeEnum e : TaskActivityTypeEnum.values()) {
            // Compares the codes as strings with equals, so "08" does not match Report, and a null
            // argument matches nothing and ends in the exception.
            if (e.getType().equals(type)) {
                return e;
            }
        }
        throw new KDBizException("not found TaskActivityTypeEnum type : " + type);
    }

    /**
     * RELA_OPER
     */
    public static List<TaskRelaOperEnum> getRelaOper(TaskActivityTypeEnum enu) {
        // NULL comes first for any input, including a null enum. Merge adds three more operations
        // and Report adds ReportSubmit, which gives lists of 4 and 2 entries; every other kind
        // gets only [NULL]. The initial capacity of 4 fits the largest case.
        List<TaskRelaOperEnum> list = new ArrayList<>(4);
        list.add(TaskRelaOperEnum.NULL);
        if (null != enu) {
            switch (enu) {
                case Merge:
                    list.add(TaskRelaOperEnum.MergeEcSubmit);
                    list.add(TaskRelaOperEnum.MergePcSubmit);
                    list.add(TaskRelaOperEnum.MergeArchive);
                    break;
                case Report:
                    list.add(TaskRelaOperEnum.ReportSubmit);
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    public Class<AbstractStatus> getStatusClass() {
        return statusClass;
    }

    public String getMenuFormId() {
        return menuFormId;
    }
}
