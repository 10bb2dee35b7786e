// Stand-in for the host platform's kd.bos.bill.AbstractBillPlugIn: base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    // Makes this plug-in hear clicks on the controls with these keys.
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getView().getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    // Makes this plug-in hear item clicks of the toolbars with these keys.
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getView().getControl(key);
            if (c instanceof Toolbar) {
                ((Toolbar) c).addItemClickListener(this);
            }
        }
    }
}
