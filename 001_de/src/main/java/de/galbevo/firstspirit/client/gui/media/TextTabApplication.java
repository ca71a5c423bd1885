/*
 * Serves text media files in a tab. The tab reports support for the extensions in a configured
 * list. Its configuration carries a component factory that builds a syntax-highlighting editor
 * over the file the first time a component is requested. The factory's inner context listens to
 * the editor document to track edits, is injected into the file accessor, and on save writes the
 * editor text back in the encoding it was read with. open does no work, so all loading happens
 * when the component is first created.
 */
package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.HidingViewPanel;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.client.gui.applications.ModificationContext;
import de.galbevo.firstspirit.client.gui.applications.SwingApplication;
import de.galbevo.firstspirit.client.gui.applications.SwingApplicationConfiguration;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.ExtendedTextComponent;
import de.galbevo.firstspirit.common.gui.FsEditorPane;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jsyntaxpane.FirstSpiritLexer;
import jsyntaxpane.SyntaxKit;
import jsyntaxpane.XmlLexer;

/**
 * Tab application for text media files.
 */
class TextTabApplication implements TabApplication<SwingApplication, SwingApplicationConfiguration> {
    /**
     * Stays null until setSupportedTypes is called, and isSupported returns false while it is
     * null. Entries are compared with a lower-cased extension, so an entry only matches if it is
     * lower case itself.
     */
    private List<String> _types;

    @Override
    public boolean isSupported(final String extension) {
        // Lower-casing with Locale.ENGLISH makes "XML" match "xml" whatever the default locale is.
        // A null extension throws once a list has been set.
        return _types != null && _types.contains(extension.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public ApplicationType<SwingApplication, SwingApplicationConfiguration> getType() {
        return SwingApplication.TYPE;
    }

    @Override
    public SwingApplicationConfiguration getConfiguration(final MediaSubTabDefinition tab) {
        // Each call builds a new factory bound to the tab's accessor, so every configuration gets
        // its own panel and editor.
        return SwingApplicationConfiguration.GENERATOR.invoke().title(tab.getTitle()).openInBackground(true).componentFactory(new TextComponentFactory(tab.getAccessor()));
    }

    @Override
    public void open(final ApplicationTab<SwingApplication> applicationTab, final MediaFileAccessor descriptor) {
        // nothing to do
    }

    @Override
    public void setSupportedTypes(final List<String> types) {
        _types = types;
    }

    /**
     * Caches a single panel and editor per factory, and the inner modification context reads and
     * writes that same editor.
     */
    private static class TextComponentFactory implements SwingApplicationConfiguration.ComponentFactory {
        private final MediaFileAccessor _descriptor;

        private HidingViewPanel _panel;
        private JEditorPane _editor;

        /**
         * The class is passed to the logger as the category for save errors.
         */
        private final static Class<TextTabApplication> LOGGER = TextTabApplication.class;

        TextComponentFactory(MediaFileAccessor descriptor) {
            _descriptor = descriptor;
        }

        @Override
        public Component createComponent() {
            // The panel is built only on the first call, and every later call returns it
            // unchanged, so the file is read just once per factory.
            if (_panel == null) {
                _panel = new HidingViewPanel();
                _editor = new FsEditorPane(false);
                _editor.setName("editor");
                // Only an "xml" extension, in any case, gets the XML lexer, and every other
                // extension, including a null one, gets the FirstSpirit lexer.
                if ("xml".equalsIgnoreCase(_descriptor.getExtension())) {
                    _editor.setEditorKit(new SyntaxKit(new XmlLexer()));
                } else {
                    _editor.setEditorKit(new SyntaxKit(new FirstSpiritLexer()));
                }
                _editor.setBackground(Color.white);
                _editor.setRequestFocusEnabled(true);
                // Decodes the stream with the descriptor's encoding and passes "UTF-8" as the
                // fallback, and save later encodes with the same call so the round trip matches.
                _editor.setText(FileUtilities.inputStreamToString(_descriptor.read(),
                        _descriptor.getEncoding("UTF-8")));
                // This runs after setText because reading through the editor kit sets the
                // document's end-of-line property. Overriding it afterwards makes getText, and so
                // save, emit "\n" line breaks.
                _editor.getDocument().putProperty("__EndOfLine__", "\n");
                // Follows the same read-only flag that canModify reports.
                _editor.setEditable(!_descriptor.isReadOnly());

                // The listener is attached after the initial setText, so loading the file does not
                // mark the document as modified.
                final EditorModificationContext context = new EditorModificationContext();
                // One object serves both roles: document events set its flag, and the accessor
                // queries the flag through the injected context.
                _editor.getDocument().addDocumentListener(context);
                _descriptor.inject(context);

                // Moves the caret to the start, since setText can leave it at the end of the
                // loaded text.
                _editor.setCaretPosition(0);
                ExtendedTextComponent sourceComp = new ExtendedTextComponent(_editor);
                _panel.setView(new JScrollPane(sourceComp.getComponent()));
                _editor.requestFocus();
            }
            return _panel;
        }


        @Override
        public void dispose(final Component component) {
            // nothing to do
        }

        private class EditorModificationContext implements ModificationContext, DocumentListener {
            /**
             * Set by any insert, remove or attribute change and cleared only by a successful save,
             * so undoing an edit by hand still leaves it true.
             */
            private boolean _modified;

            @Override
            public boolean canModify() {
                return !_descriptor.isReadOnly();
            }

            @Override
            public void save() {
                // Before createComponent has run there is no editor, so save does nothing and the
                // flag stays as it is.
                if (_panel != null) {
                    try {
                        // Encodes with the same encoding and fallback that were used for reading,
                        // and passes the exact byte count to write.
                        byte[] bytes = _editor.getText().getBytes(_descriptor.getEncoding("UTF-8"));
                        _descriptor.write(new ByteArrayInputStream(bytes), bytes.length);
                        _modified = false;
                    } catch (UnsupportedEncodingException e) {
                        // When the encoding is unsupported, the error is logged, nothing is
                        // written and the modified flag stays true.
                        Logging.logError(e.getMessage(), e, LOGGER);
                    }
                }
            }

            @Override
            public boolean supportsModifyState() {
                return true;
            }

            @Override
            public boolean isModified() {
                return _modified;
            }

            @Override
            public void insertUpdate(final DocumentEvent e) {
                _modified = true;
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                _modified = true;
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                _modified = true;
            }
        }

    }
}
