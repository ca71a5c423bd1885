package de.galbevo.storage;

import de.galbevo.common.base.Logging;

import java.util.StringTokenizer;

/**
 * Revision.
 */
public class RevisionImpl implements Revision {
    /**
     * Serial Version UID.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static final long serialVersionUID = 0L;

    /**
     * Logger.
     */
    private static final Class<RevisionImpl> LOGGER = RevisionImpl.class;

    /**
     * Lookup for revision states.
     */
    private static final State[] STATES = State.values();

    /**
     * Shared result used when no editor string is given. The id -1 means the user is unknown.
     */
    private static final UserInfo EMPTY_USER_INFO = new UserInfo(null, -1L);

    private final long _id;
    private final long _userId;
    private final String _editor;
    private final long _creationTime;
    private String _comment;
    private State _state;
    private long _lastStateChange;
    private long _lastUsed;

    /**
     * Creates a new revision.
     *
     * @param id        the revision id
     * @param time      the creation time
     * @param editor    the editor name, optionally followed by " [ID=&lt;user id&gt;]"
     * @param comment   the revision comment or <code>null</code>
     * @param state     the revision state
     */
    public RevisionImpl(final long id, final long time, final String editor, final String comment, final State state) {
        assert state != null;
        _id = id;
        _creationTime = time;
        // The " [ID=n]" suffix is split off before cleaning, so the stored name never contains it.
        // toString appends it again only when the user id is known.
        final UserInfo userInfo = parseUserInfo(id, editor);
        final String strippedEditor = userInfo.getUserName();
        // Tabs and line breaks must be removed, because toString uses newlines as field separators
        // and fromString also splits on tabs.
        _editor = cleanUpString(strippedEditor);
        _userId = userInfo.getId();
        _comment = cleanUpString(comment);
        _state = state;
        _lastStateChange = -1L;
        touch();
    }

    /**
     * Creates a new revision.
     *
     * @param id            the revision id
     * @param time          the creation time
     * @param editorId      the editor id
     * @param editorName    the editor name
     * @param comment       the revision comment or <code>null</code>
     * @param state         the revision state
     * @param lastStateChange last state change
     * @param lastUsed      last used time
     */
    public RevisionImpl(final long id, final long time, final long editorId, final String editorName, final String comment, final State state, final long lastStateChange, final long lastUsed) {
        assert state != null;
        _id = id;
        _creationTime = time;
        _editor = cleanUpString(editorName);
        _userId = editorId;
        _comment = cleanUpString(comment);
        _state = state;
        _lastStateChange = lastStateChange;
        _lastUsed = lastUsed;
    }

    /**
     * Returns the id of this revision.
     *
     * @return the id of this revision
     */
    @Override
    public final long getId() {
        return _id;
    }

    /**
     * Returns the creation time of this revision.
     *
     * @return the creation time of this revision
     */
    @Override
    public final long getCreationTime() {
        return _creationTime;
    }

    /**
     * Returns the human-readable user name of the editor of this revision.
     *
     * @return the human-readable user name of the editor of this revision
     */
    @Override
    public final String getEditor() {
        return _editor;
    }

    /**
     * Returns the id of the editor of this revision.
     *
     * @return the id of the editor of this revision or -1 if unknown
     */
    @Override
    public final long getEditorId() {
        return _userId;
    }

    /**
     * Returns the revision comment.
     *
     * @return the revision comment
     */
    @Override
    public final String getComment() {
        return _comment;
    }

    /**
     * Sets the revision comment.
     *
     * @param comment the revision comment or <code>null</code>
     */
    void setComment(final String comment) {
        // Like the constructors, this setter strips tabs and newlines, so a comment
        // containing them cannot corrupt the toString format.
        _comment = cleanUpString(comment);
    }

    /**
     * Returns the state of this revision.
     *
     * @return the state of this revision
     */
    @Override
    public State getState() {
        return _state;
    }

    /**
     * Sets the state of this revision.
     *
     * @param state the state of this revision
     */
    public void setState(final State state) {
        assert state != null;
        if (_state != state) {
            // A committed revision must never leave that state. Setting the same state again is a
            // no-op and keeps the previous change time.
            assert _state != State.COMMITTED : "cannot set commited revision to " + state;
            _lastStateChange = System.currentTimeMillis();
            _state = state;
        }
    }

    /**
     * Stores the current time as latest usage.
     */
    public void touch() {
        _lastUsed = System.currentTimeMillis();
    }

    /**
     * Marks the revision with a specific timestamp.
     *
     * @param lastUsed the timestamp
     */
    protected void setLastUsed(final long lastUsed) {
        _lastUsed = lastUsed;
    }

    /**
     * Returns the latest usage of this revision.
     *
     * @return the latest usage of this revision
     */
    public long getLastUsed() {
        return _lastUsed;
    }

    /**
     * Returns the last state change of this revision.
     *
     * @return the last state change of this revision
     */
    public long getLastStateChange() {
        return _lastStateChange;
    }

    /**
     * Returns the last state change time of this revision if the state is {@link State#COMMITTED} and the creation time otherwise.
     *
     * @return commit time or creation time
     */
    @Override
    public long getCommitOrCreationTime() {
        // For a committed revision created by the first constructor and never changed, this
        // returns -1.
        return (_state != State.COMMITTED) ? _creationTime : _lastStateChange;
    }

    /**
     * Parses the string representation of a revision.
     *
     * @param id     revision id
     * @param string string representation
     *
     * @return the revision
     */
    public static RevisionImpl fromString(final long id, final String string) {
        try {
            final RevisionImpl revision = fromString(string);
            assert id == revision.getId() : "Wrong revision id: " + revision.getId() + ", expected id: " + id;
            return revision;
        } catch (final Throwable e) {
            if (Logging.isWarnEnabled(LOGGER)) {
                Logging.logWarning("Unable to parse revision id: " + id + ", value: '" + string + '\'', e, LOGGER);
            }
            return new RevisionImpl(id, -1L, null, null, State.COMMITTED); // dummy
        }
    }

    /**
     * Parses the string representation of a revision.
     *
     * @param string string representation
     *
     * @return the revision
     */
    public static RevisionImpl fromString(final String string) {
        // Tabs are treated as separators too, which is why stored strings are cleaned of tab
        // characters.
        final StringTokenizer st = new StringTokenizer(string, "\t\n");
        String token;

        token = st.nextToken();
        assert token.startsWith("id=") : "id= expected instead of '" + token;
        final long id = Long.parseLong(token.substring(3));

        token = st.nextToken();
        assert token.startsWith("time=") : "time= expected instead of '" + token;
        final long time = Long.parseLong(token.substring(5));

        token = st.nextToken();
        assert token.startsWith("editor=") : "editor= expected instead of '" + token;
        final String editor = token.substring(7);

        token = st.nextToken();
        assert token.startsWith("comment=") : "comment= expected instead of '" + token;
        final String comment = token.substring(8);

        State state = State.COMMITTED;
        long changeTime = time;
        // State and change time are read only when exactly two tokens remain, so shorter records
        // default to COMMITTED with the change time equal to the creation time.
        if (st.countTokens() == 2) {
            token = st.nextToken();
            // Revision id 1 always stays COMMITTED. A bare "state=" token of length 6 carries no
            // value and is skipped. The stored number is an enum ordinal, so reordering State
            // would change the meaning of existing data.
            if ((id != 1L) && (token.length() > 6)) {
                assert token.startsWith("state=");
                state = STATES[Integer.parseInt(token.substring(6))];
            }
            token = st.nextToken();
            if (token.length() > 7) {
                assert token.startsWith("change=");
                changeTime = Long.parseLong(token.substring(7));
            }
        }

        final RevisionImpl revision = new RevisionImpl(id, time, editor, comment, state);
        // Set after construction because the parsing constructor always initialises the change
        // time to -1.
        revision._lastStateChange = changeTime;
        return revision;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("id=").append(_id);
        sb.append("\ntime=").append(_creationTime);
        sb.append("\neditor=").append(_editor);
        if (_userId != -1L) {
            sb.append(" [ID=");
            sb.append(_userId);
            sb.append(']');
        }
        sb.append("\ncomment=").append(_comment);
        sb.append("\nstate=").append(_state.ordinal());
        sb.append("\nchange=").append(_lastStateChange);
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit id into 32 bits, the same way Long.hashCode does. Equality and ordering
        // also depend only on the id.
        return (int)(_id ^ (_id >>> 32));
    }

    @Override
    public final boolean equals(final Object o) {
        return (o == this) || ((o instanceof RevisionImpl) && (((RevisionImpl)o)._id == _id));
    }

    @Override
    public final int compareTo(final Revision r) {
        return (_id > r.getId()) ? 1 : ((_id < r.getId()) ? -1 : 0);
    }

    private static String cleanUpString(final String string) {
        return string != null ? (string.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ')) : "";
    }

    /**
     * Splits an editor string of the form "name [ID=id]" into user name and user id.
     */
    private static UserInfo parseUserInfo(final long revisionId, final String editor) {
        if (editor == null) {
            return EMPTY_USER_INFO;
        }

        if (!editor.isEmpty()) {
            if (editor.charAt(editor.length() - 1) == ']') {
                // lastIndexOf is used so that a name which itself contains " [ID=" keeps that
                // text. For example, "Ann [ID=7]" splits into "Ann" and 7.
                final int startIndex = editor.lastIndexOf(" [ID=");
                if (startIndex > -1) {
                    long userId = -1L;
                    try {
                        userId = Long.parseLong(editor.substring(startIndex + 5, editor.length() - 1));
                    } catch (final NumberFormatException ignore) {
                        Logging.logError("unable to parse user id from '" + editor + "' (revison=" + revisionId + ')', LOGGER);
                    }
                    // A non-numeric id is logged and recorded as -1, but the suffix is still
                    // removed from the name.
                    return new UserInfo(editor.substring(0, startIndex), userId);
                }
            }
        }
        return new UserInfo(editor, -1L);
    }

    private static class UserInfo {
        private final long _id;
        private final String _userName;

        UserInfo(final String name, final long id) {
            _id = id;
            _userName = name;
        }

        public String getUserName() {
            return _userName;
        }

        public long getId() {
            return _id;
        }
    }
}
