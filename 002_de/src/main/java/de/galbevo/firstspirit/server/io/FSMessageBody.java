/*
 * Serializes response objects to bytes. Without serializeExceptions, any failure propagates. With
 * it, the failure is logged together with the types of the objects, and the bytes of a replacement
 * error are returned instead, so the caller still gets a body.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.firstspirit.io.IOUtil;

import java.io.IOException;
import java.io.NotSerializableException;

public class FSMessageBody {

    private static final Class<?> LOGGER = FSMessageBody.class;

    public static ByteArrayBuffer toByteArray(final boolean serializeExceptions, final Object... objects) throws IOException {
        if (serializeExceptions) {
            try {
                return IOUtil.toByteArray(objects);
            } catch (final Throwable t) {
                // log type info
                final StringBuilder types = new StringBuilder(50);
                types.append('[');
                // Null entries are left out of the logged type list.
                for (final Object object : objects) {
                    if (object != null) {
                        types.append(' ').append(object.getClass().getName());
                    }
                }
                types.append(" ]");
                Logging.logError("Error converting client response to byte array - " + types + " - " + t, t, LOGGER);

                // error writing the response --> serialize the error instead
                final Object[] result = new Object[objects.length];
                // A lone Throwable response becomes a NotSerializableException whose message is
                // its stack trace and whose cause is the failure. Otherwise an unchecked failure
                // is sent as it is, and a checked one is wrapped in IllegalStateException. The
                // array keeps its original length with the error in slot 0; for example, two
                // objects failing with an IOException give [IllegalStateException, null].
                if (objects.length == 1 && objects[0] instanceof Throwable) {
                    // fix possibly non serializable throwable responses
                    final Throwable rootCause = (Throwable) objects[0];
                    Logging.logError("Client response was this error: " + rootCause, rootCause, LOGGER);
                    final NotSerializableException notSerializableException = new NotSerializableException(StringUtil.stackTraceToString(rootCause) + "\n**********************\n");
                    notSerializableException.initCause(t);
                    result[0] = notSerializableException;
                } else if (t instanceof RuntimeException || t instanceof Error) {
                    result[0] = t;
                } else {
                    result[0] = new IllegalStateException(t);
                }

                try {
                    return IOUtil.toByteArray(result);
                } catch (final IOException e) {
                    // internal error - all objects should be serializable in theory
                    Logging.logError("internal server error - " + e, e, LOGGER);
                    // Last resort: an array of nulls of the same length, serialized without this
                    // handling, so a further failure propagates.
                    return toByteArray(false, new Object[objects.length]);
                }
            }
        } else {
            return IOUtil.toByteArray(objects);
        }
    }

}
