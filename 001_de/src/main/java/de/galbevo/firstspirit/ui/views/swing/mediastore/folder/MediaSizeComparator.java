/*
 * Orders store elements by the byte size of their content in the current display language,
 * smallest first. Folders and anything that is not media count as size zero. Files use their own
 * size, and every other media type is read as a picture at the project's original resolution.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

import java.util.Comparator;

public class MediaSizeComparator implements Comparator<IDProvider> {
  private final SpecialistsBroker _broker;

  MediaSizeComparator(final SpecialistsBroker broker) {
    this._broker = broker;
  }

  public int compare(final IDProvider a, final IDProvider b) {
    // A null on either side makes the pair compare equal.
    if (a == null || b == null)
      return 0;

    // Long.compareTo avoids the overflow that subtracting sizes could cause; a folder (0) against
    // a 2048-byte file gives a negative result.
    return Long.valueOf(getSize(a)).compareTo(getSize(b));
  }

  private long getSize(final IDProvider idProvider) {
    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
    final Language displayLanguage = uiAgent.getDisplayLanguage();
    if (idProvider instanceof MediaFolder) {
      return 0L;
    } else if (idProvider instanceof Media) {
      final Media media = (Media) idProvider;
      if (media.getType() == Media.FILE) {
        final File file = (File) media.getMediaContent(displayLanguage);
        return file.getSize();
      } else {
        final Picture picture = (Picture) media.getMediaContent(displayLanguage);
        final Resolution originalRes = media.getStore().getProject().getOriginalResolution();
        return picture.getPictureResolution(originalRes).getSize();
      }
    }
    return 0L;
  }
}
