/*
 * Keeps an offset in a text component's document in step with edits. It registers itself as a
 * document listener on construction, shifts the offset on inserts and removals, and stays
 * registered until release() is called.
 */
package de.galbevo.firstspirit.common.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class VirtualCaretMarker
	implements DocumentListener {

	private final JTextComponent _component;

	private int _position;

	public VirtualCaretMarker( final JTextComponent component, final int position ) {
		this._component = component;
		this._component.getDocument().addDocumentListener( this );
		this._position = position;
	}

	@Override
	public void insertUpdate( final DocumentEvent e ) {
		if( e.getOffset() <= _position ) _position = _position + e.getLength();
	}

	@Override
	public void removeUpdate( final DocumentEvent e ) {
		// A removal that overlaps the offset moves it to the removal start: removing 5 chars at 8
		// from position 10 gives 8, and removing 3 chars at 2 gives 7.
		if( e.getOffset() <= _position )
			if( ( e.getOffset() + e.getLength() ) > _position ) _position = _position - ( _position - e.getOffset() );
			else _position = _position - e.getLength();
	}

	@Override
	public void changedUpdate( final DocumentEvent e ) {
		// is irrelevant
	}

	public int getCurrentPosition() {
		return _position;
	}

	public void release() {
		this._component.getDocument().removeDocumentListener( this );
	}

}
