package de.galbevo.tda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility methods.
 */
public final class Util {
    private Util() {
    }

    /**
     * Replaces the special characters '<' and '>' with strings which are not interpreted as HTML tags.
     *
     * @param string the string containing the special chars
     * @return the string with the special chars replaced
     */
    public static String replaceSpecialChars(final String string) {
        // replaceAll takes regular expressions, but '<' and '>' have no special meaning there, so
        // each is replaced literally. '&' is left alone, so an existing "&lt;" in the input stays
        // as it is.
        return string.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }


    /**
     * Groups the given {@link de.galbevo.tda.DumpElement dump elements} using the given {@link Grouper}.
     *
     * @param dumpElements the dump elements to group
     * @param grouper      the {@link Grouper} to use
     * @param <E>          the type of the element
     * @return the groups, the largest first
     */
    public static <E extends DumpElement> List<DumpGroup<E>> group(final List<E> dumpElements,
                                                                   final Grouper<? super E> grouper) {
        final List<DumpGroup<E>> result = new ArrayList<DumpGroup<E>>();

        for (final E element : dumpElements) {
            // This always returns at least one group. A new, unfitting element gets a fresh group
            // that is not yet in result.
            final List<DumpGroup<E>> groups = findMatchingGroups(element, result, grouper);
            for (final DumpGroup<E> group : groups) {
                    // contains keeps an existing group from being added twice. Only a freshly
                    // created group is appended here, and it is appended at most once.
                    if (!result.contains(group)) {
                        result.add(group);
                    }
                // An element that fits several groups is added to each of them, so group sizes can
                // add up to more than dumpElements.size().
                group.getAllChildren().add(element);
            }
        }

        Collections.sort(result, new Comparator<DumpGroup<E>>() {
            @Override
            public int compare(final DumpGroup<E> a, final DumpGroup<E> b) {
                // Subtracting sizes gives a descending order. The sizes are list sizes, so they
                // are never negative and the difference cannot overflow. Collections.sort is
                // stable, so groups of equal size keep the order in which they were first created.
                return b.getAllChildren().size() - a.getAllChildren().size();
            }
        });


        return result;
    }

    /**
     * Finds all {@link DumpGroup}s that this {@link de.galbevo.tda.DumpElement DumpElement} fits in.
     * If the {@link de.galbevo.tda.DumpElement} does not match any group a new group will be created.
     *
     * @param dumpElement the {@link de.galbevo.tda.DumpElement} to test
     * @param groups      the existing {@link DumpGroup}s
     * @param grouper     the {@link Grouper} to use
     * @param <E>         the type of the {@link de.galbevo.tda.DumpElement}
     * @return the group(s) that this {@link de.galbevo.tda.DumpElement} fits in; this should never be <code>null</code>
     */
    private static <E extends DumpElement> List<DumpGroup<E>> findMatchingGroups(final E dumpElement,
                                                                                 final List<DumpGroup<E>> groups,
                                                                                 final Grouper<? super E> grouper) {
        final ArrayList<DumpGroup<E>> result = new ArrayList<DumpGroup<E>>();
        boolean added = false;
        for (final DumpGroup<E> group : groups) {
            if (group.isElementFitting(dumpElement, grouper)) {
                result.add(group);
                added = true;
            }
        }

        if (!added) {
            // The new group is not yet in groups, so later elements in this call cannot see it.
            // The caller adds it to the result list.
            result.add(new DumpGroupImpl<E>());
        }

        return result;
    }


}
