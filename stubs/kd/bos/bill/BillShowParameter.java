// Stand-in for the host platform's kd.bos.bill.BillShowParameter: what a bill form is opened with (pk, status).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private OperationStatus status;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    public String toString() {
        return super.toString() + " pk=" + pkId + (status == null ? "" : " " + status) + (billStatus == null ? "" : " " + billStatus);
    }
}
