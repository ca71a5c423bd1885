/*
 * Represents an archive element of the page store, stored under the tag ARCHIVE. Its time, comment
 * and archive version live only as string attributes and are read and written through getAttribute
 * and setAttribute. It always reports itself as not current and as not supporting permissions.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Archive;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * Class which represents an archive.
 *
 */
public class ArchiveImpl extends DefaultStoreElement implements Archive {
	/**
	 * Creates an archive instance
	 * @param store The store
	 * @param parent The parent store element
	 * @param attributes The attributes
	 */
	public ArchiveImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
		super(store, parent, "ARCHIVE", attributes);
	}

	@Override
	public String getTagName() {
		return "ARCHIVE";
	}

	@Override
	public boolean isCurrent() {
		return false;
	}

	@Override
	public long getTime() {
		// Long.parseLong throws NumberFormatException if the time attribute is missing or not a
		// decimal long; setTime stores the decimal form, so values written here read back
		// unchanged.
		return Long.parseLong(getAttribute("time"));
	}

	@Override
	public void setTime(final long time) {
		setAttribute("time", Long.toString(time));
	}

	@Override
	public String getComment() {
		return getAttribute("comment");
	}

	@Override
	public void setComment(final String comment) {
		setAttribute("comment", comment);
	}

	@Override
	public String getArchiveVersion() {
		return getAttribute("archiveVersion");
	}

	@Override
	public void setArchiveVersion(final String version) {
		setAttribute("archiveVersion", version);
	}

	@Override
	public boolean isPermissionSupported() {
		return false;
	}
}
