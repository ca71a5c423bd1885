package de.galbevo.firstspirit.client.plugin.dataaccess;

import java.util.List;

/**
 * Provides access to a set of data items of a generic type.
 * After the stream is used it must be {@link #close() closed}.
 * <p>
 * For more details, refer to the corresponding documentation for extensions of the
 * FirstSpirit Client.
 *
 * @param <D> The type of the data items.
 */
public interface DataStream<D>
{
  /**
   * Returns a list of the next <code>count</code> data objects in the stream.
   * Less than <code>count</code> items may be returned if there are not enough
   * to fulfill the request (i.e. if the end of the current stream has been reached).
   *
   * @param count The maximum number of items to return.
   * @return A non-null list of data items. The list may be empty.
   */
  List<D> getNext( int count );

  /**
   * Returns whether there are more data items available (in general).
   * <p>
   * Note that the method might return <code>true</code> even if {@link #getNext(int)} returns 0 data items. Having
   * no data to return is not an error. {@link #getNext(int)} can be repeatedly called until this method returns <code>false</code>.
   * <p>
   * A call to this method returning <code>true</code> guarantees that there is more data, but a limit
   * might be reached unexpectedly the next time {@link #getNext(int)} is called on the stream, and
   * accordingly this method will return <code>false</code> from there on.
   * <br>
   * To obtain all items of a data stream use {@link #getNext(int) getNext(Integer.MAX_VALUE)}.
   *
   * @return <code>true</code> if it possibly is to call {@link #getNext(int)} or <code>false</code> if the end of the stream is reached.
   */
  boolean hasNext();

  /**
   * Returns the total amount of items that are available in this data stream.
   * Can be used to create a progress bar.
   * <p>
   * If the number can only be approximated or if it cannot be determined, <code>-1</code> is returned.
   * <p>
   * Attention: If the returned number is "only" an approximation, the value might differ significantly from the total
   * number of {@link #getNext(int) retrievable items}
   *
   * @return The total number of items in this data stream, or <code>-1</code> if not a finite number.
   */
  int getTotal();

  /**
   * Closes this stream and frees used resources for its provider.
   */
  void close();
}
