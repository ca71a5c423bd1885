/*
 * Decides whether a field name belongs to a namespace. The two shared instances ignore the name,
 * accepting every name or rejecting every name, null included.
 */
package de.galbevo.firstspirit.query.fsql;

public interface Namespace {
    public static final Namespace ANYFIELD_NAMESPACE = new Namespace() {
        @Override
        public boolean accepts(final String name) {
            return true;
        }
    };

    public static final Namespace NOFIELD_NAMESPACE = new Namespace() {
        @Override
        public boolean accepts(final String name) {
            return false;
        }
    };

    boolean accepts(final String name);
}
