// Stand-in for the host platform's kd.bos.entity.plugin.AbstractOperationServicePlugIn: base of an operation's server plug-ins;
// the operate option is the one the form's operation carries, so variables set here reach its afterDoOperation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
