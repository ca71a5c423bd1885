/*
 * A uid reference under the REFERENCE tag; all other behaviour comes from AbstractGomUid.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomUid;

@GomDoc(
        description = "Reference based on a universal identifier.",
        since = "5.2"
)
public final class GomUidEntry extends AbstractGomUid {
    private static final long serialVersionUID = 1L;
    public static final String TAG = "REFERENCE";

    @Override
    protected String getDefaultTag() {
        return TAG;
    }
}
