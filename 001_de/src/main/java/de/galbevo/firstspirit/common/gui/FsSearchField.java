/*
 * Provides a search text field that notifies submit listeners when the user presses Enter or picks
 * an entry from one of two dropdowns. Typing is debounced: each document change cancels the
 * pending lookup and schedules a new one, whose suggestions are then shown in a popup of at most
 * ten items beneath the field. A compound border reserves a left strip for a history arrow, shown
 * only while a HistoryStore is set, and a right strip for a clear icon; ActionHandler maps mouse
 * releases in those strips to showing the history or clearing the text. Suggestions and History
 * share one selection callback that sets the text, submits it and refocuses the field.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 * Special find field that allows to input a search query string and that inherits
 * from {@code FsTextField}.
 * <p>
 * The input text field provides an optional search history and dropdown
 * suggestions.
 *
 */
public class FsSearchField extends FsTextField
{
    /**
     * A copy-on-write list lets submit iterate over a snapshot, so listeners may be added while a
     * notification is running.
     */
    private final CopyOnWriteArrayList<SignalListener> _listeners;
    private final Suggestions _suggestions;
    private final History _history;
    private final Border _defaultBorder;

    /**
     * Creates a new {@code FsSearchField} object without a history and suggestions.
     */
    public FsSearchField( final LocalizationAgent localizationAgent )
    {
        super( 15 );

        setPlaceholder( localizationAgent.getMessage( "fs-resource.fs.client.CMSExplorer_EnterSearchWord" ) );

        // The field's own border is kept so that each updateBorder call wraps the original border
        // instead of nesting another compound border around the previous one.
        _defaultBorder = getBorder();
        updateBorder( false );

        // set default dark grey color
        setForeground( FsColors.Font.DEEPGREY );

        _listeners = new CopyOnWriteArrayList<SignalListener>();

        // add FocusListener to automatically select all text on FocusGained
        addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusGained( final FocusEvent e )
            {
                // Select-all is skipped when focus arrives from the root pane.
                if ( !(e.getOppositeComponent() instanceof JRootPane) )
                {
                    selectAll();
                }
            }
        } );

        // mouse handling for the history and clear buttons in the border
        final ActionHandler actionHandler = new ActionHandler();
        // Registered for both clicks and motion: motion switches the cursor over the border icons,
        // and release triggers them.
        addMouseListener( actionHandler );
        addMouseMotionListener( actionHandler );

        addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( final KeyEvent e )
            {
                // Enter submits the current text, which also hides suggestions and records the
                // text in the history.
                if ( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    submit();
                }
            }
        } );

        // Shared by suggestion and history entries: the chosen text replaces the field content, is
        // submitted as if typed and confirmed, and focus returns to the field.
        final UnaryProcedure<String> selectionCallback = new UnaryProcedure<String>()
        {
            @Override
            public void invoke( final String selectedText )
            {
                setText( selectedText );
                submit();
                requestFocusInWindow();
            }
        };
        _suggestions = new Suggestions( this, selectionCallback );
        _history = new History( this, localizationAgent, selectionCallback );
    }

    private void updateBorder( final boolean historyEnabled )
    {
        // The left inset of ActionBorder depends on historyEnabled, so the border is rebuilt
        // whenever a history store is set or removed.
        setBorder( BorderFactory.createCompoundBorder( _defaultBorder, new ActionBorder( historyEnabled ) ) );
    }

    /**
     * Sets the new store for history data.
     */
    public void setHistoryStore( final HistoryStore store )
    {
        _history.setStore( store );
        // A null store removes the left arrow strip, and History then ignores both adding and
        // showing.
        updateBorder( store != null );
    }

    /**
     * Sets the new provider for search suggestions.
     */
    public void setSuggestionProvider( final SuggestionProvider provider )
    {
        _suggestions.setSuggestionProvider( provider );
    }

    /**
     * Enables/disables suggestions.
     */
    public void setSuggestionsEnabled( final boolean suggestionsEnabled )
    {
        _suggestions.setEnabled( suggestionsEnabled );
    }

    /**
     * Adds an event listener that is to be notified if the user submitted the search
     * query.
     */
    public void addSubmitListener( final SignalListener l )
    {
        _listeners.add( l );
    }

    /**
     * Invokes the callback for listeners and adds the search text to the history.
     */
    public void submit()
    {
        // Hiding first cancels any pending suggestion lookup so that no popup reappears after
        // submission; the text is then recorded before listeners run.
        _suggestions.hide();
        _history.add( getText() );
        for ( final SignalListener listener : _listeners )
        {
            listener.onEvent();
        }
    }

    /**
     * An {@code EmptyBorder} implementation that adds up left/right space for at least
     * 2 action images - view search history on the left and clear search text on the
     * right side.
     */
    private static class ActionBorder extends EmptyBorder
    {
        private static final int GAP = 16;
        private static final ImageIcon ARROW = IconLibrary.getIcon( "arrow_dropdown" );
        private static final ImageIcon CLEAR = IconLibrary.getIcon( "remove_tiny" );

        private final boolean _historyEnabled;

        ActionBorder( final boolean historyEnabled )
        {
            // Left inset is 16 pixels only when the history arrow is shown; the right inset is
            // always 16 pixels for the clear icon.
            super( 0, historyEnabled ? GAP : 0, 0, GAP );
            _historyEnabled = historyEnabled;
        }

        @Override
        public void paintBorder( final Component c, final Graphics g, final int x, final int y, final int width, final int height )
        {
            if ( c instanceof JTextComponent )
            {
                final JTextComponent textComponent = ( JTextComponent )c;
                final Graphics2D g2 = ( Graphics2D )g;
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

                if ( _historyEnabled )
                {
                    // The arrow is centred vertically and drawn 2 pixels from the border's left
                    // edge.
                    final int arrowY = y + ( height - ARROW.getIconHeight() ) / 2;
                    ARROW.paintIcon( c, g2, x + 2, arrowY );
                }

                if ( !textComponent.getText().isEmpty() )
                {
                    // The clear icon starts half its width into the right 16-pixel strip, e.g.
                    // width 200 and an 8-pixel icon give x = 200 - 16 + 4 = 188; it is drawn only
                    // while the field holds text.
                    final int clearX = width - GAP + CLEAR.getIconWidth() / 2;
                    final int clearY = y + ( height - CLEAR.getIconHeight() ) / 2;
                    CLEAR.paintIcon( c, g2, clearX, clearY );
                }
            }
        }
    }

    private class ActionHandler extends MouseAdapter
    {
        private boolean isOverButton( final MouseEvent e )
        {
            // A point is on a button when it lies inside the field but outside its inner area,
            // i.e. in the border insets; this includes the strips of the original border, not just
            // the icon areas.
            if ( !contains( e.getPoint() ) )
            {
                return false; // not over component
            }

            final Rectangle innerArea = SwingUtilities.calculateInnerArea( FsSearchField.this, null );
            if ( !innerArea.contains( e.getPoint() ) )
            {
                return true; // over border but not over text fied (button!)
            }

            return false;
        }

        @Override public void mouseMoved( final MouseEvent e )
        {
            setCursor( isOverButton( e ) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        }

        @Override public void mouseReleased( final MouseEvent e )
        {
            if ( SwingUtilities.isLeftMouseButton( e ) && isOverButton( e ) )
            {
                // Releases in the left 16 pixels open the history; History.show does nothing while
                // no store is set.
                if ( e.getPoint().x >= 0 && e.getPoint().x <= ActionBorder.GAP )
                {
                    _history.show();
                }
                else if ( !getText().isEmpty() && e.getX() < FsSearchField.this.getWidth() && e.getX() >= FsSearchField.this.getWidth() - ActionBorder.GAP )
                {
                    // Clearing also works only within the right 16 pixels and only when there is
                    // text to clear.
                    setText( "" );
                    // Runs a lookup at once instead of waiting for the debounce; empty text is not
                    // valid, so the result is an empty list, which closes the suggestion popup.
                    _suggestions.update();
                }
            }
        }
    }

    private static class Suggestions
    {
        /**
         * Upper bound on items in the suggestion popup; further suggestions from the provider are
         * dropped.
         */
        private static final int MAX_SUGGESTIONS = 10;

        private final JTextComponent _textComponent;
        private final UnaryProcedure<String> _selectionCallback;
        private SuggestionProvider _provider;
        /**
         * Volatile because the scheduled task clears it from another thread while event handlers
         * read and cancel it.
         */
        private volatile ScheduledFuture<?> _future;
        private CustomPopupMenu _popupMenu;
        private boolean _enabled;
        /**
         * True once update has produced a list for the current state; set back to false when a
         * text change arrives while suggestions are off, which makes the Down key trigger a fresh
         * lookup.
         */
        private boolean _valid;

        Suggestions( final JTextComponent textComponent, final UnaryProcedure<String> selectionCallback )
        {
            _textComponent = textComponent;
            _textComponent.getDocument().addDocumentListener( new ModificationHandler() );
            _textComponent.addKeyListener( new KeyHandler() );
            _selectionCallback = selectionCallback;
        }

        void setSuggestionProvider( final SuggestionProvider provider )
        {
            _provider = provider;
            // Setting a provider switches suggestions on and setting null switches them off,
            // overriding an earlier setEnabled.
            setEnabled( provider != null );
        }

        void setEnabled( final boolean enabled )
        {
            _enabled = enabled;
        }

        public void hide()
        {
            // Fields are copied to locals before the null checks so a concurrent reset of the
            // field cannot cause a null dereference between check and use.
            final ScheduledFuture<?> future = _future;
            if ( future != null )
            {
                future.cancel( true );
            }
            final CustomPopupMenu popupMenu = _popupMenu;
            if ( popupMenu != null )
            {
                popupMenu.setVisible( false );
            }
        }

        public void update()
        {
            final SuggestionProvider provider = _provider;
            if ( _enabled && provider != null )
            {
                final String text = _textComponent.getText().trim();
                // The provider is queried on the calling thread, while the popup is touched only
                // inside the Runnable passed to EventDispatchThreadHelper.invokeLater.
                final List<String> suggestions = isValid( text ) ? provider.getSuggestions( text ) : Collections.<String>emptyList();
                EventDispatchThreadHelper.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setSuggestions( suggestions );
                    }
                } );
                // Set even when the text was invalid and an empty list was produced, since that
                // empty list is still the correct result for the text.
                _valid = true;
            }
        }

        private void setSuggestions( final List<String> suggestions )
        {
            CustomPopupMenu popupMenu = _popupMenu;
            if ( !suggestions.isEmpty() )
            {
                if ( popupMenu != null )
                {
                    // The existing popup is refilled rather than replaced, so a visible popup
                    // stays open and is only resized below.
                    popupMenu.removeAll();
                }
                else
                {
                    popupMenu = new CustomPopupMenu();
                    popupMenu.addPopupMenuListener( new PopupCancellationHandler() );
                    _popupMenu = popupMenu;
                }

                for ( final String suggestion : suggestions )
                {
                    final JMenuItem item = new JMenuItem( suggestion, IconLibrary.getIcon( "search_tiny" ) );
                    item.addActionListener( new ActionListener()
                    {
                        @Override
                        public void actionPerformed( final ActionEvent e )
                        {
                            // disable suggestions while the selected text is set, so that no new lookup is scheduled
                            final boolean wasEnabled = _enabled;
                            // setText in the callback fires a document event; with suggestions off
                            // during that call, ModificationHandler schedules no lookup for text
                            // the user just picked.
                            _enabled = false;
                            _selectionCallback.invoke( suggestion );
                            _enabled = wasEnabled;
                        }
                    } );
                    FontAdjustment.adjustFont( item, suggestion );
                    popupMenu.add( item );

                    // Counts items already in the popup, so with 15 suggestions the loop stops
                    // after the tenth.
                    if ( popupMenu.getSubElements().length == MAX_SUGGESTIONS )
                    {
                        break;
                    }
                }

                // A visible popup only needs repacking for its new item count; a hidden one is
                // shown and focus is handed back so typing continues in the field.
                if ( popupMenu.isShowing() )
                {
                    popupMenu.pack();
                }
                else
                {
                    show( popupMenu );
                    _textComponent.requestFocusInWindow();
                }
            }
            else
            {
                if ( popupMenu != null )
                {
                    popupMenu.setVisible( false );
                }
                // Discarding the popup keeps the rule that a non-null _popupMenu always holds at
                // least one item, which KeyHandler relies on.
                _popupMenu = null;
            }
        }

        private void show( final CustomPopupMenu menu )
        {
            // Placed at the field's left edge, one pixel above its bottom so it overlaps the
            // field's last row.
            menu.show( _textComponent, 0, _textComponent.getHeight() - 1 );
        }

        /**
         * For example "**" and " * " are rejected, while "a*" is accepted because "a" remains.
         */
        private static boolean isValid( final String text )
        {
            // text consisting only of * wildcards is not valid
            return !text.replaceAll( "\\*", "" ).trim().isEmpty();
        }

        private class ModificationHandler implements DocumentListener
        {
            @Override
            public void insertUpdate( final DocumentEvent e )
            {
                // Insertions and removals take the same path as attribute changes, so every edit
                // restarts the debounce.
                changedUpdate( e );
            }

            @Override
            public void removeUpdate( final DocumentEvent e )
            {
                changedUpdate( e );
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                // Cancelling the pending lookup on each change means rapid typing keeps postponing
                // it, and only the text present 500 time units after the last edit is looked up.
                final ScheduledFuture<?> future = _future;
                if ( future != null )
                {
                    future.cancel( true );
                }
                _future = null;

                final SuggestionProvider provider = _provider;
                if ( !_enabled || provider == null )
                {
                    // No lookup is scheduled while suggestions are off; the list is marked stale
                    // instead.
                    _valid = false;
                    return;
                }

                // The lookup runs through GuiUtil.schedule after a delay of 500, and its result
                // reaches the popup through update's invokeLater call.
                _future = GuiUtil.schedule( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update();
                        // Cleared after the lookup finishes, so hide and the next change have no
                        // finished task to cancel.
                        _future = null;
                    }
                }, 500 );
            }
        }

        private class KeyHandler extends KeyAdapter
        {
            @Override public void keyPressed( final KeyEvent e )
            {
                final CustomPopupMenu popupMenu = _popupMenu;
                // Down only acts when a suggestion popup exists; since such a popup always holds
                // at least one item, index 0 below is present.
                if ( popupMenu != null && e.getKeyCode() == KeyEvent.VK_DOWN )
                {
                    if ( !popupMenu.isShowing() )
                    {
                        show( popupMenu );
                    }

                    // if there are suggestions, select the first one
                    final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    // Focus is taken from the field and the first suggestion is selected in the
                    // menu path, so further arrow keys and Enter act on the popup entries.
                    keyboardFocusManager.clearGlobalFocusOwner();
                    MenuSelectionManager.defaultManager().setSelectedPath( new MenuElement[] { popupMenu, popupMenu.getSubElements()[0] } );
                    popupMenu.requestFocus();

                    // A stale list, left from edits made while suggestions were off, is refreshed
                    // right away.
                    if ( !_valid )
                    {
                        update();
                    }
                }
            }
        }

        private class PopupCancellationHandler implements PopupMenuListener
        {
            @Override public void popupMenuWillBecomeVisible( final PopupMenuEvent e ) { }

            @Override public void popupMenuWillBecomeInvisible( final PopupMenuEvent e ) { }

            @Override public void popupMenuCanceled( final PopupMenuEvent e )
            {
                // Cancelling the popup, for example by clicking elsewhere, returns focus to the
                // field so typing can go on.
                _textComponent.requestFocusInWindow();
            }
        }
    }

    private static class History
    {
        private final JTextComponent _textComponent;
        private final LocalizationAgent _localizationAgent;
        private final UnaryProcedure<String> _selectionCallback;
        private HistoryStore _store;
        private CustomPopupMenu _popupMenu;

        History( final JTextComponent textComponent, final LocalizationAgent localizationAgent,
            final UnaryProcedure<String> selectionCallback )
        {
            _textComponent = textComponent;
            _localizationAgent = localizationAgent;
            _selectionCallback = selectionCallback;
        }

        public void setStore( final HistoryStore store )
        {
            _store = store;
        }

        public void add( final String text )
        {
            final HistoryStore store = _store;
            // Empty text and a missing store are ignored, so blank submits never enter the
            // history.
            if ( store != null && !text.isEmpty() )
            {
                store.add( text );
            }
        }

        public void show()
        {
            CustomPopupMenu popupMenu = _popupMenu;
            // Opening the history again while it is visible does nothing, so the popup is not
            // rebuilt under the user.
            if ( popupMenu != null && popupMenu.isShowing() )
            {
                return; // the search history is already being shown
            }

            final HistoryStore store = _store;
            if ( store != null )
            {
                // Entries are read from the store and the popup is rebuilt on every opening, so
                // changes since the last showing appear.
                final List<String> entries = store.get();
                if ( popupMenu != null )
                {
                    popupMenu.removeAll();
                }
                else
                {
                    popupMenu = new CustomPopupMenu();
                    _popupMenu = popupMenu;
                }

                // With no entries, only a disabled label is shown and no clear item is offered.
                if ( entries.isEmpty() )
                {
                    final String label = _localizationAgent.getMessage( "fs-resource.fs.client.common.gui.FsSearchField_NoRecentSearches" );
                    final JMenuItem item = popupMenu.createLabelItem( IconLibrary.getIcon( "search_tiny" ), label, GUIResources.getColor( Store.Type.GLOBALSTORE, "basic" ) );
                    item.setEnabled( false );
                    popupMenu.add( item );
                }
                else
                {
                    // label
                    final String label = _localizationAgent.getMessage( "fs-resource.fs.client.common.gui.FsSearchField_RecentSearches" );
                    final JMenuItem item = popupMenu.createLabelItem( IconLibrary.getIcon( "search_tiny" ), label, GUIResources.getColor( Store.Type.GLOBALSTORE, "basic" ) );
                    item.setEnabled( false );
                    popupMenu.add( item );
                    popupMenu.addSeparator();

                    // search history entries
                    for ( final String entry : entries )
                    {
                        final JMenuItem searchEntry = new JMenuItem( entry, IconLibrary.getIcon( "search_tiny" ) );
                        searchEntry.addActionListener( new ActionListener()
                        {
                            @Override
                            public void actionPerformed( final ActionEvent e )
                            {
                                _selectionCallback.invoke( entry );
                            }
                        } );
                        popupMenu.add( searchEntry );
                    }
                    // The entries are followed by a separator and a clear item.
                    popupMenu.addSeparator();

                    // clear history
                    final String clear = _localizationAgent.getMessage( "fs-resource.fs.client.common.gui.FsSearchField_ClearRecentSearches" );
                    final JMenuItem menuItem = new JMenuItem( clear, IconLibrary.getIcon( "trash_small_gray" ) );
                    menuItem.setForeground( UIManager.getColor( "textInactiveText" ) );
                    menuItem.addActionListener( new ActionListener()
                    {
                        @Override
                        public void actionPerformed( final ActionEvent e )
                        {
                            // Clears the store that was set when this popup was built, captured in
                            // the local variable above.
                            store.clear();
                        }
                    } );
                    popupMenu.add( menuItem );
                }
                // Placed below the field at the same position as the suggestion popup.
                popupMenu.show( _textComponent, 0, _textComponent.getHeight() - 1 );
            }
        }
    }
}
