package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.nio.FSMessageListener;
import de.galbevo.firstspirit.client.push.PushAsync;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.manager.PushManagerProxy;
import de.galbevo.firstspirit.nio.FSMessage;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The message handler to handle network <em>PUSH</em> messages received from the server and distribute them
 * to the actual {@link PushMessageListener}s, which were previously registered to receive specific messages
 * from a specific services on the server.
 * <p>
 * If the listener has been collected, messages for it are ignored.
 */
public class ClientPushMessageHandler extends Object implements FSMessageListener {

    private static final Class<?> LOGGER = ClientPushMessageHandler.class;

	private final ManagerCaller _managerCaller;
	private final PushManagerProxy.PushListenerReference _listenerReference;

	public ClientPushMessageHandler( final ManagerCaller managerCaller, final PushManagerProxy.PushListenerReference listenerReference ) {
		super();
		_managerCaller = managerCaller;
		_listenerReference = listenerReference;
	}

    /**
     * Handle incoming push message.
     * @param message the push message to handle, not null
     * @return true if the message was handled as a push message
     */
    @Override
	public boolean handleMessage(final FSMessage message ) {
		// While disconnected no message is claimed, so other listeners still see it.
		if ( !_managerCaller.isConnected() ) {
			return false;
		}
		final PushMessageListener pushListener = getMessageListener();
		final FSMessageIds ids = message.getIds();
		if ( pushListener == null || ids == null || ids.channel() != _listenerReference.getChannelId() ) {
			// listener collected or other channel
			return false;
        }

		final FSMessageHeader header = message.getHeader();
		final Object[] body = message.getBody();
		if ( header == null || body == null || header.getMessageType() != FSProtocol.MESSAGE_SERVER_PUSH ) {
			// message is for us, but its type is not handled by this listener
			return false;
		}

        // The body is [methodId, args]. If body[0] is a Throwable, it is raised here: runtime
        // exceptions and errors as they are, other throwables wrapped in IllegalStateException.
        throwException( body[0] );
		final String methodId =(String) body[0];
		final Object[] args =(Object[]) body[1];
        invoke( ids, methodId, args );
		return true;
	}

	@Override
	public boolean handleError( final FSMessageIds ids, final Throwable throwable ) {
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void handleClosed( Throwable cause ) {
	}

	/**
	 * Return the current message listener, which may have been collected, see
	 * {@link PushManagerProxy.PushListenerReference#get}.
	 */
	private PushMessageListener getMessageListener() {
		return _listenerReference.get();
	}

    /**
     * Find the method to invoke in the push message listener, invoke it and send the result using the current
     * connection.
     * @param args arguments of the method
     */
    private void invoke( final FSMessageIds ids,
                         final String methodId,
                         final Object[] args ) {
        // Fetched again because the listener may have been collected since handleMessage checked
        // it. In that case the message is only logged.
        final PushMessageListener pushListener = getMessageListener();
        if ( pushListener != null ) {
            final Method method = MethodIndex.getMethod( methodId );
            if ( method != null ) {
                final boolean pushAsnyc = ( method.getAnnotation( PushAsync.class ) != null );
                // For PushAsync methods the server is answered before the call. The method must
                // therefore return void, and its outcome never reaches the server.
                if ( pushAsnyc ) {
                    // send the response before the listener is invoked
                    if ( !method.getReturnType().equals( Void.TYPE ) ) {
                        throw new IllegalStateException( "Unable to process push message, void return type expected for method: " + method );
                    }
                    _managerCaller.sendPushResponse( ids, null );
                }
                Object result = null;
                // Every outcome becomes the result. The listener's own exception is unwrapped from
                // InvocationTargetException, and other checked throwables are wrapped.
                try {
                    result = method.invoke( pushListener, args );
                } catch ( final InvocationTargetException e ) {
                    result = e.getCause();
                } catch ( final RuntimeException | Error e ) {
                    result = e;
                } catch ( final Throwable e ) {
                    result = new IllegalStateException( e );
                }
                handlePushResult( ids, pushAsnyc, result );
            } else {
                throw new IllegalStateException( "Unable to process push message, method not found: " + methodId + ' ' + Arrays.toString( args ) );
            }
        } else {
            if(Logging.isDebugEnabled(LOGGER)){
                Logging.logDebug("Unable to process push message, listener is collected: "+_listenerReference, LOGGER);
            }
        }
    }

    /**
     *
     * @param pushAsnyc true if the response is already sent
     * @param result    the invocation result or the thrown exception
     */
    private void handlePushResult( final FSMessageIds ids, final boolean pushAsnyc, final Object result ) {
        // The response was already sent, so a listener exception is raised locally. A non-null
        // normal return breaks the void contract.
        if ( pushAsnyc ) {
            throwException( result );
            if (result != null) {
                throw new IllegalStateException( "Unexpected result object: " + result );
            }
            // message already sent
        } else {
            // The return value or the thrown exception is sent back as the response.
            _managerCaller.sendPushResponse( ids, result );
        }
    }

    /**
     * Null and non-Throwable values pass through without effect.
     */
    private static void throwException( final Object o ) {
        if ( o instanceof RuntimeException ) {
            throw (RuntimeException)o;
        } else if ( o instanceof Error ) {
            throw (Error)o;
        } else if ( o instanceof Throwable ) {
            throw new IllegalStateException((Throwable)o);
        }
    }
}
