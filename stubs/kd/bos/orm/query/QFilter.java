// Stand-in for the host platform's kd.bos.orm.query.QFilter: a filter condition (field, operator, value) with and/or chains,
// evaluated in memory against records: field paths through references and entry rows (any row matching), names trimmed.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.FieldProp;

/**
 * Holds one condition (trimmed field path, lower-cased operator, value) plus a chain of and/or
 * filters, and evaluates it in memory against a DynamicObject. test resolves the path through
 * references and entry rows (collect), then passes when any collected value matches. An empty
 * value list passes only for "is null". The chain folds strictly left to right with no precedence,
 * so a.or(b).and(c) means (a or b) and c. of accepts only the constant expressions or a single
 * "field op ?" with exactly one parameter, and throws on anything else. Equality and hashing go by
 * the toString text.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern SIMPLE = Pattern.compile("^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|like|in)\\s*\\?\\s*$",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    public static QFilter of(String expression) {
        return of(expression, new Object[0]);
    }

    /** Constant expressions ("1=1" all rows, "1=-1" / "1!=1" none) or "field op ?" with one parameter. */
    public static QFilter of(String expression, Object... params) {
        String e = expression.replace(" ", "");
        if ("1=1".equals(e)) {
            return new QFilter(expression, "const", Boolean.TRUE);
        }
        if ("1=-1".equals(e) || "1!=1".equals(e) || "1<>1".equals(e) || "1=0".equals(e)) {
            return new QFilter(expression, "const", Boolean.FALSE);
        }
        Matcher m = SIMPLE.matcher(expression);
        if (m.matches() && params != null && params.length == 1) {
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        throw new IllegalArgumentException("unsupported filter expression: " + expression);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** True when the record matches this filter and its and/or chain (evaluated left to right); paths through an entry named in
     *  pinned (path prefix → row) read that row only. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> pinned) {
        boolean result = testSelf(obj, pinned);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, pinned);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** True when the record matches all filters (null entries are skipped). */
    public static boolean testAll(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> pinned) {
        if ("const".equals(cp)) {
            return (Boolean) value;
        }
        List<Object> actuals = new ArrayList<>();
        collect(obj, property, "", pinned, actuals);
        if (actuals.isEmpty()) {
            return "is null".equals(cp);
        }
        for (Object a : actuals) {
            if (matches(a)) {
                return true;
            }
        }
        return false;
    }

    /** Collects the values at a dotted path, through references and (all or pinned) entry rows. */
    static void collect(DynamicObject obj, String path, String prefix, Map<String, DynamicObject> pinned, List<Object> out) {
        if (obj.values().containsKey(path)) {
            out.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.get(head);
        String at = prefix.isEmpty() ? head : prefix + "." + head;
        if (dot < 0) {
            out.add(v);
            return;
        }
        String rest = path.substring(dot + 1);
        if (v instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = pinned.containsKey(at) ? Collections.singletonList(pinned.get(at)) : (DynamicObjectCollection) v;
            for (DynamicObject row : rows) {
                collect(row, rest, at, pinned, out);
            }
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, rest, at, pinned, out);
        } else {
            out.add(null);
        }
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return isNullValue(actual);
            case "is not null":
                return !isNullValue(actual);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object v : listOf(value)) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(FieldProp.toStr(plain(actual))).matches();
    }

    private static boolean isNullValue(Object v) {
        v = plain(v);
        return v == null || "".equals(v);
    }

    /** The values of an "in": a collection, an array, or a comma-separated String. */
    static List<Object> listOf(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v instanceof String) {
            for (String s : ((String) v).split(",")) {
                list.add(s.trim());
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // Strings compare as in the database: trailing spaces do not count (a char field's empty value " " equals "").
        a = a instanceof String ? ((String) a).stripTrailing() : a;
        b = b instanceof String ? ((String) b).stripTrailing() : b;
        if (a == null || b == null) {
            return isNullValue(a) && isNullValue(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return FieldProp.toBoolean(a) == FieldProp.toBoolean(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return FieldProp.toBigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Orders two values as the database does: references by pk, nulls first, dates and numbers by value, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return FieldProp.toDate(a).compareTo(FieldProp.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            return FieldProp.toBigDecimal(a).compareTo(FieldProp.toBigDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if ("const".equals(cp)) {
            sb.append(property);
        } else {
            Object v = value != null && value.getClass().isArray() ? listOf(value) : value;
            sb.append(property).append(' ').append(cp);
            if (!cp.endsWith("null")) {
                sb.append(' ').append(v instanceof String ? "'" + v + "'" : v);
            }
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QFilter && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
