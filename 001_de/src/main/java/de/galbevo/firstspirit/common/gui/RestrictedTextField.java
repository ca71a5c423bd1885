package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FindReplace;
import de.galbevo.common.gui.Searchable;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.client.keymap.ShortcutSet;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Ein spezielles TextField, welches gegen verschiedene Eingaben abgesichert werden kann.
 * Es eignet sich beispielsweise gut fuer Passwortinput.
 */
public class RestrictedTextField extends JPasswordField implements Searchable {
    private static final long serialVersionUID = -108044452809654036L;

    /** Zeichen von a bis z in Kleinbuchstaben und von A bis Z in Grossbuchstaben sowie '_'. */
    public static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";
    /** Zeichen 0 bis 9. */
    public static final String NUMBERS = "0123456789";
    /** Zeichen a bis z, A bis Z, '_' und 0 bis 9. */
    public static final String LETTERS_NUMBERS = LETTERS + NUMBERS;

    private String _allowedChars;
    private String _forbiddenChars;
    private boolean _toUpperCase;
    private boolean _toLowerCase;
    private boolean _passwordField;
    private int _maxLength = -1;
    private CharacterReplacer _characterReplacer;
    private FontAdjustmentForTextComponent _fontAdjustment;

    private CompoundUndoManager _undoManager;
    private Action _replaceAction;
    private Action _findAction;
    private Action _findNextAction;
    private Action _findPreviousAction;
    private final List<Object> _highlightTags = new ArrayList<>();
    private boolean _enableTransferSupport = true;

    /**
     * Standartkonstruktor, erstellt ein unrestringiertes Feld.
    */
    public RestrictedTextField() {
        // The order matters. The search actions and the undo manager must exist before
        // initPopupMenu, whose deferred task adds them to the menu. setHideTyping is called before
        // setAllowedCharset because it calls updateUI and rebinds actions.
        enableInputMethods(true);
        setHideTyping(false);
        setAllowedCharset(null);
        installUndoRedoSupport();
        initSearchReplaceActions();
        enableDragRecognitionSupport();
        initPopupMenu();
        installFontAdjusting();
    }

    /**
     * Default constructor (it is possible to disable the DnD support).
     *
     * @param enableTransferSupport false to disable DnD support.
     */
    public RestrictedTextField(boolean enableTransferSupport) {
        enableInputMethods(true);
        // Must be set before enableDragRecognitionSupport, which reads it to decide whether to
        // install transfer support.
        _enableTransferSupport = enableTransferSupport;
        setHideTyping(false);
        setAllowedCharset(null);
        installUndoRedoSupport();
        initSearchReplaceActions();
        enableDragRecognitionSupport();
        initPopupMenu();
        installFontAdjusting();
    }

    /**
     * Standartkonstruktor, erstellt ein unrestringiertes Feld mit {@code cols} Spalten.
     *
     * @param cols  Anzahl der Spalten
    */
    public RestrictedTextField(final int cols) {
        super(cols);
        enableInputMethods(true);
        setHideTyping(false);
        setAllowedCharset(null);
        installUndoRedoSupport();
        initSearchReplaceActions();
        enableDragRecognitionSupport();
        initPopupMenu();
        installFontAdjusting();
    }

    /**
     * Konstruktor, erstellt ein restringiertes Eingabefeld mit {@code cols} Spalten
     * und erlaubten Zeichen aus {@code allowedChars}.
     *
     * @param cols          Anzahl der Spalten
     * @param allowedChars  Erlaubte Zeichen für das Eingabefeld
     */
    public RestrictedTextField(final int cols, final String allowedChars) {
        super(cols);
        enableInputMethods(true);
        setHideTyping(false);
        setAllowedCharset(allowedChars);
        installUndoRedoSupport();
        initSearchReplaceActions();
        enableDragRecognitionSupport();
        initPopupMenu();
        installFontAdjusting();
    }

    /**
     * Konstruktor, erstellt ein limitiertes Eingabefeld mit {@code cols} Spalten
     * und einer Maximallänge von {@code maxLength} Zeichen.
     *
     * @param cols      Anzahl der Spalten
     * @param maxLength Maximale Länge des Informationsfeldes
     */
    public RestrictedTextField(final int cols, final int maxLength) {
        super(cols);
        enableInputMethods(true);
        setHideTyping(false);
        // Only the length is limited here, and no character set is applied.
        setMaxLength(maxLength);
        installUndoRedoSupport();
        initSearchReplaceActions();
        enableDragRecognitionSupport();
        initPopupMenu();
        installFontAdjusting();
    }

    /**
     * Lets the field look like a plain text field unless typing is hidden.
     */
    public String getUIClassID() {
        return _passwordField ? "PasswordFieldUI" : "TextFieldUI";
    }

    private void enableDragRecognitionSupport() {
        // The default drag recognition is switched on first. installTransferSupport may clear it
        // again when it installs its own drag support.
        putClientProperty("DragRecognitionSupportEnabled", true);
        if (_enableTransferSupport) {
            installTransferSupport();
        }
    }


    private void installUndoRedoSupport() {
        _undoManager = new CompoundUndoManagerImpl(this);
        // Keeps at most 10 undo steps.
        _undoManager.setLimit(10);
        _undoManager.bindActions();
    }

    private void installFontAdjusting() {
        _fontAdjustment = FontAdjustmentForTextComponent.create(this);
    }

    /**
     * Konstruktor, erstellt ein restringiertes Eingabefeld
     * mit erlaubten Zeichen aus {@code allowedChars}.
     *
     * @param allowedChars Alle moeglichen, fuer die Eingabe verwertbaren Zeichen
    */
    public RestrictedTextField(final String allowedChars) {
        // Delegates to the unrestricted constructor first and only then applies the allowed set.
        // Setting the set afterwards still reaches the document through updateDocument.
        this();
        setAllowedCharset(allowedChars);
    }



    /**
     * Called after every setter so that a change to a restriction takes effect on the current
     * document immediately.
     */
    private void updateDocument() {
        if (getDocument() instanceof RestrictedDocument) {
            final RestrictedDocument restricted = (RestrictedDocument) getDocument();
            restricted.init(_maxLength, getToolkit(), _allowedChars, _forbiddenChars, _toUpperCase, _toLowerCase, _characterReplacer);
        }
    }

    /**
     * setzt das Dokument der Klasse
     *
     * @param doc das neue Dokument
    */
    public void setDocument(final Document doc) {
        // The settings are pushed into the document before it is installed, so it already enforces
        // the field's restrictions from its first edit. Documents of any other type ignore all
        // restrictions.
        if (doc instanceof RestrictedDocument) {
            final RestrictedDocument restricted = (RestrictedDocument) doc;
            restricted.init(_maxLength, getToolkit(), _allowedChars, _forbiddenChars, _toUpperCase, _toLowerCase, _characterReplacer);
        }
        super.setDocument(doc);
    }


    public void setEditable(final boolean b) {
        super.setEditable(b);

        if (!b) {
            return;
        }

        final Caret caret = getCaret();

        // The caret is shown again only when the field has focus, since a caret hidden while the
        // field was read-only would otherwise stay invisible.
        if ((caret != null) && isFocusOwner()) {
            caret.setVisible(true);
        }
    }

    /**
     * Setzt eine Menge von Zeichen, welche bei der Eingabe zulaessig sind.
     * Beinhaltet diese Eigenschaft das Substring {@code $UPPERCASE$},
     * so wird die Textkomponente automatisch fuer Uppercase ({@code setToUpperCase(true)}) konfiguriert.
     *
     * @param chars Die erlaubten Zeichen als String
    */
    public final void setAllowedCharset(final String chars) {
        // The allowed and forbidden sets are mutually exclusive. A non-null value clears the other
        // set, while null clears only this one and leaves the other untouched. The $UPPERCASE$
        // marker can switch uppercase on but never switches it off, and the marker itself is
        // removed from the set.
        String charset = chars;
        if (charset != null) {
            if (charset.contains("$UPPERCASE$")) {
                this.setToUpperCase(true);
                charset = StringUtil.replaceInString(charset, "$UPPERCASE$", "");
            }
            _forbiddenChars = null;
        }

        _allowedChars = charset;
        updateDocument();
    }

    /**
     * Setzt eine Menge von Zeichen, welche bei der Eingabe nicht zulaessig sind.
     * Beinhaltet diese Eigenschaft das Substring {@code $UPPERCASE$},
     * so wird die Textkomponente automatisch fuer Uppercase ({@code setToUpperCase(true)}) konfiguriert.
     *
     * @param chars Die nicht erlaubten Zeichen als String
    */
    public void setForbiddenChars(final String chars) {
        // Mirrors setAllowedCharset. A non-null value clears the allowed set, and the $UPPERCASE$
        // marker is stripped and turns uppercase on.
        String charset = chars;
        if (charset != null) {
            if (charset.contains("$UPPERCASE$")) {
                this.setToUpperCase(true);
                charset = StringUtil.replaceInString(charset, "$UPPERCASE$", "");
            }
            _allowedChars = null;
        }

        _forbiddenChars = charset;
        updateDocument();
    }

    /**
     * Setzt, ob alle Zeichen in Upper Case umgewandelt werden.
     *
     * @param toUpper true, wenn alle Zeichen in Uppercase umgewandelt werden sollen.
    */
    public void setToUpperCase(final boolean toUpper) {
        // Upper and lower case are mutually exclusive. Enabling one disables the other, while
        // disabling one leaves the other as it was.
        _toUpperCase = toUpper;
        if (_toUpperCase) {
            _toLowerCase = false;
        }
        updateDocument();
    }

    /**
     * Setzt, ob alle Zeichen in Lower Case umgewandelt werden.
     *
     * @param toLower true, wenn alle Zeichen in Lowercase umgewandelt werden sollen.
    */
    public void setToLowerCase(final boolean toLower) {
        _toLowerCase = toLower;
        if (_toLowerCase) {
            _toUpperCase = false;
        }
        updateDocument();
    }

    /**
     *
     * @param characterReplacer {@link CharacterReplacer} that should be applied to input
     */
    public void setCharacterReplacer(final CharacterReplacer characterReplacer) {
        _characterReplacer = characterReplacer;
        updateDocument();
    }

    /**
     * Setzt die Maximallänge des Infielfeldes
     *
     * @param value Zahlenwert der Länge
    */
    public final void setMaxLength(final int value) {
        _maxLength = value;
        updateDocument();
    }

    /**
     * @see JPasswordField#setEchoChar(char)
     *
     * @param value true, wenn die Eingabe nicht sichtbar sein soll.
    */
    public final void setHideTyping(final boolean value) {
        // The UI class id depends on this flag, so updateUI at the end is needed to switch between
        // the password and the plain text field UI. Echo char 0 shows the text as typed. Input
        // methods are turned off while typing is hidden.
        _passwordField = value;
        if (value) {
            this.setEchoChar('*');
            enableInputMethods(false);
            toggleWordAction(true);
        } else {
            this.setEchoChar((char) 0);
            enableInputMethods(true);
            toggleWordAction(false);
        }
        updateUI();
    }

    /**
     * In password mode the select-word binding is redirected to the editor kit's select-line
     * action, so a double click selects the whole content. The rebinding happens only if a
     * select-word entry already exists in the action map. If the kit has no matching action, null
     * is bound.
     */
    private void toggleWordAction(boolean isPassword) {
        final ActionMap map = getActionMap();
        final Action[] actions = getUI().getEditorKit(this).getActions();
        Action newAction = null;
        for (final Action action: actions) {
            if (!isPassword && action.getValue(Action.NAME).equals(DefaultEditorKit.selectWordAction)
                            || isPassword && action.getValue(Action.NAME).equals(DefaultEditorKit.selectLineAction)) {
                newAction = action;
                break;
            }
        }
        if (map.get(DefaultEditorKit.selectWordAction) != null) {
            map.remove(DefaultEditorKit.selectWordAction);
            map.put(DefaultEditorKit.selectWordAction, newAction);
        }
    }

    /**
     * Schneidet den Text aus.
     */
    @Override
    public void cut() {
        // In password mode the JPasswordField behaviour applies. Otherwise the selection is copied
        // and then removed by rebuilding the whole text with setText, which runs through the
        // document's insert checks again. The caret is placed at the former selection start.
        if (_passwordField) {
            super.cut();
        } else if (this.isEditable() && this.isEnabled()) {
            this.copy();
            final StringBuffer s = new StringBuffer(this.getText());
            final int start = this.getSelectionStart();
            final int end = this.getSelectionEnd();
            s.delete(start, end);
            this.setText(s.toString());
            this.setCaretPosition(start);
        }
    }

    /**
     * Kopiert den selektierten Text in die Zwischenablage.
     */
    @Override
    public void copy() {
        // Only in non-password mode is the selected text put on the system clipboard. In password
        // mode the JPasswordField behaviour applies.
        if (_passwordField) {
            super.copy();
        } else {
            final Clipboard clb = getToolkit().getSystemClipboard();
            final StringSelection s = new StringSelection(this.getSelectedText());
            clb.setContents(s, s);
        }
    }

    /**
     * Gibt den String zurueck
     *
     * @return Der Textinhalt des Textfeldes
     * @see javax.swing.JPasswordField#getPassword()
    */
    public String getText() {
        // The text is built from the password chars, so it is the same in both password and plain
        // mode.
        return new String(super.getPassword());
    }

    /**
     * @see java.awt.Component#getMinimumSize()
    */
    public Dimension getMinimumSize() {
        // The width is kept at no less than five times the height. For example, a height of 20
        // with a smaller width gives a minimum of 100 by 20. If the superclass returns null, 200
        // by 20 is used.
        Dimension minSize = super.getMinimumSize();
        if (minSize == null) {
            minSize = new Dimension(200, 20);
        }
        if (minSize.width < minSize.height) {
            minSize.setSize(5 * minSize.height, minSize.height);
        }
        return minSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Document createDefaultModel() {
        return new RestrictedDocument();
    }

    /**
     * Passt die Schriften der Textkomponente an, sofern eine Schriftanpassung installiert ist.
     */
    public void adjustFonts() {
        if (_fontAdjustment != null) {
            _fontAdjustment.adjustFont();
        }
    }

    /**
     * Die regulären Setter gehen durch das Restricted Document und damit auch durch die Textfeldprüfung auf Eingaben.
     * Diese Methode setzt den Text ohne diese Prüfung.
     * @param text ausgelesener Eingabetext
     */
    public void setTextWithoutRestriction(final String text) {
        ((RestrictedDocument) (this.getDocument())).setTextWithoutRestriction(text);
    }

    /**
     * Diese Klasse definiert ein Document, welches immer nur eine best. Anzahl von Zeichen verarbeitet.
     */
    public static class RestrictedDocument extends PlainDocument {
        private int _maxLength;
        private String _forbiddenChars;
        private String _allowedChars;
        private transient Toolkit _toolkit;
        private boolean _toLowerCase;
        private boolean _toUpperCase;
        private transient CharacterReplacer _characterReplacer;

        private int _len;

        /**
         *
         * @param allowedChars Alle moeglichen, fuer die Eingabe verwertbaren Zeichen
         */
        void init(final int maxLength, final Toolkit toolkit, final String allowedChars, final String forbiddenChars,
                  final boolean toUpperCase, final boolean toLowerCase, final CharacterReplacer characterReplacer) {
            // This only stores the settings. Text already in the document is not re-checked
            // against new restrictions.
            _maxLength = maxLength;
            _toolkit = toolkit;
            _allowedChars = allowedChars;
            _forbiddenChars = forbiddenChars;
            _toUpperCase = toUpperCase;
            _toLowerCase = toLowerCase;
            _characterReplacer = characterReplacer;
        }

        /**
         * The text goes straight to the PlainDocument insert, so the replacer, filter, case
         * conversion and length limit are all skipped. The removal before it still passes through
         * the overridden remove.
         */
        public final void setTextWithoutRestriction(final String text) {
            try {
                this.remove(0, this.getLength());
                super.insertString(0, text, null);
            } catch (final BadLocationException e) {
            }
        }

        /**
         * Fuegt einen String {@code str} an der Stelle {@code offs} in das Feld ein.
         *
         * @throws BadLocationException Wenn offs kleiner 0 oder groesser als die Laenge des Dokuments ist.
        */
        public void insertString(final int offs, String str, final AttributeSet attributes) throws BadLocationException {
            if (str == null) {
                return;
            }
            // A non-positive maximum means unlimited. With a limit set, an insert offset beyond it
            // is rejected as a whole with a beep, before any replacing or filtering.
            if (_maxLength > 0) {
                if (offs > _maxLength) {
                    _toolkit.beep();
                    return;
                }
            }

            // The replacer runs first, so the filter and the length limit see its output, not the
            // raw input.
            if (_characterReplacer != null) {
                str = _characterReplacer.processText(str);
            }

            // Only one of the two sets is ever non-null, because the field's setters clear the
            // other one. The allowed set takes precedence if both happen to be set through init
            // directly.
            if ((_allowedChars != null) || (_forbiddenChars != null)) {
                final StringBuffer sb = new StringBuffer(str.length());

                if (_allowedChars != null) {
                    for (int i = 0; i < str.length(); i++) {
                        final String ch = str.substring(i, i + 1);

                        if (_allowedChars.contains(ch)) {
                            sb.append(ch);
                        } else if (str.length() == 1) {
                            _toolkit.beep();
                        }
                    }
                } else {
                    for (int i = 0; i < str.length(); i++) {
                        final String ch = str.substring(i, i + 1);

                        if (!_forbiddenChars.contains(ch)) {
                            sb.append(ch);
                        } else if (str.length() == 1) {
                            _toolkit.beep();
                        }
                    }
                }

                str = sb.toString();
            }

            // Case conversion happens after filtering, so the allowed and forbidden sets are
            // matched against the characters as entered. For example, with allowed "ABC" and
            // uppercase on, typing "a" is rejected. Locale.ENGLISH keeps the mapping independent
            // of the user's default locale.
            if (_toUpperCase) {
                str = str.toUpperCase(Locale.ENGLISH);
            } else if (_toLowerCase) {
                str = str.toLowerCase(Locale.ENGLISH);
            }

            // The length check runs last, on text that has already been replaced, filtered and
            // case-converted. Characters dropped by the filter therefore never count against the
            // maximum length.
            final int realLen = getRealLen(str);

            // The tail of the inserted text is cut so the document never grows past the maximum.
            // For example, with a maximum of 10, 8 characters present and "abcd" pasted, the
            // excess is 8 + 4 - 10 = 2, so only "ab" is inserted.
            if ((_maxLength > 0) && ((_len + realLen) > _maxLength)) {
                str = reduce(str, Math.min((_len + realLen) - _maxLength, realLen));
            }

            super.insertString(offs, str, attributes);
            // The length is recounted from the whole document after every insert rather than
            // incremented. It therefore matches what is actually stored, even after inserts that
            // skipped the checks above.
            _len = getRealLen(this.getText(0, this.getLength()));
        }

        /**
         * Reduziert einen String {@code str} um {@code delta} Zeichen.
         *
         * @param str Zu reduzierender String
         * @param delta Reduktion
         * @return rest des reduzierten strings, oder ""
        */
        protected String reduce(final String str, final int delta) {
            // The leading characters are kept and the last delta characters are dropped. For
            // example, reduce("abcd", 2) returns "ab".
            return str.substring(0, str.length() - delta);
        }

        /**
         * Gibt die (echte) Laenge eines Strings {@code str} zurueck.
         *
         * @param str String, dessen Laenge ermittelt wird
         * @return Laenge des Strings, oder 0 bei null
        */
        protected int getRealLen(final String str) {
            // A null string counts as length 0, so callers need no null check.
            if (str == null) {
                return 0;
            }
            return str.length();
        }

        /**
         * {@inheritDoc}
         * Nach der Operation wird die Textlaenge aktualisiert.
         * @see javax.swing.text.PlainDocument#remove(int, int)
        */
        public void remove(final int offs, final int len) throws BadLocationException {
            // The length is recounted after removal so that later inserts measure the limit
            // against the current content.
            super.remove(offs, len);
            _len = getRealLen(this.getText(0, this.getLength()));
        }
    }


    /**
     * test
     *
     * @param args [forbidden | allowed] [chars]
     */
    @findbugs.SuppressWarnings("SW_SWING_METHODS_INVOKED_IN_SWING_THREAD")
    public static void main(final String[] args) {
        if (args.length == 0) {
            System.out.println("usage: [forbidden | allowed] [chars]");
            return;
        }

        boolean allowed = false;
        String chars = "";
        // A single argument is treated as forbidden characters. Only a first argument of "allowed"
        // (in any case) switches to allowed mode.
        if (args.length == 1) {
            chars = args[0];
        } else if (args.length == 2) {
            allowed = "allowed".equalsIgnoreCase(args[0]);
            chars = args[1];
        }

        final JFrame frame = new JFrame();
        final RestrictedTextField input = new RestrictedTextField(40);
        if (allowed) {
            input.setAllowedCharset(chars);
        } else {
            input.setForbiddenChars(chars);
        }
        frame.getContentPane().add(input);
        frame.setSize(200, 60);
        frame.setVisible(true);
    }

    @Override
    public JTextComponent getComponent() {
        return this;
    }

    @Override
    public CharSequence getCharSequence() {
        return getText();
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean canReplace() {
        return isEditable();
    }

    @Override
    public void setSelection(final int start, final int end) {
        // The caret is set at start and then moved to end, so the selection runs from start to end
        // with the caret at end.
        requestFocusInWindow();

        setCaretPosition(start);
        moveCaretPosition(end);

        // ensure selected text is visible
        try {
            final Rectangle r1 = modelToView(start);
            final Rectangle r2 = modelToView(end);
            if ((r1 != null) && (r2 != null)) {
                // The visible rectangle spans from start to end and adds a 10-pixel margin on each
                // side. For example, for x positions 50 and 120 it covers 40 to 140.
                r1.width = r2.x - r1.x + 20;
                r1.height = r2.y - r1.y + 20;
                r1.x -= 10;
                r1.y -= 10;
                scrollRectToVisible(r1);
            }
        } catch (final BadLocationException ignore) {
        }
        getCaret().setSelectionVisible(true);
    }

    @Override
    public void resetHighlights() {
        final Highlighter highlighter = getHighlighter();
        for (final Object tag : _highlightTags) {
            highlighter.removeHighlight(tag);
        }
        _highlightTags.clear();
        final Caret caret = getCaret();
        // Collapses the selection to the caret position, which removes any highlight shown by the
        // selection.
        select(caret.getDot(), caret.getDot());
    }

    @Override
    public boolean replace(final int start, final int end, final String replacement) {
        // Merge mode makes the remove and the insert a single undo step, and finally always
        // switches it off again. The return value is false on success and true when the location
        // is invalid. The replacement passes through the document's restrictions, so it may be
        // shortened or filtered.
        try {
            _undoManager.setMergeMode(true);
            getDocument().remove(start, end - start);
            getDocument().insertString(start, replacement, null);
            return false;
        } catch (final BadLocationException ignore) {
        } finally {
            _undoManager.setMergeMode(false);
        }
        return true;
    }

    /**
     * While merge mode is enabled, editing operations will be sucked up into one large
     * "simple edit" that can be undone in one step. This mode can be enabled before replaing some parts
     * of the document to avoid an undo step for every single replace operation.
     * @param mergeMode if true, enable merge mode, disable otherwise
     */
    public void setMergeMode(final boolean mergeMode) {
        _undoManager.setMergeMode(mergeMode);
    }

    /**
     * Clear all undos from the undo buffer.
     */
    public void clearUndos() {
        _undoManager.clear();
    }

    @Override
    public void startReplaceAll(final String actionName) {
    }

    @Override
    public void finishReplaceAll() {
    }

    @Override
    public int getCaretOffset(final boolean forward) {
        // Returns the far end of the selection when searching forward and the near end when
        // searching backward. Without a selection, both are the caret position.
        if (forward) {
            return Math.max(getCaret().getDot(), getCaret().getMark());
        }
        return Math.min(getCaret().getDot(), getCaret().getMark());
    }

    /**
     * Searches this text field for the given pattern.
     * @param pattern the pattern to search for
     * @param ignoreCase whether to ignore case when matching the pattern
     * @param completeWord unused
     * @param regex whether the pattern is a regular expression
     */
    public void find(final String pattern, final boolean ignoreCase, final boolean completeWord, final boolean regex) {
        // completeWord is not passed on to the search.
        FindReplace.getInstance(this, (ResourceBundle) LookUp.get(ExtendedResourceBundle.class)).find(pattern, ignoreCase, regex);
    }

    @Override
    public void addHighlight(final int start, final int end) {
        final Highlighter highlighter = getHighlighter();
        final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(GuiUtil.HIGHLIGHT_COLOR);
        try {
            _highlightTags.add(highlighter.addHighlight(start, end, painter));
        } catch (final BadLocationException ignore) {
        }
    }

    private void initSearchReplaceActions() {
        final KeymapSupport keymapSupport = KeymapSupporter.support(this);
        final Keymap activeKeymap = keymapSupport.getActiveKeymap();
        String name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_Replace");
        String fullName;
        _replaceAction = new AbstractAction(name) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                final String s = getSelectedText();
                final FindReplace dlg = FindReplace.getInstance(RestrictedTextField.this, getResourceBundle());
                // grab current selection if any
                if ((s != null) && !s.isEmpty()) {
                    dlg.setTextToFind(s);
                }
                dlg.showFindDialog(true);
            }
        };
        // Ctrl+R is converted through the active keymap, so the replace shortcut follows the
        // user's key scheme. It is registered directly on the component and works only while the
        // field has focus.
        KeyStroke aKeyStroke = activeKeymap.convertKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
        registerKeyboardAction(_replaceAction, aKeyStroke, JComponent.WHEN_FOCUSED);
        fullName = name + " (" + KeymapUtil.getKeystrokeDisplayText(aKeyStroke) + ')';
        _replaceAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("search_tiny"));
        _replaceAction.putValue(Action.ACCELERATOR_KEY, aKeyStroke);
        _replaceAction.putValue(Action.SHORT_DESCRIPTION, fullName);
        _replaceAction.putValue(Action.LONG_DESCRIPTION, fullName);

        name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_Find");
        _findAction = new AbstractAction(name) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                final FindReplace dlg = FindReplace.getInstance(RestrictedTextField.this, getResourceBundle());
                final String s = getSelectedText();
                // grab current selection if any
                if ((s != null) && !s.isEmpty()) {
                    dlg.setTextToFind(s);
                }
                dlg.showFindDialog(false);
            }
        };
        _findAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("search_tiny"));
        // getFirst returns null when the keymap action has no shortcut. In that case no
        // accelerator is set and the tooltip shows the plain name.
        Shortcut shortcut = getFirst(
                activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction").getShortcutSet());
        keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction", _findAction);
        fullName = name;
        if (shortcut != null) {
            // Only the find accelerator is converted through the active keymap. The find-next and
            // find-previous keystrokes are used as returned.
            _findAction.putValue(Action.ACCELERATOR_KEY, activeKeymap.convertKeystroke(KeymapUtil.getKeystroke(shortcut)));
            name = fullName + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
        }
        _findAction.putValue(Action.SHORT_DESCRIPTION, name);
        _findAction.putValue(Action.LONG_DESCRIPTION, name);

        name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_FindNext");
        _findNextAction = new AbstractAction(name) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                FindReplace.getInstance(RestrictedTextField.this, getResourceBundle()).findNext();
            }
        };
        _findNextAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_down"));
        keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction", _findNextAction);
        shortcut = getFirst(
                activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction").getShortcutSet());
        fullName = name;
        if (shortcut != null) {
            _findNextAction.putValue(Action.ACCELERATOR_KEY, KeymapUtil.getKeystroke(shortcut));
            name = fullName + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
        }
        _findNextAction.putValue(Action.SHORT_DESCRIPTION, name);
        _findNextAction.putValue(Action.LONG_DESCRIPTION, name);

        
        name = getResourceBundle().getString("de.galbevo.common.gui.FindReplace_FindPrevious");
        _findPreviousAction = new AbstractAction(name) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent e) {
                FindReplace.getInstance(RestrictedTextField.this, getResourceBundle()).findPrevious();
            }
        };
        shortcut = getFirst(
                activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction").getShortcutSet());
        keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction",
                _findPreviousAction);
        fullName = name;
        if (shortcut != null) {
            _findPreviousAction.putValue(Action.ACCELERATOR_KEY, KeymapUtil.getKeystroke(shortcut));
            name = fullName + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
        }
        _findPreviousAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_up"));
        _findPreviousAction.putValue(Action.SHORT_DESCRIPTION, name);
        _findPreviousAction.putValue(Action.LONG_DESCRIPTION, name);
    }

    private Shortcut getFirst(final ShortcutSet<Shortcut> shortcutSet) {
        // Returns null for an empty shortcut set, so callers must check for null before use.
        if (shortcutSet.size() > 0) {
            return shortcutSet.getFirst();
        }
        return null;
    }

    private ExtendedResourceBundle getResourceBundle() {
        return CMSResourceBundle.getResourceBundle();
    }

    private void initPopupMenu() {
        // The menu is built later on the event dispatch thread. A popup menu set by the caller
        // right after construction is therefore extended, with a separator, instead of being
        // replaced.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run() {
                // add popup menu
                final JPopupMenu componentPopupMenu = getComponentPopupMenu();
                if (componentPopupMenu != null) {
                    // an existing popup menu found - reuse it
                    componentPopupMenu.addSeparator();
                    componentPopupMenu.add(_findAction);
                    componentPopupMenu.add(_replaceAction);
                    componentPopupMenu.add(_findNextAction);
                    componentPopupMenu.add(_findPreviousAction);
                    // The undo and redo entries are added only when an undo manager exists.
                    if (_undoManager != null) {
                        componentPopupMenu.addSeparator();
                        componentPopupMenu.add(_undoManager.getUndoAction());
                        componentPopupMenu.add(_undoManager.getRedoAction());
                    }
                    componentPopupMenu.pack();
                } else {
                    final JPopupMenu popupMenu = new CustomPopupMenu("RestrictedTextFieldPopupMenu");
                    setComponentPopupMenu(popupMenu);

                    popupMenu.add(_findAction);
                    popupMenu.add(_replaceAction);
                    popupMenu.add(_findNextAction);
                    popupMenu.add(_findPreviousAction);

                    if (_undoManager != null) {
                        popupMenu.addSeparator();
                        popupMenu.add(_undoManager.getUndoAction());
                        popupMenu.add(_undoManager.getRedoAction());
                    }
                }
            }
        });
    }

  /**
   * Installs a custom drag support on this text component, i.e. dragged and dropped text is inserted at the
   * position of the drop event.
   */
  public void installTransferSupport() {
    final TextComponentFeatures textComponentFeatures = LookUp.get(TextComponentFeatures.class);
    if (textComponentFeatures != null) {
      // clear the default drag recognition before installing the custom drag support
      putClientProperty("DragRecognitionSupportEnabled", null);
      textComponentFeatures.installDragSupport(this);
    }
  }

  /**
   * Set the document's "unchanged" state.
   * This discards all edits recorded so far.
   */
  public void beUnchanged() {
    // Discarding all edits makes the current text the state undo cannot go past.
    _undoManager.discardAllEdits();
  }
    
}
