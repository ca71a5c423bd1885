package de.galbevo.storage.backend;

/**
 * Utility class for comparing serialized file keys.
 */
public class BerkeleyComparatorUtil {

    /**
     * A comparator for file entries.</br>
     * The comparison addresses serialized file keys without further parsing.
     *
     * @param first  first item
     * @param second second item
     * @return negative if first less second, 0 if both are same, positive if first greater than second
     */
    public static int compare(final byte[] first, final byte[] second) {
        // Key layout is 4-byte type code, 8-byte id, optional extension bytes, and an 8-byte
        // revision as the last 8 bytes. A key of 20 bytes has no extension.
        int result;
        // first compare type + id (12 bytes)
        result = compareBytes(first, second, 0, 12); // CHECKSTYLE:IGNORE
        if (result != 0) {
            return result;
        }
        // compare length
        result = first.length - second.length;
        if (result != 0) {
            return result;
        }
        // compare type extensions (if any) (8 bytes + extension)
        if (first.length > 20) { // CHECKSTYLE:IGNORE
            // Covers the extension only. For a 28-byte key that is bytes 12 to 19, leaving the
            // revision out.
            result = compareBytes(first, second, 12, first.length - 8); // CHECKSTYLE:IGNORE
            if (result != 0) {
                return result;
            }
        }
        // final compare revision
        return compareRevision(first, second);
    }

    /**
     * A comparator for file entries.</br> The comparison addresses serialized file keys without further parsing.
     * And without compare the revisions.
     *
     * @param first  first item
     * @param second second item
     * @return -1 if first less second, 0 if both are same (except the revision), +1 if first greater than second
     */
    public static int compareWithoutRevision(final byte[] first, final byte[] second) {
        int result;
        // first compare type + id (12 bytes)
        result = compareBytes(first, second, 0, 12); // CHECKSTYLE:IGNORE
        if (result != 0) {
            return result;
        }
        // compare length
        if (first.length != second.length) {
            // Returns only -1 or 1, unlike compare, which returns the raw length difference.
            return first.length > second.length ? 1 : -1;
        }
        // compare type extensions (if any) (8 bytes + extension)
        if (first.length > 20) { // CHECKSTYLE:IGNORE
            result = compareBytes(first, second, 12, first.length - 8); // CHECKSTYLE:IGNORE
        }
        return result;
    }

    /**
     * Compare the revision id's of two items, stored in the last 8 bytes.
     *
     * @param first  first item
     * @param second second item
     * @return -1 if first less second, 0 if both are same, +1 if first greater than second
     */
    public static int compareRevision(final byte[] first, final byte[] second) {
        // Both keys must have the same length, because the range is taken from the first key.
        return compareBytes(first, second, first.length - 8,  first.length); // CHECKSTYLE:IGNORE
    }

    /**
     * Utility method to compare two byte arrays containing unsigned integer values.
     *
     * @param first  first item
     * @param second second item
     * @param index  start index to compare
     * @param end    end index to compare (exclusive)
     * @return -1 if first less second, 0 if both are same, +1 if first greater than second
     */
    public static int compareBytes(final byte[] first, final byte[] second, final int index, final int end) {
        for (int i = index; i < end; i++) {

            // Convert the bytes to enforce unsigned comparison. Otherwise sign
            // extension causes incorrect results when the bytes are promoted to
            // integers.
            final byte ai = first[i];
            final byte bi = second[i];
            if (ai != bi) {
                // For example, 0x80 (-128 as a signed byte) sorts after 0x7F.
                return (ai & 0xff) > (bi & 0xff) ? 1 : -1;
            }
        }
        return 0;
    }
}
