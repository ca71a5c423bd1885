package de.galbevo.firstspirit.agency;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

/**
 * An Agent that allows checking the eligibility of files and media before storing with respect to the Project's
 * {@link de.galbevo.firstspirit.access.project.MediaConstraints}.
 */
public interface MediaConstraintsAgent {

  /**
   * Type identifier.
   */
  public static final SpecialistType<MediaConstraintsAgent> TYPE = new SpecialistType<MediaConstraintsAgent>() {
  };

  /**
   * Checks the eligibility of a file to be added to the store, respecting the
   * {@link de.galbevo.firstspirit.access.project.MediaConstraints} set up for the current project.
   *
   * @param file EnhancedFile describing a file or folder
   * @throws MediaConstraintsException if the file does not meet the eligibility constraints of the project
   */
  void checkConstraints(EnhancedFile file) throws MediaConstraintsException;

  /**
   * Checks the eligibility of a file, respecting the
   * {@link de.galbevo.firstspirit.access.project.MediaConstraints} set up for the current project.
   *
   * @param file EnhancedFile describing a file or folder
   * @param isPicture If set, the file is assumed to be a picture
   * @throws MediaConstraintsException if the file does not meet the eligibility constraints of the project
   */
  void checkConstraints(EnhancedFile file, boolean isPicture) throws MediaConstraintsException;

  /**
   * Returns the extensions of picture formats whose media the project keeps as files (set up in the
   * project's compatibility settings).
   *
   * @return the extensions, sorted, empty if there are none
   */
  List<String> getFileExtensions();

  /**
   * Sets the extensions of picture formats whose media the project keeps as files.
   *
   * @param extensions the extensions
   */
  void setFileExtensions(SortedSet<String> extensions);

  /**
   * Returns the extensions of the picture formats that are handled as pictures in the broker's
   * project: the known picture formats without those the project keeps as files.
   *
   * @param broker the broker
   * @return the picture extensions
   */
  static List<String> getPictureExtensions(final SpecialistsBroker broker) {
    final List<String> extensions = new ArrayList<String>(ImageUtil.getPictureExtensions());
    final MediaConstraintsAgent agent = broker.requestSpecialist(TYPE);
    if (agent != null) {
      extensions.removeAll(agent.getFileExtensions());
    }
    return extensions;
  }
}
