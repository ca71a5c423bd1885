/*
 * Contract for an element paired with one of its revisions, with an icon and a kind from Type, and
 * comparable so wrappers can be ordered.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.storage.Revision;

import javax.swing.Icon;

public interface RevisionWrapper extends Comparable<RevisionWrapper> {

    IDProvider getElement();

    Icon getIcon();

    Type getType();

    Revision getRevision();

    enum Type {
        UNKNOWN, PAGE, BODY, SECTION, MEDIA, PAGEREF, TEMPLATE, DATASET
    }
}
