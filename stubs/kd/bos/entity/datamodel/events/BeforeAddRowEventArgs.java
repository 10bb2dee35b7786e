// Stand-in for the host platform's kd.bos.entity.datamodel.events.BeforeAddRowEventArgs: rows are about to be added to an entry.
package kd.bos.entity.datamodel.events;

public class BeforeAddRowEventArgs {
}
