// Stand-in for the host platform's kd.bos.form.control.events.EntryGridBindDataListener: hears an entry grid binding its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
