// Stands in for JIDE's merge result (commercial; no registry serves it): one block of a three-way
// merge, with the differences of the original ("from") and of the modified ("other") text against
// the result ("to") that touch it. It is conflicted when both sides changed it.
package com.jidesoft.diff;

import java.util.ArrayList;
import java.util.List;

public class Conflict {

    final List<Difference> _fromTo = new ArrayList<>();
    final List<Difference> _toOther = new ArrayList<>();

    public boolean isConflicted() {
        return !_fromTo.isEmpty() && !_toOther.isEmpty();
    }

    boolean contains(Difference difference) {
        return _fromTo.contains(difference) || _toOther.contains(difference);
    }

    /** The first and last result line of the block; the last is one less for a pure deletion. */
    int[] range() {
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (List<Difference> side : List.of(_fromTo, _toOther)) {
            for (Difference d : side) {
                low = Math.min(low, d.getAddedStart());
                high = Math.max(high, d.getAddedEnd() == -1 ? d.getAddedStart() - 1 : d.getAddedEnd());
            }
        }
        return new int[]{low, high};
    }

    @Override
    public String toString() {
        return "Conflict[" + (isConflicted() ? "conflicted " : "") + _fromTo + " " + _toOther + "]";
    }
}
