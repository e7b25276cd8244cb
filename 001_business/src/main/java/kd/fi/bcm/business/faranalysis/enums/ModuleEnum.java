/*
 * Catalogs the analysis page component kinds, mapping each to a label, a type code, a number, the
 * dataset types it accepts and the calculator class that computes it. Lookups go by type code or
 * by number. Unknown keys and components with no calculator fall back to the pie chart entry, so
 * lookups and getCalculateClass never return null. Every constant passes an empty formId and scope
 * "2"; scope has no getter.
 */
package kd.fi.bcm.business.faranalysis.enums;

import kd.fi.bcm.business.faranalysis.calculate.AbstractCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisBarCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisBarChartCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisBarPolyLineCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisChinaMapCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisDataPointCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisFunnelChartCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisLineCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisLineChartPolyLineCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisPieCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisPieRateCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisTableCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisWatefallCalculate;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ModuleEnum {

    /**
     * Arguments in order are: label bridge, type code, number, accepted dataset types, calculator
     * class, formId, scope. The code comes before the number, e.g. "60" then
     * "analysis_pageconfig". The container, query, data point, dashboard and value tree node
     * entries share AnalysisDataPointCalculate.
     */
    Analysis_PAGE(new MultiLangEnumBridge("容器", "ModuleEnum_60", "fi-bcm-business"), "60", "analysis_pageconfig", new String[]{"1", "2", "3"}, AnalysisDataPointCalculate.class, "", "2"), //数据点和图形文字组件都属于模块
    Analysis_QUERY(new MultiLangEnumBridge("查询容器", "ModuleEnum_61", "fi-bcm-business"), "61", "analysis_queryconfig", new String[]{"1", "2", "3"}, AnalysisDataPointCalculate.class, "", "2"), //数据点和图形文字组件都属于模块
    Analysis_PIE_CHART_PIE(new MultiLangEnumBridge("饼图", "ModuleEnum_62", "fi-bcm-business"), "62", "analysis_pie_chart_pie", new String[]{"2"}, AnalysisPieCalculate.class, "", "2"),
    Analysis_PIE_CHART_DOUGHNUT(new MultiLangEnumBridge("环形图", "ModuleEnum_63", "fi-bcm-business"), "63", "analysis_pie_chart_doughnut", new String[]{"2"}, AnalysisPieCalculate.class, "", "2"),
    Analysis_BAR_CHART_BAR(new MultiLangEnumBridge("堆积柱状图", "ModuleEnum_64", "fi-bcm-business"), "64", "analysis_bar_chart_bar", new String[]{"2"}, AnalysisBarCalculate.class, "", "2"),
    Analysis_BAR_CHART_BAR_AREATA(new MultiLangEnumBridge("簇状柱状图", "ModuleEnum_65", "fi-bcm-business"), "65", "analysis_bar_chart_bar_areata", new String[]{"2"}, AnalysisBarCalculate.class, "", "2"),
    Analysis_BAR_CHART_BAR_POLYLINE_STACK(new MultiLangEnumBridge("折线堆积柱状图", "ModuleEnum_66", "fi-bcm-business"), "66", "analysis_bar_chart_bar_polyline_stack", new String[]{"2"}, AnalysisBarPolyLineCalculate.class, "", "2"),
    Analysis_BAR_CHART_BAR_POLYLINE_AREATA(new MultiLangEnumBridge("折线簇状柱状图", "ModuleEnum_67", "fi-bcm-business"), "67", "analysis_bar_chart_bar_polyline_areata", new String[]{"2"}, AnalysisBarPolyLineCalculate.class, "", "2"),
    Analysis_BAR_CHART_AREATA_BAR_CHART(new MultiLangEnumBridge("簇状条形图", "ModuleEnum_68", "fi-bcm-business"), "68", "analysis_bar_chart_areata_bar_chart", new String[]{"2"}, AnalysisBarChartCalculate.class, "", "2"),
    Analysis_BAR_CHART_STACK_BAR_CHART(new MultiLangEnumBridge("堆积条形图", "ModuleEnum_69", "fi-bcm-business"), "69", "analysis_bar_chart_stack_bar_chart", new String[]{"2"}, AnalysisBarChartCalculate.class, "", "2"),
    Analysis_BAR_CHART_PERCENT_AREATA_BAR_CHART(new MultiLangEnumBridge("百分比簇状条形图", "ModuleEnum_70", "fi-bcm-business"), "70", "analysis_bar_chart_percent_areata_bar_chart", new String[]{"2"}, AnalysisBarChartCalculate.class, "", "2"),
    Analysis_BAR_CHART_PERCENT_BAR_AREATA(new MultiLangEnumBridge("百分比簇状柱状图", "ModuleEnum_71", "fi-bcm-business"), "71", "analysis_bar_chart_percent_bar_areata", new String[]{"2"}, AnalysisBarCalculate.class, "", "2"),
    Analysis_LINE_CHART_STACK_SQUARE(new MultiLangEnumBridge("堆积面积图", "ModuleEnum_72", "fi-bcm-business"), "72", "analysis_line_chart_stack_square", new String[]{"2"}, AnalysisLineChartPolyLineCalculate.class, "", "2"),
    Analysis_LINE_CHART_POLYLINE(new MultiLangEnumBridge("折线图", "ModuleEnum_73", "fi-bcm-business"), "73", "analysis_line_chart_polyline", new String[]{"2"}, AnalysisLineCalculate.class, "", "2"),
    Analysis_COMPONENT_TABLE(new MultiLangEnumBridge("表格", "ModuleEnum_74", "fi-bcm-business"), "74", "analysis_component_table", new String[]{"2"}, AnalysisTableCalculate.class, "", "2"),
    Analysis_BAR_CHART_WATERFALL(new MultiLangEnumBridge("瀑布图", "ModuleEnum_75", "fi-bcm-business"), "75", "analysis_bar_chart_waterfall", new String[]{"2"}, AnalysisWatefallCalculate.class, "", "2"),
    Analysis_DATA_POINT(new MultiLangEnumBridge("数据点", "ModuleEnum_76", "fi-bcm-business"), "76", "analysis_data_point", new String[]{"1", "3"}, AnalysisDataPointCalculate.class, "", "2"),
    Analysis_FUNNEL_CHART(new MultiLangEnumBridge("漏斗图", "ModuleEnum_77", "fi-bcm-business"), "77", "analysis_funnel_chart", new String[]{"2"}, AnalysisFunnelChartCalculate.class, "", "2"),
    Analysis_PIE_CHART_PIE_ROSE(new MultiLangEnumBridge("玫瑰图", "ModuleEnum_78", "fi-bcm-business"), "78", "analysis_pie_chart_pie_rose", new String[]{"2"}, AnalysisPieCalculate.class, "", "2"),
    Analysis_CHART_CHINAMAP(new MultiLangEnumBridge("中国地图", "ModuleEnum_79", "fi-bcm-business"), "79", "analysis_chart_chinamap", new String[]{"2"}, AnalysisChinaMapCalculate.class, "", "2"),
    Analysis_DASHBOARD(new MultiLangEnumBridge("仪表盘", "ModuleEnum_80", "fi-bcm-business"), "80", "analysis_dashboard", new String[]{"1", "3"}, AnalysisDataPointCalculate.class, "", "2"),
    /**
     * This entry and the others that pass null as the calculator rely on the pie chart fallback in
     * getCalculateClass.
     */
    ANALYSIS_CLOCK(new MultiLangEnumBridge("时钟", "ModuleEnum_81", "fi-bcm-business"), "81", "analysis_time", new String[]{}, null, "", "2"),
    ANALYSIS_DIVIDED_LINE(new MultiLangEnumBridge("分割线", "ModuleEnum_82", "fi-bcm-business"), "82", "analysis_divided_line", new String[]{}, null, "", "2"),
    ANALYSIS_IMAGE(new MultiLangEnumBridge("图片", "ModuleEnum_83", "fi-bcm-business"), "83", "analysis_image", new String[]{}, null, "", "2"),
    ANALYSIS_TEXT(new MultiLangEnumBridge("文字", "ModuleEnum_84", "fi-bcm-business"), "84", "analysis_text", new String[]{}, null, "", "2"),
    ANALYSIS_DIMPARAM(new MultiLangEnumBridge("参数选择器", "ModuleEnum_86", "fi-bcm-business"), "86", "analysis_dimparam", new String[]{}, null, "", "2"),
    /**
     * Type code 85 is declared after 86. Every code and number appears once and lookups scan all
     * values, so this order does not change any lookup result.
     */
    ANALYSIS_PIE_CHART_RATE(new MultiLangEnumBridge("环形进度图", "ModuleEnum_85", "fi-bcm-business"), "85", "analysis_chart_pie_rate", new String[]{"3"}, AnalysisPieRateCalculate.class, "", "2"),
    /**
     * Accepts a dataset type but has no calculator, so getCalculateClass also returns the pie
     * chart calculator for it.
     */
    ANALYSIS_TAB(new MultiLangEnumBridge("页签容器", "ModuleEnum_87", "fi-bcm-business"), "87", "analysis_tab", new String[]{"2"}, null, "", "2"),
    Analysis_DUPONT_NODE(new MultiLangEnumBridge("价值树分析节点", "ModuleEnum_88", "fi-bcm-business"), "88", "analysis_dupont_node", new String[]{"1", "3"}, AnalysisDataPointCalculate.class, "", "2"),
    ANALYSIS_DUPONT(new MultiLangEnumBridge("价值树分析", "ModuleEnum_89", "fi-bcm-business"), "89", "analysis_dupont", new String[]{"2"}, null, "", "2"),
    Analysis_Border(new MultiLangEnumBridge("分析边框", "ModuleEnum_90", "fi-bcm-business"), "90", "analysis_border", new String[]{}, null, "", "2");

    /**
     * Short code matched by getModuleByType and containsType, e.g. "62" for the pie chart.
     */
    private final String type;
    /**
     * Key matched by getModuleByNumber and containNumber, e.g. "analysis_pie_chart_pie".
     */
    private final String number;
    private final MultiLangEnumBridge bridge;
    /**
     * Accepted dataset type codes; the array is empty for components that take no dataset.
     */
    private final String[] datasetTypes;
    /**
     * Null for components without their own calculator; read it through getCalculateClass to get
     * the fallback.
     */
    private final Class<AbstractCalculate> calculateClass;
    private final String formId;
    private final String scope;

    ModuleEnum(MultiLangEnumBridge bridge, String type, String number, String[] datasetTypes, Class calculateClass,
               String formId, String scope) {
        this.type = type;
        this.bridge = bridge;
        this.number = number;
        this.datasetTypes = datasetTypes;
        this.calculateClass = calculateClass;
        this.formId = formId;
        this.scope = scope;
    }

    /**
     * The label text comes from the bridge's loadKDString on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    /**
     * Falls back to the pie chart's calculator when none is set, e.g. ANALYSIS_CLOCK returns
     * AnalysisPieCalculate.class. The nested call ends at once because the pie chart has its own
     * class.
     */
    public Class<AbstractCalculate> getCalculateClass() {
        if (calculateClass != null) {
            return calculateClass;
        }
        return Analysis_PIE_CHART_PIE.getCalculateClass();
    }


    public String getFormId() {
        return formId;
    }

    /**
     * Matches after trimming the argument, so " 62 " finds the pie chart, and type must not be
     * null. Any unmatched code, e.g. "99", returns Analysis_PIE_CHART_PIE rather than null.
     */
    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type.trim())) {
                return value;
            }
        }
        return Analysis_PIE_CHART_PIE;
    }

    /**
     * Exact match with no trimming. Unmatched numbers also fall back to Analysis_PIE_CHART_PIE, so
     * use containNumber to tell a real hit from the default.
     */
    public static ModuleEnum getModuleByNumber(String number) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return Analysis_PIE_CHART_PIE;
    }

    /**
     * Linear scan that stops at the first equal number; null or unknown input gives false.
     */
    public static Boolean containNumber(String number) {
        boolean flag = false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Unlike getModuleByType, this does not trim, so containsType(" 62") is false even though
     * getModuleByType(" 62") returns the pie chart.
     */
    public static Boolean containsType(String type) {
        boolean flag = false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type)) {
                flag = true;
                break;
            }
        }
        return flag;
    }
}
