package de.galbevo.firstspirit.access.store;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.HashCodeBuilder;

/**
 * Parameters used when generating outputs for (parts of) PageRefs.
 */
public class PageParams {
    /**
     * Params of the first and only page.
     */
    public static final PageParams SINGLE_PAGE_PARAMS = new PageParams(0, true);

    /**
     * @hidden
     */
    @HideJavaDoc
    protected int _index;
    /**
     * Not part of equals or hashCode, so two params that differ only in being last compare equal.
     */
    private final boolean _last;

    /**
     * Creates the PageParameters with a specified page.
     *
     * @param index the page index to render.
     * @param last  whether this is the last page.
     */
    public PageParams(final int index, final boolean last) {
        _index = index;
        _last = last;
    }


    /**
     * Returns the number of items represented by this PageParams instance.
     *
     * @return The item count.
     */
    public int getSize() {
        return 1;
    }

    /**
     * Returns whether the containing object represents the first page of a multi-page document.
     *
     * @return {@code true}, if this is the first page.
     */
    public final boolean isFirst() {
        // First is derived from the index, so a subclass that overrides getIndex changes this
        // result too.
        return getIndex() == 0;
    }

    /**
     * Returns whether the containing object represents the last page of a multi-page document.
     *
     * @return {@code true}, if this is last page.
     */
    public boolean isLast() {
        return _last;
    }

    /**
     * The index for page access.
     *
     * @return the page index (0-based).
     */
    public int getIndex() {
        return _index;
    }

    /**
     * Returns the suffix which is appended to the name of a multipage document.
     *
     * @return the page index as string, or an empty string for the first page.
     */
    public String getPageSuffix() {
        // Page 0 gets no suffix, so the first page keeps the plain document name; page 3 gets "3".
        if (isFirst()) {
            return "";
        }
        return Integer.toString(_index);
    }

    /**
     * Returns a URL suffix for requesting the preview of this page.
     */
    public String getPreviewSuffix() {
        if (getIndex() == 0) {
            return "";
        }
        // For example, index 2 gives "index=2", which MultiPageParams.getPageParams(Map) reads
        // back from the "index" key.
        return "index=" + Integer.toString(_index); //$NON-NLS-1$
    }

    /**
     * This method returns the timestamp representing the last change of the object containing the {@link PageParams}.
     * <p>
     * By default, this method returns zero.
     *
     * @return the last change date (in ms), or 0 if none is set.
     */
    public long getLastChangeDate() {
        return getLastChangeDate(0L);
    }

    /**
     * Same as {@link #getLastChangeDate()} with a given lower date. By default, this method returns {@code after}.
     *
     * @param after A date.
     * @return the last change date (in ms).
     */
    public long getLastChangeDate(final long after) {
        return after;
    }

    /**
     * Returns the hashcode for these {@code PageParams}.
     * Equal hashcodes are required for matching PageParams instances.
     */
    @HideJavaDoc
    @Override
    public int hashCode() {
        // Mixes in the runtime class, so subclasses with equal index and size hash differently
        // while equals may still report them as equal.
        return HashCodeBuilder.hash(-786247187,
                HashCodeBuilder.hash(getIndex(),
                        HashCodeBuilder.hash(getSize(), getClass())));
    }

    /**
     * Compares this PageParams object with the provided one.
     */
    @HideJavaDoc
    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof PageParams) && isEqual((PageParams) o);
    }

    /**
     * @hidden
     */
    @HideJavaDoc
    protected boolean isEqual(final PageParams p) {
        // Compares only index and size, never the last flag or the class.
        return (p.getIndex() == getIndex()) && (p.getSize() == getSize());
    }
}
