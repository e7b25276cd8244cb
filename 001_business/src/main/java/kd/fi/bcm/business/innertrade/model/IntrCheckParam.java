/*
 * Carries the settings of one inner-trade check as a serializable bean of five strings. It has
 * get/set pairs only and no validation.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

public class IntrCheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bisNum;
    /**
     * The buy and sell field numbers are independent. Nothing here requires both to be set or to
     * differ.
     */
    private String buyFieldNum;
    private String fillBisType;
    /**
     * Kept as raw text. The formula is neither parsed nor checked here.
     */
    private String mfFormulaText;
    private String sellFieldNum;

    public String getBisNum() {
        return bisNum;
    }

    public void setBisNum(String bisNum) {
        this.bisNum = bisNum;
    }

    public String getBuyFieldNum() {
        return buyFieldNum;
    }

    public void setBuyFieldNum(String buyFieldNum) {
        this.buyFieldNum = buyFieldNum;
    }

    public String getFillBisType() {
        return fillBisType;
    }

    public void setFillBisType(String fillBisType) {
        this.fillBisType = fillBisType;
    }

    public String getMfFormulaText() {
        return mfFormulaText;
    }

    public void setMfFormulaText(String mfFormulaText) {
        this.mfFormulaText = mfFormulaText;
    }

    public String getSellFieldNum() {
        return sellFieldNum;
    }

    public void setSellFieldNum(String sellFieldNum) {
        this.sellFieldNum = sellFieldNum;
    }
}
