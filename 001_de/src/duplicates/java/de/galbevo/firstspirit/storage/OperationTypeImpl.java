/*
 * Maps each revision operation type to the helper that persists that kind of operation and to a
 * one-byte flag that marks it in stored data. The two static lookups convert in either direction:
 * forActionType finds the constant for an operation type, and forPersistenceFlag finds it for a
 * stored flag byte. Both scan values() in declaration order and throw IllegalArgumentException
 * when no constant matches.
 */
package de.galbevo.firstspirit.storage;

/**
 * OperationType enum
 */
public enum OperationTypeImpl {
	/**
	 * The seven flags are distinct ASCII characters, so each stored flag maps back to exactly one
	 * constant; case matters, since 'r' is RELEASE while 'R' is SERVER_RELEASE.
	 */
	CREATE(RevisionOperation.OperationType.CREATE, CreateOperationImpl.PERSISTENCE_UTIL, (byte) 'i'),
	MODIFY(RevisionOperation.OperationType.MODIFY, ModifyOperationImpl.PERSISTENCE_UTIL, (byte) 's'),
	MOVE(RevisionOperation.OperationType.MOVE, MoveOperationImpl.PERSISTENCE_UTIL, (byte) 'm'),
	DELETE(RevisionOperation.OperationType.DELETE, DeleteOperationImpl.fs_access_138(), (byte) 'd'),
	RELEASE(RevisionOperation.OperationType.RELEASE, ReleaseOperationImpl.PERSISTENCE_UTIL, (byte) 'r'),
	SERVER_RELEASE(RevisionOperation.OperationType.SERVER_RELEASE, ServerReleaseOperationImpl.PERSISTENCE_UTIL, (byte) 'R'),
	CONTENT_COMMIT(RevisionOperation.OperationType.CONTENT_COMMIT, ContentOperationImpl.PERSISTENCE_UTIL, (byte) 'c');

	private final RevisionOperation.OperationType _operationType;
	private final RevisionActionPersistanceUtil   _persistanceUtil;
	private final byte                            _persistenceFlag;

	OperationTypeImpl(RevisionOperation.OperationType operationType, RevisionActionPersistanceUtil persistanceUtil, final byte persitenceFlag) {
		_operationType = operationType;
		_persistanceUtil = persistanceUtil;
		_persistenceFlag = persitenceFlag;
	}


	/**
	 * Compares by identity; a null operation type matches no constant and ends in the exception.
	 */
	static OperationTypeImpl forActionType(final RevisionOperation.OperationType operationType) {
		for (OperationTypeImpl operationTypeImpl : values())
			if (operationTypeImpl.getActionType() == operationType)
				return operationTypeImpl;
		throw new IllegalArgumentException("no OperationTypeImpl found for ActionType '" + operationType + '\'');
	}

	public RevisionOperation.OperationType getActionType() {
		return _operationType;
	}

	public byte getPersistenceFlag() {
		return _persistenceFlag;
	}

	public RevisionActionPersistanceUtil getPersistanceUtil() {
		return _persistanceUtil;
	}

	/**
	 * Example: the byte 's' (115) returns MODIFY, and any byte outside the seven flags, such as
	 * 'x', throws.
	 */
	static OperationTypeImpl forPersistenceFlag(final byte persistenceFlag) {
		for (OperationTypeImpl operationTypeImpl : values())
			if (operationTypeImpl.getPersistenceFlag() == persistenceFlag)
				return operationTypeImpl;
		throw new IllegalArgumentException("no OperationTypeImpl found for persistence flag '" + persistenceFlag + '\'');
	}


}
