/*
 * Holds an element's sync modification state as a bit mask in one int. Package-private setters set
 * or clear single bits, mostly by comparing a value with a test value, and public queries read the
 * bits. getDebugString and getLocalizedString list every set flag separated by commas, or an
 * unmodified label when the mask is zero.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.LocalizationAgent;

import java.util.Arrays;

public class ElementModifiedState {

	public static final int UNMODIFIED = 0x00;
	public static final int LOCAL_ELEMENT_MODIFIED = 0x01;
	public static final int LOCAL_ELEMENT_DELETED = 0x02;
	public static final int EXTERNAL_ELEMENT_MODIFIED = 0x04;
	public static final int EXTERNAL_FILES_MODIFIED = 0x08;
	/**
	 * Both external bits together, 0x0C; setExternalModified sets or clears them as a pair.
	 */
	public static final int EXTERNAL_MODIFIED = EXTERNAL_ELEMENT_MODIFIED | EXTERNAL_FILES_MODIFIED;
	public static final int LOCAL_ELEMENT_NOT_FOUND = 0x10;
	/**
	 * Private, so code outside reads these two only through isPathModified, isSiblingModified and
	 * isPathOrSiblingModified.
	 */
	private static final int PATH_MODIFIED = 0x20;
	private static final int SIBLING_MODIFIED = 0x40;

	private int _state = UNMODIFIED;

	/**
	 * Gets the modify state mask of this element.
	 *
	 * @return the modified state
	 */
	public int getState() {
		return _state;
	}

	public boolean isModified() {
		// True for any set bit, including not-found, path and sibling bits.
		return _state != UNMODIFIED;
	}

	public boolean isExternalModified() {
		// True if either external bit is set; for example, a mask of 0x08 alone counts.
		return (_state & EXTERNAL_ELEMENT_MODIFIED) > 0 || (_state & EXTERNAL_FILES_MODIFIED) > 0;
	}

	/**
	 * Differing hashes set both external bits, and equal hashes clear both; Arrays.equals counts
	 * two null arrays as equal. For example, 0x01 with differing hashes becomes 0x0D.
	 */
	void setExternalModified(final byte[] hash, final byte[] testHash) {
		final boolean modified = !Arrays.equals(hash, testHash);
		if (modified) {
			_state |= EXTERNAL_MODIFIED;
		} else {
			_state &= ~EXTERNAL_MODIFIED;
		}
	}

	public boolean isLocalElementModified() {
		return (_state & LOCAL_ELEMENT_MODIFIED) > 0;
	}

	/**
	 * Any revision difference counts as modified, whether the revision is higher or lower.
	 */
	void setLocalElementModified(final long revision, final long testRevision) {
		setLocalElementModified(revision != testRevision);
	}

	void setLocalElementModified(final boolean modified) {
		if (modified) {
			_state |= LOCAL_ELEMENT_MODIFIED;
		} else {
			_state &= ~LOCAL_ELEMENT_MODIFIED;
		}
	}

	private boolean isExternalElementModified() {
		return (_state & EXTERNAL_ELEMENT_MODIFIED) > 0;
	}

	void setExternalElementModified(final long revision, final long testRevision) {
		setExternalElementModified(revision != testRevision);
	}

	void setExternalElementModified(final boolean modified) {
		if (modified) {
			_state |= EXTERNAL_ELEMENT_MODIFIED;
		} else {
			_state &= ~EXTERNAL_ELEMENT_MODIFIED;
		}
	}

	private boolean isExternalFilesModified() {
		return (_state & EXTERNAL_FILES_MODIFIED) > 0;
	}

	void setExternalFilesModified(final byte[] hash, final byte[] testHash) {
		setExternalFilesModified(!Arrays.equals(hash, testHash));
	}

	void setExternalFilesModified(final boolean modified) {
		if (modified) {
			_state |= EXTERNAL_FILES_MODIFIED;
		} else {
			_state &= ~EXTERNAL_FILES_MODIFIED;
		}
	}

	public boolean isLocalElementNotFound() {
		return (_state & LOCAL_ELEMENT_NOT_FOUND) > 0;
	}

	/**
	 * No method clears this bit, so once set it stays for the life of the object.
	 */
	void setLocalElementNotFound() {
		_state |= LOCAL_ELEMENT_NOT_FOUND;
	}

	private boolean isLocalElementDeleted() {
		return (_state & LOCAL_ELEMENT_DELETED) > 0;
	}

	void setLocalElementDeleted(final boolean deleted) {
		if (deleted) {
			_state |= LOCAL_ELEMENT_DELETED;
		} else {
			_state &= ~LOCAL_ELEMENT_DELETED;
		}
	}

	public boolean isPathModified() {
		return (_state & PATH_MODIFIED) > 0;
	}

	/**
	 * Equal parents per NullSafe.equal clear the bit, and any difference sets it.
	 */
	void setPathModified(final String parent, final String testParent) {
		if (NullSafe.equal(parent, testParent)) {
			_state &= ~PATH_MODIFIED;
		} else {
			_state |= PATH_MODIFIED;
		}
	}

	boolean isSiblingModified() {
		return (_state & SIBLING_MODIFIED) > 0;
	}

	public boolean isPathOrSiblingModified() {
		return isPathModified() || isSiblingModified();
	}

	void setSiblingModified(final String sibling, final String testSibling) {
		if (NullSafe.equal(sibling, testSibling)) {
			_state &= ~SIBLING_MODIFIED;
		} else {
			_state |= SIBLING_MODIFIED;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '{' + getDebugString() + '}';
	}

	/**
	 * Names follow a fixed order: not-found, deleted, local-modified, external element, external
	 * files, path, sibling. For example, 0x05 gives "LOCAL_ELEMENT_MODIFIED,
	 * EXTERNAL_ELEMENT_MODIFIED".
	 */
	public String getDebugString() {
		final StringBuilder sb = new StringBuilder();
		if (isModified()) {
			if (isLocalElementNotFound()) {
				appendString(sb, "LOCAL_ELEMENT_NOT_FOUND");
			}
			if (isLocalElementDeleted()) {
				appendString(sb, "LOCAL_ELEMENT_DELETED");
			}
			if (isLocalElementModified()) {
				appendString(sb, "LOCAL_ELEMENT_MODIFIED");
			}
			if (isExternalElementModified()) {
				appendString(sb, "EXTERNAL_ELEMENT_MODIFIED");
			}
			if (isExternalFilesModified()) {
				appendString(sb, "EXTERNAL_FILES_MODIFIED");
			}
			if (isPathModified()) {
				appendString(sb, "PATH_MODIFIED");
			}
			if (isSiblingModified()) {
				appendString(sb, "SIBLING_MODIFIED");
			}
		} else {
			appendString(sb, "UNMODIFIED");
		}

		return sb.toString();
	}

	/**
	 * Gets a String representation of this element's state in the UI language.
	 *
	 * @param loc the agent used to look up the localized messages
	 * @return the state as a String
	 */
	public String getLocalizedString(final LocalizationAgent loc) {
		// Uses the same order and separator as getDebugString, with each name looked up as a
		// message key.
		final StringBuilder sb = new StringBuilder();
		if (isModified()) {
			if (isLocalElementNotFound()) {
				appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.LocalElementNotFound"));
			}
			if (isLocalElementDeleted()) {
				appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.LocalElementDeleted"));
			}
			if (isLocalElementModified()) {
				appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.LocalElementModified"));
			}
			if (isExternalElementModified()) {
				appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.ExternalElementModified"));
			}
			if (isExternalFilesModified()) {
				appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.ExternalFilesModified"));
			}
			if (isPathModified()) {
				appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.PathModified"));
			}
			if (isSiblingModified()) {
				appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.SiblingModified"));
			}
		} else {
			appendString(sb, loc.getMessage("fs-resource.fs.client.multisite.sync.ElementModifiedState.Unmodified"));
		}

		return sb.toString();
	}

	private static void appendString(final StringBuilder sb, final String st) {
		// Adds the separator only between entries, never before the first.
		if (sb.length() > 0) {
			sb.append(", ");
		}

		sb.append(st);
	}

}
