/*
 * One published Office client package (version, file name, download address, publish time) filled
 * by ExcelVersionAction from a bcm_epmclientversion row.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * Office客户端安装包版本
 */
public class EpmClientVersion {

    private String version;
    private String fileName;
    private String url;
    /**
     * Read with getDate from the publishtime column and stored as the same reference.
     */
    private Date publishTime;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
    }
}
