// Stand-in for the host platform's kd.bos.entity.report.FilterInfo: named filter values of a report.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> filterItems = new LinkedHashMap<>();

    public void addFilterItem(String name, Object value) {
        filterItems.put(name, value);
    }

    public Object getValue(String name) {
        return filterItems.get(name);
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
