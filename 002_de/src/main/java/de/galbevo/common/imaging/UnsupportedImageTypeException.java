package de.galbevo.common.imaging;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.StringUtil;
import de.galbevo.common.UncheckedException;

import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;

public class UnsupportedImageTypeException extends IOException implements LocalizableError {

   /**
    * The Serial Version UID.
    */
   private static final long serialVersionUID = 1L;

   private final String _pictureType;
   private final String _size;

   /**
    * UnsupportedImageTypeException Constructor
    *
    * @param message     message
    * @param pictureType picture type
    * @param size        size
    * @param cause       cause
    */
   public UnsupportedImageTypeException(final String message, final String pictureType, final long size, final Throwable cause) {
      this(message, pictureType, size);
      initCause(cause);
   }

   /**
    * UnsupportedImageTypeException Constructor
    *
    * @param message     message
    * @param pictureType picture type
    * @param size        size
    */
   public UnsupportedImageTypeException(final String message, final String pictureType, final long size) {
      super(message);
      _pictureType = pictureType;
      // A negative size means unknown; the getter then returns an empty string.
      if (size >= 0) {
         _size = StringUtil.getHumanReadableSize(size, StringUtil.SizeUnit.DYNAMIC, true);
      } else {
         _size = null;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getErrorCode() {
      return "fs-resource.exception.UnsupportedImageTypeException";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getLocalizedMessage(final ResourceBundle bundle) {
      // A bundle text for the error code wins; otherwise the plain message is used, then
      // toString().
      String result = bundle.containsKey(getErrorCode()) ? bundle.getString(getErrorCode()) : null;

      if (result == null) {
         result = getLocalizedMessage();
      }

      if (result != null) {
         return result;
      }

      return toString();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Map<String, Object> getContext() {
      return UncheckedException.constructContext(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isInfoOnly() {
      return false;
   }

   /**
    * Returns the original picture type.
    *
    * @return the original picture type
    */
   public String getPictureType() {
      if (_pictureType != null) {
         return _pictureType;
      } else {
         return ""; // NOSONAR
      }
   }

   /**
    * Returns the original picture size.
    *
    * @return the original picture size
    */
   public String getSize() {
      if (_size != null) {
         return _size;
      } else {
         return ""; // NOSONAR
      }
   }
}
