// Stand-in for the host platform's kd.bos.entity.report.ReportQueryParam: the filter and custom parameters of a report query.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    @Override
    public String toString() {
        return filter + " " + customParam;
    }
}
