/*
 * Checked exception that holds the clashing id. ActionsParser catches it and reports that id in an
 * XmlParsingError.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.common.CheckedException;

/**
 * Thrown if a duplicate id is detected.
 */
public class DuplicateIdException extends CheckedException {

    private final String _id;

    public DuplicateIdException(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    private static final long serialVersionUID = 0;

}
