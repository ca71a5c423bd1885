/*
 * Converts InputStream arguments and return values of remote manager calls into serializable
 * values and back. pack reads a stream of known small length whole into a byte array; any other
 * stream has its first bytes, up to the buffer size, put into a ByteArraySerializer, and if the
 * stream may hold more it is registered with the stream manager under an integer handle. unpack
 * reverses this: a byte array becomes the requested stream type directly, while a carrier with a
 * handle becomes a stream that yields the carried bytes first and then reads the rest through the
 * stream manager. Subclasses supply that stream manager.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.IOBuffer;
import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.io.ClientStreamManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * helper for {@link InputStream}s passed as arguments or return values of remote manager calls
 */
public abstract class AbstractManagerCallHandler implements ManagerCallHandler {

  /**
   * A size from an IOBuffer annotation on the method wins; a null method or no annotation gives
   * 256 * 1024 = 262144 bytes, which serves both as the limit for sending a stream whole and as
   * the size of the first chunk.
   */
  static int getBufferSize(final Method method) {
    if (method != null) {
      final IOBuffer bufferConfig = method.getAnnotation(IOBuffer.class);
      if (bufferConfig != null) {
        return bufferConfig.size();
      }
    }
    return 256 * 1024; // default buffer size
  }

  protected final Object pack(final Method method, final Class<?> targetType, final Object o) throws IOException {
    if (o == null) {
      return null;
    }

    // Only a stream whose target type is one of the four accepted classes can be packed; any other
    // value, or a stream declared as a non-stream type, passes through unchanged.
    if (InputStream.class.isAssignableFrom(targetType) && o instanceof InputStream) {
      if (targetType != FixedLengthInputStream.class && targetType != InputStream.class &&
          targetType != ObjectInputStream.class &&
          targetType != DataInputStream.class) {
        throw new IOException("pack not supported for " + targetType + " - use " +
                              InputStream.class + ", " + ObjectInputStream.class +
                              ", or " + DataInputStream.class);
      }

      final int threshold = getBufferSize(method);
      return packStream((InputStream) o, threshold);
    }

    return o;
  }


  private Object packStream(final InputStream is, final int maxByteArrayLen) throws IOException {
    // The length is known only for a ByteArrayInputStream (its available bytes) or a
    // FixedLengthInputStream; for any other stream it stays 0, which means unknown.
    long len = 0;
    if (is instanceof ByteArrayInputStream) {
      len = is.available();
    }
    if (is instanceof FixedLengthInputStream) {
      len = ((FixedLengthInputStream) is).getLength();
    }

    // A known length up to the threshold is read into an exactly sized array, e.g. a 1000-byte
    // ByteArrayInputStream becomes a byte[1000] and is closed; a zero length always takes the
    // chunked path below.
    if (len != 0 && len <= maxByteArrayLen) {
      final byte[] bytes = new byte[(int) len];
      read(is, bytes);
      is.close();
      return bytes;
    }

    final byte[] bytes = new byte[maxByteArrayLen];
    int count = read(is, bytes);

    ByteArraySerializer bas = new ByteArraySerializer(bytes, count);
    // A full buffer cannot tell a stream of exactly that size from a longer one, so the stream is
    // kept open and registered; a shorter count means end of stream was already reached.
    if (count == maxByteArrayLen) {
      // the stream may hold more data: register it so the remainder can be read via its handle
      final int handleId = register(is, maxByteArrayLen);
      bas.setHandleAndLength(handleId, len);
    }
    else {
      // nothing to do, target InputStream already has EOF
      is.close();
    }
    return bas;
  }


  private static int read(final InputStream is, final byte[] bytes) throws IOException {
    int offset, count;
    // Repeats read calls until the array is full or end of stream, since one read may return fewer
    // bytes than asked; the result is the number of bytes filled, e.g. 10 for a 10-byte stream
    // read into a 262144-byte array.
    for (offset = 0; offset < bytes.length; offset += count) {
      count = is.read(bytes, offset, bytes.length - offset);
      if (count == -1) {
        return offset;
      }
    }
    return offset;
  }


  protected final Object unpack(final Class<?> targetType, final Object o) throws IOException {
    // Without a method the default buffer size is used when fetching the remainder of a registered
    // stream.
    return unpack(null, targetType, o);
  }


  protected final Object unpack(final Method method, final Class<?> targetType, final Object o) throws IOException {
    if (o == null) {
      return null;
    }

    // Non-stream target types pass the value through unchanged; for a stream target only a byte
    // array or a carrier is accepted, anything else throws.
    if (InputStream.class.isAssignableFrom(targetType)) {
      if (o instanceof byte[]) {
        final byte[] bytes = (byte[]) o;
        return bytesToStream(bytes, targetType);
      }

      if (o instanceof ByteArraySerializer) {
        final ByteArraySerializer bas = (ByteArraySerializer) o;
        final byte[] bytes = bas._bytes;

        // Mode 0 means every byte was carried and no handle exists.
        if (bas._mode == 0) {
          return bytesToStream(bytes, targetType);
        }

        // the already transferred bytes are read first, then the rest of the registered stream
        final InputStream handledStream = getInputStream(bas._handleId, getBufferSize(method));
        final PushbackInputStream is = new Pushback(handledStream, bytes);
        // Only mode 2 carries an int-sized total length to rebuild a FixedLengthInputStream; with
        // mode 1 or 3 such a target matches none of the branches and ends in the exception below.
        if (bas._mode == 2 && targetType == FixedLengthInputStream.class) {
          return new FixedLengthInputStream(bas._totalStreamLen, is);
        }
        if (targetType == InputStream.class) {
          return is;
        }
        if (targetType == ObjectInputStream.class) {
          return new ObjectInputStream(is);
        }
        if (targetType == DataInputStream.class) {
          return new DataInputStream(is);
        }
      }

      throw new IOException("unpack not supported for " + targetType);
    }

    return o;
  }

  private static InputStream bytesToStream(final byte[] bytes, final Class<?> targetType)
      throws IOException {

    if (targetType == FixedLengthInputStream.class) {
      return FixedLengthInputStream.create(bytes);
    }
    if (targetType == InputStream.class) {
      return new ByteArrayInputStream(bytes);
    }
    if (targetType == ObjectInputStream.class) {
      return new ObjectInputStream(new ByteArrayInputStream(bytes));
    }
    if (targetType == DataInputStream.class) {
      return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    throw new IOException("unsupported " + targetType);
  }


  /**
   * A ClientStreamManager also receives the buffer size; any other stream manager gets only the
   * handle.
   */
  private InputStream getInputStream(final Integer arg, final int bufferSize) throws IOException {
    final StreamManager streamManager = getStreamManager();
    if (streamManager instanceof ClientStreamManager) {
      return ((ClientStreamManager) streamManager).get(arg, bufferSize);
    }
    else {
      return streamManager.get(arg);
    }
  }


  /**
   * NOTE: returns a transport safe {@link Integer handle}!
   */
  protected int register(final InputStream in, final int bufferSize) throws IOException {
    // Same split as getInputStream: only a ClientStreamManager is told the buffer size.
    final StreamManager streamManager = getStreamManager();
    if (streamManager instanceof ClientStreamManager) {
      return ((ClientStreamManager) streamManager).register(in, bufferSize);
    }
    else {
      return getStreamManager().register(in);
    }
  }


  /**
   * @return the call handler's stream manager
   */
  protected abstract StreamManager getStreamManager();


  /**
   * Serializable carrier for the leading bytes of a stream and, if needed, the handle of the remaining stream.
   */
  static class ByteArraySerializer implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Every instance field is transient, so defaultWriteObject writes none of them; writeObject
     * and readObject transfer them by hand.
     */
    transient byte[] _bytes;
    transient int _len;
    private transient byte _mode;
    private transient int _handleId;
    private transient long _totalStreamLen;


    private ByteArraySerializer(final byte[] bytes, final int len) {
      this._bytes = bytes;
      this._len = len;
      this._mode = 0;
    }


    /**
     * The mode records how much of the length is known: 1 when it is 0 or less (unknown), 2 when
     * it fits in an int, 3 otherwise, e.g. a 1,000,000-byte FixedLengthInputStream with the
     * default threshold gives mode 2.
     */
    private void setHandleAndLength(final int handleId, final long totalStreamLength) {
      if (totalStreamLength <= 0) {
        _mode = 1;
      }
      else if (totalStreamLength <= Integer.MAX_VALUE) {
        _mode = 2;
      }
      else {
        _mode = 3;
      }
      this._handleId = handleId;
      this._totalStreamLen = totalStreamLength;
    }


    int getLength() {
      return _len;
    }


    private void writeObject(final ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      // Only the first _len bytes are sent, and readObject sizes its array to exactly _len.
      out.writeInt(_len);
      out.write(_bytes, 0, _len);
      out.writeByte(_mode);
      // Mode 2 writes the total length as an int, four bytes shorter than mode 3; readObject must
      // read the fields in exactly this order.
      switch (_mode) {
        case 1:
          out.writeInt(_handleId);
          break;
        case 2:
          out.writeInt(_handleId);
          out.writeInt((int) _totalStreamLen);
          break;
        case 3:
          out.writeInt(_handleId);
          out.writeLong(_totalStreamLen);
          break;
        default:
          break;
      }
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      this._len = in.readInt();
      this._bytes = new byte[_len];
      in.readFully(_bytes);
      this._mode = in.readByte();
      switch (_mode) {
        case 1:
          this._handleId = in.readInt();
          break;
        case 2:
          this._handleId = in.readInt();
          this._totalStreamLen = in.readInt();
          break;
        case 3:
          this._handleId = in.readInt();
          this._totalStreamLen = in.readLong();
          break;
        default:
          break;
      }
    }

  }


  /**
   * PushbackInputStream serves bytes from buf starting at pos before reading the wrapped stream,
   * so setting buf to the carried bytes with pos 0 makes them come out first.
   */
  private static class Pushback extends PushbackInputStream {
    Pushback(InputStream is, byte[] bytes) {
      super(is);
      this.buf = bytes;
      pos = 0;
    }
  }

}
