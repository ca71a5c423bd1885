package de.galbevo.firstspirit.forms.rules;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

/**
 * This enum contains all container-types which are currently support by the {@link de.galbevo.firstspirit.forms.rules.When} condition.
 *
 */
public enum ContainerType {
    NONE,
    BODY,
    FS_CATALOG,
    FS_LIST,
    CMS_INPUT_DOM,
    CMS_INPUT_DOMTABLE,
    CMS_INPUT_LINK,
    CMS_INPUT_IMAGEMAP;

    /**
     * Returns string representation of this container type.
     *
     * @return the mode as string
     */
    public String asFact() {
        return name();
    }

    /**
     * Converts a GOM form element to required container type.
     *
     * @param gomFormElement the GOM form element to convert
     *
     * @return the corresponding container type
     */
    public static ContainerType from(GomFormElement gomFormElement) {
        // A null element or an unknown tag maps to NONE instead of an error; tag names must match
        // the constant names exactly.
        if (gomFormElement == null)
            return NONE;

        final String tag = gomFormElement.getGomElementTag();
        try {
            return ContainerType.valueOf(tag);
        } catch (IllegalArgumentException e) {
            Logging.logDebug("Unknown container type '" + tag + "'.", ContainerType.class);
            return NONE;
        }
    }

    /**
     * Converts a store element to required container type.
     *
     * @param element the {@link StoreElement} the field is located in. May be {@code null}, which is treated as {@link ContainerType#NONE}.
     *
     * @return the corresponding container type
     */
    public static ContainerType from(StoreElement element) {
        if (element == null)
            return NONE;

        // Only an element directly inside a Body counts as BODY; every other element is NONE.
        return element.getParent() instanceof Body
                ? BODY
                : NONE;
    }
}
