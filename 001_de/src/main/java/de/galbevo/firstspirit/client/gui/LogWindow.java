/*
 * Shows the client log in a Swing frame that holds a read-only, monospaced text pane. init builds
 * the frame and stores the formatter. setVisible(true) first reads the client log file on a
 * SwingWorker and collects its lines into a BatchDocument. It then registers a LogWindowHandler,
 * which appends each new record as it arrives. setVisible(false) unregisters the handler and drops
 * the frame, pane and document, so the next showing rebuilds them and reloads the file. Every
 * document change is posted to the event dispatch thread, and tail keeps the text at or below
 * MAX_SIZE characters.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FireableSwingWorker;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsPopupMenu;
import de.galbevo.firstspirit.common.gui.TextComponentCurrentLineHighlighter;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.logging.ClientLogging;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.ui.common.swing.text.CutCopyPasteExtender;
import de.galbevo.firstspirit.ui.common.swing.text.FindReplaceExtender;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Window showing the client log. The window is set up with {@link #init(String, Formatter)} and shown or hidden with
 * {@link #setVisible(boolean)}.
 * Opening the window loads the previous records from the client log file; while the window is visible,
 * new records are appended to the displayed text.
 */
public class LogWindow {

    /**
     * Upper bound, in characters, of the text kept by tail: 1024 * 1024 = 1,048,576.
     */
    private static final int MAX_SIZE = 1024 * 1024;

    private final SpecialistsBroker _specialistsBroker;

    /**
     * One colour style per java.util.logging Level, filled in by the constructor; a level without
     * an entry, such as CONFIG, looks up null.
     */
    private final Map<Level, Style> _styles = new HashMap<Level, Style>();

    private JFrame _frame;
    private JTextPane _textPane;
    private WheelingScrollPane _scrollPane;
    private LogWindowHandler _logWindowHandler;
    private Formatter _logFormatter;
    private BatchDocument _batchDocument;
    /**
     * Last non-null style used for a line; appendBatch falls back on it when a level has no style
     * of its own.
     */
    private Style _lastLineAttr;
    private CutCopyPasteExtender _cutCopyPasteExtender;
    private FindReplaceExtender _findReplaceExtender;

    /**
     * Constructor.
     * @param context with first set of specialists, will be wrapped in a {@link DelegatingSpecialistBroker}.
     */
    public LogWindow(final SpecialistsBroker context) {
        // Assigned before the addStyle calls, because addStyle goes through getTextPane, which
        // hands _specialistsBroker to the cut/copy/paste and find extenders; a null broker would
        // reach them otherwise.
        _specialistsBroker = new LogWindowDelegatingSpecialistBroker(context);

        // The three fine-grained levels share light gray so that they stand back from INFO,
        // WARNING and SEVERE.
        addStyle(Level.FINEST, Color.LIGHT_GRAY);
        addStyle(Level.FINER, Color.LIGHT_GRAY);
        addStyle(Level.FINE, Color.LIGHT_GRAY);

        addStyle(Level.INFO, new Color(0x1F65E5));
        addStyle(Level.WARNING, new Color(0xFF8A00));
        addStyle(Level.SEVERE, new Color(0xC9232B));


    }

    private void addStyle(final Level level, final Color foreground) {
        // The style is registered on the pane under the level's name with no parent, so it only
        // carries the foreground colour set below.
        final Style style = getTextPane().addStyle(level.getName(), null);
        StyleConstants.setForeground(style, foreground);
        _styles.put(level, style);
    }

    /**
     * Must be called before showing the log window. The frame is only created if it does not exist yet.
     * @param clientName to display in the log window title.
     * @param logFormatter to format the log messages.
     * @return {@code this}
     */
    public LogWindow init(final String clientName, final Formatter logFormatter) {
        // The formatter is replaced on every call, even when the frame already exists; the next
        // setVisible(true) hands it to the new handler.
        _logFormatter = logFormatter;
        // _frame is nulled by setVisible(false), so init must be called again before each new
        // showing; otherwise setVisible(true) would dereference a null frame.
        if (_frame == null) {
            _frame = initFrame(clientName == null ? "" : clientName, _specialistsBroker);
        }
        return this;
    }

    /**
     * Opens or closes the log window. If opened, reloads all old records.
     * @param show true if opened, false otherwise.
     */
    public void setVisible(final boolean show) {
        // When the frame is already showing it is only raised, so no second handler is registered
        // and the file is not read again.
        if (_frame != null && _frame.isShowing() && show) {
            _frame.toFront();
            return;
        }

        if (show) {
            // load logs from file (if present)
            loadPreviousLogs();

            // A fresh handler is made for every showing; it takes its level from ClientLogging at
            // this moment, so later level changes are still checked again in appendMessage.
            _logWindowHandler = new LogWindowHandler(this);
            _logWindowHandler.setFormatter(_logFormatter);
            _logWindowHandler.setLevel(ClientLogging.getLevel());
            ClientLogging.addHandler(_logWindowHandler);

            // The window is centred over its owner before being made visible.
            GuiUtil.centerWindow(_frame, _frame.getOwner());
            _frame.setVisible(true);
            _frame.requestFocusInWindow();
        } else {
            // The handler is removed first so that no record is appended while the window is being
            // torn down.
            if (_logWindowHandler != null) {
                ClientLogging.removeHandler(_logWindowHandler);
                _logWindowHandler = null;
            }
            if (_frame != null) {
                _frame.setVisible(false);
            }
            // Nulling these makes getTextPane and getStyledDocument create fresh instances, so the
            // next showing starts empty and refills from the file.
            _frame = null;
            _textPane = null;
            _batchDocument = null;
        }
    }

    /**
     * Loads all previous records from the log-file, if existing. Uses a swing worker to avoid
     * blocking the event dispatching thread.
     */
    private void loadPreviousLogs() {
        // A placeholder panel with a loading label and spinner is sized to the pane's current size
        // and inserted into the pane while the file is read.
        final Dimension preferredSize = getTextPane().getSize();
        final JPanel panel = new JPanel(new BorderLayout());
        final JLabel comp = new JLabel(
                _specialistsBroker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.dialog.search.SearchDialog_LoadingTreePath"),
                IconLibrary.loaderProgress, SwingConstants.CENTER);
        comp.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(comp, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(preferredSize.width, preferredSize.height));
        getTextPane().insertComponent(panel);

        // doInBackground reads the file off the event dispatch thread, process receives the
        // published lines in chunks on that thread, and done installs the collected document.
        final FireableSwingWorker<Object, String> worker = new FireableSwingWorker<Object, String>() {
            @Override
            @findbugs.SuppressWarnings("DM_DEFAULT_ENCODING")
            protected Object doInBackground() {
                final Path clientLogFilePath = ClientLogging.getClientLogFilePath();
                // Without a log file path nothing is read; done still runs and installs an empty
                // batch document.
                if (clientLogFilePath == null) {
                    return null;
                }

                BufferedReader reader = null;
                try {
                    // FileReader decodes with the platform default charset, which is what the
                    // suppressed warning above refers to.
                    reader = new BufferedReader(new FileReader(clientLogFilePath.toFile()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        publish(line);
                    }
                } catch (final IOException e) {
                    // A read error only logs a warning; lines already published are still shown.
                    Logging.logWarning("Could not read log file. '" + clientLogFilePath + '\'', LogWindow.class);
                } finally {
                    // Runs whether opening or reading failed, and reader may still be null at this
                    // point.
                    IoUtil.safeClose(reader);
                }
                return null;
            }

            @Override
            protected void process(final List<String> chunks) {
                for (final String line : chunks) {
                    if (line != null) {
                        // appendBatch filters the line by level and queues it as element specs;
                        // nothing becomes visible until done flushes the batch.
                        appendBatch(extractLevel(line), line);
                    }
                }
            }

            @Override
            protected void done() {
                // The loading placeholder is removed before the real document is installed.
                getTextPane().remove(panel);
                final BatchDocument styledDocument = getStyledDocument();
                try {
                    // All queued lines are inserted at offset 0 in one insert call, then tail
                    // trims the result to the newest MAX_SIZE characters.
                    styledDocument.processBatchUpdates(0);
                    tail(styledDocument);
                } catch (BadLocationException ignore) {
                }
                // The pane only switches to the batch document here, so the loaded lines appear
                // all at once.
                getTextPane().setDocument(styledDocument);
                // Scrolls to the end so that the newest lines are in view.
                scrollToView();
                // The current-line highlighter is installed after the document swap, so it works
                // on the final document.
                TextComponentCurrentLineHighlighter.install(getTextPane());
            }
        };
        worker.execute();
    }

    private static void tail(final Document document) throws BadLocationException {
        final int length = document.getLength();
        // Worked example: with length 1,048,600, cutPosition is 24. If the first '\n' at or after
        // 24 lies 5 characters further on, offsetLineBreak is 6 and 30 characters are removed, so
        // the text starts at a line boundary. With no '\n' at all, indexOf gives -1 and exactly
        // cutPosition characters are removed.
        if (length > MAX_SIZE) {
            final int cutPosition = length - MAX_SIZE;
            final int offsetLineBreak = document.getText(cutPosition, length - cutPosition).indexOf('\n') + 1;
            document.remove(0, cutPosition + offsetLineBreak);
        }
    }

    private Level extractLevel(final String line) {
        // LogLevel values are checked in declaration order; the first whose log name, uppercased
        // with Locale.ENGLISH so the result does not depend on the default locale, is a prefix of
        // the line decides the level.
        for (final LogLevel logLevel : LogLevel.values()) {
            final String level = logLevel.getLogName().toUpperCase(Locale.ENGLISH);
            if (line.startsWith(level)) {
                return fromLogLevel(logLevel);
            }
        }
        // Lines with no level prefix, such as stack trace continuation lines, are treated as INFO.
        return Level.INFO;
    }

    private static Level fromLogLevel(final LogLevel logLevel) {
        // Maps the client's LogLevel onto java.util.logging levels so that the line can be
        // filtered against ClientLogging.getLevel() and styled through _styles.
        switch (logLevel) {
            case TRACE:
                return Level.FINEST;
            case INFO:
                return Level.INFO;
            case WARN:
                return Level.WARNING;
            case ERROR:
                return Level.SEVERE;
            // FATAL is mapped to SEVERE, so such lines are shown in the severe style and are
            // filtered like SEVERE records.
            case FATAL:
                return Level.SEVERE;
            case DEBUG:
                return Level.FINE;
            default:
                // Reached only for an enum constant not listed above.
                throw new IllegalArgumentException("Unknown LogLevel=" + logLevel + '!');
        }
    }

    private JFrame initFrame(final String clientName, final SpecialistsBroker specialistsBroker) {
        // The path is read once and used for both the title and the open-file button.
        final Path clientLogFilePath = ClientLogging.getClientLogFilePath();

        final JFrame frame = createFrameWithTitle(clientName, clientLogFilePath);

        final JPanel noWrapPanel = new JPanel(new BorderLayout());
        // The pane sits in a plain BorderLayout panel, and that panel, not the pane, is the scroll
        // pane's view; lines are laid out at their preferred width and scroll horizontally.
        noWrapPanel.add(getTextPane());
        _scrollPane = new WheelingScrollPane(noWrapPanel);
        frame.getContentPane().add(_scrollPane, BorderLayout.CENTER);

        final JPanel buttons = createButtonPanel(frame, specialistsBroker, clientLogFilePath);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack uses the 1000 x 600 preferred size set in createFrameWithTitle.
        frame.pack();

        return frame;
    }

    private JTextPane getTextPane() {
        // Created lazily and reused until setVisible(false) nulls it; creating it also installs
        // the extenders and the popup menu.
        if (_textPane == null) {
            _textPane = new JTextPane();
            _textPane.setEditable(false);
            _textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

            //Cut/Copy/Paste and Find
            _cutCopyPasteExtender = CutCopyPasteExtender.installOn(_textPane, _specialistsBroker);
            _findReplaceExtender = FindReplaceExtender.installOn(_textPane, _specialistsBroker);

            final FsPopupMenu fsPopupMenu = new FsPopupMenu();
            // Either extender may be null. Cut and paste are disabled because the pane is
            // read-only, and only Copy is put into the popup.
            if (_cutCopyPasteExtender != null) {
                _cutCopyPasteExtender.getCutAction().setEnabled(false);
                _cutCopyPasteExtender.getPasteAction().setEnabled(false);
                fsPopupMenu.add(_cutCopyPasteExtender.getCopyAction());
            }

            if (_findReplaceExtender != null) {
                _findReplaceExtender.updateActionStates(false);
                fsPopupMenu.add(_findReplaceExtender.getFindAction());
                fsPopupMenu.add(_findReplaceExtender.getFindNextAction());
                fsPopupMenu.add(_findReplaceExtender.getFindPreviousAction());
            }

            _textPane.setComponentPopupMenu(fsPopupMenu);

            // Action states are recomputed on every caret move, so Copy follows whether text is
            // selected.
            _textPane.addCaretListener(e -> updateActionStates());
        }
        return _textPane;
    }

    private BatchDocument getStyledDocument() {
        // Created lazily; its listener reacts only to attribute changes, and insertions and
        // removals are ignored.
        if (_batchDocument == null) {
            _batchDocument = new BatchDocument();
            _batchDocument.addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {}

                @Override
                public void removeUpdate(DocumentEvent e) {}

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updateActionStates();
                }
            });
        }
        return _batchDocument;
    }

    private void updateActionStates() {
        if (_cutCopyPasteExtender != null) {
            _cutCopyPasteExtender.getPasteAction().setEnabled(false);
            _cutCopyPasteExtender.getCutAction().setEnabled(false);
            // Copy is enabled only while getSelectedText returns non-null, that is, while
            // something is selected.
            _cutCopyPasteExtender.getCopyAction().setEnabled(getTextPane().getSelectedText() != null);
            _cutCopyPasteExtender.updateActionStates();
        }
        if (_findReplaceExtender != null) {
            _findReplaceExtender.updateActionStates(false);
        }
    }

    private JFrame createFrameWithTitle(final String clientName, final Path clientLogFilePath) {
        final StringBuilder title = new StringBuilder();
        // Example: clientName "Client" with a log path gives "Client Log (" + absolute path + ")";
        // without a path it gives "Client Log".
        title.append(clientName).append(" Log");
        if (clientLogFilePath != null) {
            title.append(" (").append(clientLogFilePath.toAbsolutePath().toString()).append(')');
        }
        final JFrame frame = new JFrame(title.toString());
        frame.getContentPane().setLayout(new BorderLayout());
        frame.setPreferredSize(new Dimension(1000, 600));
        // The default close does nothing, so closing goes through windowClosing: setVisible(false)
        // unregisters the handler and drops the references, then the frame is disposed.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                setVisible(false);
                frame.dispose();
            }
        });
        frame.setIconImages(IconLibrary.getWindowIconImages());
        return frame;
    }

    private JPanel createButtonPanel(final JFrame frame, final SpecialistsBroker specialistsBroker, final Path clientLogFilePath) {
        final JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());
        final LocalizationAgent localizationAgent = specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
        final OSAgent osAgent = specialistsBroker.requireSpecialist(OSAgent.TYPE);

        final FsButton openButton = new FsButton(localizationAgent.getMessage("de.galbevo.firstspirit.client_HelpMenu.navigateToLogFile"));
        openButton.addActionListener(new OpenButtonActionListener(clientLogFilePath, specialistsBroker, osAgent, frame,
                localizationAgent));
        buttons.add(openButton);

        final FsButton clearButton = new FsButton(localizationAgent.getMessage("de.galbevo.common.gui.Clear_All"));
        // Only the text already shown is cleared; the registered handler keeps appending new
        // records.
        clearButton.addActionListener(e -> getTextPane().setText(""));
        buttons.add(clearButton);

        final FsButton closeButton = new FsButton(localizationAgent.getMessage("fs-resource.fs.common.gui.CloseWindowAction_Name"));
        // Performs the same cleanup as closing the window, but without disposing the frame.
        closeButton.addActionListener(e -> setVisible(false));
        buttons.add(closeButton);

        return buttons;
    }

    /**
     * java.util.logging handler that is registered only while the window is visible; it formats
     * each record and passes it to appendMessage, then scrolls to the end.
     */
    private static class LogWindowHandler extends Handler {

        private boolean _closed;
        private LogWindow _logWindow;

        LogWindowHandler(final LogWindow logWindow) {
            _logWindow = logWindow;
        }

        @Override
        public void publish(final LogRecord record) {
            // close nulls _logWindow, so this flag keeps publish from reaching it afterwards.
            if (!_closed) {
                final String message = getFormatter().format(record);
                // The formatted text is inserted as-is; unlike appendBatch, no line feed is added.
                _logWindow.appendMessage(record.getLevel(), message);
                _logWindow.scrollToView();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
            _closed = true;
            // Closing the handler also clears the window's text.
            _logWindow.clear();
            _logWindow = null;
        }
    }

    private void clear() {
        getTextPane().setText("");
    }

    private void appendBatch(final Level level, final String message) {
        // Drops lines below the client level by comparing intValue; for example, FINE (500) is
        // below INFO (800) and is skipped when the client level is INFO.
        if (level.intValue() < ClientLogging.getLevel().intValue()) {
            return;
        }
        // The batch is only touched on the event dispatch thread, through
        // EventDispatchThreadHelper.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            @findbugs.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE")
            public void run() {
                final BatchDocument styledDocument = getStyledDocument();
                Style style = _styles.get(level);
                style = style == null ? _lastLineAttr : style;
                // The text and its terminating line feed are queued with the same style.
                styledDocument.appendBatchString(message, style);
                styledDocument.appendBatchLineFeed(style);
                if (style != null) {
                    _lastLineAttr = style;
                }
            }
        });
    }

    private void appendMessage(final Level level, final String message) {
        if (level.intValue() < ClientLogging.getLevel().intValue()) {
            return;
        }
        // Posted to the event dispatch thread because publish can be called from any logging
        // thread.
        EventDispatchThreadHelper.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    final StyledDocument styledDocument = getStyledDocument();
                    final Style style = _styles.get(level);
                    // Each record is inserted at the current end, and tail after every insert
                    // keeps the text within MAX_SIZE.
                    styledDocument.insertString(styledDocument.getLength(), message, style);
                    if (style != null) {
                        _lastLineAttr = style;
                    }
                    tail(styledDocument);
                } catch (BadLocationException ignore) {
                }
            }
        });
    }

    /**
     * Posted with invokeLater so that the scroll happens after the pending insertions. Moving the
     * view rectangle's y to the full view height and calling scrollRectToVisible brings the
     * viewport to the bottom.
     */
    private void scrollToView() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // _scrollPane is set in initFrame; before that there is nothing to scroll.
                if (_scrollPane != null) {
                    final JViewport viewport = _scrollPane.getViewport();
                    final Rectangle viewRect = viewport.getViewRect();
                    viewRect.y = viewport.getViewSize().height;
                    viewport.scrollRectToVisible(viewRect);
                }
            }
        });
    }

    /**
     * Collects whole lines as ElementSpec entries and inserts them with a single insert call,
     * instead of one insertString per line.
     */
    private static class BatchDocument extends DefaultStyledDocument {
        private static final long serialVersionUID = 0;

        /**
         * The content of every queued line feed: one character.
         */
        private final char[] EOL_ARRAY = {'\n'};

        private final ArrayList<ElementSpec> _batch = new ArrayList<ElementSpec>();

        BatchDocument() {
        }

        // Appending a string
        void appendBatchString(String str, AttributeSet attributes) {
            // copyAttributes gives a snapshot, so the queued element does not follow later changes
            // to the shared Style.
            attributes = attributes.copyAttributes();

            final char[] chars = str.toCharArray();
            _batch.add(new ElementSpec(attributes, ElementSpec.ContentType, chars, 0, str.length()));
        }

        // Appending the line feed that terminates the line
        void appendBatchLineFeed(AttributeSet attributes) {
            _batch.add(new ElementSpec(attributes, ElementSpec.ContentType, EOL_ARRAY, 0, 1));

            // The first paragraph's attributes are reused as the attributes of each new paragraph.
            final Element paragraph = this.getParagraphElement(0);
            final AttributeSet pattr = paragraph.getAttributes();

            // Closing the current paragraph and opening the next one after each line feed makes
            // each log line its own paragraph element.
            _batch.add(new ElementSpec(null, ElementSpec.EndTagType));
            _batch.add(new ElementSpec(pattr, ElementSpec.StartTagType));
        }

        // Flushing the batched elements to the document
        void processBatchUpdates(final int offs) throws BadLocationException {
            // The queued specs are copied to an array and inserted at offs through
            // DefaultStyledDocument.insert.
            final ElementSpec[] inserts = new ElementSpec[_batch.size()];
            _batch.toArray(inserts);
            insert(offs, inserts);
        }

    }

    private static class LogWindowDelegatingSpecialistBroker extends DelegatingSpecialistBroker {

        LogWindowDelegatingSpecialistBroker(final SpecialistsBroker context) {
            super(context);
        }

        /**
         * Only a UILockAgent request is answered here, with a new LogWindowUILockAgent; every
         * other type gets null from this method.
         */
        public <S> S requestLocalSpecialist(final SpecialistType<S> type) {
            if (UILockAgent.TYPE.equals(type)) {
                final UILockAgent uiLockAgent = new LogWindowUILockAgent();
                return type.cast(uiLockAgent);
            }
            return null;
        }

        private static class LogWindowUILockAgent implements UILockAgent {

            @Override
            public boolean isLocked() {
                // Both methods of this agent return true unconditionally.
                return true;
            }

            @Override
            public boolean lock() {
                return true;
            }
        }

    }

    private static class OpenButtonActionListener implements ActionListener {
        private final Path _clientLogFilePath;
        private final SpecialistsBroker _specialistsBroker;
        private final OSAgent _osAgent;
        private final JFrame _frame;
        private final LocalizationAgent _localizationAgent;

        OpenButtonActionListener(final Path clientLogFilePath, final SpecialistsBroker specialistsBroker, final OSAgent osAgent, final JFrame frame, final LocalizationAgent localizationAgent) {
            _clientLogFilePath = clientLogFilePath;
            _specialistsBroker = specialistsBroker;
            _osAgent = osAgent;
            _frame = frame;
            _localizationAgent = localizationAgent;
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Without a log file path the button does nothing.
            if (_clientLogFilePath == null) {
                return;
            }
            // A usage tracking hit is recorded before the file manager is asked to show the file.
            TrackingUtil.track(_specialistsBroker, UsageTrackingPoint.OPEN_LOG_IN_FILE_MANAGER, HitCategory.SA);
            try {
                _osAgent.showFileInFileManager(_clientLogFilePath);
            } catch (IOException e) {
                // A failure opens an error dialog with the localized message, then the exception
                // message on a new line.
                CMSDialog.showErrorDialog(_frame, _localizationAgent.getMessage("de.galbevo.common.gui.NavigateToLog_Failed") + '\n' + e.getMessage());
            }
        }
    }

}
