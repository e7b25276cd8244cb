/*
 * Collects everything AnalysisOpLogHelper needs to write a log, through chained build methods or
 * plain setters. That is the category, operation name, result, app id and entity number, plus
 * either one array of format arguments or a list of arrays for a batch. Each build method stores
 * its value and returns this, so calls can be chained in any order before the param is passed to a
 * write method. toString serializes the param as JSON.
 */
package kd.fi.bcm.formplugin.faranalysis.log;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.form.IFormView;

/**
* @Title: AnalysisOpLogParam
* @Description: 用于暂存，记录操作必须的参数
*
 */
public class AnalysisOpLogParam implements Serializable {
    private OperationCategory subject;
    private OperationName opName;
    private OperationResult result;
    private String entityNumber;
    private String appId;
    private Object[] formatParams;
    private List<Object[]> formatParamsList;

    /**
     * Starts with the UNDEFINED category and the UNSUPPORTED operation, both of which
     * checkInvalidLogParam rejects, so both must be replaced before any write logs anything.
     */
    public AnalysisOpLogParam() {
        subject = OperationCategory.UNDEFINED;
        opName = OperationName.UNSUPPORTED;
    }

    /**
     * Constructor for batches: it pre-sizes formatParamsList, but subject and opName stay null,
     * and the helper rejects those too until they are set.
     */
    public AnalysisOpLogParam(int expectedBatchSize) {
        formatParamsList = Lists.newArrayListWithExpectedSize(expectedBatchSize);
    }

    public AnalysisOpLogParam buildOpCategory(OperationCategory subject) {
        this.subject = subject;
        return this;
    }

    public AnalysisOpLogParam buildOpName(OperationName opName) {
        this.opName = opName;
        return this;
    }

    public AnalysisOpLogParam buildOpResult(OperationResult result) {
        this.result = result;
        return this;
    }

    public AnalysisOpLogParam buildFormNumber(String entityFormNumber) {
        this.entityNumber = entityFormNumber;
        return this;
    }

    /**
     * Uses the name of the view model's data entity type as the entity number.
     */
    public AnalysisOpLogParam buildFormNumber(IFormView view) {
        this.entityNumber = view.getModel().getDataEntityType().getName();
        return this;
    }

    public AnalysisOpLogParam buildAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * A null view yields a null app id rather than a failure.
     */
    public AnalysisOpLogParam buildAppId(IFormView view) {
        if (Objects.isNull(view))
            this.appId = null;
        else
            this.appId = view.getFormShowParameter().getAppId();
        return this;
    }

    public AnalysisOpLogParam buildFormatParams(Object... formatParams) {
        this.formatParams = formatParams;
        return this;
    }

    /**
     * ObjectArrays.concat returns a new array with the existing arguments first, so appended
     * values fill the next positional specifiers. Example: {"A","B"} appended with "C","D" becomes
     * {"A","B","C","D"}, which suits a four-argument template.
     */
    public AnalysisOpLogParam appendFormatParams(Object... formatParams) {
        this.formatParams = ObjectArrays.concat(this.formatParams, formatParams, Object.class);
        return this;
    }

    public AnalysisOpLogParam buildFormatParamsList(List<Object[]> formatParamsList) {
        this.formatParamsList = formatParamsList;
        return this;
    }

    /**
     * Adds one batch entry, and each call must supply the full argument array for one record. The
     * list is created on first use when the no-arg constructor was used. Its initial capacity is
     * this call's argument count, which only affects sizing.
     */
    public AnalysisOpLogParam buildBatchFormatParams(Object... formatParams) {
        if (formatParamsList == null)
            formatParamsList = Lists.newArrayListWithCapacity(formatParams.length);

        formatParamsList.add(formatParams);
        return this;
    }

    public OperationCategory getSubject() {
        return subject;
    }

    public OperationName getOpName() {
        return opName;
    }

    public OperationResult getResult() {
        return result;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object[] getFormatParams() {
        return formatParams;
    }

    public String getAppId() {
        return appId;
    }

    public List<Object[]> getFormatParamsList() {
        return formatParamsList;
    }

    public void setSubject(OperationCategory subject) {
        this.subject = subject;
    }

    public void setOpName(OperationName opName) {
        this.opName = opName;
    }

    public void setResult(OperationResult result) {
        this.result = result;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormatParams(Object[] formatParams) {
        this.formatParams = formatParams;
    }

    public void setFormatParamsList(List<Object[]> formatParamsList) {
        this.formatParamsList = formatParamsList;
    }

    /**
     * fastjson writes the getter-exposed fields, which is the shape that getLogParamFromView
     * parses back into this type.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
