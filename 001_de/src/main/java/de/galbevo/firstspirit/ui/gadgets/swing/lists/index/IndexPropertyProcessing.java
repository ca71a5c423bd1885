/*
 * Maps gadget property names to index state. The size and the set of entry identifiers are read
 * from the grid model, action enabled flags come from the action state model, and query
 * restrictions come from the session when it offers the Restrictable aspect. Both methods check
 * names in a fixed order (size and entries only when reading, then actions, then restrictions) and
 * throw NoSuchPropertyException when nothing matches. setProperty returns true only when a value
 * really changed.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Restrictable;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.lists.index.IndexAction;

import java.util.HashSet;

class IndexPropertyProcessing implements PropertyProcessing {
    
    private final IndexSnippetGridModel<?> _model;
    private final IndexAction.Model _actionStateModel;
    private final Restrictable _restrictable;

    IndexPropertyProcessing(final IndexSnippetGridModel<?> model, final IndexAction.Model actionStateModel, final DataAccessSession<?> session) {
        _model = model;
        _actionStateModel = actionStateModel;
        // May be null when the session lacks the aspect; restriction properties are handled only
        // when it is present.
        _restrictable = session.getAspect(Restrictable.TYPE);
    }
    
    @Override
    public Object getProperty(final String name) throws NoSuchPropertyException {
        if (GadgetProperty.SIZE.hasName(name)) {
            return _model.size();
        }
        if (GadgetProperty.ENTRIES.hasName(name)) {
            // Identifiers are collected in a set, so duplicate identifiers collapse and the result
            // can be smaller than SIZE.
            final HashSet<String> identifiers = new HashSet<>();
            for (int i = 0; i < _model.size(); i++) {
                final Index.Record record = _model.get(i);
                identifiers.add(record.getIdentifier());
            }
            return identifiers;
        }
        final IndexAction action = IndexAction.from(name);
        if (action != null) {
            return _actionStateModel.isEnabled(action);
        }
        if (_restrictable != null) {
            // forQuery gives null for names that are not query properties. Both that case and a
            // missing restriction fall through to NoSuchPropertyException.
            final String queryProperty = GadgetProperty.forQuery(name);
            if (queryProperty != null) {
                try {
                    return _restrictable.getRestriction(queryProperty);
                } catch (final Restrictable.NoSuchRestrictionException ignore) {
                    // not a restriction
                }
            }
        }
        throw new NoSuchPropertyException();
    }

    @Override
    public boolean setProperty(final String name, final Object value) throws NoSuchPropertyException, InvalidValueException {
        final IndexAction action = IndexAction.from(name);
        if (action != null) {
            if (value instanceof Boolean) {
                final Boolean enabled = (Boolean) value;
                // An unchanged flag returns false without setting anything; for example, enabling
                // an already enabled action gives false. A non-Boolean value throws
                // InvalidValueException.
                if (enabled == _actionStateModel.isEnabled(action)) {
                    return false;
                }
                _actionStateModel.setEnabled(action, (Boolean) value);
                return true;
            }
            throw new InvalidValueException();
        }
        if (_restrictable != null) {
            final String queryProperty = GadgetProperty.forQuery(name);
            if (queryProperty != null) {
                try {
                    final String oldRestriction = _restrictable.getRestriction(queryProperty);
                    // The old restriction is compared with the value as given, while the new
                    // restriction is stored as the value's XML string form.
                    if (NullSafe.equal(oldRestriction, value)) {
                        return false;
                    }
                    _restrictable.setRestriction(queryProperty, XmlSerializer.object2string(value));
                    // The model is invalidated only when a restriction actually changes; unchanged
                    // values have already returned false.
                    _model.invalidate();
                    return true;
                } catch (final Restrictable.NoSuchRestrictionException ignore) {
                    // not a restriction
                }
            }
        }
        throw new NoSuchPropertyException();
    }
}
