// Stand-in for the host platform's kd.bos.bill.BillOperationStatus: the edit state of an opened bill.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
