package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.store.access.mediastore.MediaFilter;

/**
 * Filter for the MediaBrowser.
 * The media foldes and the media files within can be filtered.
 */
public class MediaBrowserSettingsFilter extends StoreElementFilter {

	private static final long serialVersionUID = 1L;

	/**
	 * Bits of the bitmask for pictures, folders and files.
	 */
	public static final int PICTURE_FLAG   = 0x800;
	/**
	 * Flags are single bits and are combined with OR; the mask follows the allowed kinds.
	 */
	public static final int FOLDER = 0x80;
	public static final int FILE_FLAG = 0x1000;

	/**
	 * The bitmask to filter media folders and media files
	 */
	private int _bitMask;

	private MediaFilter filter;

	/**
	 * Create new instance of {@link MediaBrowserSettingsFilter} with folders, pictures and files all disallowed.
	 */
	public MediaBrowserSettingsFilter() {
		// The bit mask starts with no flags set, matching the filter, which allows nothing.
		this(false, false, false);
	}

	public MediaBrowserSettingsFilter(boolean allowFolder, boolean allowPictures, boolean allowFiles) {
		// The argument order differs from this constructor; setFilter takes pictures, files,
		// folder.
		this.setFilter(allowPictures, allowFiles, allowFolder);
		this._bitMask = (allowFolder ? FOLDER : 0) | (allowPictures ? PICTURE_FLAG : 0) | (allowFiles ? FILE_FLAG : 0);
	}

	private void setFilter(boolean allowPictures, boolean allowFiles, boolean allowFolder) {
		// A new MediaFilter replaces the old one on every change; the other two settings are read
		// from the old one.
		this.filter = new MediaFilter(allowFolder, allowPictures, allowFiles);
	}

	@Override
	public boolean accept(StoreElement element) {
		return this.filter.accept(element);
	}

	/**
	 * Sets whether media pictures are shown.
	 *
	 * @param show
	 *            true to show media pictures, false to filter them.
	 */
	public void setShowPictures(boolean show) {
		if (show) {
			this._bitMask |= PICTURE_FLAG;
		} else {
			// Clearing uses the complement, so only the picture bit changes.
			this._bitMask &= (~PICTURE_FLAG);
		}
		this.setFilter(show, this.filter.allowsFiles(), this.filter.allowsFolders());
	}

	/**
	 * Determines whether media pictures are allowed.
	 *
	 * @return true if media pictures are allowed, otherwise false.
	 */
	public boolean getShowPictures() {
		return this.filter.allowsPictures();
	}

	/**
	 * Sets whether media files are shown.
	 *
	 * @param show
	 *            true to show media files, false to filter them.
	 */
	public void setShowFiles(boolean show) {
		if (show) {
			this._bitMask |= FILE_FLAG;
		} else {
			this._bitMask &= (~FILE_FLAG);
		}
		this.setFilter(this.filter.allowsPictures(), show, this.filter.allowsFolders());
	}

	/**
	 * Determines whether media files are allowed.
	 *
	 * @return true if media files are allowed, otherwise false.
	 */
	public boolean getShowFiles() {
		return this.filter.allowsFiles();
	}

	/**
	 * Sets whether media folders are shown.
	 *
	 * @param show
	 *            true to show media folder, false to filter them.
	 */
	public void setShowMediaFolders(boolean show) {
		if (show) {
			this._bitMask |= FOLDER;
		} else {
			this._bitMask &= (~FOLDER);
		}

		this.setFilter(this.filter.allowsPictures(), this.filter.allowsFiles(), show);
	}

	/**
	 * Determines whether media folders are allowed.
	 *
	 * @return true if media folder are allowed, otherwise false.
	 */
	public boolean getShowMediaFolders() {
		return this.filter.allowsFolders();
	}

	/**
	 * Returns the bitmask of the shown element kinds.
	 *
	 * @return the bitmask
	 */
	public int getBitMask() {
		// The bit mask is set from the constructor's arguments and changed through the setters.
		return this._bitMask;
	}

}
