package de.galbevo.common.text.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the character differences between two texts (longest common subsequence): the steps that
 * turn the first text into the second, as kept, deleted and inserted pieces.
 */
public class DifferenceCalculator {

  /** Above this number of compared character pairs the middle part is given as replaced as a whole. */
  private static final long MAX_CELLS = 16L * 1024 * 1024;

  public List<Diff> compute(final String text1, final String text2) {
    final String a = text1 == null ? "" : text1;
    final String b = text2 == null ? "" : text2;
    final List<Diff> result = new ArrayList<Diff>();

    int prefix = 0;
    final int minLength = Math.min(a.length(), b.length());
    // The common prefix and suffix are removed first, so the quadratic table covers only the
    // middle that differs.
    while (prefix < minLength && a.charAt(prefix) == b.charAt(prefix)) {
      prefix++;
    }
    int suffix = 0;
    // Bounded by minLength - prefix so the suffix never overlaps the prefix. For "aa" and "aaa"
    // the prefix is 2, the suffix 0 and the middle of b is "a".
    while (suffix < minLength - prefix && a.charAt(a.length() - 1 - suffix) == b.charAt(b.length() - 1 - suffix)) {
      suffix++;
    }
    final String middleA = a.substring(prefix, a.length() - suffix);
    final String middleB = b.substring(prefix, b.length() - suffix);

    add(result, Diff.Operation.EQUAL, a.substring(0, prefix));
    // The product is taken as a long so that int cannot overflow. Above 16M cells (64 MB of ints)
    // the middle is given as one delete and one insert.
    if ((long) middleA.length() * middleB.length() > MAX_CELLS) {
      add(result, Diff.Operation.DELETE, middleA);
      add(result, Diff.Operation.INSERT, middleB);
    } else {
      computeMiddle(result, middleA, middleB);
    }
    add(result, Diff.Operation.EQUAL, a.substring(a.length() - suffix));
    return result;
  }

  private static void computeMiddle(final List<Diff> result, final String a, final String b) {
    final int n = a.length();
    final int m = b.length();
    // lcs[i][j]: length of the longest common subsequence of a[i..] and b[j..]
    final int[][] lcs = new int[n + 1][m + 1];
    for (int i = n - 1; i >= 0; i--) {
      for (int j = m - 1; j >= 0; j--) {
        lcs[i][j] = a.charAt(i) == b.charAt(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    int i = 0;
    int j = 0;
    while (i < n || j < m) {
      // Matching characters are always kept; on a tie an insertion is taken before a deletion.
      if (i < n && j < m && a.charAt(i) == b.charAt(j)) {
        add(result, Diff.Operation.EQUAL, String.valueOf(a.charAt(i)));
        i++;
        j++;
      } else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
        add(result, Diff.Operation.INSERT, String.valueOf(b.charAt(j)));
        j++;
      } else {
        add(result, Diff.Operation.DELETE, String.valueOf(a.charAt(i)));
        i++;
      }
    }
  }

  /** Appends the piece, joining it with the last one of the same operation. */
  private static void add(final List<Diff> result, final Diff.Operation operation, final String text) {
    // Empty pieces are dropped. Single characters of the same operation are joined into one run.
    if (text.isEmpty()) {
      return;
    }
    final int last = result.size() - 1;
    if (last >= 0 && result.get(last).getOperation() == operation) {
      result.set(last, new Diff(operation, result.get(last).getText() + text));
    } else {
      result.add(new Diff(operation, text));
    }
  }
}
