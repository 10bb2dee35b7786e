// Stand-in for the host platform's kd.bos.form.control.AbstractGrid: a grid control with its entry state.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    protected EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    public void setEntryState(EntryState entryState) {
        this.entryState = entryState;
    }
}
