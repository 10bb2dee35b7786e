// Stand-in for the host platform's kd.bos.entity.botp.plugin.AbstractConvertPlugIn: base of conversion plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;

    public void setContext(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
