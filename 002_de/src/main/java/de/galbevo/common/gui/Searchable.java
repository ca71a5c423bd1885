package de.galbevo.common.gui;

import java.awt.Component;

/**
 * A component whose text can be searched and optionally replaced.
 */
public interface Searchable {
    /**
     * @return the Swing component of the Searchable
     */
    Component getComponent();

    /**
     * @return the CharSequence of the Searchable
     */
    CharSequence getCharSequence();

    /**
     * @return Is the Searchable text editable
     */
    boolean isSearchable();

    /**
     * @return Is the Searchable component replaceable
     */
    boolean canReplace();

    /**
     * The Searchable should move the selection and scroll to the Selection
     *
     * @param start of the Selection
     * @param end   of the Selection
     */
    void setSelection(int start, int end);

    /**
     * The Searchable should replace the text at the given position with the replacement
     *
     * @param start       inclusive
     * @param end         exclusive
     * @param replacement the replacement
     * @return true the text was replaced
     */
    boolean replace(int start, int end, String replacement);

    /**
     * Notifies the Searchable that a text replace all action has started
     *
     * @param replacement the replacement
     */
    void startReplaceAll(String replacement);

    /**
     * Notifies the Searchable that a text replace all action has been finished
     */
    void finishReplaceAll();

    /**
     * @return the current position of the Caret over the CharSequence return by {@link #getCharSequence()}
     */
    int getCaretOffset(boolean adjustTextFieldProportions);

    /**
     * Add a highlight over the given text range
     *
     * @param from inclusive
     * @param to   exclusive
     */
    void addHighlight(int from, int to);

    /**
     * remove all highlights
     */
    void resetHighlights();
}
