/*
 * Extends the plain change set so that each added gadget also carries its new value, whether that
 * value was set, and whether it is language-independent. add registers the identifier with the
 * superclass and stores a Change for it. Lookups for identifiers that were never added return null
 * or false.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.util.HashMap;
import java.util.Map;

public class ValueHoldingGadgetChangeSetImpl extends GadgetChangeSetImpl implements ValueHoldingGadgetChangeSet
{
    /**
     * Adding the same identifier again replaces its Change.
     */
    private Map<GadgetIdentifier, Change> _values = new HashMap<GadgetIdentifier, Change>();

    public void add( final GadgetIdentifier identifier, final Object value, boolean set, boolean language )
    {
        super.add( identifier );
        _values.put( identifier, new Change( value, set, language ) );
    }

    public Object getValue( final GadgetIdentifier identifier )
    {
        final Change change = _values.get( identifier );
        // A null result can mean either that there is no entry or that null was stored; isSet
        // tells the two apart.
        return change == null ? null : change.value;
    }

    public boolean isSet( final GadgetIdentifier identifier )
    {
        final Change change = _values.get( identifier );
        return change != null && change.isSet;
    }

    public boolean isLanguageIndependent( final GadgetIdentifier identifier )
    {
        final Change change = _values.get( identifier );
        return change != null && change.languageIndependent;
    }

    public class Change
    {
        public final Object value;
        public final boolean isSet;
        public final boolean languageIndependent;

        /**
         * The constructor is private, so only the outer class can create entries.
         */
        private Change( final Object value, final boolean set, final boolean languageIndependent )
        {
            this.value = value;
            isSet = set;
            this.languageIndependent = languageIndependent;
        }

    }

}
