/*
 * Scroll pane that hosts a SpecialSignTable and passes font changes, key listeners, selection
 * listeners and selection queries on to it. A resize listener keeps the table as large as the
 * pane.
 */
package de.galbevo.firstspirit.client.gui.util.specialsign;

import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;

import javax.swing.JScrollPane;

public class SpecialSignPanel extends JScrollPane {
	private final SpecialSignTable _table = new SpecialSignTable();

	public SpecialSignPanel() {
		_table.setFont(getFont());
		setViewportView(_table);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
               // Without this, the table would stay at its preferred size when the pane grows.
               _table.setSize(e.getComponent().getSize());
            }
        });	
	}
	
	public void registerSelectionListener(SelectionListener listener) {
	    _table.registerSelectionListener(listener);
	}
	
	@Override
	public void addKeyListener(KeyListener l) {
		// Keys pressed while the table has focus then reach the same listener as keys pressed on
		// the pane.
		super.addKeyListener(l);
		_table.addKeyListener(l);
	}

	@Override
    public void setFont(Font font) {
		super.setFont(font);
		// The superclass constructor can call setFont before field initializers run, when _table
		// is still null.
		if (_table != null) {
			_table.setFont(font);
		}
	}

	public Character getSelectedChar() {
		return _table.getSelection();
	}
	
	public void clearSelection() {
		_table.clearSelection();
	}
	
	
}
