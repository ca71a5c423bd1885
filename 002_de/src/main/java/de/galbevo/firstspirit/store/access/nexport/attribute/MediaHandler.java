/*
 * Records nothing for media on export. On import, adjust checks that a parentless media element
 * goes under a media folder or the media store root. It then cleans the element's children.
 * Picture resolutions without a resolution are removed from their parent, and the others have
 * their picture revision cleared. Every file child has its file revision cleared.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.mediastore.FileImpl;
import de.galbevo.firstspirit.store.access.mediastore.MediaImpl;
import de.galbevo.firstspirit.store.access.mediastore.PictureResolutionImpl;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;

import java.io.IOException;
import java.util.Map;

public class MediaHandler implements ElementAttributeHandler<MediaImpl> {
  @Override
  public Class<MediaImpl> getTargetClass() {
    return MediaImpl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final MediaImpl element) {
    // intentional empty
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final MediaImpl element, final StoreElement parent) throws IOException {
    // Only a media element without a parent is checked; one that already has a parent skips this
    // check.
    if (element.getParent() == null &&
            !MediaFolder.class.isAssignableFrom(parent.getClass()) &&
            !MediaStoreRoot.class.isAssignableFrom(parent.getClass())) {
      throw new IllegalArgumentException("Export data not compatible: " + getClass().getName() + ", parent: " + parent.getClass().getName());
    }

    // Each picture resolution returned here is either detached or kept with its revision cleared,
    // never both.
    for (final PictureResolutionImpl pictureResolution : element.getChildren(PictureResolutionImpl.class, true)) {
      if (pictureResolution.getResolution() == null) { // drop picture resolutions without a resolution
        // A resolution with no parent cannot be detached, so it stays as it is, revision attribute
        // included.
        final AbstractStoreElement parentElement = pictureResolution.getParent();
        if (parentElement != null) {
          parentElement.removeChild(pictureResolution);
        }
      } else {
        // Kept resolutions have "pictureRevision" set to null before import.
        pictureResolution.setAttributePublic("pictureRevision", null);
      }
    }
    for (final FileImpl file : element.getChildren(FileImpl.class, true)) {
      // "fileRevision" is cleared on every FileImpl the query returns.
      file.setAttributePublic("fileRevision", null);
    }
  }
}
