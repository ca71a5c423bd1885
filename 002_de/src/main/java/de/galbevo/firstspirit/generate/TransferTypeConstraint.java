/*
 * Holds a set of numeric type ids that limits which transfer types apply; an empty set places no
 * limit at all. decode and encode convert it to and from comma-separated text such as "3,7". merge
 * widens one constraint by another, and matches reports whether two constraints share an id or
 * either one is unlimited.
 */
package de.galbevo.firstspirit.generate;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@GwtCompatible
public class TransferTypeConstraint implements Serializable
{
    private static final long serialVersionUID = 1;

    private Set<Long> _types = new HashSet<>();

    /**
     * A null input gives null, not a constraint, and an empty string gives an empty, unlimited
     * constraint. Each part must parse as a long, so "3, 7" with a space throws
     * NumberFormatException.
     */
    public static TransferTypeConstraint decode(String encoded)
    {
        if(encoded != null)
        {
            TransferTypeConstraint constraint = new TransferTypeConstraint();
            if(!encoded.isEmpty())
            {
                for(String id : encoded.split(","))
                {
                    constraint._types.add(Long.parseLong(id));
                }
            }
            return constraint;
        }
        return null;
    }

    public void add(long type)
    {
        _types.add(type);
    }

    public void merge(TransferTypeConstraint transferTypeConstraint)
    {
        // An empty side means unlimited, so the result must stay unlimited: {} merged with {3}
        // gives {}, while {3} merged with {7} gives {3,7}.
        if(_types.isEmpty() || transferTypeConstraint._types.isEmpty())
        {
            _types.clear();
        }
        else
        {
            _types.addAll(transferTypeConstraint._types);
        }
    }

    public String encode()
    {
        final StringBuilder buffer = new StringBuilder();

        // Ids come out in hash-set order, so the text is not sorted. Commas go only between ids,
        // and an empty set encodes as "".
        final Iterator<Long> it = _types.iterator();
        while(it.hasNext())
        {
            buffer.append(it.next());
            if(it.hasNext())
            {
                buffer.append(',');
            }
        }

        return buffer.toString();
    }

    public static boolean matches(TransferTypeConstraint a, TransferTypeConstraint b)
    {
        if(a == null || b == null)
        {
            return false;
        }
        else
        {
            return a.matches(b);
        }
    }

    public boolean matches(TransferTypeConstraint other)
    {
        if(other == null)
        {
            return false;
        }
        // Example: {} matches {5}, {3,5} matches {5,9}, and {3} does not match {7}.
        if(_types.isEmpty() || other._types.isEmpty())
        {
            return true;
        }
        for(Long id : this._types)
        {
            if(other._types.contains(id))
            {
                return true;
            }
        }
        return false;
    }
}
