/*
 * Holds a set of permission bits in an int, starting with all eleven flags set. allow ORs bits in
 * and forbid clears them; both return this for chaining, and each can method tests one bit.
 * ALL_PERMISSION is a shared all-flags instance whose allow and forbid throw
 * UnsupportedOperationException. getNodePermissions separately parses a comma-separated list of
 * number:number pairs.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.base.Logging;

import java.util.StringTokenizer;

public class Permission
{
    public static final transient Permission ALL_PERMISSION = new Permission()
    {
        @Override
        public Permission allow(final int allow)
        {
            throw new UnsupportedOperationException("ALL_PERMISSION.allow()");
        }

        @Override
        public Permission forbid(final int forbid)
        {
            throw new UnsupportedOperationException("ALL_PERMISSION.forbid()");
        }
    };

    public static final int CAN_SEE = 1;
    public static final int CAN_READ = 2;
    public static final int CAN_CHANGE = 4;
    public static final int CAN_APPEND_FOLDER = 8;
    public static final int CAN_APPEND_LEAF = 16;
    public static final int CAN_DELETE_FOLDER = 32;
    public static final int CAN_DELETE_LEAF = 64;
    public static final int CAN_CHANGE_PERMISSION = 128;
    public static final int CAN_RELEASE = 256;
    public static final int CAN_META_SEE = 512;
    public static final int CAN_META_CHANGE = 1024;

    /**
     * The eleven flags are the single bits 1 through 1024, so their union is 2047.
     */
    public static final int CAN_EVERYTHING = CAN_SEE | CAN_READ | CAN_CHANGE | CAN_APPEND_FOLDER | CAN_APPEND_LEAF |
            CAN_DELETE_FOLDER | CAN_DELETE_LEAF | CAN_CHANGE_PERMISSION | CAN_RELEASE | CAN_META_SEE | CAN_META_CHANGE;

    private int _flags;

    public Permission()
    {
        _flags = CAN_EVERYTHING;
    }

    public int getFlags()
    {
        return _flags;
    }

    /**
     * Returns one two-element row per comma token, in token order. A token with no colon, or one
     * that starts with a colon, leaves its row at 0,0. On a parse failure the error is logged and
     * the row keeps whatever was already set. For example, "12:3,x:5,7:y,9" gives 12,3 then 0,0
     * then 7,0 then 0,0.
     */
    public static long[][] getNodePermissions(final String permissions)
    {
        final StringTokenizer st = new StringTokenizer(permissions, ",");
        final long[][] result = new long[st.countTokens()][2];
        int index = 0;

        while (st.hasMoreElements())
        {
            final String s = st.nextToken();
            final int pos = s.indexOf(':');
            if (pos > 0)
            {
                try
                {
                    result[index][0] = Long.parseLong(s.substring(0, pos));
                    result[index][1] = Long.parseLong(s.substring(pos + 1));
                }
                catch (final Exception nfe)
                {
                    Logging.logError("invalid permission format: '" + permissions + '\'', Permission.class);
                }
            }
            // Advances for every token, including skipped or failed ones, so each row stays at its
            // token's position.
            index++;
        }

        return result;
    }

    public Permission allow(final int allow)
    {
        _flags |= allow;

        return this;
    }

    public Permission forbid(final int forbid)
    {
        // For a forbid value built from these flags, 2047 minus it equals its complement within
        // the eleven bits. For example, forbid(CAN_CHANGE) masks with 2043 and clears the 4 bit;
        // any bits above 1024 set through allow are cleared as well.
        _flags &= CAN_EVERYTHING - forbid;

        return this;
    }

    public boolean canSee()
    {
        // The > 0 test holds because every flag is a single positive bit well below the sign bit.
        return (_flags & CAN_SEE) > 0;
    }

    public boolean canRead()
    {
        return (_flags & CAN_READ) > 0;
    }

    public boolean canChange()
    {
        return (_flags & CAN_CHANGE) > 0;
    }

    public boolean canAppendLeaf()
    {
        return (_flags & CAN_APPEND_LEAF) > 0;
    }

    public boolean canAppendFolder()
    {
        return (_flags & CAN_APPEND_FOLDER) > 0;
    }

    public boolean canDeleteLeaf()
    {
        return (_flags & CAN_DELETE_LEAF) > 0;
    }

    public boolean canDeleteFolder()
    {
        return (_flags & CAN_DELETE_FOLDER) > 0;
    }

    public boolean canChangePermission()
    {
        return (_flags & CAN_CHANGE_PERMISSION) > 0;
    }

    public boolean canRelease()
    {
        return (_flags & CAN_RELEASE) > 0;
    }

    public boolean canSeeMetadata()
    {
        return (_flags & CAN_META_SEE) > 0;
    }

    public boolean canChangeMetadata()
    {
        return (_flags & CAN_META_CHANGE) > 0;
    }

    @Override
    public String toString()
    {
        // Appends the raw flag value, for example {2047} for a fresh instance.
        return super.toString() + '{' + _flags + '}';
    }
}
