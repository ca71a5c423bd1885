/*
 * Bit set recording whether a global property element was modified locally, externally, or in its
 * external files; each setter sets or clears one bit without touching the others. UNMODIFIED is
 * zero, so isModified is true when any bit is set, and getDebugString names the set bits.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import java.io.Serializable;

/**
 * This class holds state information about modifications of global property elements.
 */
public class GlobalModifiedState  implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Flags are distinct powers of two combined in _state; e.g. local and external-files modified
     * gives 1 | 4 = 5.
     */
    public static final int UNMODIFIED = 0;
    public static final int LOCAL_MODIFIED = 1;
    public static final int EXTERNAL_MODIFIED = 2;
    public static final int EXTERNAL_FILES_MODIFIED = 4;

    private int _state;

    public GlobalModifiedState()
    {
        _state = UNMODIFIED;
    }

    public int getState()
    {
        return _state;
    }

    public boolean isModified()
    {
        return _state != UNMODIFIED;
    }

    public boolean isLocalModified()
    {
        return (_state & LOCAL_MODIFIED) > 0;
    }

    public void setLocalModified(final boolean modified)
    {
        if (modified)
        {
            _state |= LOCAL_MODIFIED;
        }
        else
        {
            _state &= ~LOCAL_MODIFIED;
        }
    }

    /**
     * True for either external bit, e.g. state 4 (files only) or 2.
     */
    public boolean isExternalModified()
    {
        return (_state & EXTERNAL_MODIFIED) > 0 || (_state & EXTERNAL_FILES_MODIFIED) > 0;
    }

    public void setExternalModified(final boolean modified)
    {
        if (modified)
        {
            _state |= EXTERNAL_MODIFIED;
        }
        else
        {
            _state &= ~EXTERNAL_MODIFIED;
        }
    }

    public void setExternalFilesModified(final boolean modified)
    {
        if (modified)
        {
            _state |= EXTERNAL_FILES_MODIFIED ;
        }
        else
        {
            _state &= ~EXTERNAL_FILES_MODIFIED ;
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + '{' + getDebugString() + '}';
    }

    /**
     * Set flags are joined with commas in bit order, e.g. state 3 gives "LOCAL_MODIFIED,
     * EXTERNAL_MODIFIED"; state 0 gives "UNMODIFIED".
     */
    public String getDebugString()
    {
        final StringBuilder sb = new StringBuilder();
        if (isModified())
        {
            if ((_state & LOCAL_MODIFIED) > 0)
            {
                appendString(sb, "LOCAL_MODIFIED");
            }
            if ((_state & EXTERNAL_MODIFIED) > 0)
            {
                appendString(sb, "EXTERNAL_MODIFIED");
            }
            if ((_state & EXTERNAL_FILES_MODIFIED) > 0)
            {
                appendString(sb, "EXTERNAL_FILES_MODIFIED");
            }
        }
        else
        {
            appendString(sb, "UNMODIFIED");
        }
        return sb.toString();
    }

    /**
     * A separator is added only when the builder already holds text, so the first entry has none.
     */
    static void appendString(final StringBuilder sb, final String st)
    {
        if (sb.length() > 0)
        {
            sb.append(", ");
        }
        sb.append(st);
    }
}
