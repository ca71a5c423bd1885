/*
 * Identifies a remote manager call by manager name, method name and parameter type texts, and also
 * collects timing statistics for that call. Because parameter types are kept as Class.toString()
 * text, the signature can be serialized and later matched against a real Method by getMethod,
 * which searches interfaces, superclasses and PublicManager-annotated classes and caches the hit
 * weakly. Equality and hash code cover only these three identity parts, so instances can serve as
 * map keys while priority, compression, call id and statistics change freely. The static
 * setLastManagerCall tracks consecutive identical calls across all threads and, with debug logging
 * on, reports runs of ten or more repeats.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.PublicManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.client.io.CallStatistic;
import de.galbevo.firstspirit.server.io.ExecutionStrategy;
import de.galbevo.firstspirit.server.module.ServiceWrapper;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manager call 3-tupel.
 */
public final class ManagerCallSignature implements CallStatistic, Serializable {
    private static final Class<?> LOGGER = ManagerCallSignature.class;

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all threads and instances: the signature last passed to setLastManagerCall, and
     * the stack trace captured once a run of repeats reaches ten.
     */
    private static final AtomicReference<ManagerCallSignature> _lastManagerCall = new AtomicReference<ManagerCallSignature>();
    private static final AtomicReference<StackTraceElement[]> _lastCallTrace = new AtomicReference<StackTraceElement[]>(null);

    /**
     * Number of repeats in the current run and the time that run began; both are reset when a
     * different signature arrives.
     */
    private static final AtomicInteger _repeatedCallCounter = new AtomicInteger(0);
    private static final AtomicLong _repeatedCallTime = new AtomicLong(System.currentTimeMillis());

    private final String _managerName;
    private final String _methodName;
    /**
     * Each entry is Class.toString() output such as "int" or "class java.lang.String";
     * compareParameters matches on exactly this text.
     */
    private final String[] _parameterTypes;
    /**
     * Zero means not yet set; setPriority fills it only while it is still zero.
     */
    private byte _priority;

    private Byte _compression;

    /**
     * Weak cache of the resolved Method, so the signature does not keep the Method and its class
     * reachable; getMethod refills it when it has been cleared.
     */
    private transient Reference<Method> _method;

    /**
     * Not serialized; -1 from the constructor until setCallId assigns an id.
     */
    private transient int _callId;

    /**
     * Running statistics, not serialized. Writes happen under the instance lock, and volatile lets
     * the unsynchronized getters see recent values. _sumSquare lets the standard deviation be
     * derived without keeping every sample.
     */
    private transient volatile int _count;
    private transient volatile long _sum;
    private transient volatile long _min;
    private transient volatile long _max;
    private transient volatile double _sumSquare;

    public ManagerCallSignature(final String managerName, final String methodName, final Class<?>[] parameterTypes) {
        _managerName = managerName;
        _methodName = methodName;
        _compression = null;
        _callId = -1;
        // Starting at Long.MAX_VALUE makes the first recorded time smaller, so it becomes the
        // minimum.
        _min = Long.MAX_VALUE;
        _parameterTypes = new String[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            _parameterTypes[i] = parameterTypes[i].toString();
        }
    }

    public int getCallId() {
        return _callId;
    }

    public void setCallId(int callId) {
        _callId = callId;
    }

    public String getManagerName() {
        return _managerName;
    }

    public byte getPriority() {
        return _priority;
    }

    /**
     * Once nonzero, the priority stays fixed for later calls with any method; if ExecutionStrategy
     * reports 0, the lookup simply runs again next time.
     */
    public void setPriority(final Method method) {
        if (_priority == 0) {
            _priority = ExecutionStrategy.getExecution(method).getPriority();
        }
    }

    public Byte getCompression() {
        return _compression;
    }

    public void setCompression(final Byte compression) {
        _compression = compression;
    }

    public String getMethodName() {
        return _methodName;
    }

    public String[] getParameterTypes() {
        return _parameterTypes;
    }

    public Method getMethod(final Class<?> clazz) throws NoSuchMethodException {
        Method result = _method == null ? null : _method.get();
        // The cached method is reused only if clazz is its declaring class or a subtype of it;
        // after the weak reference was cleared, or for a class outside that hierarchy, the lookup
        // runs again.
        if (result == null || !result.getDeclaringClass().isAssignableFrom(clazz)) {
            result = getPublicManagerMethod(clazz, _methodName, _parameterTypes);
            // Null means no interface, superclass or PublicManager-annotated class offered a
            // match; ServiceWrapper classes throw inside the lookup instead.
            if (result == null) {
                throw new NoSuchMethodException("Not a public manager method: " + getName());
            }
            _method = new WeakReference<Method>(result);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + (_managerName != null ? _managerName.hashCode() : 0);
        // _methodName must be non-null here and in equals, while _managerName may be null.
        hash = 31 * hash + _methodName.hashCode();
        hash = 31 * hash + Arrays.hashCode(_parameterTypes);
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ManagerCallSignature) {
            ManagerCallSignature mcs = (ManagerCallSignature)obj;
            // Priority, compression, call id and statistics are ignored, so signatures with the
            // same manager, method and parameter texts are equal even when their statistics
            // differ. The length check is a cheap early exit before the arrays are compared.
            return mcs._parameterTypes.length == _parameterTypes.length
                    && NullSafe.equal(mcs.getManagerName(), _managerName)
                    && mcs.getMethodName().equals(_methodName)
                    && Arrays.equals(_parameterTypes, mcs._parameterTypes);
        }
        return false;
    }

    @Override
    public String getName() {
        if (_managerName == null) {
            return _methodName;
        }
        return _managerName + '.' + _methodName;
    }

    @Override
    public int getCount() {
        return _count;
    }

    @Override
    public long getSum() {
        return _sum;
    }

    @Override
    public long getMin() {
        // Long.MAX_VALUE means nothing was recorded since construction or reset, so 0 is returned
        // while the count is zero.
        if (_min == Long.MAX_VALUE) {
            // in case of a race condition this check is worthless
            return _count > 0 ? _max : 0L;
        }
        return _min;
    }

    @Override
    public long getMax() {
        return _max;
    }

    @Override
    public synchronized double getAverage() {
        if (_count == 0) {
            return 0.0;
        }
        return ((double)_sum / _count);
    }

    @Override
    public synchronized double getStandardDeviation() {
        // Uses the sample formula sqrt((n*sumSquare - sum*sum) / (n*(n-1))). For times 2 and 4:
        // n=2, sum=6, sumSquare=20, (40-36)/2=2, result about 1.414.
        if (_count < 2) {
            // (n(n-1)) ensures we don't have divisions by 0
            return 0.0;
        }
        // no square root of negative values nor
        // division by zero allowed here
        return Math.sqrt((_count * _sumSquare - (double) _sum * _sum) / ((double) _count * (_count - 1)));
    }

    public void updateStatistic(final long time) {
        // The square is computed before taking the lock to keep the synchronized block short; the
        // multiplication is done in long arithmetic and then widened to double.
        double time2 = time * time;
        synchronized (this) {
            _count++;
            _sum += time;
            _sumSquare += time2;

            // Both bounds are checked for every recorded time, so the first one sets the minimum
            // and the maximum.
            if (time > _max) {
                _max = time;
            }
            if (time < _min) {
                _min = time;
            }
        }
    }

    public synchronized void resetStatistic() {
        _count = 0;
        _sum = 0;
        _sumSquare = 0.0;
        // These are the same start values as a new instance, so the next update sets both bounds
        // again.
        _max = 0;
        _min = Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return super.toString()
                + "{manager=" + _managerName
                + ", method=" + _methodName
                + ", params=" + Arrays.toString(_parameterTypes)
                + '}';
    }

    public static void setLastManagerCall(final ManagerCallSignature call) {

        // Nothing happens unless debug logging is enabled, so the shared counters only change
        // while it is.
        if (Logging.isDebugEnabled(LOGGER)) {

            final ManagerCallSignature lastCall = _lastManagerCall.getAndSet(call);
            // On the very first call the previous signature is null, equals returns false and the
            // else branch runs; the counter is then 0, so the condition there stops before
            // lastCall is used.
            if (call.equals(lastCall)) {
                int count = _repeatedCallCounter.incrementAndGet();
                // From the tenth repeat on the trace is replaced each time, so the one kept
                // belongs to the latest repeat.
                if (count >= 10) {
                    _lastCallTrace.set(new Exception().getStackTrace());
                }
            } else {

                long time = System.currentTimeMillis();
                int counter = _repeatedCallCounter.getAndSet(0);
                long elapsed = time - _repeatedCallTime.getAndSet(time);
                // Example: signature A is sent 12 times in a row, then B. The first A resets the
                // counter, the next 11 raise it to 11, and B reads 11; if the run of A lasted at
                // most 3000 ms and A is not a StreamManager call, the message reports 11 repeats.
                if (counter >= 10 && elapsed <= 3000 && !"StreamManager".equals(lastCall.getManagerName())) {
                    String message = "Repeated manager call detected: "
                            + lastCall.getManagerName()
                            + '.' + lastCall.getMethodName() + Arrays.toString(lastCall._parameterTypes)
                            + " repeated "
                            + counter + " times";

                    // getAndSet(null) consumes the trace so it is not attached to a later report.
                    StackTraceElement[] trace = _lastCallTrace.getAndSet(null);
                    if (trace != null) {
                        Exception exception = new Exception(message);
                        exception.setStackTrace(trace);
                        Logging.logDebug(message, exception, LOGGER);
                    } else {
                        Logging.logDebug(message, LOGGER);
                    }
                }

            }
        }
    }

    /**
     * Fetches the method instance from a ManagerInterface
     *
     * @param c                  Public base interface
     * @param methodName         the method name to fetch
     * @param methodParamClasses the parameter types of the formal parameter list as strings
     * @return the method instance from (sub) interfaces of the Manager
     */
    private static Method getPublicManagerMethod(final Class<?> c, final String methodName, final String[] methodParamClasses) throws NoSuchMethodException {

        // wrapped service implementations
        final boolean serviceWrapper = ServiceWrapper.class.isAssignableFrom(c);

        // For ServiceWrapper classes only the class's own public methods are searched, and a miss
        // ends with a warning and NoSuchMethodException rather than null.
        if (serviceWrapper) {
            // retrieval of specific method
            Method result = getMethod(c, methodName, methodParamClasses);

            if (result != null) {
                return result;
            }

            Logging.logWarning("Failed returning method '" + methodName + "' of '" + c.toString() + "' loaded by '" + c.getClassLoader() + '\'', LOGGER);
            throw new NoSuchMethodException(c.getName() + '.' + methodName + Arrays.toString(methodParamClasses));
        } else {
            // search in all interfaces
            for (final Class<?> i : c.getInterfaces()) {
                final Method result = getPublicManagerMethod(i, methodName, methodParamClasses);
                if (result != null) {
                    return result;
                }
            }

            final Class<?> superclass = c.getSuperclass();
            if (superclass != null) {
                final Method result = getPublicManagerMethod(superclass, methodName, methodParamClasses);
                if (result != null) {
                    return result;
                }
            }

            if (c.getAnnotation(PublicManager.class) != null) {
                return getMethod(c, methodName, methodParamClasses);
            }

            return null;
        }
    }

    /**
     * Looks up a public method of a class by name and parameter types.
     *
     * @param c       Class representation
     * @param name    Method name
     * @param methObj the parameter types of the method as strings
     * @return the method if found, otherwise <i>null</i>
     */
    private static Method getMethod(final Class<?> c, final String name, final String[] methObj) {
        // getMethods includes inherited public methods; the first with the same name and matching
        // parameter texts is returned.
        for (final Method method : c.getMethods()) {
            // determine if method has same name and parameters
            if (name.equals(method.getName()) && compareParameters(method, methObj)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Compares the parameters of a method with the given parameter types
     *
     * @param method1 the method
     * @param method2 the parameter types as strings
     * @return true if and only if the parameters of the method match the given types
     */
    private static boolean compareParameters(final Method method1, final String[] method2) {

        final Class<?>[] method1Params = method1.getParameterTypes();

        if (method2.length != method1Params.length) {
            return false;
        }

        for (int i = 0; i < method2.length; i++) {
            // Compares against Class.toString() of each declared type, the same form the
            // constructor stored, so the match is purely textual.
            if (!method2[i].equals(method1Params[i].toString())) {
                return false;
            }
        }

        return true;
    }

}
