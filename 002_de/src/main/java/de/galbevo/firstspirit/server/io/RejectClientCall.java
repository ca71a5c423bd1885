package de.galbevo.firstspirit.server.io;

import java.io.Serializable;
import java.util.Random;

/**
 * The server may return a dummy object (RejectClientCall) to signal that the client call has been rejected
 * and should be repeated later (clientRetryTime in ms).
 *
 */
public class RejectClientCall implements Serializable {
	private static final long serialVersionUID = 2408752219260271485L;
	private static final Random RANDOM = new Random();
	private static final int MIN_CLIENT_RETRY_TIME = 1000;
	private static final int MAX_CLIENT_RETRY_TIME = 3000;
	private final long _clientRetryTime;

	public RejectClientCall() {
		// The default retry delay is picked at random in the range 1000 to 2999 ms, so rejected
		// clients do not all retry at the same moment.
		this(MIN_CLIENT_RETRY_TIME + RANDOM.nextInt(MAX_CLIENT_RETRY_TIME - MIN_CLIENT_RETRY_TIME));
	}

	public RejectClientCall(final long clientRetryTime) {
		_clientRetryTime = clientRetryTime;
	}

	public long getClientRetryTime() {
		return _clientRetryTime;
	}
}
