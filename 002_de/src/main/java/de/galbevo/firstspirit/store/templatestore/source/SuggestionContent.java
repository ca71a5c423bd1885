package de.galbevo.firstspirit.store.templatestore.source;

/**
 * The snippet content of a suggestion.
 * Holds a line relative position for alignment
 * as well as the position of the cursor after the insertion.
 */
public class SuggestionContent {

    /**
     * The cursor type.
     * Types further up in the list take precedence over types further down.
     */
    public enum CursorType {

        /**
         * The mandatory position is the first editable
         * which either is a edit target or
         * an inserted element considered mandatory.
         */
        MANDATORY,
        /**
         * The implied but empty position is the first optional
         * edit target or element still considered empty.
         */
        IMPLIED_BUT_EMPTY,
        /**
         * The position of a child node.
         */
        CHILD_NODE;
    }

    private final StringBuilder _content;
    private       int           _relative;
    private       int           _cursor;
    private       CursorType    _cursorType;

    public SuggestionContent() {
        _content = new StringBuilder();
        // -1 means no cursor has been placed yet; _cursorType stays null until the first addCursor
        // call.
        _cursor = -1;
    }

    /**
     * Returns the line relative position to align the rest of the content lines to.
     *
     * @return the relative position, 0 for none.
     */
    public int getRelative() {
        return _relative;
    }

    public void setRelative(final int relative) {
        _relative = relative;
    }

    /**
     * Adds a cursor of the default type at the current position.
     *
     * @return this
     */
    public SuggestionContent addCursor() {
        return addCursor(CursorType.MANDATORY);
    }

    /**
     * Adds a cursor of the given type at the current position or if a cursor
     * of the same or higher priority already exists will discard the new cursor.
     *
     * @param type the cursor type
     * @return this
     * @see CursorType
     */
    public SuggestionContent addCursor(final CursorType type) {
        // A lower ordinal means higher priority. The cursor moves only to a strictly
        // higher-priority type, so the first cursor of a given type wins. For example, after
        // CHILD_NODE at 5 and MANDATORY at 9 the cursor is 9, and a later MANDATORY at 12 is
        // ignored.
        if (_cursorType == null || _cursorType.ordinal() > type.ordinal()) {
            _cursor = _content.length();
            _cursorType = type;
        }
        return this;
    }

    /**
     * Returns the cursor position.
     *
     * @return the cursor position, -1 for none
     */
    public int getCursor() {
        return _cursor;
    }

    /**
     * Appends the given character to the content.
     *
     * @param character to be appended
     * @return this
     */
    public SuggestionContent append(final char character) {
        _content.append(character);
        return this;
    }

    /**
     * Appends the given text to the content.
     *
     * @param string to be appended
     * @return this
     */
    public SuggestionContent append(final String string) {
        _content.append(string);
        return this;
    }

    @Override
    public String toString() {
        return _content.toString();
    }

    /**
     * The cursor is shifted by index; if the cursor was -1 or lay before index, the result is
     * negative. For example, cursor 10 with substring(4) gives 6. The relative value is not
     * carried over and resets to 0.
     */
    public SuggestionContent substring(final int index) {
        final SuggestionContent builder = new SuggestionContent();
        builder._content.append(_content.substring(index));
        builder._cursor = _cursor - index;
        builder._cursorType = _cursorType;
        return builder;
    }

    /**
     * Copies content and cursor and replaces the relative value; the original is left unchanged.
     */
    public SuggestionContent asRelative(final int relative) {
        final SuggestionContent content = new SuggestionContent();
        content._content.append(_content.toString());
        content._cursor = _cursor;
        content._cursorType = _cursorType;
        content._relative = relative;
        return content;
    }
}
