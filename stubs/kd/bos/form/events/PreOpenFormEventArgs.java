// Stand-in for the host platform's kd.bos.form.events.PreOpenFormEventArgs: raised before a form opens; the source is its show parameter.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
