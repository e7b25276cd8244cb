/*
 * Declares two enums of names shared with the designer's front end and holds no logic.
 */
package kd.fi.bcm.formplugin.faranalysis;

/**
 * 分析设计前后端交互的常量: 前端事件名与返回数据类型。
 */
public class AnalysisDesignConstants {

    /**
     * 前端触发的事件, 常量名即事件名。
     */
    public enum CallBackType {
        /**
         * As the comment above states, each constant's name() is the event string, so renaming a
         * constant changes which event it matches.
         */
        EVENT_SAVE,
        EVENT_COPY,
        EVENT_GETITEMID,
        EVENT_PREVIEW,
        EVENT_PREVIEW2,
        EVENT_DRILL,
        EVENT_DIM_F7,
        EVENT_DIM_PARAM_F7,
        EVENT_DS_F7,
        EVENT_DS_ADD,
        EVENT_DS_EDIT,
        EVENT_DS_DELETE,
        EVENT_DS_FILTER,
        EVENT_DATASET_VIEW,
        EVENT_DATASET_FORMULA,
        EVENT_DATA_JOINT_SEARCH,
        EVENT_VAR_ADD,
        EVENT_VAR_EDIT,
        EVENT_VAR_DELETE,
        EVENT_ITEM_LINKAGE,
        EVENT_ITEM_REFRESH,
        EVENT_MODULE_ADDITEM,
        EVENT_MODULE_SAVE,
        EVENT_MYANALYSIS,
        EVENT_THEME_SAVE,
        EVENT_SAVE_MAP_MAPPING,
        EVENT_SELECTIMAGE,
        EVENT_INDIVIDUALIZED_SETTING,
        /**
         * DATA_THEME_PAGE_REFRESH is declared both here and in PropsDataType. The two constants
         * are of different enum types, so they are never equal even though their names match.
         */
        DATA_THEME_PAGE_REFRESH
    }

    /**
     * 后端发往前端的数据类型。
     */
    public enum PropsDataType {
        /**
         * AnalysisDesignHelper sets these as the "dataType" of its payloads; DATA_INIT,
         * DATA_PREVIEW, DATA_PARAM_PREVIEW and DATA_THEME_PAGE_REFRESH are the ones its builder
         * methods use.
         */
        DATA_INIT,
        DATA_PREVIEW,
        DATA_PARAM_PREVIEW,
        DATA_THEME_PAGE_REFRESH,
        DATA_COPY_RESULT,
        DATA_GETITEMID_RESULT,
        DATA_ITEM_REFRESH_RESULT,
        DATA_MODULE_REFRESH,
        DATA_DIM_F7_RESULT,
        EVENT_DIM_PARAM_F7_RESULT,
        DATA_DS_F7_RESULT,
        DATA_DATASET_FORMULA_RESULT,
        DATA_SAVE_MAP_MAPPING,
        DATA_SELECTIMAGE_RESULT,
        DATA_ERROR
    }
}
