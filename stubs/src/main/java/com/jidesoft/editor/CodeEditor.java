// Stands in for JIDE's code editor (commercial; no registry serves it): a scrolling monospaced text
// area. Its text area carries the text; a tab key may insert spaces instead of a tab.
package com.jidesoft.editor;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class CodeEditor extends JScrollPane {

    private static final String INSERT_TAB = "insert-tab";

    private final JTextArea _textArea = new JTextArea();

    public CodeEditor() {
        _textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, _textArea.getFont().getSize()));
        _textArea.setTabSize(4);
        setViewportView(_textArea);
    }

    public JTextArea getTextArea() {
        return _textArea;
    }

    /** Virtual space lets the caret stand past the end of a line; a plain text area never does. */
    public void setVirtualSpaceAllowed(boolean allowed) {
    }

    public void setReplaceTabWithSpace(boolean replace) {
        if (replace) {
            _textArea.getInputMap().put(KeyStroke.getKeyStroke("TAB"), INSERT_TAB);
            _textArea.getActionMap().put(INSERT_TAB, new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    _textArea.replaceSelection(" ".repeat(_textArea.getTabSize()));
                }
            });
        } else {
            _textArea.getInputMap().remove(KeyStroke.getKeyStroke("TAB"));
            _textArea.getActionMap().remove(INSERT_TAB);
        }
    }
}
