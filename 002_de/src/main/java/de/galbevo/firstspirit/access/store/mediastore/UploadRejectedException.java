/*
 * Runtime exception for a rejected media upload, which can carry the store element involved once a
 * caller sets it after construction.
 */
package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Thrown if a media upload is rejected.
 */
public class UploadRejectedException extends RuntimeException {
   private static final long serialVersionUID = 1;
   /**
    * Transient, so the element is not serialized and a deserialized exception returns null from
    * getStoreElement.
    */
   private transient IDProvider _storeElement;

   public UploadRejectedException(String message) {
      super(message);
   }

   public UploadRejectedException(String message, Throwable cause) {
      super(message);
      initCause(cause);
   }

   @HideJavaDoc
   protected UploadRejectedException(Throwable cause) {
      super(cause);
   }

   public IDProvider getStoreElement() {
      return _storeElement;
   }

   public void setStoreElement(IDProvider storeElement) {
      this._storeElement = storeElement;
   }
}
