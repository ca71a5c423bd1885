/*
 * Picks the execution strategy for a manager method from its Execution annotation; each constant
 * carries a priority byte: 1 for REJECTABLE, 2 for PRIORITIZED.
 */
package de.galbevo.firstspirit.server.io;

import java.lang.reflect.Method;

/**
 * Executions strategies in prioritized order.
 */
public enum ExecutionStrategy {

    REJECTABLE((byte) 1),
    PRIORITIZED((byte) 2);

    public static final ExecutionStrategy DEFAULT_STRATEGY = REJECTABLE;

    private final byte _prio;

    private ExecutionStrategy(final byte prio) {
        _prio = prio;
    }

    public byte getPriority() {
        return _prio;
    }

    public static ExecutionStrategy getExecution(final Method method) {
        final Execution exec = method.getAnnotation(Execution.class);
        // Unannotated methods get REJECTABLE.
        return exec != null ? exec.value() : DEFAULT_STRATEGY;
    }
}
