package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.ui.TextTransferDataProvider;

import java.util.Comparator;

/**
 * Orders text items of the given content type after other text items. It is used to push text/html
 * behind other text flavors.
 */
public class ContentTypeTransferDataItemComparator<T extends TransferDataItem<?>> implements Comparator<T> {

  private final String _contentType;

  public ContentTypeTransferDataItemComparator(String contentType) {
    if (contentType == null) {
      throw new NullPointerException("Expected not null content type. e.g. \"text/html\"");
    }
    _contentType = contentType;
  }

  /**
   * Compares the two specified objects to determine their relative ordering.
   * <p/>
   * A {@code TransferDataItem} that provides text of the configured content type is ordered
   * after one that provides text of another content type. All other pairs compare as equal.
   *
   * @param o1 the first object to be compared.
   * @param o2 the second object to be compared.
   * @return a negative integer, zero, or a positive integer as the
   *         first argument is less than, equal to, or greater than the
   *         second.
   */
  @Override
  public int compare(T o1, T o2) {

    // text/*
    if (o1 instanceof TextTransferDataProvider && o2 instanceof TextTransferDataProvider) {
      // Case-insensitive, so "TEXT/HTML" matches "text/html".
      final boolean o1Html = _contentType.equalsIgnoreCase(((TextTransferDataProvider) o1).getTextContentType());
      final boolean o2Html = _contentType.equalsIgnoreCase(((TextTransferDataProvider) o2).getTextContentType());

      if (o1Html && !o2Html) {
        return 1;
      } else if (!o1Html && o2Html) {
        return -1;
      }
    }

    // Mixed or non-text pairs compare equal, so a stable sort leaves them in place.
    return 0;
  }

}
