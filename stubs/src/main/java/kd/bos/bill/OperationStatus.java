// Stand-in for the host platform's kd.bos.bill.OperationStatus: whether a form opens a new record or edits one.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
