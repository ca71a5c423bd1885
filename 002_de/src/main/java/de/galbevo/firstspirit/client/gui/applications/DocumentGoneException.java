/*
 * Unchecked IllegalStateException with a fixed message, signalling that a browser node's DOM
 * document no longer exists.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.HideJavaDoc;

public class DocumentGoneException extends IllegalStateException {
    private static final long serialVersionUID = 0L;

    @HideJavaDoc
    public DocumentGoneException() {
        super("Related dom document is gone!");
    }
}
