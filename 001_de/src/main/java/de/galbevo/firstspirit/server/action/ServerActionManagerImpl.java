/*
 * Runs server actions in the background and keeps a registry of them keyed by an integer id, so
 * later calls can poll progress, wait for results, cancel or remove them. startServerAction hands
 * each action's callable, wrapped, to the ExecutionManager. The wrapper records the result or
 * failure in the matching RunningServerAction entry of the shared concurrent map. Callers then use
 * the id with getProgress, getActionResult, checkAndThrow or cancelServerAction. Entries leave the
 * map on removal, on cancel, or when cleanActions finds them finished longer than the handle
 * timeout. startManager registers a JMX bean over the registry, reads the timeout and schedules
 * the periodic cleanup that stopManager cancels.
 */
package de.galbevo.firstspirit.server.action;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.ActionProgress;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.ServerActionNotFoundException;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Server-side implementation of the ServerActionManager.
 */
public class ServerActionManagerImpl extends AbstractManager implements ServerActionManager {

    /**
     * Class passed to each Logging call as the log source.
     */
    private static final Class<?> LOGGER = ServerActionManagerImpl.class;

    /**
     * Object name used both to register the bean in startManager and to unregister it in
     * stopManager, so the two stay in step.
     */
    private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ServerActionManager";
    /**
     * Server property read in startManager, in seconds; a missing property gives 300.
     */
    static final String HANDLE_TIMEOUT_KEY = "serveraction.timeout";

    /**
     * Milliseconds a finished action stays in the registry before cleanActions drops it; 300000
     * (five minutes) until startManager replaces it with the configured value.
     */
    private long _handleTimeout = 5 * 60 * 1000L;
    /**
     * Handle of the periodic cleanup, set in startManager and cancelled and cleared in
     * stopManager.
     */
    private Future<?> _cyclicCleanUpTask;

    /**
     * Last issued id; incrementAndGet makes the first id 1 and keeps ids unique across concurrent
     * starts.
     */
    private final AtomicInteger _actionId;
    /**
     * Concurrent map because worker threads look up their own entry while request threads add,
     * remove and iterate entries.
     */
    private final Map<Integer, RunningServerAction<?>> _runningServerActions;

    /**
     * Interval argument handed to the cleanup scheduling in startManager; 120000 unless the
     * package-private constructor sets another.
     */
    private long _cleanDelay = 120 * 1000L;


    public ServerActionManagerImpl() {
        super();
        _actionId = new AtomicInteger(0);
        _runningServerActions = new ConcurrentHashMap<Integer, RunningServerAction<?>>();
    }

    /**
     * Differs from the public constructor only in the cleanup interval.
     */
    ServerActionManagerImpl(final long cleanDelay) {
        this();
        _cleanDelay = cleanDelay;
    }


    @Override
    public String getName() {
        return "ServerActionManager";
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ActionProgress, R extends Serializable> ServerActionHandle<T, R> startServerAction(final ServerAction<T, R> action) {
        // Purges stale entries before adding one, so expired handles are dropped even between
        // scheduled cleanups.
        cleanActions();
        final ExecutionManager executionManager = getHost().getManager(ExecutionManager.class);
        final int actionId = _actionId.incrementAndGet();
        Logging.logInfo("starting server action [id=" + actionId + ", name=" + action.getActionName() + ']', LOGGER);

        // The latch holds the wrapper back until the entry is in the map; without it a fast
        // callable could finish before put, its lookup would fail and the result would be dropped.
        final CountDownLatch startSignal = new CountDownLatch(1);
        final RunningServerAction<?> runner = new RunningServerAction<R>(action, executionManager.execute(new ServerActionCallableWrapper(actionId, action.getCallable(), startSignal), action.getActionName(), ExecutionManager.Queue.DEFAULT));
        _runningServerActions.put(actionId, runner);
        // Released only after put, so the worker finds its entry when it stores the result or
        // throwable.
        startSignal.countDown();

        // The handle carries only the id and the action; later work comes back to this manager by
        // id.
        return new ServerActionServerHandle<T, R>(actionId, action, this);
    }

    /**
     * Interrupts the worker, reads the progress before the entry is dropped, then removes the
     * entry; an unknown id throws ServerActionNotFoundException. The returned progress is the
     * state at cancel time, and the cast to T is unchecked.
     */
    @ServerCallCompression(
            parameters = ServerCallCompression.Compression.CONNECTION,
            result = ServerCallCompression.Compression.DEFLATE
    )
    public <T extends ActionProgress> T cancelServerAction(int actionId) throws ServerActionNotFoundException {
        final RunningServerAction<?> runningServerAction = _getRunningAction(actionId);
        Logging.logInfo("cancel server action [id=" + actionId + ", name=" + runningServerAction.getAction().getActionName() + ']', LOGGER);
        // cancel(true) interrupts a running thread; a callable that ignores interruption keeps
        // running, and the wrapper then drops its result because the entry is gone.
        runningServerAction.getExecutor().cancel(true);
        final T progress = (T) runningServerAction.getAction().getProgress();
        _runningServerActions.remove(actionId);
        cleanActions();
        return progress;
    }

    /**
     * Removes without cancelling, so a running action goes on but its result is discarded; an
     * unknown id is simply a no-op here.
     */
    public void removeServerAction(int actionId) {
        Logging.logInfo("removing server action [id=" + actionId + ']', LOGGER);
        _runningServerActions.remove(actionId);
        cleanActions();
    }

    public String getActionName(int actionId) {
        return getServerAction(actionId).getActionName();
    }

    /**
     * Once progress reports finished, either drops the entry or keeps it and calls the action's
     * cleanUp; unfinished actions are left alone. Removed or expired ids throw
     * ServerActionNotFoundException.
     */
    @ServerCallCompression(
            parameters = ServerCallCompression.Compression.CONNECTION,
            result = ServerCallCompression.Compression.DEFLATE
    )
    public <T extends ActionProgress> T getProgress(final int actionId, final boolean removeActionIfFinished) throws ServerActionNotFoundException {
        final ServerAction<ActionProgress, Serializable> action = getServerAction(actionId);
        final ActionProgress progress = action.getProgress();
        if (progress.isFinished()) {
            if (removeActionIfFinished) {
                removeServerAction(actionId);
            } else {
                action.cleanUp();
            }
        }
        return (T) progress;
    }

    /**
     * Surfaces a failure of the background callable through rethrow; nothing happens while none is
     * recorded.
     */
    public void checkAndThrow(int actionId) throws Exception {
        final RunningServerAction<?> action = _getRunningAction(actionId);
        final Throwable t = action.getThrowable();
        if (t != null) {
            rethrow(t);
        }
    }

    /**
     * The generic types are cast unchecked; a mismatch shows as ClassCastException only where the
     * caller uses them.
     */
    @SuppressWarnings("unchecked")
    public <T extends ActionProgress, R extends Serializable> ServerAction<T, R> getServerAction(int actionId) throws ServerActionNotFoundException {
        return (ServerAction<T, R>) _getRunningAction(actionId).getAction();
    }

    /**
     * Reflects the action's own isRunning flag, not the Future's state.
     */
    public boolean isServerActionRunning(int actionId) throws ServerActionNotFoundException {
        return getServerAction(actionId).isRunning();
    }

    /**
     * Blocks until the callable ends, then returns the value the wrapper stored. A failing
     * callable surfaces as ExecutionException, a cancelled one as the Future's
     * CancellationException. ServerActionNotFoundException escapes without being declared, so it
     * is unchecked.
     */
    @SuppressWarnings("unchecked")
    public <R extends Serializable> R getActionResult(int actionId, boolean removeAction)
            throws ExecutionException, InterruptedException {
        final RunningServerAction<R> runningServerAction = (RunningServerAction<R>) _getRunningAction(actionId);
        // The return value is ignored; get only waits and propagates failure.
        runningServerAction.getExecutor().get();

        final R result = runningServerAction.getResult();
        if (removeAction) {
            removeServerAction(actionId);
        } else {
            // Keeping the entry allows repeated reads, but cleanUp runs on each one.
            runningServerAction.getAction().cleanUp();
        }
        return result;
    }

    /**
     * Shared lookup for every id-based call; no entry means the id was never issued, or was
     * removed, cancelled or expired.
     */
    private RunningServerAction<?> _getRunningAction(int actionId) throws ServerActionNotFoundException {
        final RunningServerAction<?> action = _runningServerActions.get(actionId);
        if (action == null) {
            throw new ServerActionNotFoundException("no running server action with ID=" + actionId +" existing", actionId);
        }
        return action;
    }

    /**
     * Removes entries whose action has stopped, has a positive finish time and finished strictly
     * more than _handleTimeout ago.
     */
    private void cleanActions() {
        final long now = System.currentTimeMillis();
        // ConcurrentHashMap iterators tolerate concurrent puts and removes, so this runs from the
        // scheduled task and from request threads without locking.
        for (final Iterator<Map.Entry<Integer, RunningServerAction<?>>> it = _runningServerActions.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<Integer, RunningServerAction<?>> entry = it.next();
            final RunningServerAction<?> runningAction = entry.getValue();
            if (runningAction != null) {
                final ServerAction<?, ?> action = runningAction.getAction();
                final long finishTime = action.getFinishedTime();
                // With the default 300000 ms, an action finished at 1000 is kept at now 301000,
                // where the difference only equals the timeout, and removed at 301001. A finish
                // time of 0 keeps the entry.
                if (!action.isRunning() && finishTime > 0 && (now - finishTime) > _handleTimeout) {
                    Logging.logDebug("Removing unused server-action: " + action.getActionName() + " (" + entry.getKey() + ')', LOGGER);
                    it.remove();
                }
            }
        }
    }

    
    /*
     *  overrides Manager
     */
    
    @Override
    public Class<?> getManagerInterface() {
        return ServerActionManager.class;
    }

    @Override
    public Class<? extends ManagerCallHandler> getClientHandler() {
        return ExtendedClientHandler.class;
    }

    @Override
    public ManagerCallHandler _getServerHandler() {
        // A new server handler is built on each call, bound to the host and this manager.
        return new ExtendedServerHandler(getHost(), this);
    }

    @Override
    public void startManager() {
        try {
            // A registration failure is only logged; the manager still starts without the bean.
            getMBeanServer().registerMBean(new DocumentedMBean(new Manager(), ManagerMBean.class),
                                           new ObjectName(JMX_NAME));
        } catch (Exception e) {
            Logging.logError("couldn't register mbean!", e, LOGGER);
        }

        final ServerManager serverManager = getHost().getManager(ServerManager.class);
        final int timeoutSeconds = serverManager.getIntProperty(HANDLE_TIMEOUT_KEY, 5 * 60);
        // Seconds to milliseconds, e.g. the default 300 becomes 300000.
        _handleTimeout = timeoutSeconds * 1000;
        Logging.logInfo("server action timeout = " + timeoutSeconds + " s", LOGGER);

        // The scheduled cleanup also expires entries when no new actions start or are removed.
        _cyclicCleanUpTask = getManager(ExecutionManager.class).scheduleAtFixedRate(new CleanUpTask(), "ServerActionManager: check timeout", _cleanDelay);
        super.startManager();
    }

    /**
     * Inner class so it can reach this instance's cleanActions.
     */
    private class CleanUpTask implements Runnable {
        @Override
        public void run() {
            cleanActions();
        }
    }

    @Override
    public void stopManager() {
        // The superclass stop runs first, then the cleanup task is cancelled with interruption and
        // the bean is unregistered from the platform MBean server.
        super.stopManager();

        _cyclicCleanUpTask.cancel(true);
        _cyclicCleanUpTask = null;
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(JMX_NAME);
            mbs.unregisterMBean(name);
        } catch (Exception e) {
            Logging.logError("couldn't unregister mbean!", e, LOGGER);
        }
    }

    /**
     * Registry entry pairing an action with its Future and with the outcome the wrapper records:
     * the result on success, the throwable on failure.
     */
    private static class RunningServerAction<R extends Serializable> {
        private ServerAction<?, ?> _action;
        private Future<?> _executor;
        private Throwable _throwable;
        private R _result;

        private RunningServerAction(final ServerAction<?, ?> action, final Future<?> executor) {
            _action = action;
            _executor = executor;
        }

        public ServerAction<?, ?> getAction() {
            return _action;
        }

        public Future<?> getExecutor() {
            return _executor;
        }

        public Throwable getThrowable() {
            return _throwable;
        }

        public void setThrowable(final Throwable throwable) {
            _throwable = throwable;
        }

        public void setResult(final R result) {
            _result = result;
        }

        public R getResult() {
            return _result;
        }
    }

    /**
     * Wraps the action's callable so its outcome lands in the registry entry under _actionId as
     * well as in the Future.
     */
    private class ServerActionCallableWrapper<R extends Serializable> implements Callable<R> {

        private final int _actionId;
        private final Callable<R> _callable;
        private final CountDownLatch _startSignal;

        private ServerActionCallableWrapper(final int actionId, final Callable<R> callable, final CountDownLatch startSignal) {
            _actionId = actionId;
            _callable = callable;
            _startSignal = startSignal;
        }

        @Override
        public R call() throws Exception {
            try {
                // Waits up to 10 seconds for startServerAction to register the entry; on timeout
                // it only logs and runs the callable anyway, so the outcome may then find no
                // entry.
                if (!_startSignal.await(10, TimeUnit.SECONDS)) {
                    Logging.logError("server action couldn't be started for background execution, run in current thread...", LOGGER);
                }

                R res = _callable.call();
                try {
                    // The entry may have been removed or cancelled meanwhile; the result is then
                    // dropped.
                    final RunningServerAction<R> action = (RunningServerAction<R>) _getRunningAction(_actionId);
                    action.setResult(res);
                } catch (final ServerActionNotFoundException e) {
                    // ignore
                }
                return res;
            } catch (final Throwable throwable) {
                try {
                    // Stores the failure for checkAndThrow and getActionResult's callers, then
                    // rethrows so the Future also completes exceptionally.
                    final RunningServerAction<?> action = _getRunningAction(_actionId);
                    action.setThrowable(throwable);
                } catch (final ServerActionNotFoundException e) {
                    throwable.initCause(e);
                    rethrow(throwable);
                }
                rethrow(throwable);
            }
            // rethrow always throws, so this is never reached; it only gives the method a return
            // on every path.
            return null;
        }
    }

    /**
     * Throws t unchanged if it is a RuntimeException, Error or Exception; any other Throwable
     * subclass is wrapped in a RuntimeException. Never returns normally.
     */
    public static void rethrow(final Throwable t) throws Exception {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof Exception) {
            throw (Exception) t;
        }
        throw new RuntimeException(t);
    }

    /**
     * JMX view of the registry; each operation turns a missing id into a message or false instead
     * of an exception.
     */
    public class Manager implements ManagerMBean {

        
        
        @Override
        public int getActionCount() {
            // Counts entries, so finished actions not yet removed or expired are included.
            return _runningServerActions.size();
        }

        @Override
        public String[] getActions() {
            final List<String> actionStrings = new ArrayList<String>();
            
            for (final Map.Entry<Integer, RunningServerAction<?>> entry: _runningServerActions.entrySet()) {
                actionStrings.add(entry.getKey() + " [" + entry.getValue().getAction().getActionName() + ']');
            }
            
            // Sorted as text, so "10 [a]" comes before "2 [b]".
            Collections.sort(actionStrings);
            return actionStrings.toArray(new String[actionStrings.size()]);
        }

        @Override
        public String cancelAction(final int actionId) {
            try {
                // Cancelling also removes the entry, so the id is unknown afterwards.
                cancelServerAction(actionId);
                return "successfully cancelled";
            } catch (ServerActionNotFoundException e1) {
                return "action with id '" + actionId + "' not found";
            }
        }

        @Override
        public String getActionResult(final int actionId) {
            try {
                final ServerAction<ActionProgress, Serializable> action = getServerAction(actionId);
                if (action.isRunning()) {
                    return "action is running";
                } else {

                    Object result;
                    try {
                        // Passes false so reading the result over JMX keeps the entry for the
                        // client.
                        result = ServerActionManagerImpl.this.getActionResult(actionId, false);
                        return String.valueOf(result);
                    } catch (final ExecutionException e) {
                        // Failures of the callable come back as stack trace text instead of being
                        // thrown.
                        return StringUtil.stackTraceToStringWithVersionInfo(e);
                    } catch (final InterruptedException e) {
                        return StringUtil.stackTraceToStringWithVersionInfo(e);
                    }

                }
            } catch (ServerActionNotFoundException e) {
                return "invalid action id";
            }
        }

        @Override
        public boolean isActionRunning(int actionId) {
            try {
                return isServerActionRunning(actionId);
            } catch (ServerActionNotFoundException e) {
                // Unknown or expired ids count as not running.
                return false;
            }
        }
    }

    /**
     * Operations of the bean registered under JMX_NAME, implemented by Manager.
     */
    public interface ManagerMBean {

        @ApiDoc(comment = "total count of existing actions (running and finished)", since = "4.1.10")
        int getActionCount();

        @ApiDoc(comment = "names of existing actions", since = "4.1.10")
        String[] getActions();

        @ApiDoc(comment = "cancels the action with specified action id. Returns cancel result", since = "4.1.10")
        String cancelAction(int actionId);

        @ApiDoc(comment = "get the \"toString()\" representation of the action (if the action is finished)", since = "4.2")
        String getActionResult(int actionId);

        @ApiDoc(comment = "indicates wether the action specified by given id is running or not", since = "4.1.10")
        boolean isActionRunning(int actionId);
    }
}
