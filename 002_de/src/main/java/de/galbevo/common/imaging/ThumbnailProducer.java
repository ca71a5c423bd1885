package de.galbevo.common.imaging;

import de.galbevo.common.io.IoUtil;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.InputStream;

public class ThumbnailProducer {
   private final boolean _upscalingEnabled;
   private final Dimension _thumbnailMaxSize;
   private Dimension _originalSize;
   private Dimension _thumbnailSize;
   private double _scaleFactor;
   private BufferedImage _image;
   private BufferedImage _thumbnail;

   /**
    * Create ThumbnailProducer
    *
    * @param thumbnailMaxSize maximum thumbnail size
    * @param upscalingEnabled allows upscaling of thumbnails, so thumbnails may be bigger than original
    */
   public ThumbnailProducer(final Dimension thumbnailMaxSize, final boolean upscalingEnabled) {
      _upscalingEnabled = upscalingEnabled;
      _thumbnailMaxSize = thumbnailMaxSize;
   }

   /**
    * Load an image into this thumbnail producer, calculating thumbnail and original sizes.
    * The thumbnail itself won't be generated via this method.
    *
    * @param stream InputStream for loading the original image
    */
   public void load(final InputStream stream) {
      // Only the first load has an effect; later calls neither read nor close their stream.
      if (_image == null) {
         try {
            _image = ImageUtil.loadImageFromStream(stream);
         } finally {
            // The stream is always closed, even when loading throws.
            IoUtil.safeClose(stream); //by the way close the stream
         }
         if (_image != null) {
            _originalSize = new Dimension(_image.getWidth(), _image.getHeight());
            _scaleFactor = 1;
            //scale to fit the maximum size if upscaling is enabled or the image exceeds the maximum
            if (_upscalingEnabled ||
                    _originalSize.getWidth() > _thumbnailMaxSize.getWidth() ||
                    _originalSize.getHeight() > _thumbnailMaxSize.getHeight()) {
               // The larger ratio decides, so both edges fit. Example: 2000x1000 into 200x200
               // gives xf 10, yf 5, factor 0.1, thumbnail 200x100.
               final double xf = _originalSize.getWidth() / _thumbnailMaxSize.getWidth();
               final double yf = _originalSize.getHeight() / _thumbnailMaxSize.getHeight();
               if (xf > yf) {
                  _scaleFactor = 1d / xf;
               } else {
                  _scaleFactor = 1d / yf;
               }
            }

            // Truncation can shrink a very thin side to 0.
            _thumbnailSize = new Dimension((int) (_scaleFactor * _image.getWidth()),
                    (int) (_scaleFactor * _image.getHeight()));
         }
      }
   }

   /**
    * Scales the original image to a thumbnail
    *
    * @return BufferedImage created from original image
    */
   public BufferedImage getThumbnail() {
      // After a scaled thumbnail was made, the original is released and later calls return the
      // cached thumbnail.
      if (_image == null) {
         return _thumbnail;
      }
      //if no scaling needed just return the original image
      if (_scaleFactor == 1d) {
         // The original is kept here, so each later call takes this path again and returns the
         // same image.
         _thumbnail = _image;
      } else {
         // generate thumbnail
         _thumbnail = ImageUtil.getThumbnail(_image, (float) _scaleFactor);
         _image.flush(); // destroy the image
         _image = null; //allow the gc to collect the image buffers
      }
      return _thumbnail;
   }

   /**
    * Returns the original image size after load() is called
    *
    * @return original image size after load() is called
    */
   public Dimension getOriginalSize() {
      return _originalSize;
   }

   /**
    * Returns the calculated thumbnail size after load() is called
    *
    * @return calculated thumbnail size after load() is called
    */
   public Dimension getThumbnailSize() {
      return _thumbnailSize;
   }

   /**
    * Returns the factor used to scale the image during thumbnail producing
    *
    * @return the factor used to scale the image during thumbnail producing
    */
   public double getScaleFactorThumbnail() {
      if (_originalSize == null || _thumbnailMaxSize == null) {
         throw new IllegalStateException("thumbnail scale factor not calculated yet...");
      }

      // Compares the long edges of the truncated thumbnail size and the original, so it can differ
      // slightly from _scaleFactor. Throws NullPointerException if load() found no image.
      return getLongEdge(_thumbnailSize) / getLongEdge(_originalSize);
   }

   private static double getLongEdge(final Dimension dimension) {
      return Math.max(dimension.getWidth(), dimension.getHeight());
   }
}
