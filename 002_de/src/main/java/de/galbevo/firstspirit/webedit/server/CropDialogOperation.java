package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.OperationType;

import java.util.List;

/**
 * This {@link de.galbevo.firstspirit.agency.OperationAgent42 OperationAgent42} can be used to open the cropping dialog for a certain {@link Media}.
 */
public interface CropDialogOperation {
  /**
   * Type of this {@link CropDialogOperation}.
   */
  OperationType<CropDialogOperation> TYPE = new OperationType<CropDialogOperation>() {};

  /**
   * Sets the {@link Media} to be cropped. Obligatory.
   *
   * @param media
   *          the media to crop
   */
  void setMedia(Media media);

  /**
   * Sets the {@link Language} to crop in. Obligatory. If the language is invalid one of project's primary languages is used.
   *
   * @param language
   *          the language to be cropped in
   */
  void setLanguage(Language language);

  /**
   * Sets the initial {@link Resolution}s to crop. Optional. If not set, all permitted resolutions for the project are used.
   *
   * @param resolutions
   *          to crop
   */
  void setResolutions(List<Resolution> resolutions);

  /**
   * Opens the cropping dialog.
   */
  void perform();
}
