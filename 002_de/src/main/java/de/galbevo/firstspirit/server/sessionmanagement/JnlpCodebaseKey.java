/*
 * Derives a short, repeatable text key from the server's identity and one user. It feeds the
 * server name, the server URL property, the user id and the login name into one MD5 digest, in
 * that fixed order. The same inputs give the same key, and changing any input or the feeding order
 * changes it. Strings are hashed as UTF-8 bytes and a long value as eight big-endian bytes.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JnlpCodebaseKey
{

    private static final String MD5 = "MD5";
    private static final String ENCODING = "UTF-8";

    public static String create( final ServerManager serverManager, final UserDTO user )
    {
        try
        {
            final MessageDigest messageDigest = MessageDigest.getInstance(MD5);
            update(messageDigest, getServerName(serverManager));
            update(messageDigest, serverManager.getProperty(ServerManager.PROP_URL));
            update(messageDigest, user.getId());
            update(messageDigest, user.getLoginName());

            // The digest bytes are read as a signed two's-complement number, so abs() makes it
            // non-negative before it is rendered in base 36 (digits 0-9 then a-z); leading zero
            // digits are dropped, so the key length varies.
            return new BigInteger(messageDigest.digest()).abs().toString(36);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the value most significant byte first, so 1 becomes seven zero bytes followed by
     * 0x01, and the hash does not depend on platform byte order.
     */
    private static void update( final MessageDigest messageDigest, final long value )
    {
        final byte[] buf = new byte[8];
        buf[0] = (byte) ((value >>> 56) & 0xFF);
        buf[1] = (byte) ((value >>> 48) & 0xFF);
        buf[2] = (byte) ((value >>> 40) & 0xFF);
        buf[3] = (byte) ((value >>> 32) & 0xFF);
        buf[4] = (byte) ((value >>> 24) & 0xFF);
        buf[5] = (byte) ((value >>> 16) & 0xFF);
        buf[6] = (byte) ((value >>>  8) & 0xFF);
        buf[7] = (byte)  (value & 0xFF);
        messageDigest.update(buf);
    }

    private static void update( final MessageDigest messageDigest, final String text )
    {
        try
        {
            // UTF-8 is a charset every Java platform must provide, so the catch below exists only
            // to satisfy the checked exception.
            messageDigest.update(text.getBytes(ENCODING));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String getServerName( final ServerManager serverManager )
    {
        // Falls back from SYMBOLIC_HOSTNAME to HOSTNAME to HOST, each only when the previous value
        // is empty; the result is still empty if all three are.
        String serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
        if (serverName.isEmpty())
        {
            serverName = serverManager.getProperty("HOSTNAME");
        }
        if (serverName.isEmpty())
        {
            serverName = serverManager.getProperty("HOST");
        }
        return serverName;
    }
}
