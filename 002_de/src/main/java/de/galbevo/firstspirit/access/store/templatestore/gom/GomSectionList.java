package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Editor to define a table of content based on the page's sections.
 *
 * @since 2.0
 */
@GomDoc(description = "Editor to define a table of content based on the page's sections.",
        since = "2.0")
@Deprecated
public class GomSectionList extends AbstractGomFormElement {

    private static final long serialVersionUID = 1L;

    /**
     * The tag that defines this element.
     */
    public static final String TAG = "CMS_INPUT_SECTIONLIST";

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public YesNo getUseLanguages() {
        // Always YES, whatever was configured, so this deprecated editor always uses languages.
        return YesNo.YES;
    }

}
