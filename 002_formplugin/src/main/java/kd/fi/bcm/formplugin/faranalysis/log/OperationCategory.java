/*
 * Names the page or area an operation belongs to, with each constant carrying a localized display
 * name supplied through a MultiLangEnumBridge. AnalysisOpLogHelper has description builders only
 * for MODEL, GLOBAL_VAR and DATASET, and it treats UNDEFINED as invalid. Operations in the other
 * categories are therefore not logged by it.
 */
package kd.fi.bcm.formplugin.faranalysis.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @Title: OperationCategory
 * @Description: 操作记录日志使用，描述操作所在页面，通过此分组及操作枚举描述操作流程
 *
 */
public enum OperationCategory {
    MODEL(new MultiLangEnumBridge("体系", "OperationCategory_1", "fi-bcm-formplugin")),
    DIMENSION(new MultiLangEnumBridge("维度管理", "OperationCategory_2", "fi-bcm-formplugin")),
    DIMENSION_DEFAULT(new MultiLangEnumBridge("维度默认值", "OperationCategory_3", "fi-bcm-formplugin")),
    GLOBAL_VAR(new MultiLangEnumBridge("全局变量", "OperationCategory_4", "fi-bcm-formplugin")),
    DATASET(new MultiLangEnumBridge("数据集", "OperationCategory_5", "fi-bcm-formplugin")),
    ANALYSIS_DESIGN(new MultiLangEnumBridge("分析设计", "OperationCategory_6", "fi-bcm-formplugin")),
    MYANALYSIS(new MultiLangEnumBridge("我的分析", "OperationCategory_7", "fi-bcm-formplugin")),
    THEMEANLYSIS(new MultiLangEnumBridge("主题分析", "OperationCategory_8", "fi-bcm-formplugin")),
    UNDEFINED(new MultiLangEnumBridge("未定义", "OperationCategory_9", "fi-bcm-formplugin"));

    private final MultiLangEnumBridge bridge;

    OperationCategory(MultiLangEnumBridge bridge){
        this.bridge = bridge;
    }
    /**
     * Returns the localized display text that the bridge loads.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

}
