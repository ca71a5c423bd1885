/*
 * Wraps an action processing component in a dynamic proxy that holds it only weakly, so that the
 * processor it is registered with does not keep it alive. The proxy implements every interface on
 * the delegate's class chain that extends ActionProcessingComponent, plus RegistrationListener.
 * Each call goes through WeakInvocationHandler to an ActionProcessingDelegator, which forwards to
 * the delegate while it is still reachable and returns defaults once it is gone. All delegates
 * share one reference queue, and every proxy call drains it. That drain unregisters, from their
 * processor, the proxies whose delegates were collected.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessingComponent;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.common.base.control.Registries;
import de.galbevo.common.base.control.Registry;
import de.galbevo.common.base.control.RegistryEntry;
import de.galbevo.common.base.control.StateChangeListener;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.util.WeakCache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Proxy for {@link ActionProcessingComponent}s. WeakReferences
 * will be used to store the delegator. In the case that a task is not held by
 * a reference of {@link ActionProcessor}, registered by another component of a
 * context, and the client does not hold own references, the task will be
 * removed from the context and can be garbage collected.
 *
 */
public final class WeakActionProcessingComponentProxy {
	/**
	 * A Class object, not a logger; Logging.logError takes it as the source of the message.
	 */
	private static final Class<WeakActionProcessingComponentProxy> LOGGER = WeakActionProcessingComponentProxy.class;
	/**
	 * Shared by all proxies: each ActionProcessingReference is enqueued here after its component
	 * is collected, and cleanUp drains it on every proxied call.
	 */
	private static final ReferenceQueue<ActionProcessingComponent> REFERENCE_QUEUE =
			new ReferenceQueue<ActionProcessingComponent>();

	/**
	 * Returns a proxy for the given delegate action processing component.
	 *
	 * @param delegate component to proxy
	 * @return a proxy component holding the delegate weakly
	 */
	public static ActionProcessingComponent create(final ActionProcessingComponent delegate) {
		// Fails with IllegalArgumentException before any proxy or reference is built.
		checkRunsInEdtAnnotation(delegate);
		final List<Class<?>> proxyIntfs = new ArrayList<Class<?>>();
		// Walks the whole superclass chain, because getInterfaces returns only the interfaces a
		// class declares directly. An interface found at two levels is added once, since a
		// duplicate would make newProxyInstance throw.
		for(Class<?> clazz = delegate.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for(final Class<?> anInterface : clazz.getInterfaces()) {
				if (ActionProcessingComponent.class.isAssignableFrom(anInterface) && !proxyIntfs.contains(anInterface)) {
					proxyIntfs.add(anInterface);
				}
			}
		}
		// Added even when the delegate lacks it, because the delegator learns its processor only
		// from registered, and it needs that processor to unregister the proxy later.
		if (!proxyIntfs.contains(RegistrationListener.class)) {
			proxyIntfs.add(RegistrationListener.class);
		}
		final WeakInvocationHandler invocationHandler = new WeakInvocationHandler(delegate);
		// The interfaces must be visible from the delegate's class loader, which is why that
		// loader is the one passed.
		final Object proxy = Proxy.newProxyInstance(delegate.getClass().getClassLoader(),
							proxyIntfs.toArray(new Class<?>[proxyIntfs.size()]), invocationHandler);
		final ActionProcessingComponent result = ActionProcessingComponent.class.cast(proxy);
		// Until the proxy is set, the queue-driven check has no proxy to unregister and does
		// nothing; create sets it before returning, so callers never see a proxy without it.
		invocationHandler.setProxy(result);
		return result;
	}

	/**
	 * getMethods covers public methods only, inherited ones included, so an annotation on a
	 * non-public method is not detected.
	 */
	private static void checkRunsInEdtAnnotation(final ActionProcessingComponent delegate) {
		for(final Method method : delegate.getClass().getMethods()) {
			if (method.getAnnotation(RunsInEDT.class) != null) {
				throw new IllegalArgumentException("action processing task with @RunsInEDT annotation not supported - annotated method="
						+ method.getName());
			}
		}
	}

	/**
	 * Each queued reference is taken without blocking, and its delegator checks itself against its
	 * stored proxy; an empty queue makes this a no-op.
	 */
	static void cleanUp() {
		// The cast holds because the queue is private and only ActionProcessingReference is
		// constructed with it.
		for(ActionProcessingReference reference = (ActionProcessingReference) REFERENCE_QUEUE.poll(); reference != null; reference = (ActionProcessingReference) REFERENCE_QUEUE.poll()) {
			reference.getDelgator().checkWeakReference();
		}
	}

	/**
	 * WeakReferences will be used to store the delegator. In the case that a
	 * task is not held by a reference of {@link ActionProcessor}, registered
	 * by another component of a context, and the client does not hold own
	 * references, the task will be removed from the context and can be garbage
	 * collected.
	 *
	 */
	private static final class WeakInvocationHandler implements InvocationHandler {
		private static final String SIMPLE_NAME = WeakActionProcessingComponentProxy.class.getSimpleName();
		private final ActionProcessingDelegator _delegate;
		/**
		 * Captured at construction so toString still names the type after the delegate has been
		 * collected.
		 */
		private final String _handlerType;

		private WeakInvocationHandler(final ActionProcessingComponent delegate){
			_delegate = new ActionProcessingDelegator(delegate);
			_handlerType = delegate.getClass().getName();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			// Checks this proxy's own delegate first, using the proxy the call arrived on, then
			// drains the queue for all others.
			_delegate.checkWeakReference(ActionProcessingComponent.class.cast(proxy));
			cleanUp();
			try {
				// equals, hashCode and toString on the proxy reach this handler's overrides; every
				// other method goes to the delegator, never straight to the delegate.
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				} else {
					// The Method comes from the proxy interface and is invoked on the delegator,
					// which implements the component interfaces itself.
					return method.invoke(_delegate, args);
				}
			} catch (final IllegalAccessException e) {
				Logging.logError("error calling delegate - " + e, e, LOGGER);
				throw new RuntimeException(e);
			} catch (final InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers receive the exception the delegator
				// threw.
				throw e.getTargetException();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// Derived only from the delegator's hash, keeping it consistent with equals below.
			return _delegate.hashCode() + 2456;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(final Object obj) {
			// Only proxies can be equal, so comparing a proxy with the raw delegate gives false.
			// The delegator does not override equals, so two proxies are equal only if they share
			// this handler.
			if (obj != null && Proxy.class.isAssignableFrom(obj.getClass())) {
				final InvocationHandler handler = Proxy.getInvocationHandler(obj);
				return handler == this
						|| (handler != null
								&& handler.getClass() == getClass()
								&& _delegate.equals(((WeakInvocationHandler) handler)._delegate));
			}
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			// Shows null for the real handler once the delegate has been collected or
			// unregistered.
			return SIMPLE_NAME + "[realHandler=" + _delegate.getReference() + ", type=" + _handlerType + ']';
		}

		private void setProxy(final ActionProcessingComponent proxy){
			_delegate.setProxy(proxy);
		}
	}

	/**
	 * Delegates to an {@link ActionProcessingComponent} held by a
	 * {@link WeakReference}. The instances of this implementation act as
	 * {@link ActionProcessingComponent} and so interact with the context.
	 *
	 */
	private static class ActionProcessingDelegator implements RegistrationListener, ActionHandler, ActionGrantor,
					ModelChangeListener, StateChangeListener, ModelOwner, RegistryEntry, Registries {
		/**
		 * Type metadata is read once from the delegate at construction and held weakly, so these
		 * getters answer without touching the delegate.
		 */
		private final WeakReference<ModelType> _modelType;
		private final WeakReference<ActionEventType> _actionType;
		private final WeakCache<Class<? extends RegistryEntry>> _registryTypes;
		private final WeakCache<ModelType> _modelTypes;
		private final WeakCache<ActionEventType> _grantTypes;
		private final WeakCache<ActionEventType> _handleTypes;
		private ActionProcessor _processor; // the processor can be retrieved from registration only
		/**
		 * Kept so that the queue-driven check, which has no proxy argument, can still unregister
		 * the right object.
		 */
		private ActionProcessingComponent _proxy;
		private final ActionProcessingReference _delegate;
		/**
		 * Set once and never reset, so unregister is requested at most once per delegator.
		 */
		private final AtomicBoolean _unregistering;

		ActionProcessingDelegator(final ActionProcessingComponent delegate) {
			super();
			_delegate = new ActionProcessingReference(delegate, this);
			_unregistering = new AtomicBoolean();

			// Each cache stays null when the delegate lacks the matching interface, and its getter
			// then returns an empty list.
			_grantTypes = (delegate instanceof ActionGrantor) ? WeakCache.create(((ActionGrantor) delegate).getGrantTypes()) : null;

			_actionType = (delegate instanceof StateChangeListener) ? new WeakReference<ActionEventType>(
					((StateChangeListener) delegate).getActionType()) : null;
			_modelType = (delegate instanceof ModelOwner) ? new WeakReference<ModelType>(((ModelOwner) delegate).getModelType()) : null;

			_modelTypes = (delegate instanceof ModelChangeListener) ? WeakCache.create(((ModelChangeListener) delegate).getModelTypes())
							: null;

			_handleTypes = (delegate instanceof ActionHandler) ? WeakCache.create(((ActionHandler) delegate).getHandleTypes()) : null;

			// A delegate that implements both interfaces gets its registry types from
			// RegistryEntry.
			if (delegate instanceof RegistryEntry) {
				_registryTypes = WeakCache.create(((RegistryEntry) delegate).getRegistryTypes());
			} else if (delegate instanceof Registries) {
				_registryTypes = WeakCache.create(((Registries) delegate).getRegistryTypes());
			} else {
				_registryTypes = null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<ActionEventType> getGrantTypes() {
			if (_grantTypes != null) {
				return _grantTypes.toList();
			}
			return Collections.emptyList();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
			// Null after collection or unregistration, so instanceof fails and the call falls
			// through to the default grant.
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof ActionGrantor) {
				return ((ActionGrantor) component).getGrant(process, event);
			}
			return Grant.grant();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ActionEventType getActionType() {
			if (_actionType != null) {
				final ActionEventType type = _actionType.get();
				if (type != null) {
					return type;
				}
			}
			// Thrown when the delegate was not a StateChangeListener or its action type has since
			// been collected.
			throw new IllegalStateException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onEnable() {
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof StateChangeListener) {
				((StateChangeListener) component).onEnable();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onDisable() {
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof StateChangeListener) {
				((StateChangeListener) component).onDisable();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ModelType getModelType() {
			if (_modelType != null) {
				final ModelType type = _modelType.get();
				if (type != null) {
					return type;
				}
			}
			// Same rule as getActionType: thrown when the delegate was not a ModelOwner or the
			// type was collected.
			throw new IllegalStateException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getModel() {
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof ModelOwner) {
				return ((ModelOwner) component).getModel();
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof ModelChangeListener) {
				((ModelChangeListener) component).onModelChange(process, event);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<ModelType> getModelTypes() {
			if (_modelTypes != null) {
				return _modelTypes.toList();
			}
			return Collections.emptyList();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<Class<? extends RegistryEntry>> getRegistryTypes() {
			if (_registryTypes != null) {
				return _registryTypes.toList();
			}
			return Collections.emptyList();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public <T extends RegistryEntry> Registry<T> getRegistry(final Class<T> type) throws IllegalArgumentException {
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof Registries) {
				return ((Registries) component).getRegistry(type);
			}
			// Unlike the other lookups, there is no default registry; a collected delegate or a
			// non-Registries delegate throws.
			throw new IllegalStateException();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<ActionEventType> getHandleTypes() {
			if (_handleTypes != null) {
				return _handleTypes.toList();
			}
			return Collections.emptyList();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof ActionHandler) {
				return ((ActionHandler) component).getHandle(process, event);
			}
			// With no live ActionHandler, the event is reported as done.
			return Handle.done();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void registered(final ActionProcessor processor) {
			// Stored before forwarding; it is the only place the processor is learned, and
			// checkWeakReference needs it.
			_processor = processor;
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof RegistrationListener) {
				((RegistrationListener) component).registered(processor);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void unregistered(final ActionProcessor processor) {
			_processor = null;
			final ActionProcessingComponent component = _delegate.get();
			if (component instanceof RegistrationListener) {
				((RegistrationListener) component).unregistered(processor);
			}
			// Clearing the reference by hand does not enqueue it, so after unregistration the
			// proxy only returns defaults and never triggers a second unregister.
			_delegate.clear();
			_proxy = null;
		}

		public ActionProcessingComponent getReference() {
			return _delegate.get();
		}

		private void setProxy(final ActionProcessingComponent proxy) {
			_proxy = proxy;
		}

		private void checkWeakReference() {
			checkWeakReference(_proxy);
		}

		private void checkWeakReference(final ActionProcessingComponent proxy) {
			final ActionProcessingComponent delegate = _delegate.get();
			final ActionProcessor processor = _processor;
			// unregister only once, after the delegate has been garbage collected
			if (proxy != null && delegate == null && processor != null && !_unregistering.get()) {
				_unregistering.set(true);
				// The processor holds the proxy, not the delegate, so the proxy is what gets
				// removed.
				processor.unregister(proxy);
				_processor = null;
				_proxy = null;
			}
		}
	}

	/**
	 * {@link WeakReference}, that can be cleared by garbage
	 * collection. So this allows {@link ActionProcessingComponent}s to be
	 * removed from {@link ActionProcessor} implementations.
	 *
	 */
	private static class ActionProcessingReference extends WeakReference<ActionProcessingComponent> {
		/**
		 * Back-link that lets cleanUp reach the delegator from a queued reference.
		 */
		private final ActionProcessingDelegator _delgator;

		ActionProcessingReference(final ActionProcessingComponent component,
								final ActionProcessingDelegator delgator) {
			// Registering with the shared queue makes collection of the component visible to
			// cleanUp.
			super(component, REFERENCE_QUEUE);
			_delgator = delgator;
		}

		private ActionProcessingDelegator getDelgator() {
			return _delgator;
		}
	}
}
