/*
 * Maps store names to small integer indices and back, and tests whether a string is one of the
 * names. create first tries MinimalPerfectHash, which accepts only one exact expected name list
 * and finds a name in constant time with a fixed character-based hash. If the list differs, that
 * constructor throws IllegalArgumentException; create logs the message and falls back to Map2Dict,
 * which is built on HashMaps. Both implementations keep index 0 null, give index 1 to CONTENT_FLAG
 * and number the names from 2 upward.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dict;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A dictionary which provides mappings from/to a (mostly) static list of {@link StoreUtil#NAMES
 * names.}
 */
public abstract class NamesDict implements Dict<String, String> {

  /**
   * Special name which always maps to index 1.
   */
  public static final String CONTENT_FLAG = " c";

  /**
   * Returns the name's index, 1 for CONTENT_FLAG, or -1 when the string is unknown.
   */
  public abstract int getIndex(String name);
  public abstract String getWord(int index);

  static NamesDict create(String... names) {
    try {
      return new MinimalPerfectHash(names);
    } catch (IllegalArgumentException e) {
      Logging.logWarning(e.getMessage(), NamesDict.class);
      return new Map2Dict(names);
    }
  }

  /**
   * Minimal perfect hash over the fixed list of names.
   */
  static final class MinimalPerfectHash extends NamesDict {
    private static final int TOTAL_KEYWORDS = 199;
    private static final int MIN_WORD_LENGTH = 2;
    private static final int MAX_WORD_LENGTH = 20;
    private static final int MIN_HASH_VALUE = 3;
    private static final int MAX_HASH_VALUE = 417;
    // maximum key range = 415, duplicates = 0
    private static final int SNT = 418;

    /**
     * Per-character weight for the hash, indexed by char code; the table has 128 entries, and asso
     * returns SNT for any char beyond it.
     */
    static final int[] asso_values = {
        418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418,
        418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418,
        418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418, 418,
        418, 418, 418, 418, 418, 10, 418, 418, 418, 418, 418, 418, 418, 418, 418,
        418, 418, 418, 418, 418, 90, 150, 60, 85, 45, 170, 70, 10, 5, 418,
        90, 60, 5, 155, 35, 0, 0, 0, 10, 0, 145, 418, 30, 418, 5,
        418, 418, 418, 418, 418, 418, 418, 5, 210, 10, 25, 15, 105, 60, 115,
        95, 5, 35, 70, 0, 35, 160, 20, 95, 35, 0, 0, 115, 95, 15,
        65, 95, 5, 418, 418, 418, 418, 418
    };

    /**
     * These tables are static and filled by the constructor, so every instance shares them and a
     * later construction overwrites them.
     */
    private static final String[] wordlist = new String[SNT];
    private static final String[] index2name = new String[TOTAL_KEYWORDS + 2];
    private static final int[] hash2index = new int[SNT];

    MinimalPerfectHash(String... names) {
      if (names.length != TOTAL_KEYWORDS) {
        throw new IllegalArgumentException("size of word list changed, expected "
          + TOTAL_KEYWORDS + ", got " + names.length);
      }
      // Besides the size, the list's content and order must produce this exact deep hash; any
      // other list is sent to the fallback.
      if (Arrays.deepHashCode(names) != 1666944939) {
        throw new IllegalArgumentException("hashCode of word list changed, expected "
          + 1666944939 + ", got " + Arrays.deepHashCode(names));
      }

      for (int i = 0; i < SNT; i++) {
        hash2index[i] = -1;
      }
      for (final String name : names) {
        final int index = hash(name);
        // The check compares by reference, so running the constructor again with the same String
        // objects refills the static tables without reporting a collision.
        if (wordlist[index] != null && wordlist[index] != name) {
          throw new IllegalArgumentException("collision at index " + index
            + ": '"  + wordlist[index] + "' collides with '" + name + '\'');
        }
        wordlist[index] = name;
      }

      index2name[0] = null;  // reserved for "not found"
      index2name[1] = CONTENT_FLAG;
      int index = 2;
      // Indices follow the order of names: the first name gets 2 and the 199th gets 200, which is
      // the last slot of index2name.
      for (final String name : names) {
        hash2index[hash(name)] = index;
        index2name[index++] = name;
      }
    }

    private static int hash(String str) {
      return hash(str, str.length());
    }

    private static int asso(char c) {
      return c < asso_values.length ? asso_values[c] : SNT;
    }

    /**
     * Starts from the length and adds the weights of the first and last char. The cases fall
     * through, so a length of 7 or more also adds char 6 and then char 2, and lengths 3 to 6 add
     * only char 2. For a length-2 string only the first and last char count.
     */
    private static int hash(String str, int len) {
      int hval = len;

      switch (hval) {
        default:
          hval += asso(str.charAt(6));
        case 6:
        case 5:
        case 4:
        case 3:
          hval += asso(str.charAt(2));
        case 2:
        case 1:
          break;
      }
      return hval + asso(str.charAt(0)) + asso(str.charAt(len - 1));
    }

    @Override
    public String get(String str) {
      final int len = str.length();
      // The length and hash-range checks keep the wordlist lookup in bounds and reject strings
      // that cannot be a name. The equals check then rules out a non-name that lands on an
      // occupied slot.
      if (len <= MAX_WORD_LENGTH && len >= MIN_WORD_LENGTH) {
        final int key = hash(str, len);
        if (key <= MAX_HASH_VALUE && key >= MIN_HASH_VALUE) {
          final String s = wordlist[key];
          if (s != null && s.equals(str)) {
            return s;
          }
        }
      }
      return null;
    }

    @Override
    public boolean isSet(String key) {
      return get(key) != null;
    }

    @Override
    public int getIndex(String str) {
      final int len = str.length();
      if (len <= MAX_WORD_LENGTH && len >= MIN_WORD_LENGTH) {
        final int key = hash(str, len);
        // No lower bound is checked because the length and all weights are non-negative, so the
        // key is at least 2.
        if (key <= MAX_HASH_VALUE) {
          final String s = wordlist[key];
          if (s != null && s.equals(str)) {
            return hash2index[key];
          }
        }
      }
      // CONTENT_FLAG is not in the hash table, so it is matched here after the lookup fails.
      return str.equals(CONTENT_FLAG) ? 1 : -1;
    }

    @Override
    public String getWord(int index) {
      // An out-of-range index gives null, and so does index 0.
      if (index < 0 || index >= index2name.length) {
        return null;
      }
      return index2name[index];
    }
  }

  /**
   * HashMap-based fallback used when the names differ from the list MinimalPerfectHash expects.
   */
  static final class Map2Dict extends NamesDict {
    private final Map<String, Integer> _name2index;
    private final String[] _names;
    private final Map<String, String> _map;

    Map2Dict(String... names) {
      final int size = names.length;
      _map = new HashMap<>(size * 2);
      for (String name : names) {
        _map.put(name, name);
      }

      _name2index = new HashMap<>(size);
      // At most 253 names are allowed, so the highest index, size + 1, stays at or below 254.
      if (size > 0xfd) {
        throw new IllegalStateException();
      }
      _names = new String[size + 2];
      _names[1] = CONTENT_FLAG;
      _name2index.put(CONTENT_FLAG, 1);
      int index = 2;
      // Indices are assigned from StoreUtil.NAMES, while get and isSet use the names argument.
      for (final String name : StoreUtil.NAMES) {
        _name2index.put(name, index);
        _names[index++] = name;
      }
    }

    @Override
    public boolean isSet(String key) {
      return _map.containsKey(key);
    }

    @Override
    public String get(String key) {
      return _map.get(key);
    }

    @Override
    public int getIndex(String name) {
      final Integer val = _name2index.get(name);
      return val != null ? val : -1;
    }

    @Override
    public String getWord(int index) {
      // There is no bounds check: an index outside 0 to size + 1 throws
      // ArrayIndexOutOfBoundsException, and index 0 gives null.
      return _names[index];
    }
  }
}
