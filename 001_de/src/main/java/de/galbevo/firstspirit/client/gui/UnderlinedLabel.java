/*
 * Makes a JLabel act like a link: each added ActionListener is wrapped in a mouse adapter that
 * fires it when the mouse is released over the enabled label. The label is drawn underlined while
 * click adapters are registered. On hover the adapters set a hand cursor and a hover colour, and
 * they keep the normal colour in _foreground until the mouse leaves. While that colour is saved,
 * setForeground stores new colours instead of painting them. The underline flag only takes effect
 * through setFont, so every change to the flag is followed by setting the current font again.
 */
package de.galbevo.firstspirit.client.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * JLabel, die auf ActionEvent reagieren kann (Linksklick).
 */
public class UnderlinedLabel extends JLabel
{
	private boolean _underlined;
	/**
	 * Non-null only between mouseEntered and mouseExited; holds the colour to restore when the
	 * pointer leaves.
	 */
	private Color   _foreground;
	private Color   _foregroundHover;

	public UnderlinedLabel( final String s )
	{
		super( s );
	}

	/** @deprecated Underlined wird nur noch durch die ClickListener gesteuert. */
	@Deprecated
	public void setUnderlined( boolean underlined )
	{
		if( underlined != _underlined ) {
			_underlined = underlined;
			setFont( getFont() );
		}
	}

	@Override
	public void setForeground( Color fg )
	{
		// During a hover the new colour is saved for mouseExited to restore, so the hover colour
		// stays on screen until then.
		if( _foreground != null ) {
			_foreground = fg;
		}
		else {
			super.setForeground( fg );
		}
	}

	@Override
	public void setFont( Font f )
	{
		Map map = f.getAttributes();
		// map.put returns the previous underline value, so a new font is derived only when the
		// stored attribute actually changes.
		final Integer underlineValue = _underlined ? TextAttribute.UNDERLINE_ON : -1;
		boolean changed = !underlineValue.equals( map.put( TextAttribute.UNDERLINE, underlineValue ));

		if( changed ) {
			f = f.deriveFont( map );
		}
		super.setFont( f );
	}

	public void addClickListener( final ActionListener listener )
	{
		if( listener != null ) {
			// The flag must be set before setFont runs, because setFont reads it to decide the
			// underline.
			_underlined = true;
			addMouseListener( new ClickMouseAdapter( listener ) );
			setFont( getFont() );
		}
	}

	public void removeClickListener( final ActionListener listener )
	{
		boolean containsOtherListener = false;
		for( MouseListener ml : getMouseListeners() ) {
			if( ml instanceof ClickMouseAdapter ) {
				ClickMouseAdapter mouseAdapter = (ClickMouseAdapter) ml;
				// Matched by identity, so a listener added twice loses both of its adapters in one
				// call.
				if ( mouseAdapter._listener == listener ) {
					removeMouseListener( mouseAdapter );
				}
				else {
					containsOtherListener = true;
				}
			}
		}

		// The underline stays on while at least one other click adapter remains.
		setUnderlined( containsOtherListener );
	}

	public void setForegroundHover( final Color foregroundHover )
	{
		_foregroundHover = foregroundHover;
	}

	private class ClickMouseAdapter extends MouseAdapter
	{
		private final ActionListener _listener;

		ClickMouseAdapter( final ActionListener listener )
		{
			_listener = listener;
		}

		@Override
		public void mouseReleased( MouseEvent e )
		{
			if( UnderlinedLabel.this.isEnabled() && UnderlinedLabel.this.contains( e.getPoint() ) ) {
				final ActionEvent actionEvent = new ActionEvent( e.getSource(), 0, null, e.getModifiers() );
				_listener.actionPerformed( actionEvent );
				if( _foreground != null ) {
					UnderlinedLabel.super.setForeground( _foreground );
				}
			}
		}

		@Override
		public void mouseEntered( MouseEvent e )
		{
			UnderlinedLabel.this.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
			// Saved only once, so when several adapters are registered the later ones do not
			// record the hover colour as the normal one.
			if( _foreground == null ) {
				_foreground = UnderlinedLabel.this.getForeground();
			}
			UnderlinedLabel.super.setForeground( _foregroundHover != null ? _foregroundHover
			                                                              : UIManager.getColor( "textInactiveText" ) );
		}

		@Override
		public void mouseExited( MouseEvent e )
		{
			if( _foreground != null ) {
				UnderlinedLabel.super.setForeground( _foreground );
			}
			UnderlinedLabel.this.setCursor( Cursor.getDefaultCursor() );
			// Clearing the saved colour makes setForeground apply colours directly again.
			_foreground = null;
		}
	}

}
