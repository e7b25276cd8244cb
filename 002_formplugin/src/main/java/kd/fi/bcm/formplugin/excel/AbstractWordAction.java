/*
 * Base class for form actions that keeps the request parameter map for subclasses.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Map;

/**
 * 所有表单action的父类
 */
public abstract class AbstractWordAction {
    //请求参数
    protected Map<String, Object> param;

    protected AbstractWordAction(Map<String, Object> param) {
        this.param = param;
    }

}
