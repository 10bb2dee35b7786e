// Stand-in for the host platform's kd.bos.form.events.BeforeClosedEvent: raised before a form closes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
