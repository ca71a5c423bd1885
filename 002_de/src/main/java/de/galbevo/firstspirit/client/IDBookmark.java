/*
 * Deprecated bookmark holding an element id, an active view tab name and a description. Its only
 * constructor is private, and the view tab name has a getter but no setter. Equality and hashing
 * use just the element id and the view tab name; the description plays no part.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.util.HashCodeBuilder;

/**
 * Class for storing information about an object.
 *
 * @deprecated
 */
@Deprecated
public class IDBookmark implements Bookmark {

    private static final long serialVersionUID = 1L;

    /**
     * DocumentID des Artikels
     */
    private Long _nodeID;

    private String _viewTabName;

    /** Beschreibung */
    private String _desc;

    private IDBookmark() {

    }

    @Override
    public Long getElementId() {
	return _nodeID;
    }

    @Override
    public void setElementId(final Long elementId) {
	_nodeID = elementId;
    }

    @Override
    public String getDescription() {
	return _desc;
    }

    @Override
    public void setDescription(String desc) {
	_desc = desc;
    }

    @Override
    public String getActiveViewTabName() {
	return _viewTabName;
    }

    /**
     * Both fields are compared null-safely. For example, two bookmarks with id 5 whose tab names
     * are null and "x" are unequal, while two with id 5 and null tab names are equal.
     */
    @Override
    public boolean equals(final Object obj) {
	if (!(obj instanceof IDBookmark)) {
	    return false;
	}

	final IDBookmark info = (IDBookmark) obj;
	if (!compareSelectedID(info)) {
	    return false;
	}

	if (getActiveViewTabName() != null) {
	    final String s1 = getActiveViewTabName();
	    final String s2 = info.getActiveViewTabName();

	    if (s2 == null) {
		return false;
	    } else if (!s1.equals(s2)) {
		return false;
	    }
	} else if (info.getActiveViewTabName() != null) {
	    return false;
	}

	return true;
    }

    @Override
    public int hashCode() {
	// Uses the same two fields as equals, so equal bookmarks always hash alike.
	return new HashCodeBuilder()
		.append(getElementId())
		.append(getActiveViewTabName())
		.toHashCode();
    }

    private boolean compareSelectedID(final IDBookmark info) {
	final Long selectedID = getElementId();

	// A null id matches only another null id.
	if (selectedID == null) {
	    return info.getElementId() == null;
	}

	return selectedID.equals(info.getElementId());
    }
}
