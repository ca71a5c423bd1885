package de.galbevo.firstspirit.io;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Arcfour;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.crypto.HMAC;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.common.io.ByteArrayBufferOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.math.Varint;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ssl.InternalSSLUtil;
import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.nio.ChannelIO;
import de.galbevo.firstspirit.nio.ClientDhArc4ChannelIO;
import de.galbevo.firstspirit.nio.ClientFsChannelIO;
import de.galbevo.firstspirit.nio.IOContext;
import de.galbevo.firstspirit.nio.SSLChannelIO;
import de.galbevo.firstspirit.nio.ServerDhArc4ChannelIO;
import de.galbevo.firstspirit.nio.ServerFsChannelIO;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * This static utility class provides general util methods used by the server
 * and the client for reading objects from byte buffers and channels and
 * writing objects to byte buffers and channels.
 */
public final class IOUtil {

    private static final Class<?> LOGGER = IOUtil.class;

    /**
     * The communication protocol header length.
     */
    public static final int PROTOCOL_HEADER_LENGTH = 2 + 1 + 1 + 1;

    /**
     * The message header length.
     */
    public static final int MESSAGE_HEADER_LENGTH = 2 * 2 + 1 + 1;

    /**
     * The prefix that indicates that the given String is obfuscated.
     */
    private static final String OBFUSCATE_PASSWORD_PREFIX = "OBF:";

    /**
     * Length of the tunnel header.
     */
    public static final int TUNNEL_HEADER_LENGTH = 4 /* id */ + 1 /* info length*/;

    private static final String TUNNEL_INFO_ENCODING = "UTF-8";
    private static final int TUNNEL_MAX_INFO_LENGTH = 128;
    /**
     * Io operations timeout in milliseconds.
     */
    public static long IO_TIMEOUT = 60 * 1000L;
    /**
     * Handshake send/receive timeout in milliseconds.
     */
    public static final long HANDSHAKE_TIMEOUT = 15 * 1000L;
    private static final int YIELD_TIMEOUT = 25;
    private static long IO_RW_TIMEOUT = IO_TIMEOUT + 1000L;

    private static final String SSL_PROTOCOL = "TLS";
    private static final String KEY_STORE_TYPE = "JKS"; // Java KeyStore

    private static final String DEFAULT_SSL_PROTOCOLS = "TLSv1.2";
    private static final String USE_DEFAULTS_KEY = "DEFAULT";
    private static final String USE_ANON_KEY = "ANON";
    private static final Random INSECURE_RANDOM = new Random();
    private static final String[] BYTE_TO_HEX = new String[256];

    static {
        for (int i = 0; i < BYTE_TO_HEX.length; i++) {
            byte b = (byte) (i - 128);
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() < 2) {
                BYTE_TO_HEX[i] = '0' + s;
            } else {
                BYTE_TO_HEX[i] = s;
            }
        }
    }

    private static final IOPermissions IO_PERMISSIONS = new IOPermissions(new RuntimePermission("accessClassInPackage.sun.util.calendar"));

    /**
     * Sets the timeout for io operations.
     *
     * @param ttl timeout in milliseconds
     */
    public static void setTimeout(final long ttl) {
        IO_TIMEOUT = ttl;
        IO_RW_TIMEOUT = IO_TIMEOUT + 1000L;
    }

    /**
     * Read an int information from the [byte-buffer].
     *
     * @param bb The buffer.
     * @return The integer.
     */
    public static int readInt(final ByteBuffer bb) {
        return (((bb.get() & 0xff) << 24)
                | ((bb.get() & 0xff) << 16)
                | ((bb.get() & 0xff) << 8)
                | (bb.get() & 0xff));
    }

    public static int getInt(final byte[] arr, int pos) {
        return (((arr[pos++] & 0xff) << 24)
                | ((arr[pos++] & 0xff) << 16)
                | ((arr[pos++] & 0xff) << 8)
                | (arr[pos] & 0xff));
    }

    public static void setInt(final int value, final byte[] arr, int pos) {
        arr[pos++] = (byte) (value >>> 24 & 0xFF);
        arr[pos++] = (byte) (value >>> 16 & 0xFF);
        arr[pos++] = (byte) (value >>> 8 & 0xFF);
        arr[pos] = (byte) (value & 0xFF);
    }

    /**
     * Write an int information to the [byte-buffer].
     *
     * @param i  The integer.
     * @param bb The buffer.
     */
    public static void writeInt(int i, ByteBuffer bb) {
        bb.put((byte) ((i >>> 24) & 0xFF));
        bb.put((byte) ((i >>> 16) & 0xFF));
        bb.put((byte) ((i >>> 8) & 0xFF));
        bb.put((byte) (i & 0xFF));
    }

    /**
     * Reads fully from channel.
     *
     * @param channel to read from
     * @param bb      target buffer
     * @throws IOException             if reading fails or the channel is closed
     * @throws de.galbevo.firstspirit.common.TimeoutException if the buffer is not filled within {@link #IO_RW_TIMEOUT} ms (timeout)
     */
    public static void readFully(final ByteChannel channel, final ByteBuffer bb) throws IOException {
        final long t0 = System.nanoTime();
        do {
            if (channel.read(bb) < 0) {
                throw new IOException("Channel closed, " + bb.remaining() + " bytes missing");
            }
            if (bb.hasRemaining()) {
                final long t1 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
                if (t1 > IO_RW_TIMEOUT) {
                    throw new de.galbevo.firstspirit.common.TimeoutException("Timeout reading channel (" + t1 + "ms), " + bb.remaining() + " bytes missing");
                } else if (!channel.isOpen()) {
                    throw new IOException("Channel closed, " + bb.remaining() + " bytes missing");
                }
                sleepOrYield(t1);
            }
        } while (bb.hasRemaining());
    }

    public static void sleepOrYield(long t1) {
        if (t1 > YIELD_TIMEOUT) {
            sleepRandom(2 * YIELD_TIMEOUT);
        } else {
            Thread.yield();
        }
    }

    /**
     * Writes fully to channel.
     *
     * @param channel to write to
     * @param bb      source buffer
     * @throws IOException             if writing fails or the channel is closed
     * @throws de.galbevo.firstspirit.common.TimeoutException if the buffer is not written within {@link #IO_RW_TIMEOUT} ms (timeout)
     */
    private static void writeFully(final ByteChannel channel, final ByteBuffer bb) throws IOException {
        final long t0 = System.nanoTime();
        do {
            channel.write(bb);
            if (bb.hasRemaining()) {
                final long t1 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
                if (t1 > IO_RW_TIMEOUT) {
                    throw new de.galbevo.firstspirit.common.TimeoutException("Timeout writing channel (" + t1 + "ms), " + bb.remaining() + " bytes not written");
                } else if (!channel.isOpen()) {
                    throw new IOException("Channel closed, " + bb.remaining() + " bytes not written");
                }
                sleepOrYield(t1);
            }
        } while (bb.hasRemaining());
    }


    /**
     * Write the protocol header via this channel.
     * <p>
     * This should be called as the first action when a protocol exchange via
     * this channel is needed. This will ensure that the server recognizes
     * the protocol.
     *
     * @param channel    the channel to write the protocol data to
     * @param encryption the encryption to use
     * @param compression compression to use
     * @throws IOException If an I/O error occurs.
     */
    public static void writeProtocolHeader(final ByteChannel channel, final byte encryption, byte compression) throws IOException {
        final ByteBuffer bb = ByteBuffer.allocate(PROTOCOL_HEADER_LENGTH);
        bb.put(FSProtocol.MAGIC_BYTES[0]);
        bb.put(FSProtocol.MAGIC_BYTES[1]);
        bb.put(FSProtocol.VERSION);
        bb.put(encryption);
        bb.put(compression);
        bb.flip();
        writeFully(channel, bb);
    }

    /**
     * Write the protocol header for given byte array.
     *
     * @param arr          the array to write the header to
     * @param pos          the position within the array to start writing
     * @param encryption   the encryption to use
     * @param compression  compression to use
     */
    public static void writeProtocolHeader(final byte arr[], final int pos, final byte encryption, byte compression) {
        arr[pos] = FSProtocol.MAGIC_BYTES[0];
        arr[pos + 1] = FSProtocol.MAGIC_BYTES[1];
        arr[pos + 2] = FSProtocol.VERSION;
        arr[pos + 3] = encryption;
        arr[pos + 4] = compression;
    }

    /**
     * Get the compression method from a property byte.
     * @param property the property
     * @return compression the requested compression
     */
    public static byte getCompression(byte property) {
        return (byte) (property >> 4);
    }

    /**
     * Get the message priority from a property byte.
     * @param property the property
     * @return the requested message priority
     */
    public static byte getPriority(byte property) {
        return (byte) (property & FSProtocol.MASK_PRIORITY);
    }

    /**
     * Converts the data of a
     * buffer to a String. This will be limited from the current absolute
     * position to the remaining bytes.
     *
     * @param buffer the buffer
     * @return the String representation of the buffer data
     */
    public static String toString(final ByteBuffer buffer) {
        StringBuilder ret = new StringBuilder(buffer.remaining() * 2);
        while (buffer.hasRemaining()) {
            ret.append(BYTE_TO_HEX[buffer.get() + 128]);
        }
        return ret.toString();
    }

    /**
     * Converts the data of a byte-array to a String.
     *
     * @param arr the byte-array
     * @return the String representation of the given array
     */
    public static String toString(final byte arr[]) {
        StringBuilder ret = new StringBuilder(arr.length * 2);
        for (final byte b : arr) {
            ret.append(BYTE_TO_HEX[b + 128]);
        }
        return ret.toString();
    }

    /**
     * Decode objects from the given bytebuffer.
     *
     * @param cl     the classloader to use for loading classes
     * @param bb     to read from
     * @param compression the compression method used
     */
    public static Object[] readObjects(final ClassLoader cl, final ByteBuffer bb, final byte compression) throws IOException, ClassNotFoundException {
        return readObjects(cl, bb, compression, null);
    }

    /**
     * Decode objects from the given bytebuffer, reading only the classes the given filter lets through.
     *
     * @param cl     the classloader to use for loading classes
     * @param bb     to read from
     * @param compression the compression method used
     * @param filter the filter for the classes read, or {@code null} to read any class
     */
    public static Object[] readObjects(final ClassLoader cl, final ByteBuffer bb, final byte compression, final ObjectInputFilter filter) throws IOException, ClassNotFoundException {
        final PrivilegedExceptionAction<Object[]> action = () -> {
            final ObjectInputStream in = new ClassLoaderObjectInputStream(cl, CompressionUtil.decompress(compression, bb));
            if (filter != null) {
                // setting a filter needs a right the narrowed context of the read lacks
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    in.setObjectInputFilter(filter);
                    return null;
                });
            }
            final int count = Varint.readUnsignedVarInt(new Varint.ByteDataInput(in));
            final Object[] objects = new Object[count];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = in.readObject();
            }
            in.close();
            return objects;
        };
        return performIoCall(action);
    }

    /**
     * Convenience method for {@link #readObjects(ClassLoader, ByteBuffer, byte)} without compression.
     */
    public static Object[] readObjects(final ClassLoader cl, final ByteBuffer bb) throws IOException, ClassNotFoundException {
        return readObjects(cl, bb, FSProtocol.COMPRESSION_NONE);
    }

    public static Object readObject(final ClassLoader cl, final ByteBuffer bb, final byte compression) throws IOException, ClassNotFoundException {
        Object[] objects = readObjects(cl, bb, compression);
        if (objects.length != 1) {
            throw new IllegalStateException("Size mismatch " + objects.length + " != 1");
        }
        return objects[0];
    }

    private static <T> T performIoCall(final PrivilegedExceptionAction<T> action) throws ClassNotFoundException, IOException {
        try {
            return AccessController.doPrivileged(action, IO_PERMISSIONS.getContext());
        } catch (PrivilegedActionException e) {
            return handleIoException(e.getCause());
        }
    }

    /**
     * Encode an object to a byte-array.
     *
     * @param objects to encode.
     * @return The object as a byte-array.
     * @throws IOException Thrown if an IO error occurs.
     */
    public static ByteArrayBuffer toByteArray(final Object... objects) throws IOException {

        final PrivilegedExceptionAction<ByteArrayBuffer> action = () -> {
            final ByteArrayBufferOutputStream bauos = new ByteArrayBufferOutputStream(192);
            final ObjectOutputStream out = new ObjectOutputStream(bauos);
            Varint.writeUnsignedVarInt(objects.length, new Varint.ByteDataOutput(out));
            for (final Object o : objects) {
                out.writeObject(o);
            }
            out.close();
            return bauos;
        };

        try {
            return performIoCall(action);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static <T> T handleIoException(final Throwable cause) throws ClassNotFoundException, IOException {
        if (cause instanceof ClassNotFoundException) {
            throw (ClassNotFoundException) cause;
        } else if (cause instanceof IOException) {
            throw (IOException) cause;
        } else if (cause instanceof RuntimeException) {
            throw ((RuntimeException) cause);
        } else if (cause instanceof Error) {
            throw ((Error) cause);
        }

        throw new IOException(cause);
    }

    private static SSLContext getSSLContext(final IOContext context) {
        try {
            final KeyStore keyStore = getSSLKeyStore(context);
            final KeyStore trustStore = getSSLTrustStore(context);

            if (keyStore == null && trustStore == null) {
                return SSLContext.getDefault();
            }

            KeyManager[] keyManagers = null;
            if (keyStore != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, getKeyManagerPassword(context));
                keyManagers = kmf.getKeyManagers();
            }

            TrustManager[] trustManagers = null;
            if (trustStore != null) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            }

            final SSLContext ctx = SSLContext.getInstance(SSL_PROTOCOL);
            ctx.init(keyManagers, trustManagers, CryptoUtilities.getSecureRandom());
            return ctx;

        } catch (Exception e) {
            Logging.logError("Error creating SSLContext - " + e, e, LOGGER);
            throw new IllegalStateException("cannot create ssl context", e);
        }
    }

    public static SSLEngine getClientSSLEngine(final IOContext context) {
        SSLEngine res;
        if (TsFeatures.CORE_10122.isEnabled() && isAnonymous(context)) {
            return InternalSSLUtil.createClientSSLEngine(context.getHost(), context.getPort());
        } else {
            res = getSSLContext(context).createSSLEngine(context.getHost(), context.getPort());
            final String[] enabledProtocols = getSSLEnabledProtocols(context);
            if (enabledProtocols.length > 0) {
                res.setEnabledProtocols(enabledProtocols);
            }
            final String[] enabledCipherSuites = getSSLEnabledCipherSuites(context);
            if (enabledCipherSuites.length > 0) {
                res.setEnabledCipherSuites(enabledCipherSuites);
            }
        }
        res.setUseClientMode(true);
        return res;
    }

    public static SSLEngine getServerSSLEngine(final IOContext context) {
        SSLEngine res;
        if (TsFeatures.CORE_10122.isEnabled() && isAnonymous(context)) {
            return InternalSSLUtil.createServerSSLEngine();
        } else {
            res = getSSLContext(context).createSSLEngine();
            final String[] enabledProtocols = getSSLEnabledProtocols(context);
            if (enabledProtocols.length > 0) {
                res.setEnabledProtocols(enabledProtocols);
            }
            final String[] enabledCipherSuites = getSSLEnabledCipherSuites(context);
            if (enabledCipherSuites.length > 0) {
                res.setEnabledCipherSuites(enabledCipherSuites);
            }
        }
        res.setUseClientMode(false);
        res.setWantClientAuth(isTrue(context.getProperty("fs.ssl.wantClientAuth")));
        if (isTrue(context.getProperty("fs.ssl.needClientAuth"))) {
            res.setNeedClientAuth(true);
        }
        return res;
    }

    /**
     * Retrieves a {@link ChannelIO} based on the given encryption method.
     *
     * @param t          the io context of the connection
     * @param encryption the encryption to be used
     * @param server     if called from server
     * @return the corresponding {@link ChannelIO}
     * @see #PROTOCOL_HEADER_LENGTH
     */
    public static ChannelIO getChannelIO(final IOContext t, final byte encryption, final boolean server) {
        switch (encryption) {
            case FSProtocol.ENCRYPTION_NONE:
                return server ? new ServerFsChannelIO(t) : new ClientFsChannelIO(t);
            case FSProtocol.ENCRYPTION_TLS:
                return new SSLChannelIO(t, server);
            case FSProtocol.ENCRYPTION_DH_ARC4:
                return server ? new ServerDhArc4ChannelIO(t) : new ClientDhArc4ChannelIO(t);
            default:
                throw new IllegalArgumentException("Unknown encryption: " + encryption);
        }
    }

    public static void sleep(long sleep) {
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedError("Interrupted");
        }
    }

    private static void sleepRandom(int maxMs) {
        try {
            Thread.sleep(INSECURE_RANDOM.nextInt(maxMs + 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedError("Interrupted");
        }
    }

    public static byte[] getTunnelInfo(final String info, final byte[] id, final int offset, int length) {
        try {
            final byte[] seed = HMAC.getHmacSHA(CryptoUtilities.staticKey).doFinal(id, offset, length);
            final byte[] encodedInfo;
            if (info.length() > TUNNEL_MAX_INFO_LENGTH) {
                encodedInfo = info.substring(0, TUNNEL_MAX_INFO_LENGTH).getBytes(TUNNEL_INFO_ENCODING);
            } else {
                encodedInfo = info.getBytes(TUNNEL_INFO_ENCODING);
            }
            byte[] encrypted = new byte[encodedInfo.length];
            new Arcfour(seed, true).encrypt(encodedInfo, encrypted);
            return encrypted;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unsupported encoding:" + e.getMessage(), e);
        }
    }

    public static String getTunnelInfo(final ByteBuffer info, final byte[] id) {
        try {
            final byte[] seed = HMAC.getHmacSHA(CryptoUtilities.staticKey).doFinal(id);
            byte[] bytes = new byte[info.remaining()];
            new Arcfour(seed, true).decrypt(ByteBufferUtil.toArray(info), bytes);
            return new String(bytes, TUNNEL_INFO_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unsupported encoding:" + e.getMessage(), e);
        }
    }

    public static String socketToString(final Socket s) {
        try {
            return s.toString();
        } catch (Throwable ignore) {
            return "<unknown>";
        }
    }

    private static String[] getSSLEnabledProtocols(IOContext context) {
        String property = context.getProperty("fs.ssl.protocols");
        if (property == null) {
            property = DEFAULT_SSL_PROTOCOLS;
        }
        if (USE_DEFAULTS_KEY.equalsIgnoreCase(property)) {
            return new String[0];
        }
        return tokenize(property);
    }

    private static boolean isAnonymous(IOContext context) {
        final String protocolProperty = context.getProperty("fs.ssl.cipherSuites");
        return protocolProperty == null || USE_ANON_KEY.equalsIgnoreCase(protocolProperty);
    }

    private static String[] getSSLEnabledCipherSuites(IOContext context) {
        String property = context.getProperty("fs.ssl.cipherSuites");
        if (TsFeatures.CORE_10122.isDisabled() && (property == null || USE_ANON_KEY.equalsIgnoreCase(property))) {
            // anonymous: fall back to a fixed anonymous cipher suite
            property = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
        }
        if (property == null || USE_DEFAULTS_KEY.equalsIgnoreCase(property)) {
            return new String[0];
        }
        return tokenize(property);
    }

    private static String[] tokenize(final String value) {
        final List<String> res = new ArrayList<>();
        if (value != null) {
            final StringTokenizer st = new StringTokenizer(value, ",; ");
            while (st.hasMoreTokens()) {
                final String token = st.nextToken().trim();
                if (!token.isEmpty()) {
                    res.add(token);
                }
            }
        }
        return res.toArray(new String[res.size()]);
    }

    private static boolean isTrue(final String val) {
        if (null != val) {
            final String trimmed = val.trim();
            return "1".equals(trimmed) || "true".equalsIgnoreCase(trimmed);
        }
        return false;
    }

    private static KeyStore getSSLKeyStore(final IOContext context) throws IOException {
        String location = context.getProperty("fs.ssl.keyStore");
        String password = context.getProperty("fs.ssl.keyStorePassword");
        return loadKeyStore(location, password);
    }

    private static KeyStore getSSLTrustStore(final IOContext context) throws IOException {
        String location = context.getProperty("fs.ssl.trustStore");
        String password = context.getProperty("fs.ssl.trustStorePassword");
        return loadKeyStore(location, password);
    }

    private static KeyStore loadKeyStore(final String location, final String password) throws IOException {
        KeyStore keyStore = null;
        if (!StringUtil.isEmpty(location) && !StringUtil.isEmpty(password)) {
            FileInputStream is = null;
            try {
                assert location != null;
                assert password != null;
                keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
                is = new FileInputStream(location);
                keyStore.load(is, deObfuscate(password));
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchAlgorithmException | CertificateException e) {
                throw new IOException(e);
            } finally {
                IoUtil.safeClose(is);
            }
        }
        return keyStore;
    }

    private static char[] getKeyManagerPassword(final IOContext context) {
        char[] res = new char[0];
        String pwd = context.getProperty("fs.ssl.keyManagerPassword");
        if (!StringUtil.isEmpty(pwd)) {
            assert pwd != null;
            res = deObfuscate(pwd);
        } else {
            pwd = context.getProperty("fs.ssl.keyStorePassword");
            if (pwd != null) {
                res = deObfuscate(pwd);
            }
        }
        return res;
    }

    static char[] deObfuscate(final String s) {
        if (s.startsWith(OBFUSCATE_PASSWORD_PREFIX)) {
            String password = s.substring(OBFUSCATE_PASSWORD_PREFIX.length());
            byte[] bytes = new byte[password.length() / 2];
            int devIdx = 0;
            for (int i = 0; i < password.length(); i += 4) {
                byte b;
                if (password.charAt(i) == 'U') {
                    ++i;
                    String chunk = password.substring(i, (i + 4));
                    int i0 = Integer.parseInt(chunk, 36);
                    b = (byte) (i0 >> 8);
                    bytes[devIdx++] = b;
                } else {
                    String chunk = password.substring(i, (i + 4));
                    int i0 = Integer.parseInt(chunk, 36);
                    int i1 = (i0 / 256);
                    int i2 = (i0 % 256);
                    b = (byte) ((i1 + i2 - 254) / 2);
                    bytes[devIdx++] = b;
                }
            }
            return new String(bytes, 0, devIdx, StandardCharsets.UTF_8).toCharArray();
        } else {
            return s.toCharArray();
        }
    }
}
