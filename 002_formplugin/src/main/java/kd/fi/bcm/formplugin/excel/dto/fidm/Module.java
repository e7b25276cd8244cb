/*
 * Holds template catalog data on top of ModuleSimple: permission class, description, copy source,
 * origin, data set id, creator and modifier audit fields, and a nested map of preview dimensions.
 * Every accessor simply reads or overwrites one field with no checks, so unset long ids read as 0
 * and unset strings, dates and the map read as null.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;
import java.util.Map;

/**
 * 模板目录
 */
public class Module extends ModuleSimple {

    //报表目录权限id
    private long permClassId;
    // 描述
    private String description;
    //复制来源
    private long copyFrom;
    //来自
    private String comeFrom;
    //数据集id
    private long dataSetId;
    //创建人
    private String creator;
    //创建时间
    private Date createTime;
    //修改人
    private String modifier;
    //修改时间
    private Date modifyTime;

    /**
     * 预览维度
     * key： 维度编码
     * value：编码-成员名称
     */
    private Map<String,Map<String,String>> preViewDims;

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public String getComeFrom() {
        return comeFrom;
    }

    public void setComeFrom(String comeFrom) {
        this.comeFrom = comeFrom;
    }

    public long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Returns the stored Date object itself, not a copy, so a caller that mutates it also changes
     * this catalog's create time.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Returns the same map instance that was set, or null until setPreViewDims runs; edits made
     * through it are visible in this object.
     */
    public Map<String, Map<String, String>> getPreViewDims() {
        return preViewDims;
    }

    /**
     * Keeps the caller's map reference as given, without copying, so later changes the caller
     * makes to that map also show up here.
     */
    public void setPreViewDims(Map<String, Map<String, String>> preViewDims) {
        this.preViewDims = preViewDims;
    }
}
