// Stands in for JIDE's two-way diff pane (commercial; no registry serves it): the "from" and the
// "to" text side by side under their titles; diff() marks the changed, inserted and deleted lines
// and, if asked, the changed characters of changed lines.
package com.jidesoft.diff;

import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CodeEditorDiffPane extends CodeEditorPane {

    private final CodeEditor _fromEditor;
    private final CodeEditor _toEditor;
    private final JLabel _fromTitle = new JLabel(" ");
    private final JLabel _toTitle = new JLabel(" ");
    private boolean _highlightExactChange;

    public CodeEditorDiffPane(CharSequence fromText, CharSequence toText) {
        _fromEditor = createEditor(fromText, 0);
        _toEditor = createEditor(toText, 1);
        final JPanel editors = new JPanel(new GridLayout(1, 2, 4, 0));
        editors.add(titled(_fromTitle, _fromEditor));
        editors.add(titled(_toTitle, _toEditor));
        add(editors, BorderLayout.CENTER);
        final JPanel legend = new JPanel();
        legend.add(legend(getResourceString("DiffPane.changed"), CHANGED));
        legend.add(legend(getResourceString("DiffPane.inserted"), INSERTED));
        legend.add(legend(getResourceString("DiffPane.deleted"), DELETED));
        add(legend, BorderLayout.SOUTH);
    }

    @Override
    List<CodeEditor> getEditors() {
        return List.of(_fromEditor, _toEditor);
    }

    public void setFromTitle(String title) {
        _fromTitle.setText(title);
    }

    public void setToTitle(String title) {
        _toTitle.setText(title);
    }

    public void setFromText(String text) {
        _fromEditor.getTextArea().setText(text);
    }

    public void setToText(String text) {
        _toEditor.getTextArea().setText(text);
    }

    public void setHighlightExactChange(boolean highlightExactChange) {
        _highlightExactChange = highlightExactChange;
    }

    /** Compares the texts and marks their differences. */
    public void diff() {
        clearHighlights(_fromEditor);
        clearHighlights(_toEditor);
        final List<String> from = lines(_fromEditor);
        final List<String> to = lines(_toEditor);
        boolean first = true;
        for (Difference d : Difference.between(from, to)) {
            final boolean deleted = d.getDeletedEnd() != -1;
            final boolean added = d.getAddedEnd() != -1;
            final java.awt.Color color = deleted && added ? CHANGED : added ? INSERTED : DELETED;
            highlightLines(_fromEditor, d.getDeletedStart(), d.getDeletedEnd(), color);
            highlightLines(_toEditor, d.getAddedStart(), d.getAddedEnd(), color);
            if (_highlightExactChange && deleted && added) {
                final int pairs = Math.min(d.getDeletedEnd() - d.getDeletedStart(), d.getAddedEnd() - d.getAddedStart()) + 1;
                for (int k = 0; k < pairs; k++) {
                    final String a = from.get(d.getDeletedStart() + k);
                    final String b = to.get(d.getAddedStart() + k);
                    highlightExactChange(_fromEditor, d.getDeletedStart() + k, a, b);
                    highlightExactChange(_toEditor, d.getAddedStart() + k, b, a);
                }
            }
            if (first) {
                scrollToLine(_fromEditor, d.getDeletedStart());
                scrollToLine(_toEditor, d.getAddedStart());
                first = false;
            }
        }
        repaint();
    }
}
