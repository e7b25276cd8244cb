package kd.fi.bcm.business.bizrule.extendscript;

import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;

/**
 * A save of extended data built by a rule script.
 */
public class SaveCommand extends EDSaveComInfo {

    /**
     * The three values go unchanged to EDSaveComInfo.
     */
    public SaveCommand(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }
}
