// Stand-in for the host platform's kd.bos.form.events.FilterContainerSearchClickArgs: a search click in a list's filter panel.
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Map<String, Object> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
