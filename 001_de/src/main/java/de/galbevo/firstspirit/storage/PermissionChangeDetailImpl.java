/*
 * Records a permission change on a store element as one of three change flags and stores it as two
 * bytes: a version byte '1', then the first letter of the flag's name. The nested PersistenceUtil,
 * reached through PERSISTENCE_UTIL, reverses save by skipping the version byte and mapping the
 * letter back to a flag.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Detail ChangeType for changes in the store related to permissions.
 * Permission changes are detected in the store node xml files.
 */
public class PermissionChangeDetailImpl extends RevisionChangeDetailImpl implements PermissionChangeDetail
{
	private static final long serialVersionUID = 0;

	static final RevisionChangePersistenceUtil<PermissionChangeDetailImpl> PERSISTENCE_UTIL = new PermissionChangeDetailImpl.PersistenceUtil();

	private final ChangeFlag _changeflag;

    PermissionChangeDetailImpl(ChangeFlag flag) {
        super();
        _changeflag = flag;
    }

    /**
     * Returns the ChangeType this detail is describing.
     *
     * @return {@link ChangeType#PERMISSION}
     */
    public ChangeType getChangeType() {
        return ChangeType.PERMISSION;
    }

    /**
     * @return the ChangeFlag
     */
    public ChangeFlag getChangeFlag()
    {
        return _changeflag;
    }


    @Override
    public void save(final DataOutput out) throws IOException {
        out.write('1');
        // write(int) keeps only the low byte of the char, so DEFINED is stored as 'D'; loading
        // depends on each flag having a distinct first letter that the switch below handles.
        out.write(_changeflag.name().charAt(0));
    }

    private static final class PersistenceUtil implements RevisionChangePersistenceUtil<PermissionChangeDetailImpl> {
        @Override
        public PermissionChangeDetailImpl load(DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
            // The version byte is read only to advance the stream; its value is not checked.
            in.readByte(); // version
            final char changeByte = (char) in.readByte();
            final ChangeFlag changeFlag;
            switch (changeByte) {
                case 'C':
                    changeFlag = ChangeFlag.CHANGED;
                    break;
                case 'D':
                    changeFlag = ChangeFlag.DEFINED;
                    break;
                case 'R':
                    changeFlag = ChangeFlag.REMOVED;
                    break;
                default:
                    // An unrecognised letter gives a null detail rather than an exception, so
                    // callers of load must handle null.
                    return null; // unknown change flag
            }
            return new PermissionChangeDetailImpl(changeFlag);
        }


    }

}
