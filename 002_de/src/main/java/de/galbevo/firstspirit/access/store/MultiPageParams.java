package de.galbevo.firstspirit.access.store;

import java.util.Map;

/**
 * This class represents parameters used for generating information for a document (page) consisting of multiple pages or parts.
 * This includes the page count as well as a way to retrieve the information for specific pages.
 */
public abstract class MultiPageParams {

    /**
     * Default params presenting a page count of zero.
     */
    public static final MultiPageParams EMPTY_PAGE_PARAMS = MultiPageParams.createDefault(0);

    /**
     * Default params presenting a page count of one.
     */
    public static final MultiPageParams SINGLE_PAGE_PARAMS = MultiPageParams.createDefault(1);

    /**
     * Depends on SINGLE_PAGE_PARAMS being initialised first; static fields initialise in source
     * order.
     */
    public static final PageParams FIRST_PAGE = MultiPageParams.SINGLE_PAGE_PARAMS.getPageParams(0);

    public static MultiPageParams createDefault(final int count) {
        return new MultiPageParams() {
            @Override
            public String getType() {
                return "none";
            }

            @Override
            public int getPageCount() {
                return count;
            }

            @Override
            public PageParams getPageParams(final int index) {
                // Default params do not check the index against the count and mark every page as
                // the last one.
                return new PageParams(index, true);
            }
        };
    }

    /**
     * Returns the type of MultiPageParams used.
     *
     * @return The MultiPageParams type.
     */
    public abstract String getType();

    /**
     * Returns the number of pages represented by this {@link MultiPageParams} instance.
     *
     * @return The page count.
     */
    public abstract int getPageCount();

    /**
     * Returns the {@link PageParams} for the page with a specific index.
     *
     * @param index The index of a page.
     * @return The {@link PageParams} for a page with a specific index
     */
    public abstract PageParams getPageParams(final int index);

    /**
     * Returns the {@link PageParams} represented by a template call parameter map.
     *
     * @param params The template call parameters.
     * @return The page params for the page index given by the "index" parameter (zero if absent).
     */
    public PageParams getPageParams(final Map<String, ?> params) {
        int index = 0;

        // A Number is truncated by intValue, e.g. 2.9 gives 2; a String that is not an integer
        // throws NumberFormatException; values of other types fall back to 0.
        final Object value = params.get("index");
        if (value != null) {
            if (value instanceof Number) {
                index = ((Number) value).intValue();
            } else if (value instanceof String) {
                index = Integer.parseInt(value.toString());
            }
        }

        return getPageParams(index);
    }
}
