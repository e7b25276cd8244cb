package kd.fi.bcm.business.chkcheck.serviceHelper;

public class ChkFormulaServiceHelper {
}
