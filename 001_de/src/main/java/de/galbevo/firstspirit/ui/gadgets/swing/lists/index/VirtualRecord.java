/*
 * An index record that wraps a data value which the session may not yet know, such as one just
 * created. Its identifier is whatever the session reports for the value. Until the session knows
 * the value, a random UUID with a trailing '*' is returned instead.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;

import java.util.NoSuchElementException;
import java.util.UUID;

public class VirtualRecord<D> implements Index.Record {
    private final DataAccessSession<D> _session;
    private final D _value;
    private final Origin _origin;
    private final String _identifier;

    enum Origin {
        GADGET, RECORD
    }

    VirtualRecord(final DataAccessSession<D> session, final D value, final Origin origin) {
        _session = session;
        _value = value;
        _origin = origin;
        // Generated once, so repeated calls give the same fallback identifier for as long as the
        // value stays unknown.
        _identifier = UUID.randomUUID().toString() + '*';
    }

    /**
     * Once the session knows the value, the identifier switches to the session's one, so it can
     * change during the record's lifetime.
     */
    @Override
    public String getIdentifier() {
        try {
            return _session.getIdentifier(_value);
        } catch (NoSuchElementException e) {
            return _identifier;
        }
    }

    /**
     * A record is new exactly while the session throws NoSuchElementException for its value; the
     * identifier itself is discarded.
     */
    public boolean isNew() {
        try {
            _session.getIdentifier(_value);
            return false;
        } catch (NoSuchElementException e) {
            return true;
        }
    }

    public D getValue() {
        return _value;
    }

    Origin getOrigin() {
        return _origin;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' +
                "_id=" + getIdentifier() +
                '}';
    }
}
