package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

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
}
