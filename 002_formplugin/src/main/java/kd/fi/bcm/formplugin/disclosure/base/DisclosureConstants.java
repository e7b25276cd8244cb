/*
 * Holds only names, as string keys and two enums with no logic, so renaming an enum constant
 * changes the text it stands for.
 */
package kd.fi.bcm.formplugin.disclosure.base;

/**
 * 披露设计前后端交互的常量: 图表数据的键、前端事件名与返回数据类型。
 */
public class DisclosureConstants {

    public static final String RETURN_DATA_NAME = "returnData";
    /**
     * The ECHARTS_ values are field names of an ECharts chart option, so their exact spelling
     * matters.
     */
    public static final String ECHARTS_DATA_NAME = "data";
    public static final String ECHARTS_NAME_NAME = "name";
    public static final String ECHARTS_TYPE_NAME = "type";
    public static final String ECHARTS_SERIES_NAME = "series";
    public static final String ECHARTS_XAXIS_NAME = "xAxis";

    /**
     * 前端触发的事件, 常量名即事件名。
     */
    public enum CallBackType {
        /**
         * AbstractDesignPlugin.customEvent dispatches EVENT_SAVE to evSave and
         * EVENT_DOCUMENT_CHANGED to evDocumentChanged by comparing event names with toString.
         */
        EVENT_SAVE,
        EVENT_DOCUMENT_CHANGED,
        EVENT_FOCUS_BOOKMARK,
        EVENT_MODULEDATARESET,
        EVENT_AI_USER_COMMAND,
        EVENT_UPLOAD_IMAGE
    }

    /**
     * 后端发往前端的数据类型。
     */
    public enum PropsDataType {
        DATA_INIT,
        DATA_INFO,
        DATA_MIDDLE,
        DATA_PREVIEW,
        DATA_PREVIEW_CHAPTER,
        DATA_OPENDOC,
        DATA_SAVE,
        DATA_DOCUMENT_CHANGED,
        DATA_MODULEDATARESET,
        DATA_AI_USER_COMMAND,
        DATA_UPLOAD_IMAGE,
        DATA_DS_F7_RESULT,
        DATA_DATASET_FORMULA_RESULT,
        DATA_ERROR
    }
}
