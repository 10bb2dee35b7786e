// Stand-in for the host platform's kd.bos.form.control.SubEntryGrid: the grid of a sub-entry.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
