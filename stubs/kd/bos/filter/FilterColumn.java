// Stand-in for the host platform's kd.bos.filter.FilterColumn: a common filter column of a list with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @SuppressWarnings("unchecked")
    public void setDefaultValues(List<?> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : (List<Object>) defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValues;
    }
}
