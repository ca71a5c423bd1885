package de.galbevo.storage.backend;

import java.io.Serializable;
import java.util.Comparator;

/**
 * File storage repository on the basis of berkeley DB.
 */
public class BerkeleyDbBackend {

    /**
     * Entry comparator to sort the files repository-conform.
     */
    public static final class BerkeleyDbComparator2 implements Comparator<byte[]>, Serializable {

        /**
         * SerialVersionUID for BerkelyDbComparator.
         */
        private static final long serialVersionUID = 2L;

        /**
         * Comparator for files.
         */
        @Override
        public int compare(final byte[] a, final byte[] b) {
            // Keys are ordered by type and id, then extension, then revision. The order must stay
            // stable for data already sorted with it.
            return BerkeleyComparatorUtil.compare(a, b);
        }

    }

}
