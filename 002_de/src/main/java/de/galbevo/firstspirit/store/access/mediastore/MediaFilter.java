package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;

/**
 * A {@link StoreElementFilter} for media and media folder store elements that
 * can filter for media/media folder type and permission. By using the constructor parameters
 * or the given predefined filters type can be defined.
 */
public class MediaFilter extends StoreElementFilter {

	/** Filter that accepts all pictures and folders */
	public final static MediaFilter PICTURES_AND_FOLDERS = new MediaFilter(true, true, false);

	/** Filter that accepts all files and folders */
	public final static MediaFilter FILES_AND_FOLDERS = new MediaFilter(true, false, true);

	/** Filter that accepts no pictures and no files */
	public final static MediaFilter FOLDERS = new MediaFilter(true, false, false);

	private static final long serialVersionUID = 1L;

	private final boolean _allowFolders;
	private boolean _allowFiles;
	private boolean _allowPictures;

	/**
	 * Creates a Media filter, which can be used to restrict the elements of
	 * the media store by type and permissions. Media store elements for which
	 * permissions are loaded are only accepted if this user has the "see" permission.
	 * 
	 * @param allowFolders Is the media folder element accepted by this filter
	 * @param allowPictures Are media picture elements accepted by this filter
	 * @param allowFiles Are media file elements accepted by this filter
	 */
	public MediaFilter(boolean allowFolders, boolean allowPictures, boolean allowFiles) {
		// Only the folder flag is final; the picture and file flags are not reassigned in this
		// class.
		_allowFolders = allowFolders;
		_allowPictures = allowPictures;
		_allowFiles = allowFiles;
	}

	@Override
	public boolean accept(final StoreElement storeElement) {
		// The permission check runs first, so a hidden element is rejected whatever its type.
		if(storeElement.hasPermissions() && !storeElement.getPermission().canSee()) {
			return false;
		}
		if (storeElement instanceof Media) {
			final int type = ((Media) storeElement).getType();
			if (type == Media.FILE) {
				return _allowFiles;
			}
			if (type == Media.PICTURE) {
				return _allowPictures;
			}
			// A media of any type other than FILE or PICTURE is rejected by every filter.
			return false;
		}
		else if (storeElement instanceof MediaFolder) {
			return _allowFolders;
		}
		// Elements that are neither media nor media folders are never accepted.
		return false;
	}

	/**
	 * Get the picture filter setting.
	 * @return is this a picture filter
	 */
	public boolean allowsPictures() {
		return _allowPictures;
	}

	/**
	 * Get the file filter setting.
	 * @return is this a file filter
	 */
	public boolean allowsFiles() {
		return _allowFiles;
	}

	/**
	 * Get the folder filter setting.
	 * @return is this a folder filter
	 */
	public boolean allowsFolders() {
		return _allowFolders;
	}

}
