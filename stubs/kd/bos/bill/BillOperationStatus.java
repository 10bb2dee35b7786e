// Stand-in for the host platform's kd.bos.bill.BillOperationStatus: the status a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT
}
