/*
 * Keeps the metadata of one picture resolution (revision, size, dimensions, crc, extension, mime
 * type, crop data) as string attributes of a store element and converts them to typed values on
 * read. The numeric getters return -1 when their attribute is missing, empty or unparseable, and
 * the matching setters remove the attribute when given -1, so -1 round-trips as "unknown". The
 * element's name is its resolution uid, which PictureImpl matches against when looking up the
 * child for a resolution. Setting a null picture revision wipes every attribute that describes the
 * picture data.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureCropData;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeTypeImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.BasicStoreElement;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * PictureResolutionImpl store element implementation.
 * <p>
 * <code>{@link PictureResolution}</code>
 *
 *
 */
public class PictureResolutionImpl extends BasicStoreElement implements PictureResolution
{
  private static final Class<?> LOGGER = PictureResolutionImpl.class;

  /**
   * The name of the XML tag for elements of this class.
   */
  public static final String TAG_NAME = "RESOLUTION";

  /**
   * Attribute keys. Every value is stored as a string: numbers in decimal, except the crc, which
   * is hexadecimal.
   */
  public static final String ATTRIBUTE_PICTURE_REVISION = "pictureRevision";
  public static final String ATTRIBUTE_CRC = "crc";
  public static final String ATTRIBUTE_RESOLUTION_NAME = "resolutionid";
  public static final String ATTRIBUTE_SIZE = "size";
  private static final String ATTRIBUTE_DEPRECATED = "deprecated";
  private static final String ATTRIBUTE_CROP_DATA = "cropData";
  private static final String ATTRIBUTE_WIDTH = "width";
  private static final String ATTRIBUTE_HEIGHT = "height";
  private static final String ATTRIBUTE_EXTENSION = "extension";
  private static final String ATTRIBUTE_MIMETYPE = "mimetype";
  /**
   * Parsed mime type. getMimeType builds it lazily from the mimetype attribute, and setMimeType
   * replaces it directly.
   */
  private MimeType _mimeType;

  PictureResolutionImpl(final Store store, final StoreElement parent, final Map<String, String> attribs)
  {
    super(store, parent, attribs);
    // Without a resolution id the element is treated as the original resolution, so getName and
    // getResolution still have a value to work with.
    if (attribs.get(ATTRIBUTE_RESOLUTION_NAME) == null) {
      setAttribute(ATTRIBUTE_RESOLUTION_NAME, "ORIGINAL");
    }
  }

  @Override
  public String getTagName()
  {
    return TAG_NAME;
  }

  @Override
  public int getHeight()
  {
    final String height = getAttribute(ATTRIBUTE_HEIGHT);
    // Missing or empty means unknown and yields -1, the same value that _setHeight turns back into
    // a removed attribute.
    if (height == null || height.length() == 0) {
      return -1;
    }

    try {
      return Integer.parseInt(height);
    } catch (final NumberFormatException e) {
      // A malformed stored value is logged and read as unknown instead of throwing, so callers
      // only ever have to handle -1.
      Logging.logError("could not convert height (" + height + ") to int for picture (" + getMediaId() + ")!", LOGGER);
      return -1;
    }
  }

  void _setHeight(final int height)
  {
    // -1 removes the attribute rather than storing "-1", so getHeight reports unknown through its
    // missing-attribute branch.
    if (height == -1) {
      removeAttribute(ATTRIBUTE_HEIGHT);
    } else {
      setAttribute(ATTRIBUTE_HEIGHT, Integer.toString(height));
    }
  }

  @Override
  public int getWidth()
  {
    final String width = getAttribute(ATTRIBUTE_WIDTH);
    if (width == null || width.length() == 0) {
      return -1;
    }

    try {
      return Integer.parseInt(width);
    } catch (final NumberFormatException e) {
      Logging.logError("Could not convert width (" + width + ") to int for picture (" + getMediaId() + ")!", LOGGER);
      return -1;
    }
  }

  @Override
  public PictureCropData getCropData()
  {
    final String cropData = getAttribute(ATTRIBUTE_CROP_DATA);
    if (cropData != null) {
      // The expected format is "x,y,width,height", optionally followed by ",rotation,flipped". For
      // example, "10.0,20.0,300.0,200.0,90,false" gives a 300 by 200 selection at (10, 20),
      // rotated 90 and not flipped.
      final List<String> cropDataStrings = StringUtil.explode(cropData, ",");
      if (cropDataStrings.size() >= 4) {
        final PictureCropData data = new PictureCropData();
        try {
          final Rectangle2D.Double selection = new Rectangle2D.Double();
          final double x = Double.parseDouble(cropDataStrings.get(0));
          final double y = Double.parseDouble(cropDataStrings.get(1));
          final double width = Double.parseDouble(cropDataStrings.get(2));
          final double height = Double.parseDouble(cropDataStrings.get(3));
          selection.setRect(x, y, width, height);
          data.setSelection(selection);
        } catch (NumberFormatException e) {
          Logging.logError("Could not convert cropData (" + cropData + ") to Rectangle2D for picture (" + getMediaId() + ")!", LOGGER);
          return null;
        }
        // Rotation and flip are read only when there are exactly six parts. With five parts, or
        // more than six, the selection is set and the other values keep PictureCropData's
        // defaults.
        if (cropDataStrings.size() == 6) {
          data.setImageRotation(Integer.parseInt(cropDataStrings.get(4)));
          data.setImageFlipped(Boolean.parseBoolean(cropDataStrings.get(5)));
        }
        return data;
      }
      else {
        // Fewer than four parts cannot describe a rectangle, so this is logged and null is
        // returned.
        Logging.logError("Could not convert cropData (" + cropData + ") to Rectangle2D for picture (" + getMediaId() + ")!", LOGGER);
      }
    }
    return null;
  }

  @Override
  public void setCropData(final PictureCropData cropData)
  {
    if (cropData != null) {
      // All six values are always written, in the order getCropData reads them, so rotation and
      // flip survive a round trip.
      final String x = Double.toString(cropData.getSelection().getX());
      final String y = Double.toString(cropData.getSelection().getY());
      final String width = Double.toString(cropData.getSelection().getWidth());
      final String height = Double.toString(cropData.getSelection().getHeight());
      final String degree = Integer.toString(cropData.getImageRotation());
      final String flipped = Boolean.toString(cropData.isImageFlipped());
      final List<String> cropDataStrings = Arrays.asList(x, y, width, height, degree, flipped);
      setAttribute(ATTRIBUTE_CROP_DATA, StringUtil.implode(cropDataStrings, ","));
    } else {
      removeAttribute(ATTRIBUTE_CROP_DATA);
    }
    // Any crop change clears the deprecated flag. PictureImpl sets that flag on cropped
    // resolutions when a new original is uploaded, so recropping marks the resolution as current
    // again.
    removeAttribute(ATTRIBUTE_DEPRECATED);
  }

  @Override
  public boolean isDeprecated()
  {
    // A missing attribute parses as false.
    return Boolean.parseBoolean(getAttribute(ATTRIBUTE_DEPRECATED));
  }

  void setDeprecated(final boolean deprecated)
  {
    if (deprecated) {
      // Only true is stored; false removes the attribute, so its absence means not deprecated.
      setAttribute(ATTRIBUTE_DEPRECATED, Boolean.toString(deprecated));
    } else {
      removeAttribute(ATTRIBUTE_DEPRECATED);
    }
  }

  void _setSize(final long size)
  {
    if (size == -1) {
      removeAttribute(ATTRIBUTE_SIZE);
    } else {
      setAttribute(ATTRIBUTE_SIZE, Long.toString(size));
    }
  }

  @Override
  public long getSize()
  {
    final String size = getAttribute(ATTRIBUTE_SIZE);
    if (size == null || size.length() == 0) {
      return -1;
    }
    try {
      return Long.parseLong(size);
    } catch (NumberFormatException e) {
      Logging.logError("could not convert size (" + size + ") to long for picture (" + getMediaId() + ')', LOGGER);
      return -1;
    }
  }

  void _setWidth(final int width)
  {
    if (width == -1) {
      removeAttribute(ATTRIBUTE_WIDTH);
    } else {
      setAttribute(ATTRIBUTE_WIDTH, Integer.toString(width));
    }
  }

  @Override
  public String getExtension()
  {
    return getAttribute(ATTRIBUTE_EXTENSION);
  }

  @Override
  public void setExtension(final String extension)
  {
    setAttribute(ATTRIBUTE_EXTENSION, extension);
  }

  @Override
  public MimeType getMimeType()
  {
    final String attribute = getAttribute(ATTRIBUTE_MIMETYPE);
    // The cache is filled once from the attribute and the extension current at that moment. Later
    // changes take effect only through setMimeType.
    if (_mimeType == null && attribute != null) {
      _mimeType = new MimeTypeImpl(attribute, getExtension());
    }
    return _mimeType;
  }

  void setMimeType(final MimeType mimeType)
  {
    setAttribute(ATTRIBUTE_MIMETYPE, mimeType != null ? mimeType.toString() : null);
    this._mimeType = mimeType;
  }

  @Override
  public Resolution getResolution()
  {
    final String resolutionId = getAttribute(ATTRIBUTE_RESOLUTION_NAME);
    return getProject().getResolutionByName(resolutionId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    // The resolution uid doubles as the element name; PictureImpl.getPictureResolution compares it
    // with Resolution.getUid to find this child.
    return getAttribute(ATTRIBUTE_RESOLUTION_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Revision getPictureRevision()
  {
    final String revision = getAttribute(ATTRIBUTE_PICTURE_REVISION);
    // The stored value is a decimal revision id. It is resolved through the RepositoryManager on
    // every call and is not cached.
    if (!StringUtil.isEmpty(revision)) {
      try {
        final RepositoryManager repositoryManager = getConnection().getManager(RepositoryManager.class);
        return repositoryManager.getRevision(getProject().getId(), Long.parseLong(revision));
      } catch (IllegalArgumentException e) {
        // Failures are rethrown unchecked, with the media id and resolution uid added to the
        // message.
        throw new IllegalStateException(e.getMessage() + " (picture " + getMediaId() + ", resolution " + getResolution().getUid() + ")", e);
      } catch (IOException e) {
        throw new IllegalStateException("Unable to read revision: " + e, e);
      }
    }
    return null;
  }

  /**
   * Sets the revision of the picture data; <code>null</code> also clears the picture's metadata attributes.
   *
   * @param rev the revision, may be <code>null</code>
   */
  public void setPictureRevision(final Revision rev)
  {
    // A non-null revision only records its id; the dimensions, size, crc, extension and mime type
    // are set separately by the caller, as PictureImpl.uploadPicture does after an upload.
    if (rev != null) {
      setAttribute(ATTRIBUTE_PICTURE_REVISION, Long.toString(rev.getId()));
    } else {
      // Clearing the revision also clears all picture metadata. The -1 setters remove their
      // attributes, so afterwards the numeric getters return -1 and the extension reads as absent.
      removeAttribute(ATTRIBUTE_PICTURE_REVISION);
      removeAttribute(ATTRIBUTE_EXTENSION);
      removeAttribute(ATTRIBUTE_MIMETYPE);
      _setHeight(-1);
      _setWidth(-1);
      _setCrc(-1);
      _setSize(-1);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getCrc()
  {
    final String crc = getAttribute(ATTRIBUTE_CRC);
    if (crc == null || crc.isEmpty()) {
      return -1;
    }
    try {
      // The crc is parsed as hexadecimal; for example, a stored "1f" reads back as 31.
      return Long.parseLong(crc, 16);
    } catch (NumberFormatException e) {
      Logging.logError("could not convert crc (" + crc + ") to long for picture (" + getMediaId() + ')', LOGGER);
      return -1;
    }
  }

  void _setCrc(final long value)
  {
    if (value == -1) {
      removeAttribute(ATTRIBUTE_CRC);
    } else {
      // Stored in hexadecimal to match the radix-16 parse in getCrc.
      setAttribute(ATTRIBUTE_CRC, Long.toHexString(value));
    }
  }

  /**
   * Copies the attributes of newNode into this existing instance. PictureImpl.updateNode relies on
   * this to keep the old child object when a resolution of the same name arrives.
   */
  final void updateNode(final PictureResolutionImpl newNode)
  {
    updateAttributes(newNode);
  }

  /**
   * Walks up two parents, from resolution to picture to media. It returns -1 if either parent is
   * missing and serves only to identify the picture in log and error messages.
   */
  private long getMediaId()
  {
    final Picture picture = (Picture) getParent();
    if (picture != null) {
      final Media media = (Media) picture.getParent();
      if (media != null) {
        return media.getId();
      }
    }
    return -1;
  }
}
