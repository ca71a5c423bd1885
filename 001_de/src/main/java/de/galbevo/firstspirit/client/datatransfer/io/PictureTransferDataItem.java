/*
 * Supplies the binary content and file extension of a picture media element for transfer, always
 * in the original resolution from the broker's resolution agent. The picture is looked up for the
 * item's language, or the master language when none was given, and cached after the first
 * successful lookup.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of an {@link TransferDataItem} for Pictures.
 *
 */
public class PictureTransferDataItem extends IDProviderTransferDataItem<Media> {

  /**
   * Cached picture; null until getPicture first finds one.
   */
  private Picture _picture;

  PictureTransferDataItem(final Media media, final Project project, final Language language, final SpecialistsBroker broker) {
    super(media, project, language, broker);
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Throws FileNotFoundException through getPicture when the media has no picture for the
    // language.
    return getPicture().getInputStream(getResolution());
  }

  @Override
  public String getExtension() {
    try {
      final MediaMetaData metaData = getPicture().getPictureMetaData(getResolution());
      // Missing metadata and any IOException, including the FileNotFoundException from getPicture,
      // both give ".unknown" with a leading dot.
      if (metaData == null) {
        return ".unknown";
      } else {
        return metaData.getExtension();
      }
    } catch (final IOException e) {
      Logging.logDebug("Couldn't get picture meta data.", e, PictureTransferDataItem.class);
      return ".unknown";
    }
  }

  private Picture getPicture() throws FileNotFoundException {
    if (_picture == null) {
      final Media media = getData();
      // A null result is not cached, so the next call retries the lookup before throwing again.
      _picture = media.getPicture(getFileLanguage());
      if (_picture == null) {
        throw new FileNotFoundException("picture can not be null. (" + media.getUid() + ')');
      }
    }
    return _picture;
  }

  private Language getFileLanguage() {
    // A null item language falls back to the master language from the language agent.
    return getLanguage() == null ? getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage() : getLanguage();
  }

  private Resolution getResolution() {
    return getBroker().requireSpecialist(ResolutionAgent.TYPE).getOriginalResolution();
  }

}
