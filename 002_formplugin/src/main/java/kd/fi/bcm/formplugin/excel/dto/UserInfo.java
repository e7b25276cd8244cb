/*
 * Current user and model permission answer for the client, built by ExcelSerivce.getUserInfo from
 * the request context.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * Office客户端的当前用户信息
 */
public class UserInfo {

    /**
     * Numeric id from RequestContext.getCurrUserId, while userNumber holds what
     * RequestContext.getUserId returns.
     */
    private long userId;
    private String userNumber;
    private String userName;
    private long modelId;
    /**
     * True with no check when modelId is zero or below; otherwise ModelPermHelper's answer for
     * that model.
     */
    private boolean hasModelPerm;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isHasModelPerm() {
        return hasModelPerm;
    }

    public void setHasModelPerm(boolean hasModelPerm) {
        this.hasModelPerm = hasModelPerm;
    }
}
