package de.galbevo.firstspirit.io.ssl;

import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.SystemSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Internal utility class used by the ssl framework to create initialized ssl engines for clients and servers.
 *
 */
public class InternalSSLUtil {

    /**
     * Only the context algorithm; the protocol version actually allowed on each engine is fixed by
     * SSL_PROTOCOLS.
     */
    private static final String   SSL_PROTOCOL  = "TLS";
    /**
     * Every engine, client or server, is limited to this list, so both ends must support TLSv1.2
     * or the handshake fails.
     */
    private static final String[] SSL_PROTOCOLS = new String[] {"TLSv1.2"};

    private static final String KEY_STORE_TYPE = "JKS";

    static final String KEYSTORE_FILE_NAME   = "FSServiceKey.jks";
    static final String TRUSTSTORE_FILE_NAME = "FSServiceTrust.jks";

    /**
     * The same password opens the key store file and recovers the private key in the key manager
     * factory.
     */
    private static final char[] KEYSTORE_PASS = new char[] {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    private static final String HASH_ALGORITHM = "SHA-256";

    /**
     * Expected SHA-256 digest of the trust store bytes, compared in loadKeyStore; replacing the
     * trust store file requires updating this value.
     */
    private static final byte[] TRUSTSTORE_HASH = new byte[] {
        (byte) 0x89, (byte) 0x7c, (byte) 0x43, (byte) 0x5e, (byte) 0xc8, (byte) 0xa3, (byte) 0xa6, (byte) 0x1f,
        (byte) 0xdb, (byte) 0x46, (byte) 0xf5, (byte) 0x8f, (byte) 0xeb, (byte) 0xde, (byte) 0x58, (byte) 0x70,
        (byte) 0x89, (byte) 0xf6, (byte) 0xb1, (byte) 0x8f, (byte) 0x16, (byte) 0x88, (byte) 0x3c, (byte) 0x06,
        (byte) 0xc5, (byte) 0x2a, (byte) 0x2e, (byte) 0x1d, (byte) 0x9c, (byte) 0xb4, (byte) 0x2a, (byte) 0x67
    };

    /**
     * Creates an SSL engine in client mode.
     *
     * @return Client ssl engine
     */
    public static SSLEngine createClientSSLEngine() {
        // The first call loads and initializes the shared context; if trust or loading fails
        // there, the error surfaces here as a class initialization error.
        final SSLEngine engine = SSLContextHolder.get().createSSLEngine();
        return setupClientSSLEngine(engine);
    }

    /**
     * Creates an SSL engine in client mode for the specified target host.
     *
     * @param host Host to connect to
     * @param port Port on host
     * @return Client ssl engine
     * @see #createClientSSLEngine()
     */
    public static SSLEngine createClientSSLEngine(final String host, final int port) {
        final SSLEngine engine = SSLContextHolder.get().createSSLEngine(host, port);
        return setupClientSSLEngine(engine);
    }

    /**
     * Client mode must be set before the handshake starts, so callers get the engine only after
     * this setup.
     */
    private static SSLEngine setupClientSSLEngine(final SSLEngine engine) {
        engine.setEnabledProtocols(SSL_PROTOCOLS);
        engine.setUseClientMode(true);
        return engine;
    }

    /**
     * Creates an SSL engine in server mode. The engine will require client authentication.
     *
     * @return Server ssl engine
     */
    public static SSLEngine createServerSSLEngine() {
        final SSLEngine engine = SSLContextHolder.get().createSSLEngine();
        engine.setEnabledProtocols(SSL_PROTOCOLS);
        engine.setUseClientMode(false);
        // Setting need after want leaves client authentication mandatory, since each call replaces
        // the other's setting.
        engine.setWantClientAuth(true);
        engine.setNeedClientAuth(true);
        return engine;
    }

    /**
     * Retrieves, checks and loads a keystore.
     */
    static KeyStore loadKeyStore(final String fileName, final byte[] hash) throws IOException {
        // Checked key store errors become IllegalStateException, and a hash mismatch raises
        // SecurityException; only IOException is passed through as declared.
        try {
            final byte[] resource = getResource(fileName);

            // Verify the integrity of the keystore, if a hash is given
            if (hash != null) {
                // The digest is taken over the exact bytes that are then loaded, so the store that
                // is checked is the one that is used.
                final byte[] test = getHash(resource);
                if (!Arrays.equals(hash, test)) {
                    throw new SecurityException("Integrity check failed: " + fileName);
                }
            }

            // Load the keystore
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            // Loaded from memory, so the stream read for hashing is not read a second time.
            keyStore.load(new ByteArrayInputStream(resource), KEYSTORE_PASS);
            return keyStore;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Determines if the given class can be trusted.
     *
     * @param clazz Class to be tested
     *
     * @return {@code true} if the class can be trusted
     */
    private static boolean canTrust(final Class<?> clazz) {
        // When a dev key class is set, its signers are checked instead of those of the given
        // class.
        final Class<?> devKey = SystemSettings.getDevKey();
        final Object[] signers = devKey != null ? devKey.getSigners() : clazz.getSigners();
        // Unsigned classes report null signers and are never trusted.
        if (signers != null) {
            for (final Object signer : signers) {
                if (signer instanceof Certificate && CryptoUtilities.canTrust((Certificate) signer)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Retrieves the given resource as byte array. The lookup is performed with an absolute path first and then
     * relative to this class.
     *
     * @param fileName Name of the resource to load
     *
     * @return Contents of the resource as byte array
     *
     * @throws java.io.IOException if the resource cannot be found or read
     */
    private static byte[] getResource(final String fileName) throws IOException {
        InputStream in = null;
        try {
            in = InternalSSLUtil.class.getResourceAsStream('/' + fileName);
            if (in == null) {
                in = InternalSSLUtil.class.getResourceAsStream(fileName);
                if (in == null) {
                    throw new IOException("Unable to load resource: " + fileName);
                }
            }
            // Reads until end of stream, with no size limit.
            return IoUtil.inputStreamToByteArray(in, -1, true);
        } finally {
            // Runs even when the lookup throws, and has to cope with in still being null.
            IoUtil.safeClose(in);
        }
    }

    /**
     * Creates a hash of the given content.
     */
    private static byte[] getHash(final byte[] bytes) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            return digest.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holder for the SSLContext. The context is only available if the class is trusted.
     */
    private static final class SSLContextHolder {
        /**
         * Lazy holder: the context is built on first use of get(), and the JVM guarantees this
         * runs once, safely across threads.
         */
        private static final SSLContext CONTEXT;

        static {
            // If this block throws, the holder class fails to initialize, and every later get()
            // throws NoClassDefFoundError.
            try {
                final Class<?> clazz = InternalSSLUtil.class;
                if (!canTrust(clazz)) {
                    throw new SecurityException("Not trusted: " + clazz);
                }

                final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // No hash is passed, so the key store is loaded without an integrity check; only
                // the trust store is verified.
                keyManagerFactory.init(loadKeyStore(KEYSTORE_FILE_NAME, null), KEYSTORE_PASS);
                final KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(loadKeyStore(TRUSTSTORE_FILE_NAME, TRUSTSTORE_HASH));
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                final SSLContext sslContext = SSLContext.getInstance(SSL_PROTOCOL);
                // Passing explicit key and trust managers means no JVM default stores are used.
                sslContext.init(keyManagers, trustManagers, CryptoUtilities.getSecureRandom());
                CONTEXT = sslContext;
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | UnrecoverableKeyException | IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static SSLContext get() {
            return CONTEXT;
        }
    }
}
