/*
 * Accumulates QFilter conditions in the order they are added. The add method and its alias and
 * each append one filter and return the same builder, so calls chain; toArray hands the collected
 * filters over.
 */
package kd.scmc.sm.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query conditions that are AND-combined.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /**
     * Returns a new array on each call, so filters added afterwards do not show up in an array
     * already taken.
     */
    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
