package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.firstspirit.nio.ByteBufferUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encodes the requests (name/value parameters) and answers (serialized objects) of the server services.
 */
public final class FSServiceUtil {

    /** answers hold server information only */
    private static final ObjectInputFilter ANSWER_FILTER = ObjectInputFilter.Config.createFilter(
            "de.galbevo.firstspirit.manager.*;java.lang.*;java.util.*;java.net.*;maxdepth=20;!*");

    private FSServiceUtil() {
    }

    /**
     * Format: an int count, then each key and value as UTF. {"a"="b"} gives 4 + 3 + 3 = 10 bytes.
     * A null key or value throws NullPointerException.
     */
    public static ByteBuffer parametersToBytes(final Map<String, String> parameters) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(parameters.size());
            for (final Map.Entry<String, String> entry : parameters.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
        } catch (IOException e) {
            // Raised as well for a key or value longer than 65535 encoded bytes.
            throw new UncheckedIOException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    public static Map<String, String> bytesToParameters(final ByteBuffer data) {
        // Keeps the order of the request; a repeated key keeps its last value.
        final Map<String, String> result = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(ByteBufferUtil.toArray(data)))) {
            // A negative count gives an empty map; a count beyond the data ends in EOF and so in
            // IllegalArgumentException.
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                result.put(in.readUTF(), in.readUTF());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("illegal service request - " + e, e);
        }
        return result;
    }

    public static ByteBuffer objectsToBytes(final Serializable... objects) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Count and objects share one object stream; bytesToObjects must read them in this
            // order.
            out.writeInt(objects.length);
            for (final Serializable object : objects) {
                out.writeObject(object);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    public static Object[] bytesToObjects(final ByteBuffer data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ByteBufferUtil.toArray(data)))) {
            // Set before the first read; rejected classes surface as InvalidClassException, an
            // IOException.
            in.setObjectInputFilter(ANSWER_FILTER);
            final Object[] result = new Object[in.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = in.readObject();
            }
            return result;
        } catch (ClassNotFoundException e) {
            throw new IOException("illegal service answer - " + e, e);
        }
    }
}
