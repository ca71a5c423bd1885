package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.firstspirit.store.access.nexport.ExportUtil;

import java.io.Serializable;

/**
 * This class holds constraint information about a global property element.
 */
public class GlobalPropertyElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ExportUtil.GlobalExport _constraint;
    private final GlobalModifiedState _modifiedState;
    /**
     * Starts as NO_SYNC; the modified state is shared with the caller, not copied.
     */
    private ElementSyncState _syncState;

    public GlobalPropertyElement(final ExportUtil.GlobalExport constraint, final GlobalModifiedState modifiedState)
    {
        _constraint = constraint;
        _modifiedState = modifiedState;
        _syncState = ElementSyncState.NO_SYNC;
    }

    public ExportUtil.GlobalExport getConstraint()
    {
        return _constraint;
    }

    public GlobalModifiedState getModifiedState()
    {
        return _modifiedState;
    }

    public ElementSyncState getSyncState()
    {
        return _syncState;
    }

    public void setSyncState(final ElementSyncState syncState)
    {
        _syncState = syncState;
    }

    /**
     * Returns true if there is a local or external modification of this element.
     *
     * @return true if there is a modification
     */
    public boolean isModified()
    {
        return _modifiedState.isModified();
    }

    /**
     * Returns true if this element has a synchronization action.
     *
     * @return true if this element has a synchronization action
     */
    public boolean hasSyncAction()
    {
        // Throws if the sync state was set to null.
        return !_syncState.equals(ElementSyncState.NO_SYNC);
    }

    public String toDebugString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(_constraint.name()).append('{');
        sb.append(_modifiedState.getDebugString());
        sb.append(" | ").append(_syncState.name());
        sb.append('}');
        return sb.toString();
    }
}
