// Stands in for JIDE's diff result (commercial; no registry serves it): one differing block between
// two line lists. The deleted range is in the first list, the added range in the second; an end of
// -1 means the range is empty (a pure addition or deletion), its start then being the line before
// which the block stands.
package com.jidesoft.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Difference {

    /** Above this many line pairs the block between common head and tail is one difference. */
    private static final long LIMIT = 25_000_000L;

    int _deletedStart;
    int _deletedEnd;
    int _addedStart;
    int _addedEnd;

    Difference(int deletedStart, int deletedEnd, int addedStart, int addedEnd) {
        _deletedStart = deletedStart;
        _deletedEnd = deletedEnd;
        _addedStart = addedStart;
        _addedEnd = addedEnd;
    }

    public int getDeletedStart() {
        return _deletedStart;
    }

    public int getDeletedEnd() {
        return _deletedEnd;
    }

    public int getAddedStart() {
        return _addedStart;
    }

    public int getAddedEnd() {
        return _addedEnd;
    }

    /** Moves the added range by delta lines. */
    void shift(int delta) {
        _addedStart += delta;
        if (_addedEnd != -1) {
            _addedEnd += delta;
        }
    }

    /** The differences from the first to the second list, by a longest common subsequence. */
    static <T> List<Difference> between(List<T> deleted, List<T> added) {
        final List<Difference> result = new ArrayList<>();
        int start = 0;
        while (start < deleted.size() && start < added.size() && Objects.equals(deleted.get(start), added.get(start))) {
            start++;
        }
        int endD = deleted.size();
        int endA = added.size();
        while (endD > start && endA > start && Objects.equals(deleted.get(endD - 1), added.get(endA - 1))) {
            endD--;
            endA--;
        }
        final int n = endD - start;
        final int m = endA - start;
        if (n == 0 && m == 0) {
            return result;
        }
        if ((long) n * m > LIMIT) {
            result.add(block(start, endD, start, endA));
            return result;
        }
        final int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = Objects.equals(deleted.get(start + i), added.get(start + j))
                        ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        int blockI = -1;
        int blockJ = -1;
        while (i < n || j < m) {
            if (i < n && j < m && Objects.equals(deleted.get(start + i), added.get(start + j))) {
                if (blockI >= 0) {
                    result.add(block(start + blockI, start + i, start + blockJ, start + j));
                    blockI = -1;
                }
                i++;
                j++;
                continue;
            }
            if (blockI < 0) {
                blockI = i;
                blockJ = j;
            }
            if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
                j++;
            } else {
                i++;
            }
        }
        if (blockI >= 0) {
            result.add(block(start + blockI, start + n, start + blockJ, start + m));
        }
        return result;
    }

    /** The block of deleted lines [d0, d1) and added lines [a0, a1). */
    private static Difference block(int d0, int d1, int a0, int a1) {
        return new Difference(d0, d1 > d0 ? d1 - 1 : -1, a0, a1 > a0 ? a1 - 1 : -1);
    }

    @Override
    public String toString() {
        return "Difference[deleted " + _deletedStart + ".." + _deletedEnd + ", added " + _addedStart + ".." + _addedEnd + "]";
    }
}
