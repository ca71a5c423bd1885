// Stands in for JIDE's three-way merge pane (commercial; no registry serves it): the original
// ("from"), the result ("to") and the modified ("other") text side by side. merge() finds the
// conflicts (see Merge); lines of a side are taken into the result by insert and replace, a
// conflict is dropped by ignoring it. A tool bar walks through the conflicts and takes either
// side's lines, keeps the result's, or takes every non-conflicting change.
package com.jidesoft.diff;

import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class CodeEditorMergePane extends CodeEditorPane {

    static final Color CONFLICT = new Color(0xF7B5B5);
    static final Color CURRENT = new Color(0xF59A5B);
    static final Color FROM_ORIGINAL = new Color(0xBFD7F5);
    static final Color FROM_MODIFIED = new Color(0xB5EDE6);

    protected final CodeEditor _fromEditor;
    protected final CodeEditor _toEditor;
    protected final CodeEditor _otherEditor;
    private final JLabel _fromTitle = new JLabel(" ");
    private final JLabel _toTitle = new JLabel(" ");
    private final JLabel _otherTitle = new JLabel(" ");
    private final JLabel _status = new JLabel(" ");
    private List<Conflict> _conflicts = new ArrayList<>();
    /** Result lines taken from a side: first line, last line, colour. */
    private final List<Object[]> _taken = new ArrayList<>();
    private Merge<CharSequence> _merge;
    private int _current;

    public CodeEditorMergePane(String fromText, String toText, String otherText) {
        _fromEditor = createEditor(fromText, 0);
        _toEditor = createEditor(toText, 1);
        _otherEditor = createEditor(otherText, 2);
        final JPanel editors = new JPanel(new GridLayout(1, 3, 4, 0));
        editors.add(titled(_fromTitle, _fromEditor));
        editors.add(titled(_toTitle, _toEditor));
        editors.add(titled(_otherTitle, _otherEditor));
        add(createToolBar(), BorderLayout.NORTH);
        add(editors, BorderLayout.CENTER);
        final JPanel south = new JPanel(new BorderLayout());
        south.add(createLegendBar(), BorderLayout.CENTER);
        south.add(_status, BorderLayout.EAST);
        add(south, BorderLayout.SOUTH);
    }

    private JToolBar createToolBar() {
        final JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(button("DiffPane.previous", "\u25B2", () -> select(_current - 1)));
        bar.add(button("DiffPane.next", "\u25BC", () -> select(_current + 1)));
        bar.addSeparator();
        bar.add(button("DiffPane.acceptFrom", "\u25B6", () -> takeCurrent(true)));
        bar.add(button("DiffPane.ignore", "\u2713", this::keepCurrent));
        bar.add(button("DiffPane.acceptOther", "\u25C0", () -> takeCurrent(false)));
        bar.addSeparator();
        bar.add(button("DiffPane.accept.tooltip", "\u25B6\u25C0", this::acceptNonConflicts));
        return bar;
    }

    private JButton button(String key, String text, Runnable action) {
        final JButton button = new JButton(text);
        button.setToolTipText(getResourceString(key));
        button.addActionListener(e -> action.run());
        return button;
    }

    /** The legend of the colours used. */
    protected JComponent createLegendBar() {
        final JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        bar.add(legend(getResourceString("DiffPane.changed"), CHANGED));
        bar.add(legend(getResourceString("DiffPane.inserted"), INSERTED));
        bar.add(legend(getResourceString("DiffPane.deleted"), DELETED));
        bar.add(legend(getResourceString("DiffPane.conflict"), CONFLICT));
        bar.add(legend(getResourceString("DiffPane.currentConflict"), CURRENT));
        bar.add(legend(getResourceString("DiffPane.fromOriginal"), FROM_ORIGINAL));
        bar.add(legend(getResourceString("DiffPane.fromModified"), FROM_MODIFIED));
        return bar;
    }

    @Override
    List<CodeEditor> getEditors() {
        return List.of(_fromEditor, _toEditor, _otherEditor);
    }

    public void setFromTitle(String title) {
        _fromTitle.setText(title);
    }

    public void setToTitle(String title) {
        _toTitle.setText(title);
    }

    public void setOtherTitle(String title) {
        _otherTitle.setText(title);
    }

    public void setFromText(String text) {
        _fromEditor.getTextArea().setText(text);
    }

    public void setToText(String text) {
        _toEditor.getTextArea().setText(text);
    }

    public void setOtherText(String text) {
        _otherEditor.getTextArea().setText(text);
    }

    public String getToText() {
        return _toEditor.getTextArea().getText();
    }

    protected List<CharSequence> getFromItems() {
        return items(_fromEditor);
    }

    protected List<CharSequence> getToItems() {
        return items(_toEditor);
    }

    protected List<CharSequence> getOtherItems() {
        return items(_otherEditor);
    }

    protected Merge<CharSequence> createMerge() {
        return new Merge<>(getFromItems(), getToItems(), getOtherItems());
    }

    /** Finds the conflicts of the three texts and shows them. */
    public void merge() {
        _taken.clear();
        _merge = createMerge();
        _conflicts = new ArrayList<>(_merge.merge());
        _current = 0;
        refresh();
    }

    /** The conflicts left, conflicted or not. */
    public List<Conflict> getConflicts() {
        return new ArrayList<>(_conflicts);
    }

    /** Takes every change that does not conflict into the result. */
    public void acceptNonConflicts() {
        final List<Object[]> changes = new ArrayList<>();
        for (Conflict conflict : _conflicts) {
            if (!conflict.isConflicted()) {
                for (Difference d : conflict._fromTo) {
                    changes.add(new Object[]{d, _fromEditor});
                }
                for (Difference d : conflict._toOther) {
                    changes.add(new Object[]{d, _otherEditor});
                }
            }
        }
        changes.sort(Comparator.comparingInt((Object[] c) -> ((Difference) c[0]).getAddedStart()).reversed());
        for (Object[] change : changes) {
            take((Difference) change[0], (CodeEditor) change[1]);
            _conflicts = ignoreConflict(_conflicts, (Difference) change[0]);
        }
        select(_current);
    }

    /** The differences of the original side in the conflicts, the last in the result first. */
    protected List<Difference> getFromToDifferences(List<Conflict> conflicts) {
        final List<Difference> result = new ArrayList<>();
        for (Conflict conflict : conflicts) {
            result.addAll(conflict._fromTo);
        }
        result.sort(Comparator.comparingInt(Difference::getAddedStart).reversed());
        return result;
    }

    /** The differences of the modified side in the conflicts, the last in the result first. */
    protected List<Difference> getToOtherDifferences(List<Conflict> conflicts) {
        final List<Difference> result = new ArrayList<>();
        for (Conflict conflict : conflicts) {
            result.addAll(conflict._toOther);
        }
        result.sort(Comparator.comparingInt(Difference::getAddedStart).reversed());
        return result;
    }

    /** The conflicts without the one that holds the difference. */
    protected List<Conflict> ignoreConflict(List<Conflict> conflicts, Difference difference) {
        final List<Conflict> result = new ArrayList<>();
        for (Conflict conflict : conflicts) {
            if (!conflict.contains(difference)) {
                result.add(conflict);
            }
        }
        return result;
    }

    /** Inserts count lines of the source editor, from sourceLine on, into the result before line toLine. */
    protected void insert(CodeEditor source, int toLine, int sourceLine, int count, boolean update) {
        replace(source, toLine, 0, sourceLine, count, update);
    }

    /** Replaces toCount result lines from toLine on by sourceCount lines of the source editor from sourceLine on. */
    protected void replace(CodeEditor source, int toLine, int toCount, int sourceLine, int sourceCount, boolean update) {
        final List<String> sourceLines = lines(source);
        final List<String> to = lines(_toEditor);
        final int from = Math.max(0, Math.min(sourceLine, sourceLines.size()));
        final List<String> taken = new ArrayList<>(sourceLines.subList(from, Math.min(sourceLines.size(), from + Math.max(0, sourceCount))));
        final int at = Math.max(0, Math.min(toLine, to.size()));
        final int removed = Math.max(0, Math.min(toCount, to.size() - at));
        to.subList(at, at + removed).clear();
        to.addAll(at, taken);
        setLines(_toEditor, to);
        shift(at + removed, taken.size() - removed);
        if (!taken.isEmpty()) {
            _taken.add(new Object[]{at, at + taken.size() - 1, source == _fromEditor ? FROM_ORIGINAL : FROM_MODIFIED});
        }
        if (update) {
            refresh();
        }
    }

    /** Moves every known result position from line on by delta lines. */
    private void shift(int line, int delta) {
        if (delta == 0) {
            return;
        }
        final List<Conflict> known = new ArrayList<>(_conflicts);
        if (_merge != null) {
            for (Conflict conflict : _merge._result) {
                if (!known.contains(conflict)) {
                    known.add(conflict);
                }
            }
        }
        for (Conflict conflict : known) {
            for (List<Difference> side : List.of(conflict._fromTo, conflict._toOther)) {
                for (Difference d : side) {
                    if (d.getAddedStart() >= line) {
                        d.shift(delta);
                    }
                }
            }
        }
        for (Object[] range : _taken) {
            if ((Integer) range[0] >= line) {
                range[0] = (Integer) range[0] + delta;
                range[1] = (Integer) range[1] + delta;
            }
        }
    }

    private void take(Difference d, CodeEditor source) {
        final int toCount = d.getAddedEnd() == -1 ? 0 : d.getAddedEnd() - d.getAddedStart() + 1;
        final int sourceCount = d.getDeletedEnd() == -1 ? 0 : d.getDeletedEnd() - d.getDeletedStart() + 1;
        replace(source, d.getAddedStart(), toCount, d.getDeletedStart(), sourceCount, false);
    }

    /** Takes the lines of one side for the current conflict into the result. */
    private void takeCurrent(boolean original) {
        if (_conflicts.isEmpty()) {
            return;
        }
        final Conflict conflict = _conflicts.get(Math.min(_current, _conflicts.size() - 1));
        final List<Difference> side = original ? conflict._fromTo : conflict._toOther;
        _conflicts.remove(conflict);
        if (!side.isEmpty()) {
            // the result's lines of the block become those of the side taken
            final int[] range = conflict.range();
            final Difference first = side.get(0);
            final Difference last = side.get(side.size() - 1);
            final int sourceStart = first.getDeletedStart() - (first.getAddedStart() - range[0]);
            final int sourceEnd = (last.getDeletedEnd() == -1 ? last.getDeletedStart() - 1 : last.getDeletedEnd())
                    + (range[1] - (last.getAddedEnd() == -1 ? last.getAddedStart() - 1 : last.getAddedEnd()));
            replace(original ? _fromEditor : _otherEditor, range[0], range[1] - range[0] + 1, sourceStart, sourceEnd - sourceStart + 1, false);
        }
        select(_current);
    }

    /** Keeps the result's lines for the current conflict. */
    private void keepCurrent() {
        if (!_conflicts.isEmpty()) {
            _conflicts.remove(Math.min(_current, _conflicts.size() - 1));
        }
        select(_current);
    }

    private void select(int index) {
        _current = Math.max(0, Math.min(index, _conflicts.size() - 1));
        refresh();
    }

    private void refresh() {
        for (CodeEditor editor : getEditors()) {
            clearHighlights(editor);
        }
        for (Object[] range : _taken) {
            highlightLines(_toEditor, (Integer) range[0], (Integer) range[1], (Color) range[2]);
        }
        for (int i = 0; i < _conflicts.size(); i++) {
            final Conflict conflict = _conflicts.get(i);
            final Color marked = i == _current ? CURRENT : conflict.isConflicted() ? CONFLICT : null;
            mark(conflict._fromTo, _fromEditor, marked);
            mark(conflict._toOther, _otherEditor, marked);
        }
        if (_conflicts.isEmpty()) {
            _status.setText(getResourceString("DiffPane.noConflict"));
        } else {
            _status.setText(MessageFormat.format(getResourceString("DiffPane.conflicts"), _current + 1, _conflicts.size()));
            final int[] range = _conflicts.get(_current).range();
            scrollToLine(_toEditor, range[0]);
        }
        repaint();
    }

    private void mark(List<Difference> differences, CodeEditor source, Color marked) {
        for (Difference d : differences) {
            final boolean deleted = d.getDeletedEnd() != -1;
            final boolean added = d.getAddedEnd() != -1;
            final Color color = marked != null ? marked : deleted && added ? CHANGED : added ? INSERTED : DELETED;
            highlightLines(source, d.getDeletedStart(), d.getDeletedEnd(), color);
            highlightLines(_toEditor, d.getAddedStart(), d.getAddedEnd(), color);
            if (marked == CURRENT) {
                scrollToLine(source, d.getDeletedStart());
            }
        }
    }
}
