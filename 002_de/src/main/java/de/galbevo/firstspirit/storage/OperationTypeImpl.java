/*
 * Links each public RevisionOperation.OperationType to the persistence util that reads its
 * operations and to a one-byte flag. forActionType and forPersistenceFlag walk the constants in
 * declaration order, return the first match and throw IllegalArgumentException when none matches.
 */
package de.galbevo.firstspirit.storage;

/**
 * Collects various implementations for revision actions and delivers the corresponding {@link RevisionOperation.OperationType}.
 */
public enum OperationTypeImpl {
    /**
     * Flags are compared as exact bytes, so each must stay unique across constants; for a shared
     * byte, forPersistenceFlag would always return the earlier constant.
     */
    CREATE(RevisionOperation.OperationType.CREATE, CreateOperationImpl.PERSISTENCE_UTIL, (byte) 'i'),
    MODIFY(RevisionOperation.OperationType.MODIFY, ModifyOperationImpl.PERSISTENCE_UTIL, (byte) 's'),
    MOVE(RevisionOperation.OperationType.MOVE, MoveOperationImpl.PERSISTENCE_UTIL, (byte) 'm'),
    DELETE(RevisionOperation.OperationType.DELETE, DeleteOperationImpl.PERSISTENCE_UTIL, (byte) 'd'),
    /**
     * Case matters: 'r' selects RELEASE while 'R' selects SERVER_RELEASE.
     */
    RELEASE(RevisionOperation.OperationType.RELEASE, ReleaseOperationImpl.PERSISTENCE_UTIL, (byte) 'r'),
    SERVER_RELEASE(RevisionOperation.OperationType.SERVER_RELEASE, ServerReleaseOperationImpl.PERSISTENCE_UTIL, (byte) 'R'),
    CONTENT_COMMIT(RevisionOperation.OperationType.CONTENT_COMMIT, ContentOperationImpl.PERSISTENCE_UTIL, (byte) 'c'),
    ;

    private final RevisionOperation.OperationType _operationType;
    private final RevisionActionPersistanceUtil _persistanceUtil;
    private final byte _persistenceFlag;

    OperationTypeImpl(final RevisionOperation.OperationType operationType, final RevisionActionPersistanceUtil persistanceUtil, final byte persitenceFlag) {
        _operationType = operationType;
        _persistanceUtil = persistanceUtil;
        _persistenceFlag = persitenceFlag;
    }

    static OperationTypeImpl forActionType(final RevisionOperation.OperationType operationType) {
        for (final OperationTypeImpl operationTypeImpl : values()) {
            if (operationTypeImpl.getActionType() == operationType) {
                return operationTypeImpl;
            }
        }

        // Reached when no constant carries the given type, which includes a null argument, since
        // every constant holds a non-null type.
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

    static OperationTypeImpl forPersistenceFlag(final byte persistenceFlag) {
        for (final OperationTypeImpl operationTypeImpl : values()) {
            if (operationTypeImpl.getPersistenceFlag() == persistenceFlag) {
                return operationTypeImpl;
            }
        }

        // The message shows the flag as a decimal number because the byte is concatenated as an
        // integer value.
        throw new IllegalArgumentException("no OperationTypeImpl found for persistence flag '" + persistenceFlag + '\'');
    }
}
