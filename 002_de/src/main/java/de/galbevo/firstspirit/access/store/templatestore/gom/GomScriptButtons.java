package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.Map;

/**
 * List of scriptable button definitions.
 *
 *
 */
public class GomScriptButtons extends AbstractGomList<GomScriptButtonEntry> {

    /**
     * The tag that defines this element.
     */
    public static final String TAG = "BUTTONS";

    /**
     * The tag that defines the containing elements.
     */
    public static final String ENTRY_TAG = "BUTTON";

    private static final long serialVersionUID = 1L;

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public GomScriptButtonEntry get(final int index) {
        return super.get(index);
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        Map<String, Class<? extends GomElement>> mappings = super
                .getGomElementMappings();
        // Maps each BUTTON child tag to GomScriptButtonEntry on top of the mappings from the
        // superclass.
        mappings.put(ENTRY_TAG, GomScriptButtonEntry.class);
        return mappings;
    }

}
