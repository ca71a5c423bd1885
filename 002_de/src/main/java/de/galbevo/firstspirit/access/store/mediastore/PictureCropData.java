package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.webedit.plugin.focus.FocusArea;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Defined a fragment of picture which elaborate them for example rotation, cutting, etc..
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class PictureCropData implements Serializable {
   private static final long serialVersionUID = 4919907962372167117L;
   /**
    * The selection may stay null when no crop is set; the getter then returns null.
    */
   private Rectangle2D _selection;
   /**
    * Stored as given without checking; callers are expected to pass a multiple of 90, for example
    * 0, 90, 180 or 270.
    */
   private int         _imageRotation;
   private boolean     _imageFlipped;
   private FocusArea   _focus;

   /**
    * Gets the crop selection of the picture resolution if it has one.
    */
   public Rectangle2D getSelection() {
      return _selection;
   }

   /**
    * Sets the crop selection of the picture resolution.
    */
   public void setSelection(Rectangle2D selection) {
      _selection = selection;
   }

   /**
    * Gets the rotation angle of the picture/image in case the degrees of rotation is a multiple of 90.
    *
    * @return the integer rotation value
    */
   public int getImageRotation() {
      return _imageRotation;
   }

   /**
    * Sets the degrees of the picture rotation, which must be a multiple of 90.
    */
   public void setImageRotation(int imageRotation) {
      _imageRotation = imageRotation;
   }

   /**
    * Gets whether the picture is flipped.
    *
    * @return <tt>true</tt> for a flipped picture, <tt>false</tt> otherwise.
    */
   public boolean isImageFlipped() {
      return _imageFlipped;
   }

   /**
    * Sets the picture flipping.
    */
   public void setImageFlipped(boolean imageFlipped) {
      _imageFlipped = imageFlipped;
   }

   /**
    * @return the area of the picture that is to stay visible when it is cut, {@code null} if none is set
    */
   public FocusArea getFocus() {
      return _focus;
   }

   public void setFocus(FocusArea focus) {
      _focus = focus;
   }
}
