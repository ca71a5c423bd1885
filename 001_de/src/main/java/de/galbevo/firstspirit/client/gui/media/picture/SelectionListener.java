package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.store.access.mediastore.PictureCropImage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.EventListener;

/**
 * SelectionListener interface.
 */
public interface SelectionListener extends EventListener {

  /**
   * This method is called when the user has made a new selection in the image.
   *
   * @param event the selection event
   * @see SelectionEvent
   */
  void onSelectionChanged(SelectionEvent event);

  /**
   * A {@link SelectionEvent} is created when the user uses the handles to mark an area of an image. These handles or selections can be modified by
   * the user. After the selection has completed this event is fired and the adjusted selection is wrapped by this class.
   */
  class SelectionEvent {

    /**
     * May be null when no crop image belongs to the selection.
     */
    private final PictureCropImage _cropImage;
    private final Rectangle _selection;
    /**
     * Holds only a size, while the unadjusted selection also has a position.
     */
    private final Dimension _adjustedSelection;
    /**
     * Set by whoever creates the event; this class does no checking of its own.
     */
    private final boolean _isValid;

    /**
     * The selection event is constructed with the (unadjusted) selection and a (the adjusted) selection as well as a possible {@link PictureCropImage}.
     *
     * @param cropImage         possible {@link PictureCropImage}
     * @param selection         the unadjusted selection
     * @param adjustedSelection the adjusted selection
     * @param isValid           true if the selection is valid
     */
    public SelectionEvent(final PictureCropImage cropImage, final Rectangle selection, final Dimension adjustedSelection, final boolean isValid) {
      _cropImage = cropImage;
      _selection = selection;
      _adjustedSelection = adjustedSelection;
      _isValid = isValid;
    }

    /**
     * Returns the cropped image or null when there is no {@link PictureCropImage}.
     *
     * @return the cropped image or null
     * @see PictureCropImage
     */
    public PictureCropImage getCropImage() {
      return _cropImage;
    }

    /**
     * Returns the unadjusted selection.
     *
     * @return unadjusted selection as {@link Rectangle}
     * @see #getAdjustedSelection()
     */
    public Rectangle getSelection() {
      return _selection;
    }

    /**
     * Returns the adjusted selection.
     *
     * @return adjusted selection as {@link java.awt.Dimension}
     * @see #getSelection()
     */
    public Dimension getAdjustedSelection() {
      return _adjustedSelection;
    }


    /**
     * Checks if the current adjusted selection is valid.
     *
     * @return true if adjusted selection is valid
     */
    public boolean isSelectionValid() {
      return _isValid;
    }
  }
}
