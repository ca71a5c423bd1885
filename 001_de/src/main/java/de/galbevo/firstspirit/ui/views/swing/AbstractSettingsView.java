/*
 * Base for settings views that count user edits against initial values and merge validation states
 * from many sources. Subclasses build the Swing component in createComponent, fill it in loadView
 * and write it back in storeView. Edits from registered text fields, toggle buttons, renderable
 * fields, tree models and child views pass through notifyModification into a ChangeSupport keyed
 * by the element, which isModified and store read. Validation reports go into a ValidationModel,
 * which informs a ValidationMediator exposed as the Validating aspect; its visualize request
 * scrolls to and reveals the reporting component on the event dispatch thread. Runnables passed to
 * invokeWhenReady wait until onReady is called.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.client.gui.ValueStates;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.ChangeSupport;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.transfer.DefaultTransferHost;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.ViewReadyInterested;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

/**
 * Abstract base class for settings GUIs.
 *
 * @param <E> the element type
 */
public abstract class AbstractSettingsView<E> implements ControllableView, MultiSourceModificationAware, DataProcessor {
	/**
	 * Used when a tree model is registered without a flag generator; it yields TRUE on every tree
	 * event, and the tree listener compares that against false.
	 */
	private static final Generator<Boolean> DEFAULT_MODIFICATION_FLAG_GENERATOR = new Generator<Boolean>() {
		@Override
		public Boolean invoke() {
			return Boolean.TRUE;
		}
	};

	protected final E _element;

	protected final ViewContext _context;

	protected final LocalizationAgent _localizationAgent;

	protected final AspectMap _aspects;

	private final ViewListenerMediator _viewListenerMediator;

	private final ValidationModel _validationModel;

	private final ChangeSupport<E> _changes;

	private final ViewReady _viewReady;

	/**
	 * Child views added by listenTo; visualize searches them to resolve the child identifier of a
	 * ChildViewValidationSource.
	 */
	private final List<ControllableView> _childViews;

	/**
	 * True only while load runs loadView; notifyModification drops events in that window, so
	 * filling the controls with stored values is not recorded as a user edit.
	 */
	private final AtomicBoolean _loading;

  /**
   * Starts false, so notifyModification discards every change until setEnabled(true) is called.
   */
  private boolean _enabled;

	/**
	 * Built lazily by getComponent; null means not constructed, which store, setEnabled and
	 * isConstructed check.
	 */
	private JComponent _component;

	protected AbstractSettingsView(final E element, final ViewContext context) {
		_element = element;
		_context = context;
		_localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
		_viewListenerMediator = new ViewListenerMediator();
		// The host reads _validationModel through the enclosing instance when it is called, so it
		// can be built before that field is assigned two lines below.
		final SettingsViewValidationHost validationHost = new SettingsViewValidationHost();
		final ValidationMediator validationMediator = new ValidationMediator(validationHost);
		_validationModel = new ValidationModel(validationMediator);
		_viewReady = new ViewReady();
		_childViews = new ArrayList<ControllableView>();
		_aspects = new AspectMap();
		// These aspects are what a parent view's listenTo looks up through getAspect on this view.
		_aspects.put(Modifiable.TYPE, new MediatingModifiable());
		_aspects.put(Validating.TYPE, validationMediator);
		_aspects.put(ViewReadyInterested.TYPE, _viewReady);
		_loading = new AtomicBoolean(false);
		_changes = new ChangeSupport<E>();
	}

	/**
	 * Returns a default view-ID, produced by
	 * {@link de.galbevo.firstspirit.agency.UIViewAgent#getIdentifier UIViewAgent#getIdentifier(UIViewAgent.Identity.PROPERTIES)}.
	 *
	 * @return the view-ID
	 * @see de.galbevo.firstspirit.agency.UIViewAgent
	 */
	@Override
	public View.Identifier getIdentifier() {
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.PROPERTIES);
	}

	/**
	 * Returns a default icon, which is a {@code null} reference.
	 *
	 * @return {@code null}
	 * @see de.galbevo.firstspirit.ui.views.View#getIcon()
	 */
	@Override
	public Icon getIcon() {
		return null;
	}

	/**
	 * Returns the String-representation of the view-ID as default.
	 *
	 * @return {@link #getIdentifier()}.{@link java.lang.Object#toString() toString()}
	 * @see View#getDisplayName()
	 * @see Object#toString()
	 */
	@Override
	public String getDisplayName() {
		return getIdentifier().toString();
	}

	/**
	 * Adds a view listener that will be notified of view-related events.
	 *
	 * @param viewListener the view-listener
	 */
	@Override
	public final void addViewListener(final ViewListener viewListener) {
		_viewListenerMediator.add(viewListener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAspect(final AspectType<T> aspectType) {
		return _aspects.get(aspectType);
	}

	/**
	 * Callback-method guaranteed to be executed before the load()-method will be called.
	 */
	@Override
	public final void onBeforeLoad() {
		;
	}

	/**
	 * Loads the view by delegating to {@link #loadView()}.
	 */
	@Override
	public final void load() {
		// Exceptions from loadView are only logged at debug level, so load does not throw them.
		// The finally block clears all changes, so the loaded values become the baseline even
		// after a failure. updateView then refreshes the GUI states.
		_loading.set(true);
		try {
			loadView();
		} catch (final Exception e) {
			Logging.logDebug("Failed loading view '" + getIdentifier() + "'. " + e.getMessage(), e, getClass());
		} finally {
			_changes.clear();
			_loading.set(false);
		}
		updateView();
	}

	/**
	 * Stores the view by delegating to {@link #storeView()} iff the component is constructed and modified.
	 */
	@Override
	public final void store() {
		// Nothing is written if the component was never built or no change is recorded. Changes
		// are cleared only after storeView returns, so isModified stays true if storeView throws.
		if (_component != null && isModified()) {
			storeView();
			_changes.clear();
		}
	}

	/**
	 * This implementation of the {@link de.galbevo.firstspirit.ui.views.View#requiresViewSetup() View}-interface
	 * always returns {@code true}.
	 *
	 * @return {@code true}
	 */
	@Override
	public boolean requiresViewSetup() {
		return true;
	}

  /**
   * Returns the enabled-state of this view.
   *
   * @return {@code true} if enabled, else {@code false}
   */
  protected final boolean isEnabled() {
    return _enabled;
  }

	/**
	 * Sets this view enabled or disabled. Disabled views are not modifiable.
	 *
	 * @param enable whether or not modification is allowed
	 */
  @Override
  public final void setEnabled(final boolean enable) {
    // Before construction only the flag is kept; getComponent calls setEnabled again after
    // createComponent, which then triggers updateView.
    _enabled = enable;
		if (_component != null) {
			updateView();
		}
  }

	/**
	 * Updates the view (GUI-state) for the current enabled-state by delegating to {@link #updateViewStates()}
	 * on the event dispatch thread.
	 */
	public final void updateView() {
		// updateViewStates is handed to EventDispatchThreadHelper as a Runnable rather than called
		// directly, so subclasses may touch Swing components in it.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateViewStates();
			}
		});
	}

	/**
	 * Returns true if any control of this view has been modified by the user; false otherwise. This implementation
	 * checks whether the change-list is empty.
	 *
	 * @return {@code true} if any element of this view is modified, else {@code false}
	 */
	@Override
	public final boolean isModified() {
		// The change map is emptied by load and store, so this is false right after either.
		return !_changes.getChanges(_element).isEmpty();
	}

	/**
	 * Returns true if the element specified by the given identifier has been modified by the user; else false.
	 *
	 * @param sourceId the source ID
	 *
	 * @return {@code true} if element given is modified, else {@code false}.
	 */
	@Override
	public final boolean isModified(Object sourceId) {
		// Keys are the source IDs passed to notifyModification; for a child view added via
		// listenTo the key is that child's View.Identifier.
		return _changes.getChanges(_element).containsKey(sourceId);
	}

	/**
	 * For a child source, the child's own Validating aspect reveals the inner source, and then the
	 * child's whole component is revealed here. Other IDs are looked up among the registered
	 * validation components; unknown IDs do nothing.
	 */
	private void visualize(final Object sourceId) {
		if (sourceId instanceof ChildViewValidationSource) {
			final ChildViewValidationSource childViewValidationSource = (ChildViewValidationSource) sourceId;
			final View childView = childViewValidationSource.identifier.identify(_childViews);
			if (childView != null) {
				final Validating validating = childView.getAspect(Validating.TYPE);
				if (validating != null) {
					validating.visualize(childViewValidationSource.sourceId);
					visualize(childView.getComponent());
				}
			}
		} else {
			final JComponent component = _validationModel.getComponent(sourceId);
			if (component != null) {
				visualize(component);
			}
		}
	}

	/**
	 * bounds.y collects offsets while walking up to _component; if the root itself is a scroll
	 * pane, it is scrolled to that sum.
	 */
	private void visualize(final JComponent component) {
		final Rectangle bounds = new Rectangle();
		visualize(component, bounds);
		if (_component instanceof JScrollPane) {
			scroll((JScrollPane) _component, bounds.y);
		}
	}

	/**
	 * At each level, a tabbed-pane parent gets this tab selected and a scroll-pane parent is
	 * scrolled to the component's y. The component's y is added, and the walk continues, only
	 * while the parent is not _component. Example: a field at y=40 in a panel at y=200 whose
	 * parent is _component gives bounds.y=40, because the panel's own offset is not added.
	 */
	private void visualize(final JComponent component, final Rectangle bounds) {
		final Container parent = component.getParent();
		if (parent instanceof JTabbedPane) {
			((JTabbedPane) parent).setSelectedComponent(component);
		} else if (parent instanceof JScrollPane) {
			scroll((JScrollPane) parent, component.getLocation().y);
		}
		if (parent instanceof JComponent && !parent.equals(_component)) {
			bounds.y += component.getY();
			visualize((JComponent) parent, bounds);
		}
	}

	private static void scroll(final JScrollPane pane, final int absoluteY) {
		final Point startPoint = pane.getViewport().getViewPosition();
		final Rectangle innerBounds = pane.getViewport().getViewRect();
		final int targetY = startPoint.y + absoluteY;
		// Scrolls only if the target is outside the visible rectangle or closer than 60 pixels to
		// its bottom. Example: view position y=100 with visible rows 100 to 400; absoluteY=50
		// gives targetY=150, which is inside and 250 from the bottom, so nothing moves.
		// absoluteY=280 gives targetY=380, which is 20 from the bottom, so y=380 becomes the new
		// top; x is kept.
		if (targetY > innerBounds.getMaxY() || targetY < innerBounds.getMinY() || innerBounds.getMaxY() - targetY < 60) {
			pane.getViewport().setViewPosition(new Point(startPoint.x, targetY));
		}
	}

	/**
	 * Constructs the view component by delegating to {@link #createComponent(TransferHost)}
	 * supplying a definite TransferHost-implementation.
	 *
	 * @return the constructed component
	 * @see #createComponent(TransferHost)
	 */
	@Override
	public final JComponent getComponent() {
		if (_component == null) {
			final DefaultTransferHost transferHost = new DefaultTransferHost(_context);
			// The transfer host is installed only after the component exists. The enabled state is
			// reapplied, and view listeners hear of construction once, on the first call only.
			_component = createComponent(transferHost);
			transferHost.install();

			setEnabled(_enabled);

			_viewListenerMediator.onViewConstruction();
		}
		return _component;
	}

	/**
	 * Returns whether or not this view is constructed.
	 *
	 * @return {@code true} if its component is constructed, else {@code false}.
	 */
	protected final boolean isConstructed() {
		return _component != null;
	}

	/**
	 * Invoked when the view component is constructed.
	 *
	 * @param transferHost the transfer-host, installed after the component has been created
	 */
	protected abstract JComponent createComponent(final TransferHost transferHost);

	protected abstract void loadView();

	/**
	 * Lets subclasses skip side effects of their own listeners while loadView fills the controls.
	 */
	protected final boolean isLoading() {
		return _loading.get();
	}

	protected abstract void storeView();

	/**
	 * Updates the view's GUI-state for the current enabled-state. Implement to govern enabled-state.
	 *
	 * @see #setEnabled(boolean)
	 */
	protected abstract void updateViewStates();

	/**
	 * On each document change the text is compared with the generator's value, read again per
	 * event; a null initial value counts as an empty string.
	 */
	protected final void registerModificationSource(final JTextComponent component, final String id, final Generator<String> initialValueGenerator) {
		component.getDocument().addDocumentListener(new ModificationDocumentListener(component, id, initialValueGenerator));
	}

	/**
	 * On each item event the current selection is compared with the generator's value.
	 */
	protected final void registerModificationSource(final JToggleButton toggleButton, final String id, final Generator<Object> initialValueGenerator) {
		toggleButton.addItemListener(new ModificationItemListener(toggleButton, id, initialValueGenerator));
	}
	
	/**
	 * On each document change the field's current value is compared with the generator's value.
	 */
	protected final <T> void registerModificationSource(final RenderableField<T> field, final String id, final Generator<T> initialValueGenerator) {
		field.getDocument().addDocumentListener(new RenderableFieldModificationListener<T>(field, id, initialValueGenerator));
	}

	/**
	 * A tree model has no single value, so the flag from the generator is compared against false;
	 * a null generator falls back to always reporting a modification.
	 */
	protected final void registerModificationSource(TreeModel treeModel, String id, Generator<Boolean> modificationFlagGenerator) {
		final Generator<Boolean> generator = modificationFlagGenerator != null ? modificationFlagGenerator : DEFAULT_MODIFICATION_FLAG_GENERATOR;
		treeModel.addTreeModelListener(new TreeModelModificationListener(id, generator));
	}

	protected final void registerValidationSource(JComponent component, String sourceId) {
		// Registering sets the source's state to OK, replacing any earlier state, and also sets
		// the component's GUI test name to the same ID.
		_validationModel.register(sourceId, component);
    GuiUtil.setGuiTestName(component, sourceId);
	}

	/**
	 * The child's modification is recorded under its identifier, with the child's isModified as
	 * current value and false as initial value. Its validation sources are wrapped in
	 * ChildViewValidationSource so IDs from different children cannot collide.
	 */
	protected final void listenTo(final ControllableView view) {
		_childViews.add(view);
		final Modifiable modifiable = view.getAspect(Modifiable.TYPE);
		if (modifiable != null) {
			modifiable.addModificationListener(new SignalListener() {
				@Override
				public void onEvent() {
					final boolean modified = Objects.requireNonNull(view.getAspect(Modifiable.TYPE)).isModified();
					notifyModification(view.getIdentifier(), modified, false);
				}
			});
		}
		final Validating validating = view.getAspect(Validating.TYPE);
		if (validating != null) {
			validating.addValidationListener(new SignalListener() {
				@Override
				public void onEvent() {
					final Validating validating = Objects.requireNonNull(view.getAspect(Validating.TYPE));
					// Every source of the child is reported again on each signal; ValidationModel
					// ignores those whose state did not change.
					for (final Object sourceId : validating.getSources()) {
						final ChildViewValidationSource validationSource = new ChildViewValidationSource();
						validationSource.identifier = view.getIdentifier();
						validationSource.sourceId = sourceId;
						notifyValidation(validationSource, validating.getValidationState(sourceId), validating.getValidationMessage(sourceId));
					}
				}
			});
		}
	}

	public final <T> void notifyModification(final Object sourceId, final T currentValue, final T initialValue) {
		// Events are dropped while the view is disabled or loading, so they never reach the change
		// list.
		if (_enabled && !isLoading()) {
			_changes.update(_element, sourceId, currentValue, initialValue);
		}
	}

	protected final void notifyValidation(final Object sourceId, final ValueState validationState, final String validationMessage) {
		_validationModel.onValidation(sourceId, validationState, validationMessage);
	}

	/**
	 * Returns if the view is ready, in other words if {@link ViewReadyInterested#onReady()} has been invoked already.
	 *
	 * @return {@code true} if this view is ready, else {@code false}.
	 */
	protected final boolean isReady() {
		return _viewReady.get();
	}

	/**
	 * Runs the runnable at once if this view is ready; otherwise queues it until the view becomes ready
	 * and constructs the view component.
	 *
	 * @param runnable the runnable to queue
	 *
	 * @see #isConstructed()
	 * @see #getComponent()
	 */
	protected final void invokeWhenReady(final Runnable runnable) {
		// queue returns true only when the runnable was deferred; in that case the component is
		// built as well.
		if (_viewReady.queue(runnable)) {
			getComponent();
		}
	}

	protected String getMessageForState(final ValueState state) {
		// WARN gets a localized settings-violation text; every other state uses the general
		// ValueStates message.
		if (state == ValueState.WARN) {
			return _localizationAgent.getMessage("fs-resource.fs.client.gui.settings_violations");
		}
		return ValueStates.getMessageForState(state, _context);
	}

	/**
	 * Borderless and non-opaque, including the viewport, so the background of the enclosing view
	 * shows through.
	 */
	protected static JComponent wrapInScrollpane(final Component component) {
		final WheelingScrollPane scrollpane = new WheelingScrollPane(component);
		scrollpane.setBorder(BorderFactory.createEmptyBorder());
		scrollpane.setOpaque(false);
		scrollpane.getViewport().setOpaque(false);
		return scrollpane;
	}

	/**
	 * Insert and remove events are routed to changedUpdate, so subclasses handle all three
	 * document events in one method.
	 */
	private static abstract class DocumentAdapter implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
	}

	private class ModificationDocumentListener extends DocumentAdapter {
		private final JTextComponent _source;
		private final String _identifier;
		private final Generator<String> _generator;

		ModificationDocumentListener(final JTextComponent source, final String identifier, final Generator<String> generator) {
			_source = source;
			_identifier = identifier;
			_generator = generator;
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			final String initialValue = _generator.invoke();
			notifyModification(_identifier, _source.getText(), initialValue != null ? initialValue : "");
		}
	}

	private class RenderableFieldModificationListener<T> extends DocumentAdapter {
		private final RenderableField<T> _source;
		private final String _identifier;
		private final Generator<T> _generator;

		RenderableFieldModificationListener(final RenderableField<T> source, final String identifier, final Generator<T> generator) {
			_source = source;
			_identifier = identifier;
			_generator = generator;
		}

		@Override
		public void changedUpdate(final DocumentEvent e) {
			notifyModification(_identifier, _source.getValue(), _generator.invoke());
		}
	}

	private class ModificationItemListener implements ItemListener {
    private final JToggleButton _toggleButton;
    private final String _identifier;
		private final Generator<Object> _generator;

		ModificationItemListener(final JToggleButton toggleButton, final String identifier, final Generator<Object> initialValueGenerator) {
      _toggleButton = toggleButton;
      _identifier = identifier;
      _generator = initialValueGenerator;
    }

		@Override
		public void itemStateChanged(ItemEvent e) {
      notifyModification(_identifier, _toggleButton.isSelected(), _generator.invoke());
    }
  }

	/**
	 * The Modifiable aspect; its listeners are attached directly to the change support, so they
	 * are signalled by its updates, including clears.
	 */
	private class MediatingModifiable implements Modifiable {
		@Override
		public boolean isModified() {
			return AbstractSettingsView.this.isModified();
		}

		@Override
		public void addModificationListener(final SignalListener modificationListener) {
			_changes.addListener(modificationListener);
		}

		@Override
		public void removeModificationListener(final SignalListener modificationListener) {
			_changes.removeListener(modificationListener);
		}
	}

	/**
	 * Each of the four tree events reports the generator's flag against false under the same ID.
	 */
	private class TreeModelModificationListener implements TreeModelListener {
		private final String _identifier;
		private final Generator<Boolean> _generator;

		TreeModelModificationListener(final String identifier, final Generator<Boolean> generator) {
			_identifier = identifier;
			_generator = generator;
		}

		@Override
		public void treeNodesChanged(final TreeModelEvent e) {
			notifyModification(_identifier, _generator.invoke(), false);
		}

		@Override
		public void treeNodesInserted(final TreeModelEvent e) {
			notifyModification(_identifier, _generator.invoke(), false);
		}

		@Override
		public void treeNodesRemoved(final TreeModelEvent e) {
			notifyModification(_identifier, _generator.invoke(), false);
		}

		@Override
		public void treeStructureChanged(final TreeModelEvent e) {
			notifyModification(_identifier, _generator.invoke(), false);
		}
	}

	/**
	 * Holds runnables until onReady. Once ready, queue runs a runnable at once and returns false.
	 * onReady runs queued runnables in insertion order and removes each after it has run, so a
	 * second onReady call finds nothing left.
	 */
	private static class ViewReady implements ViewReadyInterested {
		private List<Runnable> _readyQueue;
		private boolean _ready;

		public boolean queue(final Runnable runnable) {
			if (_ready) {
				runnable.run();
				return false;
			} else {
				if (_readyQueue == null) {
					_readyQueue = new LinkedList<Runnable>();
				}
				_readyQueue.add(runnable);
				return true;
			}
		}

		public boolean get() {
			return _ready;
		}

		// --------------------------------------------------------------------------------------------------------------------------------------------
		// ViewReadyInterested-implementation
		// --------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public void onReady() {
			_ready = true;
			if (_readyQueue != null) {
				final Iterator<Runnable> iterator = _readyQueue.iterator();
				while (iterator.hasNext()) {
					final Runnable runnable = iterator.next();
					runnable.run();
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Three maps keyed by source ID: component, state and message. Both register and onValidation
	 * add to the states, so getSources covers registered and merely reported IDs alike.
	 */
	private static class ValidationModel implements MultiSourceValidationAware {
		private final Map<Object, JComponent> _sources;
		private final Map<Object, ValueState> _states;
		private final Map<Object, String> _messages;
		private final ValidationMediator _mediator;

		ValidationModel(ValidationMediator mediator) {
			_sources = new HashMap<Object, JComponent>();
			_states = new HashMap<Object, ValueState>();
			_messages = new HashMap<Object, String>();
			_mediator = mediator;
		}

		public void register(Object sourceId, JComponent component) {
			_sources.put(sourceId, component);
			_states.put(sourceId, ValueState.OK);
		}

		public void onValidation(Object sourceId, ValueState state, String message) {
			final ValueState oldState = _states.put(sourceId, state);
			// Only a change of state stores or removes the message and notifies the mediator. A
			// repeated state with a new message is ignored, and a null or empty message removes
			// the stored one.
			if (state != oldState) {
				if (message != null && !message.isEmpty()) {
					_messages.put(sourceId, message);
				} else {
					_messages.remove(sourceId);
				}
				_mediator.onValidation(this);
			}
		}

		// ------------------------------------------------------------------------------------------------------------------------------------------------
		// MultiSourceValidationAware-implementation
		// ------------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public Set<?> getSources() {
			// Read-only view of the live key set, so it reflects later registrations.
			return Collections.unmodifiableSet(_states.keySet());
		}

		@Override
		public ValueState getValidationState() {
			// Merges all source states into one through ValueState.getMostImportant.
			return ValueState.getMostImportant(_states.values());
		}

		@Override
		public ValueState getValidationState(Object sourceId) {
			return _states.get(sourceId);
		}

		// -------------------------------------------------------------------------------------------------------------
		// Internals
		// -------------------------------------------------------------------------------------------------------------

		public JComponent getComponent(final Object sourceId) {
			return _sources.get(sourceId);
		}

		public String getMessage(final Object sourceId) {
			return _messages.get(sourceId);
		}
	}

	/**
	 * Adapts the validation model and message lookup to the mediator; visualize requests are
	 * posted to the event dispatch thread.
	 */
	private class SettingsViewValidationHost extends ValidationMediator.HostAdapter {

		@Override
		public Set<?> getSources() {
			return _validationModel.getSources();
		}

		@Override
		public ValueState getValidationState() {
			return _validationModel.getValidationState();
		}

		@Override
		public ValueState getValidationState(final Object sourceId) {
			return _validationModel.getValidationState(sourceId);
		}

		@Override
		public String getValidationMessage(final Object sourceId) {
			return _validationModel.getMessage(sourceId);
		}

		@Override
		public String getMessageForState(final ValueState state) {
			return AbstractSettingsView.this.getMessageForState(state);
		}

		@Override
		public void visualize(final Object sourceId) {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
          AbstractSettingsView.this.visualize(sourceId);
				}
			});
		}
	}

	/**
	 * Equality and hash use both the child identifier and the inner source ID, so repeated reports
	 * from the same child source hit the same entry in ValidationModel.
	 */
	private static class ChildViewValidationSource {
		private View.Identifier identifier;
		private Object sourceId;

		@Override
		public boolean equals(final Object o) {
			if (!(o instanceof ChildViewValidationSource)) {
				return false;
			}
			final ChildViewValidationSource other = (ChildViewValidationSource) o;
			return Objects.equals(identifier, other.identifier) && Objects.equals(sourceId, other.sourceId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(identifier, sourceId);
		}
	}
}
