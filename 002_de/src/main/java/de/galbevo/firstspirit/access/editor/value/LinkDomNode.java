package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.link.Link;

/**
 * Represents CMS_LINK elements within a dom document.
 * By querying for such a linkdom node it is possible to retrieve,
 * modify or remove an underlying {@link Link} instance
 * which holds the information about the referenced object.
 *
 */
public interface LinkDomNode extends DomNode {
    
    Link getLink();
    
    /**
     * The new link replaces the one held by this CMS_LINK element.
     */
    void setLink(Link link);
}
