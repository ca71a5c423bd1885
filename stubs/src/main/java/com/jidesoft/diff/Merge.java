// Stands in for JIDE's three-way merge (commercial; no registry serves it): compares the original
// ("from") and the modified ("other") items with the result ("to") items and groups the
// differences that touch or adjoin one another in the result into conflicts.
package com.jidesoft.diff;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Merge<T> {

    private final List<T> _from;
    private final List<T> _to;
    private final List<T> _other;
    List<Conflict> _result = new ArrayList<>();

    public Merge(List<T> from, List<T> to, List<T> other) {
        _from = from;
        _to = to;
        _other = other;
    }

    public List<Conflict> merge() {
        final List<Difference> fromTo = Difference.between(_from, _to);
        final List<Difference> toOther = Difference.between(_other, _to);
        final List<Difference> all = new ArrayList<>(fromTo);
        all.addAll(toOther);
        all.sort(Comparator.comparingInt(Difference::getAddedStart));
        final List<Conflict> conflicts = new ArrayList<>();
        Conflict current = null;
        int high = Integer.MIN_VALUE;
        for (Difference d : all) {
            final int low = d.getAddedStart();
            if (current == null || low > high + 1) {
                current = new Conflict();
                conflicts.add(current);
                high = Integer.MIN_VALUE;
            }
            (fromTo.contains(d) ? current._fromTo : current._toOther).add(d);
            high = Math.max(high, d.getAddedEnd() == -1 ? low - 1 : d.getAddedEnd());
        }
        _result = conflicts;
        return conflicts;
    }
}
