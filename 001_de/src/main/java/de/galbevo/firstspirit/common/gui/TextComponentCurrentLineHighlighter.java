/*
 * Paints a full-width band behind the line that holds the caret in a text component. install
 * registers one instance as a highlight painter and as caret, document and component listener.
 * Each caret move, edit or resize recomputes the band from the caret's view rectangle and repaints
 * the old and new areas only when it changed; paint then fills the stored band.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.util.NullSafe;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Highlights the line of the caret in a text component.
 *
 */
public class TextComponentCurrentLineHighlighter implements Highlighter.HighlightPainter, CaretListener, DocumentListener, ComponentListener {
	private static final Color BACKGROUND = new Color(0xEDDDE3);
	private final JTextComponent _component;
	private Rectangle _highlight;

	private TextComponentCurrentLineHighlighter(final JTextComponent component) {
		_component = component;
		try {
			// The highlight range 0 to 0 never moves; paint ignores the offsets and draws the
			// stored rectangle instead.
			_component.getHighlighter().addHighlight(0, 0, this);
		} catch (BadLocationException e) {
			// won't occur
		}
		_component.addCaretListener(this);
		_component.addComponentListener(this);
		_component.getDocument().addDocumentListener(this);
	}

	/**
	 * No reference is returned; the instance stays reachable through the listeners it registered
	 * on the component.
	 */
	public static void install(final JTextComponent c) {
		new TextComponentCurrentLineHighlighter(c);
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		repaint();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		repaint();
	}

	@Override public void removeUpdate(DocumentEvent e) {
		repaint();
	}

	@Override public void changedUpdate(DocumentEvent e) {
		repaint();
	}

	/**
	 * A resize changes the component width, which is the band width, so the band is recomputed.
	 */
	@Override public void componentResized(ComponentEvent e) {
		repaint();
	}

	@Override public void componentMoved(ComponentEvent e) {

	}

	@Override public void componentShown(ComponentEvent e) {

	}

	@Override public void componentHidden(ComponentEvent e) {

	}

	/**
	 * Restores the previous colour so later painting with the same Graphics is not tinted.
	 */
	@Override public void paint(Graphics g, int startOffset, int endOffset, Shape bounds, JTextComponent c) {
		if (_highlight != null) {
			final Color oldColor = g.getColor();
			g.setColor(BACKGROUND);
			g.fillRect(_highlight.x, _highlight.y, _highlight.width, _highlight.height);
			g.setColor(oldColor);
		}
	}

	private void repaint() {
		try {
			final int caretPosition = _component.getCaretPosition();
			final Rectangle caretRect = _component.modelToView(caretPosition);
			// The band runs from x 0 across the component width at the caret's y and height; it is
			// null when modelToView returns null.
			Rectangle highlight = caretRect != null ? new Rectangle(0, caretRect.y, _component.getWidth(), caretRect.height) : null;

			// Repaints only on a change, and repaints the old area too so the previous band is
			// erased.
			if (!NullSafe.equal(_highlight, highlight)) {
				if (_highlight != null) {
					_component.repaint(_highlight.x, _highlight.y, _highlight.width, _highlight.height);
				}
				_highlight = highlight;
				if (_highlight != null) {
					_component.repaint(_highlight.x, _highlight.y, _highlight.width, _highlight.height);
				}
			}
		} catch (BadLocationException e) {
			// ignored, the highlight stays unchanged
		}
	}

}
