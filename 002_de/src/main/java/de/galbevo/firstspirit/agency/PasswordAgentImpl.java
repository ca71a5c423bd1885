/*
 * Implements PasswordAgent by passing every request to the ServerManager, fetched from the manager
 * provider on each call, together with a caller description. Each public method builds that
 * description through getCallerInfo, which also records one usage tracking hit per call.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.PasswordEncryptionKey;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.ManagerProvider;

/**
 * Implementation of the {@link PasswordAgent}. This class forwards all requests to the
 * server manager and tracks the usage of this agent.
 */
public class PasswordAgentImpl implements PasswordAgent {

	private final SpecialistsBroker _broker;
	private final ManagerProvider _managerProvider;

	PasswordAgentImpl(final SpecialistsBroker broker, final ManagerProvider managerProvider) {
		_broker = broker;
		_managerProvider = managerProvider;
	}

	@Override
	public boolean isPasswordEncryptionEnabled() {
		// getCallerInfo is called directly inside the public method, which keeps that method at
		// stack index 2 and its caller at index 3; calling it through another helper would shift
		// both.
		return _managerProvider.getManager(ServerManager.class).isPasswordEncryptionEnabled(getCallerInfo());
	}

	@Override
	public boolean isEncryptedPassword(final String password) {
		return _managerProvider.getManager(ServerManager.class).isEncryptedPassword(getCallerInfo(), password);
	}

	@Override
	public boolean isHigherPriorityKeyAvailableForPassword(final String password) {
		final Pair<PasswordEncryptionKey,PasswordEncryptionKey> keys = _managerProvider.getManager(ServerManager.class).getUsedPasswordKey(getCallerInfo(), password);
		final PasswordEncryptionKey usedKey = keys.getKey();
		final PasswordEncryptionKey bestKey = keys.getValue();
		// Returns true only when the used key has a strictly lower priority than the best key:
		// priorities 1 and 3 give true, equal priorities give false.
		return usedKey.priority() < bestKey.priority();
	}

	@Override
	public String encryptPassword(final String usage, final String plainPassword) {
		return _managerProvider.getManager(ServerManager.class).encryptPassword(getCallerInfo(), usage, plainPassword);
	}

	@Override
	public String decryptPassword(final String usage, final String encryptedPassword) {
		return _managerProvider.getManager(ServerManager.class).decryptPassword(getCallerInfo(), usage, encryptedPassword);
	}

	// Describes the external caller of the public agent method (stack index 3) and tracks the usage
	private String getCallerInfo(){
		final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// With fewer than four frames the caller cannot be named, and the tracking hit carries no
		// detail.
		if (trace.length < 4){
			TrackingUtil.track(_broker, UsageTrackingPoint.PASSWORD_AGENT_USAGE, HitCategory.API);
			return "<unknown>";
		} else {
			final String caller = trace[3].getClassName() + '.' + trace[3].getMethodName() + '(' + trace[3].getFileName() + ':' + trace[3].getLineNumber() + ')';
			TrackingUtil.track(_broker, UsageTrackingPoint.PASSWORD_AGENT_USAGE, HitCategory.API, trace[2].getMethodName() + '@' + caller);
			return caller;
		}
	}

}
