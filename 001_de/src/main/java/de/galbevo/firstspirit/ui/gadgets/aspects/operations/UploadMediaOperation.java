package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.io.EnhancedFile;

import java.util.Collection;

public interface UploadMediaOperation {
  /**
   * The anonymous subclass gives this operation its own type token, used to look it up through the
   * operation agent.
   */
  OperationType<UploadMediaOperation> TYPE = new OperationType<UploadMediaOperation>() {
  };

  /**
   * Chooses which kind of media the upload dialog creates. FILE and PICTURE are the only kinds.
   */
  enum MediaType {
    FILE, PICTURE
  }

  /**
   * Results of a media upload.
   */
  interface Uploads {
    /**
     * The uploaded media items.
     *
     * @return the uploaded media items.
     */
    Listable<Media> getMedia();

    /**
     * Returns the name of the project the media has been uploaded to.
     *
     * @return the remote project name
     */
    String getRemoteProjectName();
  }

  /**
   * Sets if the user can select more than one file to upload.
   *
   * @param multiSelect if the user can select more than one file.
   */
  void setMultiSelect(boolean multiSelect);

  /**
   * Defines a restriction on the selectable projects.
   *
   * @param projectRestriction the project restriction.
   * @see ProjectRestriction
   */
  void addProjectFromRestriction(ProjectRestriction projectRestriction);

  /**
   * Defines the files that are to be uploaded. Use this if they are already defined or
   * if the user doesn't have to select which files to upload.
   *
   * @param files the files that are to be uploaded.
   */
  void setFiles(Collection<EnhancedFile> files);

  /**
   * Defines valid file extensions the dialog can filter.
   *
   * @param filterExtensions the filter ID, for example "png"
   */
  void addSelectableExtensions(String... filterExtensions);


  /**
   * Opens a dialog that lets the user select local files to upload to FirstSpirit mediastores.
   *
   * @param mediaType media type of desired files
   * @return the uploaded media
   */
  Uploads perform(MediaType mediaType);
}
