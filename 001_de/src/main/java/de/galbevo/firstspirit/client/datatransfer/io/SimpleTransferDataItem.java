package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.common.gui.LazyIcon;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.Icon;

/**
 * Simple data item which just use a given object as header and extract. If the given
 * data object is not a string, the extract is set to the result of {@link Object#toString()}
 * <p></p>
 * <b>Note: <i>Use this WISELY!</i></b>
 *
 * @param <T> type of the given data object.
 */
public class SimpleTransferDataItem<T> extends AbstractTransferDataItem<T> {

  private Icon _thumbnail;
  private Icon _typeIcon;
  private Icon _previewIcon;

  protected SimpleTransferDataItem(final T data) {
    super(data);
  }

  /**
   * Factory method for the simple transfer data item.
   *
   * @param data data object which is also the snippet source.
   * @return created simple transfer data item.
   */
  public static <T> SimpleTransferDataItem<T> from(final T data) {
    return new SimpleTransferDataItem<>(data);
  }

  /**
   * Factory method for the simple transfer data item.
   *
   * @param data        data object which is also the snippet source.
   * @param type        type of the content.
   * @param previewIcon icon to use as thumbnail.
   * @return created simple transfer data item.
   */
  public static <T> SimpleTransferDataItem<T> from(final T data, final Store.Type type, final Icon previewIcon) {
    final SimpleTransferDataItem<T> dataItem = from(data);
    // The type icon is derived from the store type and data, while the preview icon is used as
    // given.
    dataItem.setTypeIcon(TransferUtil.getTypeIcon(type, data));
    dataItem.setPreviewIcon(previewIcon);
    dataItem.setStoreType(type);
    return dataItem;
  }

  /**
   * Factory method for the simple transfer data item.
   *
   * @param data         data object which is also the snippet source.
   * @param type         type of the content.
   * @param iconProducer used as IconProducer to create the preview icon.
   * @return created simple transfer data item.
   */
  public static <T> SimpleTransferDataItem<T> from(final T data, final Store.Type type, final LazyIcon.IconProducer iconProducer) {
    final SimpleTransferDataItem<T> dataItem = from(data);
    dataItem.setTypeIcon(TransferUtil.getTypeIcon(type, data));
    dataItem.setIconProducer(iconProducer);
    dataItem.setStoreType(type);
    return dataItem;
  }

  /**
   * Factory method for the simple transfer data item.
   *
   * @param aspectable  data source for the aspects.
   * @param data        data object which is also the snippet source.
   * @param type        type of the content.
   * @param previewIcon icon to use as thumbnail.
   * @return created simple transfer data item.
   */
  public static <T> SimpleTransferDataItem<T> from(final Aspectable aspectable, final T data, final Store.Type type, final Icon previewIcon) {
    // Sets up icons and store type first, then attaches the aspectable that getHeader consults.
    final SimpleTransferDataItem<T> dataItem = from(data, type, previewIcon);
    dataItem.setAspectable(aspectable);
    return dataItem;
  }


  /**
   * Result is a lazy icon.. The given iconProducer is wrapped into a new iconProducer, that set the previewIcon when the preview
   * icon is set.
   *
   * @param iconProducer iconProducer used as wrapper.
   */
  private void setIconProducer(final LazyIcon.IconProducer iconProducer) {
    final LazyIcon.IconProducer wrapper = new LazyIcon.IconProducer() {

      @Override
      public Icon create() {
        return iconProducer.create();
      }

      @Override
      public void done(final Icon icon) {
        iconProducer.done(icon);
        // The field is assigned directly before calling the setter, so subclasses overriding
        // setPreviewIcon still see the loaded icon in the field.
        SimpleTransferDataItem.this._previewIcon = icon;
        setPreviewIcon(icon);
      }

      @Override
      public void loading() {
        iconProducer.loading();
      }
    };

    // Until loading finishes, the preview is the LazyIcon placeholder and is replaced by the real
    // icon in done.
    _previewIcon = new LazyIcon(wrapper);
  }

  @Override
  public String getHeader() {
    final Aspectable aspectable = getAspectable();
    // A StringRepresentableValueType aspect takes precedence over every default header.
    if (aspectable != null) {
      final StringRepresentableValueType stringRepresentableValueType = aspectable.getAspect(StringRepresentableValueType.TYPE);
      if (stringRepresentableValueType != null) {
        return stringRepresentableValueType.toStringTypeRepresentation(getData());
      }
    }

    final Class<?> clazz = getData().getClass();
    if (String.class.isAssignableFrom(clazz)) {
      // String data shows only its content kind as the header; the text itself goes to the
      // extract.
      return "text/html".equalsIgnoreCase(getTextContentType()) ? "Html" : "Text";
    }

    return getData().toString();
  }

  @Override
  public String getExtract() {
    return getData().toString();
  }


  @Override
  public Icon getThumbnail() {
    // The thumbnail is cached until dispose clears it.
    if (_thumbnail != null) {
      return _thumbnail;
    }

    if (_previewIcon == null) {
      _thumbnail = createThumbnailFromString();
    } else if (getData() instanceof String) {
      _thumbnail = createThumbnailFromString();
      _previewIcon = ImageUtil.stringToThumbnail(((String) getData()));
    } else {
      // scale preview icon --> create thumbnail
      final int imgWidth = _previewIcon.getIconWidth();
      final int imgHeight = _previewIcon.getIconHeight();

      // Scale factor to fit within 40 pixels; for example, 80×20 gives min(0.5, 2.0) = 0.5, so it
      // is scaled down, while icons already within 40×40 are kept as they are.
      final float factor = Math.min(40.0F / (float) imgWidth, 40.0F / (float) imgHeight);

      if (factor < 1.0) {
        _thumbnail = IconUtil.scaleIcon(_previewIcon, 40);
      } else {
        _thumbnail = _previewIcon;
      }
    }

    return _thumbnail;
  }

  public void setTypeIcon(final Icon typeIcon) {
    _typeIcon = typeIcon;
  }

  @Override
  public Icon getTypeIcon() {
    return _typeIcon;
  }

  /**
   * Sets the preview icon.
   *
   * @param previewIcon icon to be set
   */
  public void setPreviewIcon(final Icon previewIcon) {
    _previewIcon = previewIcon;
  }

  @Override
  public Icon getPreviewIcon() {
    return _previewIcon;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return null;
  }

  @Override
  public String getFilename() {
    return null;
  }

  @Override
  public String getExtension() throws IOException {
    return null;
  }

  @Override
  protected boolean equalTo(final AbstractTransferDataItem<T> that) {
    // All simple items count as equal here, so equality rests solely on the base class comparison.
    return true;
  }


  /**
   * @see de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem#dispose()
   */
  @Override
  public void dispose() throws IOException {
    // Clearing the preview also drops a pending LazyIcon, whose done callback can still set it
    // again later.
    _previewIcon = null;
    _thumbnail = null;
  }

  @Override
  public String toString() {
    final StringBuilder stringBuilder = new StringBuilder(this.getClass().getSimpleName());

    stringBuilder.append("{data=").append(getData());
    final String projectname = getProjectname();
    if (projectname != null) {
      stringBuilder.append(", project=").append(projectname);
    }
    stringBuilder.append('}');

    return stringBuilder.toString();
  }
}
