/*
 * Immutable, serializable record of one template's import outcome, set once through a constructor.
 * The short constructor is for a successful import; the long one also carries the reason for a
 * failure.
 */
package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * One imported template: number, name, version and, when it failed, why.
 */
public class PaperTmplImportInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String versionNumber;
    private final String failMsg;

    /**
     * Leaves failMsg null, which marks the template as imported without error.
     */
    public PaperTmplImportInfo(String number, String name, String versionNumber) {
        this(number, name, versionNumber, null);
    }

    public PaperTmplImportInfo(String number, String name, String versionNumber, String failMsg) {
        this.number = number;
        this.name = name;
        this.versionNumber = versionNumber;
        this.failMsg = failMsg;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public String getFailMsg() {
        return failMsg;
    }
}
