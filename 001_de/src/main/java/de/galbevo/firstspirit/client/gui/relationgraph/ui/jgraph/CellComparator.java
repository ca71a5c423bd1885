/*
 * Adapts a comparator over user objects to the untyped cells that a layout sorts. Two nodes are
 * compared by the objects they wrap, groups sort after other cells, and any other pair counts as
 * equal.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphNode;

import java.util.Comparator;

class CellComparator<T>
    implements Comparator<Object>
{
    // ----------------------------------------------------------------------
    // Instance Fields
    // ----------------------------------------------------------------------

    private final Comparator<T> _comparator;

    // ----------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------

    CellComparator(Comparator<T> comparator)
    {
        _comparator = comparator;
    }

    // ----------------------------------------------------------------------
    // Factory Methods
    // ----------------------------------------------------------------------

    public static <T> CellComparator<T> create(Comparator<T> comparator)
    {
        return new CellComparator<T>(comparator);
    }

    @Override
    public int compare(final Object o1, final Object o2)
    {
        if (o1 instanceof GraphNode<?> && o2 instanceof GraphNode<?>)
        {
            final T t1 = (T)((GraphNode<?>)o1).getObject();
            final T t2 = (T)((GraphNode<?>)o2).getObject();
            // Example: under natural order, nodes wrapping "a" and "b" give a negative result, so
            // "a" comes first.
            return _comparator.compare(t1, t2);
        }

        // A group compared with a group returns 0, so the result is symmetric for two groups.
        if (o1 instanceof GraphGroup<?>)
        {
            return o2 instanceof GraphGroup<?> ? 0 : 1;
        }

        if (o2 instanceof GraphGroup<?>)
        {
            // A non-group before a group gives -1, so nodes come ahead of groups, matching the 1
            // returned above for the reverse order.
            return -1;
        }

        return 0;
    }
}
