package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.HMAC;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.io.CallerInfo;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Abstract class for message callers. Here, the principle of calling managers
 * with remote managers is implemented. This class implements an "almost"
 * {@link de.galbevo.firstspirit.io.ManagerCaller}, except the
 * {@link #callServer(byte, Object[], byte, Byte)} method. This method has be
 * to implemented with the specific communication channel.
 */
public abstract class AbstractMessageCaller implements ManagerCaller
{
	/**
	 * Constant to save creation of empty arrays.
	 */
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	private static final Random INSECURE_RANDOM = new Random();

	/**
	 * Connection id provided by the server if a message caller has logged in
	 * successfully since it is reused for later logins.
	 */
	private UUID _connectionId;

	/**
	 * Sends a dummy payload of at least 4 bytes whose first int asks the server for a reply of
	 * returnSize bytes; true only if the reply has exactly that length.
	 */
	public boolean dummy(int packetSize, int returnSize)
	{
		try
		{
			final byte[] data;
			// Below 4 bytes there is no room for the size header, so a zeroed 4-byte array is sent
			// and packetSize is ignored.
			if (packetSize < 4)
			{
				data = new byte[4];
			}
			else
			{
				data = new byte[packetSize];
				// Random filler only pads the payload, so a non-cryptographic generator is enough
				// here.
				AbstractMessageCaller.INSECURE_RANDOM.nextBytes(data);
			}
			// Overwrites the first 4 bytes of the filler; the size header must be written after
			// nextBytes or it would be lost.
			IOUtil.setInt(returnSize, data, 0);
			final Object[] result = callServer(FSProtocol.MESSAGE_DUMMY_RANDOM, new Object[]{ data }, FSProtocol.EXEC_REJECTABLE, null);
			return ((byte[]) result[0]).length == returnSize;
		}
		catch (final Throwable t)
		{
			throw handle("Dummy call error", t);
		}
	}

	public boolean ping()
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_PING, AbstractMessageCaller.EMPTY_OBJECT_ARRAY, FSProtocol.EXEC_PRIORITIZED, null);
			// Literal first so a non-"OK" reply yields false; a null first element still throws
			// and goes through handle.
			return result[0].equals(FSProtocol.OK_RESULT);
		}
		catch (final Throwable t)
		{
			throw handle("Ping error", t);
		}
	}

	public boolean openChannel(final long parentChannelId)
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_OPEN_CHANNEL, new Object[]{ parentChannelId }, FSProtocol.EXEC_PRIORITIZED, null);
			return result[0].equals(FSProtocol.OK_RESULT);
		}
		catch (final Throwable t)
		{
			throw handle("Open channel error", t);
		}
	}

	public boolean closeChannel()
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_CLOSE_CHANNEL, AbstractMessageCaller.EMPTY_OBJECT_ARRAY, FSProtocol.EXEC_PRIORITIZED, null);
			return result[0].equals(FSProtocol.OK_RESULT);
		}
		catch (final Throwable t)
		{
			throw handle("Close channel error", t);
		}
	}

	public boolean setConnectionInfo(final ConnectionInfo connectionInfo)
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_SET_CONNECTION_INFO, new Object[]{ connectionInfo }, FSProtocol.EXEC_PRIORITIZED, null);
			return result[0].equals(FSProtocol.OK_RESULT);
		}
		catch (final Throwable t)
		{
			throw handle("Set connection info error", t);
		}
	}

	/**
	 * Authorizes this caller, reusing the connection id of an earlier successful
	 * authorization if there is one. If the server rejects that id with an
	 * {@link IllegalArgumentException}, the stored id is dropped and a fresh
	 * authorization without id is done.
	 *
	 * @return true if authorization passed otherwise false.
	 * @see #authorize(UUID)
	 */
	public boolean authorize()
	{
		try
		{
			// A stored id that the server rejects surfaces as IllegalArgumentException, which
			// handle rethrows unchanged as a RuntimeException.
			return authorize(_connectionId);
		}
		catch (final IllegalArgumentException e)
		{
			// Clear the stale id first so the retry and any later call start without it; a second
			// failure propagates.
			_connectionId = null;
			return authorize(null);
		}
	}

	/**
	 * Authorization handling both authentication steps. Step 1 is queried to
	 * generate an authentication challenge (string) for the private certificate
	 * keys (MAC) provided by this caller, which is then generated for the
	 * certificates of this caller and sent to the server in step 2. If we are
	 * able to prove the identity of this caller with on of those keys, the
	 * server provided connection id is given back to this caller and is then
	 * reused for this caller.
	 *
	 * @param connectionId applied previous provided connection id used by this caller.
	 * @return true if connection id is valid otherwise false.
	 * @see #authorize()
	 */
	public boolean authorize(final UUID connectionId)
	{
		try
		{
			final Object[] challengeResult;
			// Command 9 resumes with a known connection id, command 8 starts a new challenge.
			if (connectionId != null)
			{
				challengeResult = callServer((byte) 9, new Object[]{ connectionId }, (byte) 2, null);
			}
			else
			{
				challengeResult = callServer((byte) 8, AbstractMessageCaller.EMPTY_OBJECT_ARRAY, (byte) 2, null);
			}
			final String challenge = (String) challengeResult[0];
			final List<byte[]> macs = getCertMACs(challenge);
			// The server answers with the index of the MAC that matched, plus a connection id in
			// the second element.
			final Object[] result = callServer((byte) 10, new Object[]{ macs }, (byte) 2, null);
			final int index = (Integer) result[0];
			// An index outside the sent list, such as -1, means no MAC matched; with an empty list
			// this is always false.
			final boolean authorized = index >= 0 && index < macs.size();
			if (authorized)
			{
				// Only a successful step 2 replaces the stored id, so a failed attempt keeps the
				// previous one.
				_connectionId = (UUID) result[1];
			}
			return authorized;
		}
		catch (final Throwable t)
		{
			throw handle("Authorize error", t);
		}
	}

	public boolean authAppPassword(final char[] password) throws AuthenticationException
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_AUTH_APP_PASSWORD, new Object[]{ password }, FSProtocol.EXEC_PRIORITIZED, null);
			return result[0].equals(FSProtocol.OK_RESULT);
		}
		catch (final AuthenticationException e)
		{
			throw e;
		}
		catch (final Throwable t)
		{
			throw handle("App password auth error", t);
		}
	}

	public boolean callerInfo(final CallerInfo callerInfo)
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_CALLER_INFO, new Object[]{ callerInfo }, FSProtocol.EXEC_PRIORITIZED, null);
			return result[0].equals(FSProtocol.OK_RESULT);
		}
		catch (final Throwable t)
		{
			throw handle("Fingerprint error", t);
		}
	}

	@Override
	public final Class<?> findManager(final String name) throws ManagerNotFoundException
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_FIND_MANAGER, new Object[]{ name }, FSProtocol.EXEC_PRIORITIZED, null);
			return (Class<?>) result[0];
		}
		catch (final Throwable t)
		{
			throw handle("Error finding manager", t);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final Class<? extends ManagerCallHandler> findManagerHandler(final String name) throws ManagerNotFoundException
	{
		try
		{
			final Object[] result = callServer(FSProtocol.MESSAGE_FIND_MANAGER_HANDLER, new Object[]{ name }, FSProtocol.EXEC_PRIORITIZED, null);
			return (Class<? extends ManagerCallHandler>) result[0];
		}
		catch (final Throwable t)
		{
			throw handle("Error finding manager handler", t);
		}
	}

	/**
	 * Calls specific handler for an occurred come exception.
	 *
	 * @param ioe occurred exception during call handling.
	 */
	protected abstract void handleException(RuntimeException ioe);

	/**
	 * Wrapper for server calls which is implemented by the specific caller
	 * communication implementation.
	 *
	 * @param commandId   command id of method call.
	 * @param data        data for method.
	 * @param priority    execution priority of the call.
	 * @param compression optional compression, {@code null} for the caller's default.
	 * @return returned method result from server side.
	 * @throws Throwable if any thrown exception occurs.
	 */
	protected abstract Object[] callServer(byte commandId, Object[] data, byte priority, Byte compression) throws Throwable;

	/**
	 * Provides a list of MAC (message authentification codes) for each
	 * certificate of this object signer (if any) where the MAC is generated from
	 * the certificate's encoded representation and authentication challenge.
	 *
	 * @param authenticationChallenge authentication challenge (string) used by the server side for prove the
	 *                                identity of the caller if MAC match.
	 * @return list of byte arrays where each array represents a MAC for an
	 * object's certificate.
	 * @throws CertificateEncodingException if certificate is not compatible to HMAC.
	 * @throws UnsupportedEncodingException if MAC challenge not encoded in ASCII.
	 */
	protected List<byte[]> getCertMACs(final String authenticationChallenge) throws CertificateEncodingException, UnsupportedEncodingException
	{
		final List<byte[]> certSigs = new ArrayList<byte[]>();
		final Object[] certs;
		// The signers of the class from SystemSettings.getDevKey take precedence over the signers
		// of this caller's class.
		final Class<?> topLevelClass = SystemSettings.getDevKey();
		if (topLevelClass != null)
		{
			certs = topLevelClass.getSigners();
		}
		else
		{
			certs = this.getClass().getSigners();
		}
		// Unsigned classes give null signers; then the list stays empty and authorization cannot
		// succeed.
		if (certs != null)
		{
			for (final Object cert : certs)
			{
				if (cert instanceof Certificate)
				{
					final Certificate crt = (Certificate) cert;
					// Each certificate's encoded form is the HMAC key and the ASCII challenge is
					// the message, one MAC per certificate in signer order.
					final HMAC hmac = HMAC.getHmacSHA(crt.getEncoded());
					certSigs.add(hmac.doFinal(authenticationChallenge.getBytes("ASCII")));
				}
			}
		}
		return certSigs;
	}

	/**
	 * Either throws or returns the exception to throw; callers write "throw handle(...)" so the
	 * compiler sees the method end.
	 */
	private RuntimeException handle(final String msg, final Throwable t)
	{
		if (Logging.isDebugEnabled(getClass()))
		{
			Logging.logDebug(msg + ' ' + t, t, getClass());
		}
		// IOError is passed to handleException first, then rethrown as is.
		if (t instanceof IOError)
		{
			handleException((IOError) t);
			throw (IOError) t;
		}
		if (t instanceof RuntimeException)
		{
			throw (RuntimeException) t;
		}
		if (t instanceof Error)
		{
			throw (Error) t;
		}
		// Only checked throwables reach here and are wrapped in an IOError keeping the cause.
		return new IOError(msg + " - " + t, t);
	}
}
