/*
 * Holds a permission change as a single ChangeFlag and stores it as two bytes: a version marker,
 * then the first letter of the flag name. The nested PersistenceUtil, reachable through
 * PERSISTENCE_UTIL, reads the two bytes back in the same order and rebuilds the detail.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Implementation of {@link PermissionChangeDetail}
 * For details look into interface
 */
public class PermissionChangeDetailImpl extends RevisionChangeDetailImpl implements PermissionChangeDetail {
    private static final long serialVersionUID = 0L;

    static final RevisionChangePersistenceUtil<PermissionChangeDetailImpl> PERSISTENCE_UTIL = new PersistenceUtil();
    private final ChangeFlag _changeflag;

    PermissionChangeDetailImpl(final ChangeFlag flag) {
        _changeflag = flag;
    }

    @Override
    public ChangeType getChangeType() {
        return ChangeType.PERMISSION;
    }

    @Override
    public ChangeFlag getChangeFlag() {
        return _changeflag;
    }

    /**
     * Writes '1' through write(int), which keeps only the low byte, then the flag's first letter,
     * so CHANGED becomes 'C'. Loading depends on DEFINED, CHANGED and REMOVED starting with
     * different letters.
     */
    @Override
    public void save(final DataOutput out) throws IOException {
        // version
        out.write('1');

        // change flag
        out.write(_changeflag.name().charAt(0));
    }

    private static final class PersistenceUtil implements RevisionChangePersistenceUtil<PermissionChangeDetailImpl> {

        @Override
        public PermissionChangeDetailImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos) throws IOException {
            // version
            in.readByte();

            // change flag
            final ChangeFlag changeFlag;
            // The version byte read just before this is not inspected; reading it only keeps the
            // stream in step with save. The cast turns the flag byte back into the letter that
            // save wrote.
            final char changeByte = (char) in.readByte();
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
                // An unknown letter yields null rather than an exception, so callers must handle a
                // null detail.
                default:
                    return null;
            }
            return new PermissionChangeDetailImpl(changeFlag);
        }
    }
}
