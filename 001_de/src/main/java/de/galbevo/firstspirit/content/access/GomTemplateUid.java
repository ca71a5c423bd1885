/*
 * Supplies TEMPLATE as the default tag of a GOM uid, which is the only behaviour this class adds
 * to AbstractGomUid.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomUid;

public class GomTemplateUid extends AbstractGomUid {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "TEMPLATE";

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

}
