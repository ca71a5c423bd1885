package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionMetaData;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements a default Wrapper around revisions to show them in the dialogs tree.
 */
public class DefaultRevisionWrapper extends AbstractRevisionWrapper {

	public static enum Change {
		ELEMENT, CHILD, NONE
	}

	/**
	 * The set of all types of data.xml files to accept changes in the data.xml of a child for the (pagestore) ancestors.
	 */
	private static final List<de.galbevo.storage.Type> DATA_XML_TYPES = Arrays.asList(Types.DATA_XML, Types.PAGE_DATA_XML, Types.SECTION_DATA_XML);

	private final boolean _isRootElement;
	private final Map<de.galbevo.storage.Type, Change> _changes;
	private Date _changeDate;
	private boolean _calculatedReferences;
	private Collection<File> _files;

	/**
	 * Creates a new default revision wrapper.
	 * @param element the element
	 * @param revision the revision
	 * @param isRootElement if the wrapper is the root of this tree branch
	 */
	private DefaultRevisionWrapper(final IDProvider element, final Revision revision, final boolean isRootElement) {
		super(element, revision);
		_isRootElement = isRootElement;
		_calculatedReferences = false;
		// Caches the change result per file type, filled lazily by getChange.
		_changes = new HashMap<de.galbevo.storage.Type, Change>();
	}

	/**
	 * Creates a root {@linkplain DefaultRevisionWrapper} for the given store element and revision.
	 * @param element the store element
	 * @param revision the revision
	 * @return a new {@linkplain DefaultRevisionWrapper}
	 */
	public static DefaultRevisionWrapper wrap(final IDProvider element, final Revision revision) {
		return new DefaultRevisionWrapper(element, revision, true);
	}
	
	/**
	 * Creates a new {@linkplain DefaultRevisionWrapper} for the given store element and revision.
	 * @param element the store element
	 * @param revision the revision
	 * @param isRoot if this DefaultRevisionWrapper should be a root element in its tree portion
	 * @return a new {@linkplain DefaultRevisionWrapper}
	 */
	public static DefaultRevisionWrapper wrap(final IDProvider element, final Revision revision, final boolean isRoot) {
		return new DefaultRevisionWrapper(element, revision, isRoot);
	}
	
	/**
	 * Checks if this {@linkplain DefaultRevisionWrapper} has calculated all other {@linkplain DefaultRevisionWrapper},
	 * which have been changed in this revision.
	 * @return {@code true} if all changes have been calculated, otherwise {@code false}
	 */
	public boolean calculatedReferences() {
		return _calculatedReferences;
	}
	
	/**
	 * Marks this {@linkplain DefaultRevisionWrapper} as already calculated.
	 */
	public void setCalculatedReferences() {
		_calculatedReferences = true;
	}
	
	/**
	 * Checks if this revision has changed a file of the given type (or that of a child element)
	 * @param type the file type
	 * @return {@link Change#NONE} if this type was not changed, {@link Change#ELEMENT} if this revision has changed the
	 * given type of this element, {@link Change#CHILD} if there is a change of a child and this is the root element
	 * of this display tree.
	 */
	public Change getChange(final de.galbevo.storage.Type type) {
		Change change = _changes.get(type);
		if (change == null) {
			change = Change.NONE;
			for (final File file : getFiles()) {
				// A file type matches when it is equal, or when both types are data.xml kinds.
				if (type.equals(file.getType()) || (isDataXmlType(type) && isDataXmlType(file.getType()))) {
					// A file of this element wins at once; child files only give CHILD on root
					// wrappers, and the search goes on in case an own file follows.
					if (file.getId() == getElement().getId()) {
						change = Change.ELEMENT;
						break;
					} else if (_isRootElement) {
						// For a non-root wrapper a child change leaves the result NONE.
						change = Change.CHILD;
					}
				}
			}
			// The result, NONE included, is cached, so later calls do not scan the files again.
			_changes.put(type, change);
		}
		return change;
	}
	
	private static boolean isDataXmlType(final de.galbevo.storage.Type type) {
		return DATA_XML_TYPES.contains(type);
	}

	
	/**
	 * Returns all changed files in the current {@link Revision}
	 * @return the changed files, or an empty set if they could not be read
	 */
	public Collection<File> getFiles() {
		if (_files == null) {
			try {
				final RevisionMetaData meta = getRevision().getMetaData();
				// Read once; a failed read caches an empty set, so it is not retried and every
				// type then reports NONE.
				_files = meta.getFiles();
			} catch (final IOException e) {
				_files = Collections.emptySet();
			}
		}
		return _files;
	}

	/**
	 * Returns the time when changes happened
	 * @return the creation time of the revision
	 */
	public Date getChangeDate() {
		if (_changeDate == null) {
			// Creation time is taken as milliseconds since the epoch.
			_changeDate = new Date(getRevision().getCreationTime());
		}
		return _changeDate;
	}
	
	/**
	 * @return the name of the editor who made the change
	 */
	public String getChangedBy() {
		return getRevision().getEditor();
	}
	
	/**
	 * @return the comment for this revision
	 */
	public String getComment() {
		return getRevision().getComment();
	}

	@Override
	public int compareTo(final RevisionWrapper o) {
		// The arguments are swapped, so newer revisions sort first, assuming Revision orders by
		// age; equal revisions are then ordered by element type.
		final int sort = o.getRevision().compareTo(getRevision());
		return sort != 0 ? sort : getType().compareTo(o.getType());
	}
	
}
