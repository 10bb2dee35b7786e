// Stand-in for the host platform's kd.bos.form.operate.AbstractOperate: an operation of a form, by its key.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    protected String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + operateKey + "]";
    }
}
