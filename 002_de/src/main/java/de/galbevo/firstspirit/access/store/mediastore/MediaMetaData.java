package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeException;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeImpl;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;
import de.galbevo.firstspirit.storage.Revision;

import java.io.Serializable;

/**
 * This class is responsible for storing all meta information, even
 * <code>image size, MIME type or extension</code>. Each File or Picture have
 * its own <code>MediaMetaData</code> object. You can get <code>MediaMetaData</code> by calling
 * {@link Picture#getPictureMetaData(de.galbevo.firstspirit.access.project.Resolution)}. Is you have this <code>MediaMetaData</code> object you
 * can call for example {@link MediaMetaData#getWidth()}.
 *
 * @see PictureResolution
 * @see Picture
 */
public final class MediaMetaData implements Serializable {
   private static final long serialVersionUID = 1;

   private final int _height;
   private final int _width;
   private final long _size;
   private String _extension;
   private MimeType _mimeType;
   private final Revision _revision;
   private final long _crc;
   private final String _encoding;

   /**
    * Delegates with a null encoding, so metadata built this way reports no encoding even for a
    * file that is later parsed.
    */
   public MediaMetaData(int height, int width, long size, String extension, Revision revision,
                        long crc, MimeType mimetype) {
      this(height, width, size, extension, revision, crc, mimetype, null);
   }

   public MediaMetaData(int height, int width, long size, String extension, Revision revision,
                        long crc, MimeType mimeType, String encoding) {
      super();
      _height = height;
      _width = width;
      _size = size;
      _revision = revision;
      _crc = crc;
      _extension = extension;
      _encoding = encoding;
      // The extension is assigned before this block so it already holds the caller's value; the
      // block may then replace it and the MIME type together.
      try {
         _mimeType = mimeType;
         // With the feature switch enabled the caller's extension is kept as given and the MIME
         // type is not rebuilt.
         if (TsFeatures.TS_206115.isEnabled()) {
            _extension = extension;
         } else {
            // Otherwise the extension is replaced by the best one known for the MIME type, and the
            // given extension is passed along for that choice.
            _extension = MimeUtilFacade.getBestExtension(_mimeType, extension);
            // The MIME type is rebuilt only when a different extension was chosen and both values
            // are present, so the stored type and extension stay consistent.
            if (_extension != null && _mimeType != null && !_extension.equals(extension)) {
               _mimeType = new MimeTypeImpl(_mimeType.toString(), _extension);
            }
         }
      } catch (MimeTypeException ignore) {
         // ignore -> fallback
         _extension = extension;
         // On a MIME lookup failure the caller's extension and MIME type are both kept as given,
         // so getMimeType returns the caller's type.
         _mimeType = mimeType;
      }
   }

   /**
    * Gets the image height in pixels.
    */
   public int getHeight() {
      return _height;
   }

   /**
    * Gets the image width in pixels.
    */
   public int getWidth() {
      return _width;
   }

   /**
    * Gets the byte size of the original file.
    */
   public long getSize() {
      return _size;
   }

   /**
    * Gets the extension of the original file.
    */
   public String getExtension() {
      return _extension;
   }

   /**
    * Gets the {@link Revision} of the original file.
    */
   public Revision getRevision() {
      return _revision;
   }

   /**
    * Gets the crc of the original file.
    */
   public long getCrc() {
      return _crc;
   }

   /**
    * Gets the {@link MimeType} of the original file.
    */
   public MimeType getMimeType() {
      return _mimeType;
   }

   /**
    * @return the encoding
    */
   public String getEncoding() {
      return _encoding;
   }

   @Override
   public String toString() {
      final StringBuilder result = new StringBuilder();

      result.append(getClass().getName()).append("@").append(Integer.toHexString(hashCode()));

      result.append("\n\theight=").append(_height);
      result.append("\n\twidth=").append(_width);
      result.append("\n\tsize=").append(_size);
      result.append("\n\textension=").append(_extension);
      // A null revision prints as an empty value instead of failing on getId.
      result.append("\n\trevision=").append(_revision != null ? _revision.getId() : "");
      result.append("\n\tcrc=").append(_crc);
      result.append("\n\tmimetype=").append(_mimeType);
      result.append("\n\tencoding=").append(_encoding);

      return result.toString();
   }
}
