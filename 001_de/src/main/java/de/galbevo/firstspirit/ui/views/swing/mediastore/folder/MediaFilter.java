/*
 * Filters store elements for the folder view by kind, using three flags fixed at construction:
 * folders, pictures and files each pass only if their own flag is set.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.TypedFilter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;

public class MediaFilter extends TypedFilter<IDProvider> {

  private static final long serialVersionUID = -1L;
  private final boolean _showPictures;
  private final boolean _showFiles;
  private final boolean _showFolders;

  public MediaFilter(final boolean showPictures, final boolean showFiles, final boolean showFolders) {
    super(IDProvider.class);
    _showPictures = showPictures;
    _showFiles = showFiles;
    _showFolders = showFolders;

  }

  @Override
  public boolean accept(final IDProvider object) {
    // Folders are checked first. Media of a type other than file or picture is always rejected, as
    // is any other element type. Example: new MediaFilter(true, false, true) keeps folders and
    // pictures and drops files.
    if (object instanceof MediaFolder) {
      return _showFolders;
    }
    if (object instanceof Media) {
      final Media media = (Media) object;
      switch (media.getType()) {
        case Media.FILE: // file
          return _showFiles;
        case Media.PICTURE: // picture
          return _showPictures;
        default:
          return false;
      }
    }
    return false;
  }
}
