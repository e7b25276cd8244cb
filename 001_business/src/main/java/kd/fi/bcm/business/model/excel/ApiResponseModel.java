package kd.fi.bcm.business.model.excel;

/**
 * Answer of the spreadsheet web API: success flag and the data sent back.
 */
public class ApiResponseModel {

    /**
     * Starts true, so a response counts as successful unless a caller sets it to false.
     */
    private boolean success = true;
    private Object backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
