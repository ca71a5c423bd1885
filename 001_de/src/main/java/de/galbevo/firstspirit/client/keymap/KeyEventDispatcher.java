package de.galbevo.firstspirit.client.keymap;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.action.ActionManager.ActionScope;
import de.galbevo.firstspirit.client.action.ActionManagerImpl;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.tree.FSTree;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.gui.ShortcutTextField;
import de.galbevo.firstspirit.report.tracking.HitBuilders;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.ui.common.swing.KeyStrokeField;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

public final class KeyEventDispatcher implements ModelChangeListener
{
	private static final Class<?> LOGGER = KeyEventDispatcher.class;

	private enum KeyProcessingState {
		/**
		 * the state when no keystroke was "seen" yet.
		 */
		INIT,
		/**
		 * State that cares for the events following a processed keystroke, which are
		 * consumed as well.
		 */
		PROCESSED;
	}

	private boolean _pressedWasProcessed;
	private KeyProcessingState _state = KeyProcessingState.INIT;
	private final KeyProcessorContext _context = new KeyProcessorContext();
	private KeymapManager _keymapManager;
	private static final String JCOMPONENT_ACTION_STANDIN = "javax.swing.JComponent$ActionStandin";
	private static final String NO_DEFAULT_QUEUE_DISPATCH = "no-default-dispatch";
	private ModelChangeDispatcher _dispatcher;
	private int _sizeOfTreeSelection;
	private ActionProcessor _actionProcessor;
	private static final String COM_TEAMDEV_JXBROWSER_CHROMIUM_SWING_INTERNAL_LIGHTWEIGHTWIDGET = "com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget";

	public boolean isPressedWasProcessed()
	{
		return _pressedWasProcessed;
	}

	public KeyProcessingState getState()
	{
		return _state;
	}

	public void setPressedWasProcessed( final boolean pressedWasProcessed )
	{
		_pressedWasProcessed = pressedWasProcessed;
	}

	public void setState( final KeyProcessingState state )
	{
		_state = state;
	}

	/**
	 * Dispatches a {@link KeyEvent}.
	 * States and preconditions resulting into specific behaviour are described inline.
	 *
	 * @param e
	 *           The current {@link KeyEvent}.
	 * @return {@code true} if a consumer was found.
	 */
	public boolean dispatchKeyEvent( final KeyEvent e )
	{
		if ( e.isConsumed() )
		{
			return false;
		}

		// Menu-shortcut combinations without a character are left to the default dispatch. Both
		// sides use old-style modifier masks.
		if ( Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() == e.getModifiers()
			&& e.getKeyChar() == KeyEvent.CHAR_UNDEFINED )
		{
			return false;
		}

		// Registration is retried on every event until the ActionProcessor lookup succeeds. Until
		// then no selection changes arrive and the tree selection size stays 0, so the TREE scope
		// is never chosen.
		if (_actionProcessor == null) {
			tryRegisterAtActionProcessor();
		}

		final KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		final Component focusOwner = focusManager.getFocusOwner();

		// checks for browser implementations
		if ( focusOwner != null && COM_TEAMDEV_JXBROWSER_CHROMIUM_SWING_INTERNAL_LIGHTWEIGHTWIDGET.equals( focusOwner.getClass().getName() ) )
		{
			// browser implementations deal with events by themselves
			return false;
		}

		// checks for shortcut input fields
		if ( focusOwner instanceof ShortcutTextField || focusOwner instanceof KeyStrokeField )
		{
			// dispatch to focus owner
			return false;
		}

		final MenuSelectionManager menuSelectionManager = MenuSelectionManager.defaultManager();
		final MenuElement[] selectedPath = menuSelectionManager.getSelectedPath();

		// check if we have an actual popup
		// ignore this for combo box popups
		if ( selectedPath.length > 0 && !( selectedPath[ 0 ] instanceof ComboPopup ) )
		{
			// don't dispatch to menu handlers during keyboard navigation
			setState( KeyProcessingState.PROCESSED );
			setPressedWasProcessed( true );

			// dispatch to focus owner
			return false;
		}

		// determine multiple paths
		// path I
		final Window focusedWindow = focusManager.getFocusedWindow();
		// check if focused window is modal
		final boolean isModalContext = focusedWindow != null && MouseEventDispatcher.isModalContext( focusedWindow );

		// TREE scope requires the focus owner to be exactly FSTree (not a subclass) with a
		// non-empty tree selection. In that case the event goes straight to the tree and the state
		// machine is reset.
		_context.setActionScope( focusOwner != null && focusOwner.getClass().equals( FSTree.class ) && getSizeOfTreeSelection() > 0 ?
			ActionScope.TREE : ActionScope.GLOBAL );
		_context.setFocusOwner( focusOwner );
		_context.setModalContext( isModalContext );
		_context.setInputEvent( e );
		// path II
		if ( ActionScope.TREE == _context.getActionScope() && getSizeOfTreeSelection() > 0 )
		{
			if (focusOwner != null) {
				focusOwner.dispatchEvent( e );
				setState( KeyProcessingState.INIT );
				setPressedWasProcessed( false );
			}
			return true;
		}
		else
		{
			// path III
			if ( getState() == KeyProcessingState.INIT )
			{
				return inInitState();
			}
			// path IV
			else if ( getState() == KeyProcessingState.PROCESSED )
			{
				return inProcessedState();
			}
			else
			{
				throw new IllegalStateException( "state = " + getState() );
			}
		}
	}

	/**
	 * Dispatches all {@link KeyEvent} while in {@link KeyProcessingState#PROCESSED} state. The
	 * {@link KeyEvent#KEY_TYPED} following a processed key and the release of ALT are consumed;
	 * any other event causes a transition to {@link KeyProcessingState#INIT}.
	 * @return {@code true} if a consumer for the {@link KeyEvent} was found.
	 */
	private boolean inProcessedState()
	{
		final KeyEvent e = _context.getInputEvent();
		// consume the KEY_TYPED of the formerly processed key
		if ( KeyEvent.KEY_TYPED == e.getID() && isPressedWasProcessed() )
		{
			// return always true to consume this event as well
			return true;
		}

		if ( KeyEvent.KEY_RELEASED == e.getID() && KeyEvent.VK_ALT == e.getKeyCode()
			&& isPressedWasProcessed() )
		{
			// the release of ALT after a processed key is consumed as well
			return true;
		}

		/*
		 * for any other event the state is set back to INIT and
		 * the event is evaluated again.
		 */
		setState( KeyProcessingState.INIT );
		setPressedWasProcessed( false );
		return inInitState();
	}

	/**
	 * Dispatches a {@link KeyEvent} and determines whether a consumer for it was found and
	 * the current state can transition to {@link KeyProcessingState#PROCESSED}.
	 * The dispatched event is consumed if an action was processed.
	 * @return {@code true} if an action was processed.
	 */
	private boolean inInitState()
	{
		if (getKeymapManager() == null) {
			return false;
		}

		final Component focusOwner = _context.getFocusOwner();
		final boolean isModalContext = _context.isModalContext();
		final KeyEvent e = _context.getInputEvent();
		final KeyStroke originalKeyStroke = KeyStroke.getKeyStrokeForEvent( e );

		/*
		 * Special mac handling: prevent execution of actions bound to ALT keystrokes
		 * that are mnemonics in the current window, like Alt+B, Opt+Z, etc.
		 */
		if ( OsUtil.isAnyMac() && e.getModifiersEx() == InputEvent.ALT_DOWN_MASK && //
			( ( KeyEvent.KEY_PRESSED == e.getID() && hasMnemonicInWindow( focusOwner, e.getKeyCode() ) ) || //
				KeyEvent.KEY_TYPED == e.getID() && hasMnemonicInWindow( focusOwner, e.getKeyChar() ) ) )
		{
			// PROCESSED with the pressed flag set makes inProcessedState swallow the matching
			// typed event and the ALT release.
			setPressedWasProcessed( true );
			setState( KeyProcessingState.PROCESSED );
			// return false to do not consume this pressed ALT key here, but for typed as well
			return false;
		}

		// path I
		updateProcessingContext( focusOwner, new KeyboardShortcut( originalKeyStroke ), isModalContext );
		if ( _context.getActions().isEmpty() )
		{
			_context.clear();
			return false;
		}
		else
		{
			final boolean processed = processAction( _context );
			if ( processed )
			{
				setPressedWasProcessed( true );
				setState( KeyProcessingState.PROCESSED );
			}
			return processed;
		}
	}

	/**
	 * Processes the {@link Action} objects of the given context and invokes the first enabled handler.
	 * Stops at a "no-default-dispatch" entry and reports the event as consumed.
	 * @param context The context holding the actions and the original input event.
	 * @return {@code true} if event was consumed, {@code false} otherwise.
	 */
	private static boolean processAction( final KeyProcessorContext context )
	{
		Map<Action, javax.swing.Action> actionList = context.getActions();

		final KeyEvent keyEvent = context.getInputEvent();
		Object sender = keyEvent.getSource();
		int modifiers = keyEvent.getModifiersEx();
		long when = keyEvent.getWhen();

		for ( Map.Entry<Action, javax.swing.Action> entry : actionList.entrySet() )
		{
			javax.swing.Action action = entry.getValue();
			Action keymapAction = entry.getKey();

			// Standin entries stand for the component's own Swing binding. Returning false leaves
			// the event unconsumed so the regular dispatch runs that binding instead of this
			// class.
			if ( JCOMPONENT_ACTION_STANDIN.equals( keymapAction.getId() ) )
			{
				return false;
			}
			// Returns true without running anything or consuming the event, so the stroke is
			// reported as handled and reaches no handler.
			if ( NO_DEFAULT_QUEUE_DISPATCH.equals( keymapAction.getId() ) )
			{
				return true;
			}

			String command;

			if (action == null) {
				continue;
			}

			// A disabled action ends the search with the event unconsumed; later entries are not
			// tried.
			if (!action.isEnabled())
			{
				// Don't search further for action from context scope below
				return false;
			}

			// This derives the command the same way Swing's key-binding dispatch does. An explicit
			// ACTION_COMMAND_KEY wins. A standin or a key without a character gets null. Otherwise
			// the typed character is used, so typing 'a' gives the command "a".
			final Object actionCommandKey = action.getValue( javax.swing.Action.ACTION_COMMAND_KEY );
			final boolean isStandin = null == actionCommandKey &&
					JCOMPONENT_ACTION_STANDIN.equals( action.getClass().getName() );

			if (actionCommandKey != null) {
				command = actionCommandKey.toString();
			}
			else if ( isStandin || KeyEvent.CHAR_UNDEFINED == keyEvent.getKeyChar() )
			{
				command = null;
			}
			else {
				command = String.valueOf( keyEvent.getKeyChar() );
			}

			// The event is consumed before the action runs, so it counts as handled even if
			// actionPerformed throws.
			keyEvent.consume();
			action.actionPerformed( new ActionEvent( sender, ActionEvent.ACTION_PERFORMED, command, when, modifiers ) );

			trackKeyStroke( context, action );

			context.clear();
			// One was found
			// Don't search further for action from context scope below
			return true;
		}

		context.clear();
		// Nothing was found
		// Don't search further for action from context scope below
		return false;
	}

	private static void trackKeyStroke( final KeyProcessorContext context, final javax.swing.Action action )
	{
		try
		{
			// A missing name gives the text "null". The UUID is derived from the name bytes in the
			// platform charset, so the same name always gives the same UUID.
			final String name = String.valueOf( action.getValue( javax.swing.Action.NAME ) );
			final UUID uuid = UUID.nameUUIDFromBytes( name.getBytes() );
			new HitBuilders.EventBuilder().setUUID( uuid )
				.setAction( name )
				.setLabel( name )
				.setCategory( HitCategory.SA.name() )
				.setScreenName( context.getFocusOwner() != null ?
					context.getFocusOwner().getClass().getSimpleName() :
					"KeyEvent" )
				.setValue( KeyboardShortcut.class.getSimpleName() )
				.build().track( GuiHostDelegatingSpecialistsBroker.from( LookUp.getNotNull( GuiHost.class ) ) );
		}
		catch ( final Throwable e )
		{
			Logging.logDebug( "Error Tracking!", e, LOGGER );
		}
	}

	/**
	 * Searches for actions assigned to the given {@link KeyboardShortcut}, starting at the given component and
	 * walking up the component hierarchy. The search stops at a component whose own bindings process the shortcut
	 * or at a showing component with a matching action that owns or contains the focus. Otherwise the global
	 * keymap is searched as well.
	 *
	 * @param component The component to start with.
	 * @param keyboardShortcut The currently pressed {@link KeyboardShortcut}.
	 * @param isModalContext Whether the focused window is modal.
	 * @return The updated processing context.
	 */
	public KeyProcessorContext updateProcessingContext( final Component component, final KeyboardShortcut keyboardShortcut,
		final boolean isModalContext )
	{
		Component c = component;
		// Found component and actions are reset here; clear() does not reset the action map.
		_context.setFoundComponent( null );
		final Keymap keymap = getKeymapManager().getKeymap();
		_context.getActions().clear();
		// Search upwards
		for ( ; c != null; c = c.getParent() )
		{
			if ( c instanceof JComponent && hasProcessedComponentBindings( c, keyboardShortcut ) )
			{
				return _context;
			}
			if ( !( c instanceof JComponent ) )
			{
				continue;
			}

			final Map<Action, javax.swing.Action> listOfActions = //
				( Map<Action, javax.swing.Action> ) ( ( JComponent ) c ).getClientProperty( "Action.KEYMAP_ACTIONS" );
			if ( null == listOfActions )
			{
				continue;
			}

			for ( final Map.Entry<Action, javax.swing.Action> entry : listOfActions.entrySet() )
			{
				final Action action = entry.getKey();
				final javax.swing.Action swingAction = entry.getValue();

				if ( null == keymap.getShortcut( action.getId(), keyboardShortcut, KeyboardShortcut.class ) )
				{
					continue;
				}
				if ( isModalContext && !swingAction.isEnabled() )
				{
					continue;
				}

				addContextAction( action, swingAction );

				_context.setFoundComponent( ( JComponent ) c );
				// component has focus, no need to search upwards
				if ( c.isShowing() && ( c.isFocusOwner() || hasFocusOwningChild( ( Container ) c ) ) )
				{
					return _context;
				}
				break;
			}
		}
		// Search in Global Keymap
		searchGlobalKeymap( keyboardShortcut, isModalContext, keymap );
		return _context;
	}

	/**
	 * Determines whether this container contains the current managed focus owner.
	 *
	 * @param parent
	 *           The container to be checked.
	 * @return {@code true} if the container contains the current focus owner somewhere within its downstream component
	 *         hierarchy.
	 */
	private static boolean hasFocusOwningChild( final Container parent )
	{
		final KeyboardFocusManager instance = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		final Component focusOwner = instance.getFocusOwner();
		if ( null != focusOwner )
		{
			for ( Component parentContainer = focusOwner; null != parentContainer; parentContainer = parentContainer
				.getParent() )
			{
				if ( parentContainer == parent )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the component's own bindings (text keymap, input maps or key listeners) process the
	 * given shortcut.
	 *
	 * @param component
	 *           the component to be checked.
	 * @param keyboardShortcut
	 *           the currently pressed shortcut.
	 * @return {@code true} if the component's bindings processed the shortcut.
	 */
	private boolean hasProcessedComponentBindings( final Component component,
		final KeyboardShortcut keyboardShortcut )
	{
		// Returning false here and in the next check does not claim the stroke, so the upward
		// search goes on to the parents and the global keymap. The second check also matches CTRL
		// alone, so either modifier lets TAB fall through to focus traversal.
		if ( keyboardShortcut.getKeyCode() == KeyEvent.VK_TAB && ( InputEvent.CTRL_DOWN_MASK & keyboardShortcut.getModifiers() ) > 0 )
		{
			// leave CTRL + TAB to the default handling
			return false;
		}

		if ( keyboardShortcut.getKeyCode() == KeyEvent.VK_TAB &&
			( ( InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK ) & keyboardShortcut.getModifiers() ) > 0 )
		{
			// leave SHIFT + TAB to the default handling as well
			return false;
		}

		if ( shouldProcessComponentBindings( component ) )
		{
			if ( component instanceof JTextComponent )
			{
				if ( keyboardShortcut.getKeyCode() == KeyEvent.VK_H && ( InputEvent.CTRL_DOWN_MASK & keyboardShortcut.getModifiers() ) > 0 )
				{
					// prevent the default dispatch of CTRL + H in text components
					addContextAction( Action.emptyAction( NO_DEFAULT_QUEUE_DISPATCH ), null );
					return false;
				}

				return processKeymap( ( JTextComponent ) component, keyboardShortcut ) || //
					( ( JTextComponent ) component ).isEditable() && processInputMap( component, keyboardShortcut );
			}
			else
			{
				return processInputMap( component, keyboardShortcut ) || //
					processKeyListeners( keyboardShortcut, component );
			}
		}
		else
		{
			return false;
		}
	}

	private boolean processKeyListeners( final KeyboardShortcut keyboardShortcut, final Component component )
	{
		final KeyListener[] keyListeners = component.getKeyListeners();
		if ( null != keyListeners && keyListeners.length > 0 )
		{
			final Pair<Action, javax.swing.Action> hasGlobalActionBinding =
					findGlobalAction( keyboardShortcut, _context.isModalContext(), getKeymapManager().getKeymap() );
			// Key listeners get the event only when a global action is bound to the stroke. The
			// component then counts as handling it only if a listener consumed the event.
			if ( hasGlobalActionBinding == null )
			{
				return false;
			}
			else
			{
				final KeyEvent keyEvent = _context.getInputEvent();
				component.dispatchEvent( keyEvent );
				if ( keyEvent.isConsumed() )
				{
					return true;
				}
			}
		}
		return false;
	}

	private static boolean shouldProcessComponentBindings( final Component component )
	{
		// Component bindings apply only to enabled components that own or contain the focus.
		return ( component.isFocusOwner() || component instanceof Container &&
			hasFocusOwningChild( ( Container ) component ) ) && component.isEnabled();
	}

	private void searchGlobalKeymap( final KeyboardShortcut keyboardShortcut, final boolean isModalContext,
		final Keymap keymap )
	{
		final Pair<Action, javax.swing.Action> globalAction = findGlobalAction( keyboardShortcut, isModalContext, keymap );
		if ( globalAction != null )
		{
			addContextAction( globalAction.getKey(), globalAction.getValue() );
		}
	}

	private Pair<Action, javax.swing.Action> findGlobalAction( final KeyboardShortcut keyboardShortcut,
		final boolean isModalContext, final Keymap keymap )
	{
		final List<String> listOfActionIds = keymap.getActionIds( keyboardShortcut, ActionScope.GLOBAL, ActionScope.CONTEXT,
			ActionScope.TREE, ActionScope.MODAL );
		for ( final String actionId : listOfActionIds )
		{
			final Action action = keymap.getAction( actionId );
			final ShortcutSet<Shortcut> shortcutSet = action.getShortcutSet();
			for ( Shortcut candidate : shortcutSet )
			{
				if ( candidate.isKeyboardShortcut() )
				{
					final ActionManager actionManager = getActionManager();
					if ( keymap.getShortcut( action.getId(), keyboardShortcut, KeyboardShortcut.class ) != null &&
						actionManager != null )
					{
						final ActionScope actionScope = _context.getActionScope();
						javax.swing.Action swingAction = null;
						// The action is looked up in the scope chosen for this event (TREE or
						// GLOBAL). After clear() the scope is null and no global action is found.
						if ( actionScope != null )
						{
							swingAction = actionManager.getAction( actionScope, actionId );
						}
						if ( swingAction != null )
						{
							// In a modal context only actions that declare the MODAL scope
							// qualify; others are skipped even when the ActionManager has them.
							if ( isModalContext && !action.getScopes().contains( ActionScope.MODAL ) )
							{
								continue;
							}

							return Pair.create( action, swingAction );
						}
						//else action not found: next one
					}
				}
			}
		}

		return null;
	}

	private void addContextAction( final Action action, final javax.swing.Action swingAction )
	{
		// The first entry for an action wins. An action found on a component is therefore not
		// replaced by the same action found later in the global keymap.
		if ( !_context.getActions().containsKey( action ) )
		{
			_context.addAction( action, swingAction );
		}
	}

	@findbugs.SuppressWarnings( "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE" )
	private boolean processKeymap( final JTextComponent textComponent, final KeyboardShortcut keyboardShortcut )
	{
		final KeyStroke keyStroke = ( KeyStroke ) keyboardShortcut.getKeystroke();
		javax.swing.text.Keymap keymap;
		for ( keymap = textComponent.getKeymap();
			  null != keymap;
			  keymap = keymap.getResolveParent () ) {
			if (keymap.isLocallyDefined( keyStroke )) {
				javax.swing.Action action = keymap.getAction( keyStroke );
				if (action != null && textComponent.isEditable()) {
					// Keymap bindings are claimed only while the text component is editable.
					// Resolve parents are searched in order, so the most specific keymap wins.
					addContextAction( Action.emptyAction( JCOMPONENT_ACTION_STANDIN ), action );
					return true;
				}
			}
		}

		// For typed strokes an editable text component claims the key through its default action,
		// so plain typing is not taken by a global shortcut.
		if (keyStroke != null && keyStroke.getKeyEventType() == KeyEvent.KEY_TYPED) {
			for ( keymap = textComponent.getKeymap();
				  null != keymap;
				  keymap = keymap.getResolveParent () ) {
				if ( keymap.getDefaultAction() != null && textComponent.isEditable()) {
					addContextAction( Action.emptyAction( JCOMPONENT_ACTION_STANDIN ), keymap.getDefaultAction());
					return true;
				}
			}
		}

		ActionListener actionForKeyStroke = textComponent.getActionForKeyStroke( keyStroke );
		if (actionForKeyStroke instanceof javax.swing.Action) {
			javax.swing.Action action = (javax.swing.Action) actionForKeyStroke;
			String actionName = (String) action.getValue( javax.swing.Action.NAME );
			// Copy, cut and paste are recorded under their own names, not as standins, so
			// processAction runs them directly. They are not tied to isEditable here, which keeps
			// copy working in read-only fields.
			if (DefaultEditorKit.copyAction.equals(actionName) || DefaultEditorKit.pasteAction.equals( actionName ) || DefaultEditorKit.cutAction.equals( actionName )) {
				addContextAction(Action.emptyAction( actionName ), action);
				return true;
			}
		}

		return false;
	}

	@findbugs.SuppressWarnings( "BC_UNCONFIRMED_CAST_OF_RETURN_VALUE" )
	private boolean processInputMap( final Component component, final KeyboardShortcut keyboardShortcut )
	{
		if ( null != component && component.isEnabled() && component instanceof JComponent )
		{
			// The enum order is the search order: ancestor bindings (1), then window bindings (2),
			// then focused bindings (0). These values match the JComponent condition constants.
			for ( final InputMapCondition condition : InputMapCondition.values() )
			{
				InputMap inputMap = ( ( JComponent ) component ).getInputMap( condition.getCondition() );
				if (null != inputMap )
				{
					try
					{
						KeyStroke ks = ( KeyStroke ) keyboardShortcut.getKeystroke();
						for ( ;
							null != inputMap;
							inputMap = inputMap.getParent () ) {
							Object value = inputMap.get(ks);
							if ( null == value )
							{
								// If the exact stroke is unbound, the lookup is retried with a
								// pressed stroke built from key code and modifiers. A typed or
								// released event can then still hit a binding registered as
								// pressed. The substitute stroke is kept for the parent maps.
								ks = KeyStroke.getKeyStroke(keyboardShortcut.getKeyCode(), keyboardShortcut.getModifiers());

								value = inputMap.get( ks );
							}
							// Any bound value claims the stroke, even an action-map key that is
							// not an Action. That ends the search before the global keymap. If no
							// Action was added, processAction has nothing to run and the event
							// goes on to Swing's own binding dispatch.
							if ( null != value )
							{
								if (value instanceof javax.swing.Action) {
									final javax.swing.Action action = ( javax.swing.Action ) value ;
									addContextAction( Action.emptyAction( JCOMPONENT_ACTION_STANDIN ), action );
								}
								return true;
							}
						}
					}
					catch ( final NullPointerException npe )
					{
						// ignore input maps failing with a NullPointerException
					}
				}
			}
		}

		return false;
	}

	private static boolean hasMnemonicInWindow( final Component focusOwner, final int keyCode )
	{
		// VK_UNDEFINED is excluded because it equals the 0 that components without a mnemonic
		// report; otherwise every such button or label would match. ALT alone is not a mnemonic.
		if ( keyCode != KeyEvent.VK_ALT && keyCode != KeyEvent.VK_UNDEFINED )
		{
			final Container container = getContainer( focusOwner );
			return hasMnemonic( container, keyCode );
		}

		return false;
	}

	private static Container getContainer( final Component focusOwner )
	{
		if ( focusOwner == null )
		{
			return null;
		}

		// For lightweight focus owners the search covers the topmost lightweight container below a
		// JLayeredPane or heavyweight parent. Otherwise it covers the whole window.
		if ( focusOwner.isLightweight() )
		{
			// walk up until the parent is a JLayeredPane,
			// missing or not a lightweight component
			Container container = focusOwner.getParent();
			while ( container != null )
			{
				final Container nextParent = container.getParent();
				if ( nextParent instanceof JLayeredPane || nextParent == null || !nextParent.isLightweight() )
				{
					return container;
				}
				container = nextParent;
			}

			return container;
		}

		return SwingUtilities.windowForComponent( focusOwner );
	}

	private static boolean hasMnemonic( final Container container, final int keyCode )
	{
		if ( container == null )
		{
			return false;
		}

		final Component[] components = container.getComponents();
		for ( final Component component : components )
		{
			if ( component instanceof AbstractButton )
			{
				final AbstractButton abstractButton = ( AbstractButton ) component;
				if ( abstractButton.getMnemonic() == keyCode )
				{
					return true;
				}
			}

			if ( component instanceof JLabel )
			{
				final JLabel label = ( JLabel ) component;
				if ( label.getDisplayedMnemonic() == keyCode )
				{
					return true;
				}
			}

			if ( component instanceof Container && hasMnemonic( ( Container ) component, keyCode ) )
			{
				return true;
			}
		}

		return false;
	}

	private ActionManager getActionManager()
	{
		return ActionManagerImpl.getInstance();
	}

	private KeymapManager getKeymapManager()
	{
		// A successful lookup is cached. A failed one is logged and retried on the next call, and
		// until then null makes inInitState return false.
		if ( _keymapManager == null )
		{
			try
			{
				_keymapManager = LookUp.getNotNull( KeymapManager.class );
			}
			catch ( final IllegalStateException e )
			{
				Logging.logDebug( "KeymapManager LookUp failed during dispatch.", e, LOGGER );
			}
		}
		return _keymapManager;
	}

	@SuppressWarnings( {"ClassMayBeInterface"} )
	private static class KeyProcessorContext
	{
		// Placeholder returned after clear(). Its id 0 matches neither KEY_TYPED nor KEY_RELEASED,
		// so getInputEvent never returns null.
		private static final KeyEvent NOT_NULL_KEY_EVENT = new KeyEvent( new JLabel(), 0, 0, 0, 0, ' ' );
		private boolean _isModalContext;
		private Component _focusOwner;
		private JComponent _foundComponent;
		private KeyEvent _inputEvent;
		private Map<Action, javax.swing.Action> _actions = new HashMap<Action, javax.swing.Action>();
		private ActionScope _actionScope;

		public Map<Action, javax.swing.Action> getActions()
		{
			return _actions;
		}

		public void setActions( final Map<Action, javax.swing.Action> actions )
		{
			_actions = actions;
		}

		public void addAction( final Action action, final javax.swing.Action swingAction )
		{
			_actions.put( action, swingAction );
		}

		public boolean isModalContext()
		{
			return _isModalContext;
		}

		public void setModalContext( final boolean modalContext )
		{
			_isModalContext = modalContext;
		}

		public Component getFocusOwner()
		{
			return _focusOwner;
		}

		public void setFocusOwner( final Component focusOwner )
		{
			_focusOwner = focusOwner;
		}

		public JComponent getFoundComponent()
		{
			return _foundComponent;
		}

		public void setFoundComponent( final JComponent foundComponent )
		{
			_foundComponent = foundComponent;
		}

		public void setInputEvent( final KeyEvent e )
		{
			_inputEvent = e;
		}

		public KeyEvent getInputEvent()
		{
			return _inputEvent == null ? NOT_NULL_KEY_EVENT : _inputEvent;
		}

		public void setActionScope( final ActionScope scope )
		{
			_actionScope = scope;
		}

		public ActionScope getActionScope()
		{
			return _actionScope;
		}

		// Keeps the modal flag and the action map; the map is emptied by updateProcessingContext.
		public void clear()
		{
			_focusOwner = null;
			_foundComponent = null;
			_inputEvent = null;
			_actionScope = null;
		}
	}

	private enum InputMapCondition {
		/**
		 * {@link JComponent#WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}
		 */
		WHEN_ANCESTOR_OF_FOCUSED_COMPONENT( 1 ), //
		/**
		 * {@link JComponent#WHEN_IN_FOCUSED_WINDOW}
		 */
		WHEN_IN_FOCUSED_WINDOW( 2 ), //
		/**
		 * {@link JComponent#WHEN_FOCUSED}
		 */
		WHEN_FOCUSED( 0 ), //
		;

		private final int _condition;

		private InputMapCondition( final int condition )
		{
			_condition = condition;
		}

		public int getCondition()
		{
			return _condition;
		}

		@Override
		public String toString()
		{
			return "InputMapCondition{" +
				"_condition=" + _condition +
				"  - " + name() +
				'}';
		}
	}

	@Override
	public Collection<ModelType> getModelTypes()
	{
		// Each call replaces the dispatcher; onModelChange needs this to have run at least once.
		_dispatcher = new ModelChangeDispatcher();

		SelectionHandler.enrolForDispatch( _dispatcher, new ModelChangeReceiver<SelectionModel>()
		{
			@Override
			public void onModelChange( final ActionProcess process, final SelectionModel selectionModel )
			{
				if ( null != selectionModel )
				{
					// The context-menu selection takes precedence over the store selection. The
					// count stays unchanged when the selection is not a GuiStoreElementSelection
					// or has no element.
					SelectionStore<?> selectionStore = selectionModel.getSelectedStore( GuiStoreElementSelection.CONTEXT_MENU );
					if ( selectionStore == null )
					{
						selectionStore = selectionModel.getSelectedStore( GuiStoreElementSelection.STORES );
					}

					final Selection<?> selection = selectionModel.getSelection( selectionStore );
					if ( selection instanceof GuiStoreElementSelection )
					{
						final GuiStoreElementSelection.MultiGuiStoreElementSelection guiElementSelection =
							( ( GuiStoreElementSelection ) selection ).getElement();
						if ( null != guiElementSelection )
						{
							_sizeOfTreeSelection = guiElementSelection.getGuiElements().size();
						}
					}
				}
			}
		} );

		return _dispatcher.getModelTypes();
	}

	@Override
	public void onModelChange( final ActionProcess process, final ModelChangeEvent event )
	{
		_dispatcher.onModelChange( process, event );
	}

	private int getSizeOfTreeSelection()
	{
		return _sizeOfTreeSelection;
	}

	private static ActionProcessor getActionProcessor()
	{
		return LookUp.get( ActionProcessor.class );
	}

	private void tryRegisterAtActionProcessor()
	{
		_actionProcessor = getActionProcessor();
		if ( _actionProcessor != null )
		{
			_actionProcessor.register( this );
		}
	}
}
