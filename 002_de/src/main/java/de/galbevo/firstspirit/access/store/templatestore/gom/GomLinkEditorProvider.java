package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

import java.util.Set;

/**
 * Implemented by editors whose allowed link targets are a list of link editor template UIDs.
 */
public interface GomLinkEditorProvider {

    /**
     * @return a list with entries defining which editors are allowed as link targets when the link is changed using the link editor.
     */
    @GomDoc(description = "List of valid link editors.", since = "4.0")
    GomLinkEditorList getLinkEditors();

    /**
     * @return a set of valid link editor template UIDs
     */
    Set<String> linkEditors();

}
