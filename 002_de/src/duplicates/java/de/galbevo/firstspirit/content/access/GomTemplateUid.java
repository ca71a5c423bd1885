/*
 * Template uid whose default tag is TEMPLATE; all other behaviour comes from AbstractGomUid.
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
