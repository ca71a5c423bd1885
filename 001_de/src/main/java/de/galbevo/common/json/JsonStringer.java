package de.galbevo.common.json;

/**
 * JSONStringer provides a quick and convenient way of producing JSON text.
 * The texts produced strictly conform to JSON syntax rules.
 * No whitespace is added, so the results are ready for transmission or storage.
 * Each instance of JSONStringer can produce one JSON text.
 * <p/>
 * A JSONStringer instance provides a value method for appending values
 * to the text, and a key
 * method for adding keys before values in objects.  There are array
 * and endArray methods that make and bound array values, and
 * object and endObject methods which make and bound
 * object values.  All of these methods return this instance,
 * permitting a cascade style. For example, <pre>
 * myString = new JSONStringer()
 *     .object()
 *         .key("JSON")
 *         .value("Hello, World!")
 *     .endObject()
 *     .toString();</pre> which produces the string <pre>
 * {"JSON":"Hello, World!"}</pre>
 * <p/>
 * The first method called must be <code>array</code> or <code>object</code>.
 * There are no methods for adding commas or colons. JSONStringer adds them for
 * you. Objects and arrays can be nested up to 20 levels deep.
 * <p/>
 * This can sometimes be easier than using a JSONObject to build a string.
 *
 * @see JsonObject
 */
public class JsonStringer {

    /**
     * Whether a comma must be written before the next value or key.
     */
    private boolean _comma;
    /**
     * The output data, containing at most one top-level array or object.
     */
    private StringBuffer _buffer;
    /**
     * The current mode. Values:
     * 'a' (array),
     * 'd' (done),
     * 'i' (initial),
     * 'k' (key),
     * 'o' (object).
     */
    private char _mode;
    /**
     * The object/array stack.
     */
    private char _stack[];
    /**
     * The stack top index. A value of 0 indicates that the stack is empty.
     */
    private int _top;

    /**
     * Maximum nesting depth
     */
    private static final int MAX_DEPTH = 20;

    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JsonStringer() {
        this._buffer = new StringBuffer();
        // Fixed-size scope stack: push() throws at the 21st level instead of growing it.
        this._stack = new char[MAX_DEPTH];
        this._top = 0;
        // Only in 'i' may array() or object() start the text. Once the outermost scope closes,
        // pop() sets 'd', and every later call is refused.
        this._mode = 'i';
        this._comma = false;
    }

    /**
     * Append a value.
     *
     * @param string A string value.
     * @return this
     * @throws JsonException If the value is out of sequence.
     */
    private JsonStringer append(final String string) throws JsonException {
        if (string == null) {
            throw new JsonException("Null pointer");
        }
        // Values are accepted only in an array ('a') or right after a key ('o'). Inside objects
        // key() writes the comma, so a comma is written here only between array elements.
        if (this._mode == 'o' || this._mode == 'a') {
            if (this._comma && this._mode == 'a') {
                this._buffer.append(',');
            }
            this._buffer.append(string);
            // A value completes the object member, so the next token must be a key again.
            if (this._mode == 'o') {
                this._mode = 'k';
            }
            this._comma = true;
            return this;
        }
        throw new JsonException("Value out of sequence.");
    }

    /**
     * Begin appending a new array. All values until the balancing
     * <code>endArray</code> will be appended to this array. The
     * <code>endArray</code> method must be called to mark the array's end.
     *
     * @return this
     * @throws JsonException If the nesting is too deep, or if object is started in the wrong place (for example as a key or after the end of the outermost array or object).
     */
    public JsonStringer array() throws JsonException {
        // push runs before append so that append sees mode 'a' and writes the comma when this
        // array follows an earlier element, as in [1,[. After a key _comma is false, so no comma
        // is written there.
        if (this._mode == 'i' || this._mode == 'o' || this._mode == 'a') {
            this.push('a');
            this.append("[");
            // The new array has no elements yet, so clear the flag that append just set.
            this._comma = false;
            return this;
        }
        throw new JsonException("Misplaced array.");
    }

    /**
     * End something.
     *
     * @param mode Mode
     * @param c    Closing character
     * @return this
     * @throws JsonException If unbalanced.
     */
    private JsonStringer end(final char mode,
                             final char c) throws JsonException {
        // Closing is allowed only between members: an object must be in 'k' (no key waiting for
        // its value), an array in 'a'. For example key("x").endObject() fails because the mode is
        // still 'o'.
        if (this._mode != mode) {
            throw new JsonException(mode == 'o' ? "Misplaced endObject."
                    : "Misplaced endArray.");
        }
        this.pop(mode);
        this._buffer.append(c);
        // The closed scope counts as one value of its parent, so the next sibling needs a comma.
        this._comma = true;
        return this;
    }

    /**
     * End an array. This method most be called to balance calls to
     * <code>array</code>.
     *
     * @return this
     * @throws JsonException If incorrectly nested.
     */
    public JsonStringer endArray() throws JsonException {
        return this.end('a', ']');
    }

    /**
     * End an object. This method most be called to balance calls to
     * <code>object</code>.
     *
     * @return this
     * @throws JsonException If incorrectly nested.
     */
    public JsonStringer endObject() throws JsonException {
        // Open objects are stacked as 'k', not 'o'; 'o' lasts only from a key until its value.
        return this.end('k', '}');
    }

    /**
     * Append a key. The key will be associated with the next value. In an
     * object, every value must be preceded by a key.
     *
     * @param string A key string.
     * @return this
     * @throws JsonException If the key is out of place. For example, keys
     *                       do not belong in arrays or if the key is null.
     */
    public JsonStringer key(final String string) throws JsonException {
        if (string == null) {
            throw new JsonException("Null key.");
        }
        // Keys are allowed only where a member may start. The comma goes before the key because
        // append() writes none inside objects.
        if (this._mode == 'k') {
            if (this._comma) {
                this._buffer.append(',');
            }
            this._buffer.append(JsonObject.quote(string));
            this._buffer.append(':');
            // Cleared so that the value after the colon gets no comma; append() sets it again.
            this._comma = false;
            this._mode = 'o';
            return this;
        }
        throw new JsonException("Misplaced key.");
    }

    /**
     * Begin appending a new object. All keys and values until the balancing
     * <code>endObject</code> will be appended to this object. The
     * <code>endObject</code> method must be called to mark the object's end.
     *
     * @return this
     * @throws JsonException If the nesting is too deep, or if object is started in the wrong place (for example as a key or after the end of the outermost array or object).
     */
    public JsonStringer object() throws JsonException {
        // At the start there is no enclosing scope; switching to 'o' lets append() accept the
        // brace without writing a comma.
        if (this._mode == 'i') {
            this._mode = 'o';
        }
        if (this._mode == 'o' || this._mode == 'a') {
            // append runs before push. In an enclosing object it moves the mode to 'k'; in an
            // array it writes the comma. push then records the new object as 'k'.
            this.append("{");
            this.push('k');
            this._comma = false;
            return this;
        }
        throw new JsonException("Misplaced object.");

    }

    /**
     * Pop an array or object scope.
     *
     * @param c The scope to close.
     * @throws JsonException If nesting is wrong.
     */
    private void pop(final char c) throws JsonException {
        // Rejects closing a scope that is not the innermost one, and closing when nothing is open.
        if (this._top <= 0 || this._stack[this._top - 1] != c) {
            throw new JsonException("Nesting error.");
        }
        this._top--;
        // After the outermost scope closes the text is finished ('d'). Otherwise the parent's
        // stacked mode ('a' or 'k') resumes, which also moves an object past the value slot its
        // child filled.
        this._mode = this._top == 0
                ? 'd'
                : this._stack[this._top - 1];
    }

    /**
     * Push an array or object scope.
     *
     * @param c The scope to open.
     * @throws JsonException If nesting is too deep.
     */
    private void push(final char c) throws JsonException {
        if (this._top >= MAX_DEPTH) {
            throw new JsonException("Nesting too deep.");
        }
        this._stack[this._top] = c;
        this._mode = c;
        this._top += 1;
    }

    /**
     * Append either the value <code>true</code> or the value
     * <code>false</code>.
     *
     * @param b A boolean.
     * @return this
     * @throws JsonException
     */
    public JsonStringer value(final boolean b) throws JsonException {
        return this.append(b
                ? "true"
                : "false");
    }

    /**
     * Append a double value.
     *
     * @param d A double.
     * @return this
     * @throws JsonException If the number is not finite.
     */
    public JsonStringer value(final double d) throws JsonException {
        // Boxing sends the double through the Number branch of value(Object), so it gets the same
        // validity check and formatting as other numbers.
        return this.value(new Double(d));
    }

    /**
     * Append a long value.
     *
     * @param l A long.
     * @return this
     * @throws JsonException
     */
    public JsonStringer value(final long l) throws JsonException {
        return this.append(Long.toString(l));
    }

    /**
     * Append an object value.
     *
     * @param object The object to append. It can be null, or a Boolean, Number,
     *               String, JSONObject, or JSONArray.
     * @return this
     * @throws JsonException If the value is out of sequence.
     */
    public JsonStringer value(final Object object) throws JsonException {
        // Booleans, arrays and objects are written from toString() without quotes; any other
        // object is written as a quoted string of its toString().
        if (JsonObject.NULL.equals(object)) {
            return this.append("null");
        } else if (object instanceof Number) {
            JsonObject.testValidity(object);
            return this.append(JsonObject.numberToString((Number) object));
        } else if (object instanceof Boolean
                || object instanceof JsonArray
                || object instanceof JsonObject) {
            return this.append(object.toString());
        } else {
            return this.append(JsonObject.quote(object.toString()));
        }
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the JSONStringer
     * instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not properly balanced with calls to
     * <code>endArray</code>).
     *
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Partial text is never returned: the result is null until the outermost scope has been
        // closed.
        return this._mode == 'd'
                ? this._buffer.toString()
                : null;
    }
}
