// Stand-in for the host platform's kd.bos.form.operate.FormOperate: a form operation with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private OperateOption option = OperateOption.create();

    public OperateOption getOption() {
        return option;
    }
}
