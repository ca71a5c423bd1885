package de.galbevo.firstspirit.common;

import de.galbevo.common.LogLevel;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class LogDisplayComponentImpl extends JScrollPane implements LogDisplayComponent, MouseListener, ActionListener {

	/** The color of DEBUG log messages. */
	private static final Color DEBUG_COLOR	= Color.blue;

	/** The color of INFO log messages. */
	private static final Color INFO_COLOR 	= Color.black;

	/** The color of WARNING log messages. */
	private static final Color WARN_COLOR 	= Color.orange.darker();

	/** The color of ERROR log messages. */
	private static final Color ERROR_COLOR 	= Color.red.darker();
	
	/** Flag: display info messages. */
	private boolean _infoLogEnabled = true;

	/** Flag: display debug messages. */
	private boolean _debugLogEnabled = true;

	/** Flag: display warning messages. */
	private boolean _warnLogEnabled = true;

	/** Flag: display error messages. */
	private boolean _errorLogEnabled = true;

    private JPopupMenu popup = null;
    private JMenuItem copy;
    private JMenuItem clear;
    private JMenuItem selectAll;

    private JTextPane log = null;
	
	public LogDisplayComponentImpl() {
		// Scroll step in pixels for the mouse wheel and the arrow buttons.
		getVerticalScrollBar().setUnitIncrement(10);

		// The text pane sits inside a panel that fills the viewport.
		final JPanel jp = new JPanel(new GridLayout(1, 1));
		setViewportView(jp);
		
		log = new JTextPane(new DefaultStyledDocument());
		// Read-only for the user; text is added only through addLogText, and the clear item
		// removes it.
		log.setEditable(false);
		jp.add(log);
		
		popup							= new JPopupMenu();
		copy							= new JMenuItem(CMSResourceBundle
																						.getResourceBundle().getString("global_Copy"));
		// The shortcuts are only set on the menu items, so they show in the popup menu and act
		// through it.
		copy.setAccelerator(KeyStroke.getKeyStroke("control C"));
		copy.addActionListener(this);
		popup.add(copy);
		
		popup.addSeparator();
		
		selectAll					= new JMenuItem(CMSResourceBundle
																						.getResourceBundle().getString("de.galbevo.firstspirit.client_SelectAllMsg"));
		selectAll.setAccelerator(KeyStroke.getKeyStroke("control A"));
		selectAll.addActionListener(this);
		popup.add(selectAll);
		
		popup.addSeparator();
		
		clear					= new JMenuItem(CMSResourceBundle
																					.getResourceBundle().getString("de.galbevo.firstspirit.client_DeleteAllMsg"));
		clear.setAccelerator(KeyStroke.getKeyStroke("DELETE"));
		clear.addActionListener(this);
		popup.add(clear);
		
		// The popup is added as a child of the text pane so that it shares the pane's component
		// tree.
		log.add(popup);
		log.addMouseListener(this);
	}
	
	@Override
  public void setBackground(final Color bg) {
		super.setBackground(bg);
		
		// Guard for calls made by the superclass constructor, which run before log is assigned.
		if (log != null) {
			log.setBackground(bg);
		}
	}
	
	/**
	 * Appends the given text with the given attributes to the JTextPane.
	 * 
	 * @param attr attributes
	 * @param text text to append
	 */
	@SuppressWarnings("boxing")
	private void insertText(final SimpleAttributeSet attr, final String text) {
		try {
			log.setCharacterAttributes(attr, false);
			log.getDocument().insertString(log.getDocument().getLength(), text, attr);
            // The caret moves to the end so that the view follows the newest line.
            log.setCaretPosition(log.getDocument().getLength());
		} catch (final BadLocationException e) {
            e.printStackTrace();
		}
	}

	/**
	 * Switches text deleting on and off.
	 * @param enable <code>true</code> if text deletion should be enabled.
	 */
	public void enableTextDelete(final boolean enable) {
		clear.setEnabled(enable);
	}
	
	/**
	 * Appends the text in the color of the given log level, if that level is enabled.
	 * @param level the log level
	 * @param text text to display
	 */
	@Override  // LogDisplayComponent
  public void addLogText(final LogLevel level, String text) {
		// check to decide whether the message should be logged to display
		boolean log = false;
		Color logColor = null;
		
		switch (level) {
			case DEBUG: 
				log = _debugLogEnabled;
				logColor = DEBUG_COLOR;
				break;
			case INFO: 
				log = _infoLogEnabled;
				logColor = INFO_COLOR;
				break;
			case WARN:
				log = _warnLogEnabled;
				logColor = WARN_COLOR;
				break;
			case ERROR:
				log = _errorLogEnabled;
				logColor = ERROR_COLOR;
				break;
			// Levels other than the four handled here are never shown.
			default :
				//do nothing
		}
		
		if (log) {
			// A newline is added to each entry, so callers pass text without one.
			text += "\n";
			
			final SimpleAttributeSet attr = new SimpleAttributeSet();
			StyleConstants.setForeground(attr, logColor);

			insertText(attr, text);
		}
	}
	
    /**
     * {@inheritDoc}
     */
    @Override  // LogDisplayComponent
  public boolean isLogEnabled(final LogLevel logLevel) {
	    switch (logLevel) {
		    case DEBUG: return _debugLogEnabled;
			case INFO:  return _infoLogEnabled;
			case WARN:  return _warnLogEnabled;
			case ERROR: return _errorLogEnabled;
			// Any level other than the four handled here always counts as disabled.
			default:    return false;
	    }
    }

	/**
	 * {@inheritDoc}
	 */
    @Override  // LogDisplayComponent
  public void enableLog(final LogLevel logLevel, final boolean enable) {
        switch (logLevel) {
        	case DEBUG: _debugLogEnabled = enable; break;
        	case INFO:  _infoLogEnabled = enable;  break;
        	case WARN:  _warnLogEnabled = enable;  break;
        	case ERROR: _errorLogEnabled = enable; break;
        	default:    break;
        }
    }
    
    /**
     * Called when the user clicks a JMenuItem.
     * @param ae ActionEvent
     */
    @SuppressWarnings("synthetic-access")
    @Override  // ActionListener
  public void actionPerformed(final ActionEvent ae) {
		if (ae.getSource() == copy) {
			log.copy();
		} else if(ae.getSource() == clear) {
			log.setText("");
		} else if(ae.getSource() == selectAll) {
			log.selectAll();
		}
	}

	/** Opens popup menu on right mouse click. */
	@Override  // MouseListener
  public void mouseClicked(final MouseEvent e) {
        // The popup opens on pressed, released and clicked, because the popup trigger event
        // differs between platforms.
        if (GuiUtil.isRightMouseButton(e)) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
	}

	/** Opens popup menu on right mouse click. */
	@Override  // MouseListener
  public void mousePressed(final MouseEvent e) {
        if (GuiUtil.isRightMouseButton(e)) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
	}

	/** Opens popup menu on right mouse click. */
	@Override
  public void mouseReleased(final MouseEvent e){
        if (GuiUtil.isRightMouseButton(e)) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
	}
	
	/**  Stubs for MouseListener implementation.*/
    @Override  // MouseListener
  public void mouseEntered(final MouseEvent e) { /* do nothing */ }

	/**  Stubs for MouseListener implementation.*/
    @Override  // MouseListener
    public void mouseExited(final MouseEvent e) { /* do nothing */ }
}
