/*
 * Client action processor built on AbstractActionProcessor, using an ExecutorScheduler named after
 * the instance and a remote processor that only logs a warning. Handlers and model listeners are
 * wrapped by RunsInEDTProxyFactory before they reach the base class. A listener renames the
 * processing thread for the duration of each process. A SysBeanAdapterRegistry created per
 * instance is registered at construction and torn down before the base class.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.AbstractActionProcessor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.Kind;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ProcessInfo;
import de.galbevo.common.base.control.ProcessListener;
import de.galbevo.common.base.control.RemoteProcessResult;
import de.galbevo.common.base.control.RemoteProcessor;
import de.galbevo.common.base.control.ResultCallback;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.util.ExecutorScheduler;
import de.galbevo.common.util.SysBeanAdapterRegistry;
import de.galbevo.common.util.SystemSettings;

import java.io.Serializable;

/**
 * Default {@link de.galbevo.common.base.control.ActionProcessor} implementation for the FirstSpirit client.
 * Registers a system bean adapter registry.
 *
 */
public class ActionProcessorImpl extends AbstractActionProcessor {

	private static final Class<?> LOGGER = ActionProcessorImpl.class;

	private final String _logPrefix;
	private final SysBeanAdapterRegistry _registry;

	public ActionProcessorImpl(String name) {
		this(name, false);
	}

	/**
	 * Creates a new action processor instance
	 * @param name an identifier for the instance (used e.g. in logging)
	 * @param debug whether debug mode is enabled
	 */
	public ActionProcessorImpl(String name, boolean debug) {
		// The remote processor only logs a warning and never calls requestCallback, so remote
		// requests get no result.
		super(new ExecutorScheduler("ActionProcessor-" + name, 1, 1, Long.MAX_VALUE),
			new RemoteProcessor() {
				@Override
				public <R extends Serializable> void process(final Kind kind, final Enum<?> key, final Serializable request, final ResultCallback<RemoteProcessResult<R>> requestCallback) {
					Logging.logWarning("remote processing not implemented yet", LOGGER);
                }
            }, debug);

		// Example: the name main gives the log prefix [main] and the scheduler name
		// ActionProcessor-main.
		_logPrefix = '[' + name + ']';

		addProcessListener(new ProcessThreadInfo());

		_registry = new SysBeanAdapterRegistry(name);
		register(_registry);
	}

	@Override
	protected boolean isDevMode() {
		return SystemSettings.isDevMode();
	}

	@Override
	protected void registerHandler(ActionHandler handler) {
		// Each handler is wrapped in a proxy from RunsInEDTProxyFactory, and the same wrapping is
		// applied on unregister.
		super.registerHandler(RunsInEDTProxyFactory.createRunsInEDTProxy(ActionHandler.class, handler));
	}

	@Override
	protected ModelChangeListener registerModelListener(ModelChangeListener listener) {
		return super.registerModelListener(RunsInEDTProxyFactory.createRunsInEDTProxy(ModelChangeListener.class, listener));
	}

	@Override
	protected void unregisterHandler(ActionHandler handler) {
		super.unregisterHandler(RunsInEDTProxyFactory.createRunsInEDTProxy(ActionHandler.class, handler));
	}

	@Override
	protected void unregisterModelListener(ModelChangeListener listener) {
		super.unregisterModelListener(RunsInEDTProxyFactory.createRunsInEDTProxy(ModelChangeListener.class, listener));
	}

	@Override
	public void tearDown() {
		_registry.tearDown();
		super.tearDown();
	}

	@Override
	public String getLogPrefix() {
		return _logPrefix;
	}

	/**
	 * One instance serves every process of this processor and keeps the thread and name from the
	 * last start, so it relies on each start being followed by its finish before the next start.
	 */
	private static class ProcessThreadInfo implements ProcessListener {

		private Thread _thread;
		private String _name;

		@Override
		public void processStarted(ProcessInfo info) {
			_thread = Thread.currentThread();
			_name = _thread.getName();
			// Example: thread worker-1 running process save is named worker-1|save until
			// processFinished restores worker-1.
			_thread.setName(_name + '|' + info.getName());

			if (Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("process started: " + info.getName(), LOGGER);
			}
		}

		@Override
		public void processFinished() {
			if (Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("process finished." , LOGGER);
			}

			// A finish without a preceding start leaves the thread name untouched.
			if (_thread != null) {
				_thread.setName(_name);
			}
		}
	}
}
