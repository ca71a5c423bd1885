package de.galbevo.firstspirit.server.io;

/**
 * FirstSpirit Server network protocol definition.
 */
public class FSProtocol {

    /**
     * magic numbers ("FS")
     */
    public static final byte[] MAGIC_BYTES = new byte[] {0x46, 0x53};

    /**
     * magic numbers for tunnel server connections ("TC")
     */
    public static final byte[] TUNNEL_PREFIX = new byte[] {0x54, 0x43};

    /**
     * network protocol version
     */
    public static final byte VERSION = 0x0B;

    /**
     * encryption none
     */
    public static final byte ENCRYPTION_NONE = 0x00;

    /**
     * encryption TLS
     */
    public static final byte ENCRYPTION_TLS = 0x01;

    /**
     * encryption RC4 with DH
     */
    public static final byte ENCRYPTION_DH_ARC4 = 0x02;

    /**
     * compression none
     */
    public static final byte COMPRESSION_NONE = 0x00;

    /**
     * compression deflate
     */
    public static final byte COMPRESSION_DEFLATE = 0x01;

    /**
     * compression deflate speed
     */
    public static final byte COMPRESSION_DEFLATE_SPEED = 0x02;

    /**
     * compression deflate best
     */
    public static final byte COMPRESSION_DEFLATE_BEST = 0x03;

    /**
     * dummy call message; params: amount (long); result: bytes (byte[])
     */
    public static final byte MESSAGE_DUMMY_RANDOM = 0x00;

    /**
     * dummy call message; params: bytes (byte[]); result: bytes (byte[])
     */
    public static final byte MESSAGE_DUMMY_ECHO = 0x01;

    /**
     * ping message; no parameters; no response
     */
    public static final byte MESSAGE_PING = 0x02;

    /**
     * find manager message; params: manager type (string); result: manager token (string)
     */
    public static final byte MESSAGE_FIND_MANAGER = 0x03;

    /**
     * Message type 0x04. Type bytes must stay unique, since receivers branch on them.
     */
    public static final byte MESSAGE_FIND_MANAGER_HANDLER = 0x04;

    /**
     * manager call message; params: manager token (string), method name (string), parameters (object[]); result: return value (object)
     */
    public static final byte MESSAGE_MANAGER_CALL = 0x05;

    /**
     * Message type 0x06, the compact form of a manager call. Changing any type value breaks
     * compatibility with peers on the same protocol VERSION.
     */
    public static final byte MESSAGE_COMPACT_MANAGER_CALL = 0x06;

    /**
     * server response message; params: result (object[]); no response
     */
    public static final byte MESSAGE_SERVER_RESPONSE = 0x07;

    /**
     * authentication challenge message; params: server random (base64 byte[]), interations (int); result: client random (base64 byte[]), proof (base64 byte[])
     */
    public static final byte MESSAGE_AUTH_CHALLENGE = 0x08;

    /**
     * reconnect authentication challenge message; params: server random (base64 byte[]), interations (int); result: client random (base64 byte[]), proof (base64 byte[])
     */
    public static final byte MESSAGE_RECONNECT_AUTH_CHALLENGE = 0x09;

    /**
     * final authentication response message; params: client proof (base64 byte[]); result: server proof (base64 byte[])
     */
    public static final byte MESSAGE_AUTH_RESPONSE = 0x0A;

    /**
     * open channel message; params: channel id (long), default or failover
     * (boolean, default - true(server-side bool values as bytes)); result: none
     * or openChannel exception
     */
    public static final byte MESSAGE_OPEN_CHANNEL = 0x0B;

    /**
     * close channel message; params: channel id (long); result: none
     */
    public static final byte MESSAGE_CLOSE_CHANNEL = 0x0C;

    /**
     * set connection info message; params: connection info (string); result: none
     */
    public static final byte MESSAGE_SET_CONNECTION_INFO = 0x0D;

    /**
     * encrypted authentication message for Web App; params: Web App name (string),
     * application password (base64 byte[]);
     * result: <code>Boolean.TRUE</code> if authentication was successful, <code>Boolean.FALSE</code>
     * otherwise
     */
    public static final byte MESSAGE_AUTH_APP_PASSWORD = 0x0E;

    /**
     * server push message; params: entity transportation package (object)
     * given by the ServerPushInterface and may contain events for a ServerPushConnection
     */
    public static final byte MESSAGE_SERVER_PUSH = 0x0F;

    /**
     * entity push response message; params: entity return value (object), error (Throwable); result: none;
     * bidirectional, initiated from client/server side
     */
    public static final byte MESSAGE_PUSH_RESPONSE = 0x10;

    /**
     * caller info message sent on new web connections (to different web apps);
     * params: throwable (null or exception), Caller Info (object)
     * responding with server fingerprint
     */
    public static final byte MESSAGE_CALLER_INFO = 0x11;

    /**
     * Priority mask for method calls and/or executions.
     */
    public static final byte MASK_PRIORITY = 0xF;

    /**
     * Mask for the compression of the bytes in a message.
     */
    public static final byte MASK_COMPRESSION = (byte) 0xF0;

    /**
     * execution is prioritized by priority queue
     */
    public static final byte EXEC_PRIORITIZED = 0x02;

    /**
     * execution is sorted into the default queue
     */
    public static final byte EXEC_REJECTABLE = 0x01;

    /**
     * ok result (e.g. for closing channel)
     */
    public static final String OK_RESULT = "OK";

    /**
     * default channel id (e.g. for single connection legacy mode)
     */
    public static final long DEFAULT_CHANNEL_ID = 1L;

    /**
     * canonical exception message for not authorized calls
     */
    public static final String NOT_AUTHORIZED_ERROR_MESSAGE = "Not authorized";
}
