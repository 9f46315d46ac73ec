// Stand-in for the host platform's query filter: "=" and "in" on a dotted property, compared as text.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds a condition to this filter and returns it. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Whether a row passes this filter and every condition added to it. */
    public boolean test(DynamicObject row) {
        String actual = row.getString(property);
        boolean passes = "in".equals(cp)
                ? ((Collection<?>) value).stream().anyMatch(item -> Objects.equals(String.valueOf(item), actual))
                : Objects.equals(String.valueOf(value), actual);
        return passes && ands.stream().allMatch(filter -> filter.test(row));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        ands.forEach(filter -> text.append(" and (").append(filter).append(')'));
        return text.toString();
    }
}
