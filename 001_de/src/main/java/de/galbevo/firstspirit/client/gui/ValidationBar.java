/*
 * Keeps a bar hidden until some value is in a non-OK validation state, and lets the user jump to
 * the failing values. onValidation records or drops a state per identifier in a concurrent map and
 * queues repaint on the event dispatch thread. repaint then shows or hides the bar and sets its
 * colour, label and button text from the most important recorded state. The button opens a popup
 * of all recorded entries, sorted by text, whose items call back into the Host. repaint does
 * nothing until getComponent has built the panel, and resetAndUpdate replaces the per-call
 * repaints with one repaint at the end.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.ScrollablePopupMenu;
import de.galbevo.firstspirit.common.gui.OpaquePanel;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * Leiste, die im Dialog angezeigt wird, wenn fehlerhafte Werte vorliegen.
 */
public class ValidationBar
{
	public static final String TEXT_NAME_VALIDATION_BAR = ValidationBar.class.getName();
	/**
	 * The panel stores this bar under this key, so code that only holds the component can get back
	 * to the bar.
	 */
	public static final String CLIENT_PROPERTY_VALIDATION_BAR = TEXT_NAME_VALIDATION_BAR;
	private final SpecialistsBroker _broker;
	private final Host _host;
	/**
	 * Enthält die fehlerhaften Werte, Popup listet diese auf.
	 * Key ist der identifier, der als Parameter beim Aufruf von onValidation verwendet wird.
	 * Value bestimmt das Icon des Eintrags im Popup.
	 */
	private final Map<Object, ValueState> _invalid;

	/** Die Leisten-Komponente, wird in getComponent erzeugt. */
	private OpaquePanel _barComponent;
	private JButton _button;
	private JLabel _label;

	/** Während einer Massenaktualisierung wird nicht nach jeder Validierung neu gezeichnet. */
	private volatile boolean _bulkUpdating;

	/**
	 * Liefert die Texte zu den fehlerhaften Werten; ein Klick auf einen Eintrag im Popup ruft visualize
	 * mit dem identifier des Eintrags auf.
	 */
	public interface Host
	{
		String getMessage( Object identifier );

		void visualize( Object identifier );

		/**
		 * Finde einen Text für einen Wertstatus.
		 * @param valueState Eingetragener Wertstatus
		 * @return Beschreibungstext für den Wertstatus
		 */
		String getMessageForState( ValueState valueState );
	}

	/**
	 * Innerhalb der Klasse ValidationBar, weil sich darauf auch Farbzuweisung für ValueState bezieht.
	 */
	private static class InvalidValueIcon implements Icon
	{
		private final ValueState _state;
		/**
		 * The icon is twice as wide as it is tall, a 12 by 6 area, and the 6-pixel square starts 3
		 * pixels in so that it sits centred.
		 */
		private final static int SIZE = 6;
		InvalidValueIcon( final ValueState state )
		{
			_state = state;
		}

		public int getIconWidth()
		{
			return 2 * SIZE;
		}

		public int getIconHeight()
		{
			return SIZE;
		}

		public void paintIcon( final Component c, final Graphics g, final int x, final int y )
		{
			final Color oldColor = g.getColor();
			final Color targetColor = ValidationBar.getColorForState(_state);
			// When no colour is given for the state, the square is filled with whatever colour the
			// Graphics already had.
			if (targetColor != null) {
				g.setColor(targetColor);
			}
			g.fillRect( x + SIZE / 2, y, SIZE, SIZE );
			g.setColor( Color.lightGray );
			g.drawRect( x + SIZE / 2, y, SIZE, SIZE );
			// Restoring the colour keeps the caller's later painting unaffected.
			g.setColor( oldColor );
		}
	}

	public ValidationBar( final SpecialistsBroker broker, final Host host )
	{
		_broker = broker;
		_host = host;
		_invalid = new ConcurrentHashMap<>();
	}

	public JComponent getComponent()
	{
		// The panel is built once, and later calls return the same panel.
		if ( _barComponent == null )
		{
			// Komponente erzeugen
			final OpaquePanel validationBar = new OpaquePanel();
			validationBar.setLayout( new BoxLayout( validationBar, BoxLayout.X_AXIS ) );
			final int margin = 2;
			validationBar.setBorder( BorderFactory.createEmptyBorder( margin, 10, margin, margin ) );
			_label = new JLabel();
			_label.setForeground( Color.white );
			validationBar.add( _label );
			validationBar.add( Box.createHorizontalGlue() );
			_button = new JButton();
			_button.setMargin( new Insets( 0, 5, 0, 5 ) );
			_button.setIconTextGap( 5 );
			_button.setVerticalTextPosition( SwingConstants.TOP );
			// The button font is one point smaller than the button's default font.
			_button.setFont(_button.getFont().deriveFont(_button.getFont().getSize() - 1.0f));
			_button.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					// The popup is positioned relative to the button, so nothing is shown when the
					// button is not on screen.
					if( !_button.isShowing() ) {
						return;
					}
					JPopupMenu popupMenu = new ScrollablePopupMenu();
					List<JMenuItem> sortedMenuItems = new ArrayList<JMenuItem>();
					// Iterating the concurrent map does not fail if onValidation changes the map
					// at the same time.
					for ( final Map.Entry<Object, ValueState> entry : _invalid.entrySet() )
					{
						final Object identifier = entry.getKey();
						final ValueState state = entry.getValue();
						JMenuItem mi = new JMenuItem( _host.getMessage( identifier ) );
						mi.setIcon( new InvalidValueIcon( state ) );
						mi.addActionListener( new ActionListener(){
							public void actionPerformed( ActionEvent e )
							{
								_host.visualize( identifier );
							}
						} );
						sortedMenuItems.add(mi);
					}

					// Map order is unspecified, so the items are sorted by message text, ignoring
					// case.
					Collections.sort(sortedMenuItems, new Comparator<JMenuItem>(){
						@Override
						public int compare( final JMenuItem o1, final JMenuItem o2 )
						{
							return o1.getText().compareToIgnoreCase(o2.getText());
						}
					});

					for (JMenuItem mi : sortedMenuItems) {
						popupMenu.add( mi );
					}
					// Places the popup above the button with its right edge 2 pixels past the
					// button's right edge. For a button 100 wide and a popup 180 by 60, x = 100 +
					// 2 - 180 = -78 and y = -2 - 60 = -62.
					popupMenu.show( _button, _button.getWidth() + 2 - popupMenu.getPreferredSize().width,
							-2 - popupMenu.getPreferredSize().height);
				}
			} );
			validationBar.add( _button );
			validationBar.setVisible( false );
			_barComponent = validationBar;
			_barComponent.putClientProperty( CLIENT_PROPERTY_VALIDATION_BAR, this );
			GuiUtil.setGuiTestName( _barComponent, TEXT_NAME_VALIDATION_BAR );
			// Brings the new panel in line with states that were recorded before it existed.
			repaint();
		}
		return _barComponent;
	}

	public void onValidation( final Object identifier, final ValueState validationState )
	{
		// This is an identity check against the current entry. An unknown identifier yields null,
		// so a first OK for it still passes and only queues a repaint.
		if ( validationState != _invalid.get( identifier ) )
		{
			// OK und INFO gelten als gültig, der Eintrag wird entfernt
			if ( validationState == ValueState.OK || validationState == ValueState.INFO )
			{
				_invalid.remove( identifier );
			}
			else
			{
				_invalid.put( identifier, validationState );
			}
			// During resetAndUpdate, the single repaint in its finally block covers all of these
			// changes.
			if ( !_bulkUpdating )
			{
				// Event Dispatch Thread
				EventDispatchThreadHelper.invokeLater( new Runnable()
				{
					public void run()
					{
						repaint();
					}
				} );
			}
		}
	}
	/**
	 * Verwirft alle fehlerhaften Werte, führt <code>doUpdate</code> aus und zeichnet danach neu.
	 */
	public void resetAndUpdate( final Runnable doUpdate )
	{
		// The flag is raised before the map is cleared, so no repaint is queued for the
		// intermediate states.
		_bulkUpdating = true;
		_invalid.clear();
		try
		{
			doUpdate.run();
		}
		finally
		{
			// The finally block lowers the flag and queues a repaint even if doUpdate throws.
			_bulkUpdating = false;
			EventDispatchThreadHelper.invokeLater( new Runnable()
			{
				public void run()
				{
					repaint();
				}
			} );
		}
	}

	private void repaint()
	{
		if ( _barComponent == null )
		{
			return;
		}
		final boolean nowValid = _invalid.isEmpty();
		final boolean isCurrentlyVisible = _barComponent.isVisible();
		// The bar should be visible exactly when the map is not empty, so equal values mean a
		// mismatch. For example, an empty map with a visible bar hides the bar.
		if ( isCurrentlyVisible == nowValid )
		{
			_barComponent.setVisible( !nowValid );
		}
		final ValueState mostImpValueState = ValueState.getMostImportant( _invalid.values() );
		if ( !nowValid )
		{
			// The number of recorded entries is passed as a text parameter of the localized
			// message.
			final LocalizationAgent localization = _broker.requireSpecialist( LocalizationAgent.TYPE );
			final String forList = localization.getMessage( "fs-resource.fs.client.gui.rules.show_violations",
			                                                Integer.toString( _invalid.size() ) );
			_button.setIcon( getIconForState( mostImpValueState ) );
			_button.setText( forList );
		}
		// The label and background are updated even when nothing is invalid, using the most
		// important state of the empty collection.
		_label.setText( _host.getMessageForState( mostImpValueState ) );
		_barComponent.setBackground( getColorForState( mostImpValueState ) );
		_barComponent.revalidate();
		_barComponent.repaint();
	}

	private static Icon getIconForState( final ValueState state )
	{
		// Only WARN and ERROR have icons; INFO and OK fall through to null, which leaves the
		// button without an icon.
		switch ( state )
		{
			case WARN: return IconLibrary.valueStateWarn;
			case ERROR: return IconLibrary.valueStateError;
			case INFO: break;
			case OK: break;
		}
		return null;
	}

	/**
	 * Liefert den wichtigsten Validierungs-Status der fehlerhaften Werte.
	 */
	public ValueState getValidationState()
	{
		return ValueState.getMostImportant( _invalid.values() );
	}

	private static Color getColorForState( final ValueState state )
	{
		// OK has no colour and yields null, and InvalidValueIcon checks for that case.
		switch ( state )
		{
			case WARN: return Mark.INVALID_VALUE_WARNING.getBorderColor();
			case ERROR: return Mark.INVALID_VALUE.getBorderColor();
			case INFO: return Color.gray;
			case OK: break;
		}
		return null;
	}

}
