// Stand-in for the host platform's kd.bos.entity.datamodel.events.BeforeAddRowEventArgs: rows are about to be added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeAddRowEventArgs {
    private final EntryProp entryProp;
    private boolean cancel;

    public BeforeAddRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
