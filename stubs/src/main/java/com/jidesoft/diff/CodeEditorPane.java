// Stands in for the common part of JIDE's diff and merge panes (commercial; no registry serves
// them): editors under titles, their text as lines, line highlights and texts by key.
package com.jidesoft.diff;

import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

abstract class CodeEditorPane extends JPanel {

    static final Color CHANGED = new Color(0xFFF2B3);
    static final Color INSERTED = new Color(0xC8F0C8);
    static final Color DELETED = new Color(0xDDDDDD);
    static final Color EXACT = new Color(0xF5C26B);

    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("DiffPane.changed", "Changed");
        TEXTS.put("DiffPane.inserted", "Inserted");
        TEXTS.put("DiffPane.deleted", "Deleted");
        TEXTS.put("DiffPane.conflict", "Conflict");
        TEXTS.put("DiffPane.currentConflict", "Current conflict");
        TEXTS.put("DiffPane.fromOriginal", "Taken from the original");
        TEXTS.put("DiffPane.fromModified", "Taken from the modified");
        TEXTS.put("DiffPane.accept.tooltip", "Accept all non-conflicting changes");
        TEXTS.put("DiffPane.noConflict", "No conflict");
        TEXTS.put("DiffPane.conflicts", "Conflict {0} of {1}");
        TEXTS.put("DiffPane.previous", "Previous conflict");
        TEXTS.put("DiffPane.next", "Next conflict");
        TEXTS.put("DiffPane.acceptFrom", "Take the original's lines");
        TEXTS.put("DiffPane.acceptOther", "Take the modified lines");
        TEXTS.put("DiffPane.ignore", "Keep the result's lines");
    }

    private boolean _readOnly;

    CodeEditorPane() {
        super(new BorderLayout());
    }

    /** Makes an editor, lets customizeEditor adjust it and returns it. */
    CodeEditor createEditor(CharSequence text, int id) {
        final CodeEditor editor = new CodeEditor();
        editor.getTextArea().setText(text == null ? "" : text.toString());
        customizeEditor(editor, id);
        return editor;
    }

    /** The editor with its title label above it. */
    static JComponent titled(JLabel title, CodeEditor editor) {
        final JPanel panel = new JPanel(new BorderLayout());
        title.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        panel.add(title, BorderLayout.NORTH);
        panel.add(editor, BorderLayout.CENTER);
        return panel;
    }

    /** Adjusts an editor made for this pane; id 0 is the "from", 1 the "to", 2 the "other" editor. */
    protected void customizeEditor(CodeEditor codeEditor, int id) {
        codeEditor.getTextArea().setEditable(!_readOnly);
    }

    /** The text of the key, in English. */
    protected String getResourceString(String key) {
        final String text = TEXTS.get(key);
        return text != null ? text : key;
    }

    public void setReadOnly(boolean readOnly) {
        _readOnly = readOnly;
        for (CodeEditor editor : getEditors()) {
            editor.getTextArea().setEditable(!readOnly);
        }
    }

    abstract List<CodeEditor> getEditors();

    static List<String> lines(CodeEditor editor) {
        return new ArrayList<>(Arrays.asList(editor.getTextArea().getText().split("\n", -1)));
    }

    static List<CharSequence> items(CodeEditor editor) {
        return new ArrayList<>(lines(editor));
    }

    static void setLines(CodeEditor editor, List<String> lines) {
        editor.getTextArea().setText(String.join("\n", lines));
    }

    static void clearHighlights(CodeEditor editor) {
        editor.getTextArea().getHighlighter().removeAllHighlights();
    }

    /** Colours the whole width of lines first to last (inclusive); nothing if last is before first. */
    static void highlightLines(CodeEditor editor, int first, int last, Color color) {
        final JTextArea area = editor.getTextArea();
        if (last < first || first < 0 || first >= area.getLineCount()) {
            return;
        }
        try {
            final int start = area.getLineStartOffset(first);
            final int end = area.getLineEndOffset(Math.min(last, area.getLineCount() - 1));
            area.getHighlighter().addHighlight(start, Math.max(start, end - 1), new LinePainter(color));
        } catch (BadLocationException e) {
            // lines outside the text are not marked
        }
    }

    /** Colours the characters that differ between two lines, between their common head and tail. */
    static void highlightExactChange(CodeEditor editor, int line, String text, String otherText) {
        int head = 0;
        while (head < text.length() && head < otherText.length() && text.charAt(head) == otherText.charAt(head)) {
            head++;
        }
        int tail = 0;
        while (tail < text.length() - head && tail < otherText.length() - head
                && text.charAt(text.length() - 1 - tail) == otherText.charAt(otherText.length() - 1 - tail)) {
            tail++;
        }
        final JTextArea area = editor.getTextArea();
        try {
            final int start = area.getLineStartOffset(line);
            if (text.length() - tail > head) {
                area.getHighlighter().addHighlight(start + head, start + text.length() - tail,
                        new DefaultHighlighter.DefaultHighlightPainter(EXACT));
            }
        } catch (BadLocationException e) {
            // lines outside the text are not marked
        }
    }

    static void scrollToLine(CodeEditor editor, int line) {
        final JTextArea area = editor.getTextArea();
        if (line < 0 || line >= area.getLineCount()) {
            return;
        }
        try {
            final Rectangle2D r = area.modelToView2D(area.getLineStartOffset(line));
            if (r != null) {
                area.scrollRectToVisible(r.getBounds());
            }
        } catch (BadLocationException e) {
            // nothing to show
        }
    }

    /** A legend entry: a coloured square and its text. */
    static JLabel legend(String text, final Color color) {
        final JLabel label = new JLabel(text, new Icon() {
            public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
                g.setColor(color);
                g.fillRect(x, y, 12, 12);
                g.setColor(Color.GRAY);
                g.drawRect(x, y, 11, 11);
            }

            public int getIconWidth() {
                return 12;
            }

            public int getIconHeight() {
                return 12;
            }
        }, JLabel.LEADING);
        label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 8));
        return label;
    }

    /** Paints lines over the whole width of the text component, behind the text. */
    private static final class LinePainter implements Highlighter.HighlightPainter {
        private final Color _color;

        LinePainter(Color color) {
            _color = color;
        }

        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
            try {
                final Rectangle2D r0 = c.modelToView2D(p0);
                final Rectangle2D r1 = c.modelToView2D(p1);
                if (r0 == null || r1 == null) {
                    return;
                }
                g.setColor(_color);
                g.fillRect(0, (int) r0.getY(), c.getWidth(), (int) (r1.getMaxY() - r0.getY()));
            } catch (BadLocationException e) {
                // nothing to paint
            }
        }
    }
}
