// Stand-in for the host platform's kd.bos.form.events.FilterContainerSearchClickArgs: a search click in a list's filter panel.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
