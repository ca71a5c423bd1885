/*
 * Edits one template's channel source for one template set inside a settings view. The constructor
 * registers the view's aspects: navigation bar, a check before storing, a hook after showing,
 * focus, optional preview, external editing and match highlighting. createComponent builds the
 * syntax editor and its toolbar, and loadView and storeView copy text between the template and
 * that editor. Before storing, the text is checked by a Syntax, which is built lazily unless
 * initSyntax supplied one first. A syntax error selects the faulty range and shows an error
 * dialog, and every editor change reports the modification state to the host.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SourceViewAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.gui.tree.MatchesHighlighting;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;
import de.galbevo.firstspirit.ui.views.aspects.Focusable;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.FormViewFocus;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SyntaxArea;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SyntaxAreaExternalEditable;
import de.galbevo.firstspirit.ui.views.swing.templatestore.TextEditingViewNavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.swing.templatestore.TextFocus;

import java.awt.BorderLayout;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

public class ChannelView extends AbstractSettingsView<ChannelSourceProvider> {

    /**
     * Template set whose channel source this view reads and writes; it also keys the view
     * identifier and the display name.
     */
    private final TemplateSet _templateSet;
    /**
     * Routes errors from the check before storing to showTemplateError.
     */
    private final Syntax.ErrorHandler _channelErrorHandler;
    /**
     * Created only in createComponent and null before that, which several aspects check for.
     */
    private SyntaxArea _channelEditor;
    /**
     * Set by initSyntax or, on first use, by getSyntax.
     */
    private Syntax _syntax;

    public ChannelView(final ChannelSourceProvider template, final ViewContext viewContext, TemplateSet templateSet, boolean supportPreview) {
        super(template, viewContext);
        _templateSet = templateSet;

        _channelErrorHandler = new Syntax.ErrorHandler() {
            @Override
            public void handle(String source, Range range) {
                showTemplateError(range, source);
            }
        };

        _aspects.put(NavigationbarSettingUp.TYPE, new TextEditingViewNavigationbarSettingUp(_context));

        // Runs the syntax check on the current editor text before the host stores the view.
        _aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {
            @Override
            public void onBeforeStore() throws Veto {
                ensureChannel();
            }
        });

        // After the view is shown, refreshes the editor's action states; this is skipped while the
        // editor does not yet exist.
        _aspects.put(ShowingAware.TYPE, new ShowingAware.Adapter() {
            @Override
            public void onAfterShow() {
                if (_channelEditor != null) {
                    _channelEditor.updateActionStates();
                }
            }
        });

        _aspects.put(Focusable.TYPE, new TextFocusable());

        // The preview aspect is registered only when the caller asks for it, and preview always
        // hands off to the host's external preview.
        if (supportPreview) {
            _aspects.put(PreviewableView.TYPE, new PreviewableView() {
                @Override
                public View.Identifier getIdentifier() {
                    return ChannelView.this.getIdentifier();
                }

                @Override
                public void preview(PreviewableView.PreviewHost previewHost) {
                    previewHost.showExternalPreview();
                }
            });
        }

        // Returns whatever editor exists at call time, which is null before createComponent.
        _aspects.put(ExternalEditable.TYPE, new SyntaxAreaExternalEditable("txt") {
            @Override
            public SyntaxArea getSyntaxArea() {
                return _channelEditor;
            }
        });

        _aspects.put(MatchesHighlighting.TYPE, new MatchesHighlighting() {
            @Override
            public boolean canHighlight(Pattern pattern) {
                // Once the view is constructed, searches the live editor text including unsaved
                // edits; before that, it searches the stored channel source of the template set.
                if (isConstructed())
                    return pattern.matcher(_channelEditor.getText()).find();
                return pattern.matcher(_element.getChannelSource(_templateSet)).find();
            }

            @Override
            public void highlight(Pattern pattern) {
                GuiUtil.highlightMatches(_channelEditor.getEditor(), pattern);
            }

            @Override
            public void clearHighlights() {
                // Clears by highlighting with a null pattern.
                highlight(null);
            }
        });
    }

    /**
     * Accepts a syntax at most once. It must be called before getSyntax runs, because a lazily
     * built syntax also makes this throw.
     */
    public void initSyntax(Syntax syntax) {
        if (_syntax != null)
            throw new IllegalStateException("Channel syntax already initialized!");

        _syntax = syntax;
    }

    /**
     * Builds a TemplateSyntax on first use and passes the template as GomSourceProvider only when
     * it implements that interface, otherwise null.
     */
    private Syntax getSyntax() {
        if (_syntax == null) {
            GomSourceProvider source = (_element instanceof GomSourceProvider) ? (GomSourceProvider) _element : null;
            _syntax = new TemplateSyntax(_context, source, _templateSet);
        }

        return _syntax;
    }

    @Override
    public View.Identifier getIdentifier() {
        // The identifier comes from the UI view agent and is keyed by the template set, so views
        // for different template sets are told apart.
        return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(_templateSet);
    }

    @Override
    public String getDisplayName() {
        return _context.requireSpecialist(UIAgent.TYPE).getDisplayName(_templateSet);
    }

    /**
     * loadView, storeView and updateViewStates use the editor without a null check, so
     * createComponent must have run first.
     */
    @Override
    protected void loadView() {
        _channelEditor.setAdjusting(true);
        _channelEditor.setText(_element.getChannelSource(_templateSet));
        _channelEditor.setAdjusting(false);
    }

    @Override
    protected void storeView() {
        // Writes back only when the editor reports a change, so an unchanged view leaves the
        // template's channel source untouched.
        if (_channelEditor.isChanged()) {
            _element.setChannelSource(_templateSet, _channelEditor.getText());
        }
    }

    @Override
    protected void updateViewStates() {
        _channelEditor.setEnabled(isEnabled());
    }

    @Override
    protected JComponent createComponent(TransferHost transferHost) {
        JPanel component = new JPanel(new BorderLayout(0, 0));

        // Uses the syntax's editor kit, so any initSyntax call has to come before the component is
        // built.
        _channelEditor = new SyntaxArea(getSyntax().getKit(), _context);

        // install source view plugin
        final SourceViewAgent sourceViewAgent = _context.requestSpecialist(SourceViewAgent.TYPE);
        // The source view agent is optional. When it exists, the editor is bound to it as the
        // active source while the panel is in a displayed hierarchy, and unbound when the panel is
        // removed.
        if (sourceViewAgent != null) {
            component.addAncestorListener(new AncestorListener() {
                @Override
                public void ancestorAdded(AncestorEvent event) {
                    sourceViewAgent.setActiveSource(_element, _templateSet, _channelEditor.getEditor());
                    _channelEditor.setSourceViewPlugin(sourceViewAgent.getSourceViewPlugin());
                }

                @Override
                public void ancestorRemoved(AncestorEvent event) {
                    sourceViewAgent.resetActiveSourceView(_channelEditor.getEditor());
                    _channelEditor.setSourceViewPlugin(null);
                }

                @Override
                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        component.add(_channelEditor.getComponent(), BorderLayout.CENTER);
        component.add(createToolbar(_channelEditor), BorderLayout.NORTH);

        _channelEditor.initTransferHandling(transferHost);
        // Each editor change reports the current modification state to the host view.
        _channelEditor.addChangeListener(new SignalListener() {
            @Override
            public void onEvent() {
                onChannelChanged();
            }
        });

        // Makes the panel supply its own default focus order for its children.
        component.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
        component.setFocusTraversalPolicyProvider(true);
        return component;
    }

    /**
     * Builds a left-aligned row: a 4 px gap, four search buttons, an 8 px gap, then undo and redo,
     * with trailing glue taking the remaining width.
     */
    private JComponent createToolbar(final SyntaxArea editor) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        panel.add(Box.createHorizontalStrut(4));
        addButton(panel, editor, SyntaxArea.EditAction.FIND);
        addButton(panel, editor, SyntaxArea.EditAction.REPLACE);
        addButton(panel, editor, SyntaxArea.EditAction.FIND_NEXT);
        addButton(panel, editor, SyntaxArea.EditAction.FIND_PREVIOUS);
        addSeparator(panel);
        addButton(panel, editor, SyntaxArea.EditAction.UNDO);
        addButton(panel, editor, SyntaxArea.EditAction.REDO);

        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Takes the button's action from the editor and its icon from the edit action constant.
     */
    private void addButton(JPanel panel, SyntaxArea editor, SyntaxArea.EditAction action) {
        addButton(panel, editor.getAction(action), action.icon());
    }

    private void addButton(JPanel panel, Action action, Icon icon) {
        panel.add(new StoreHoverButton(action, Store.Type.TEMPLATESTORE, icon));
    }

    private static void addSeparator(JPanel panel) {
        panel.add(Box.createHorizontalStrut(8));
    }

    /**
     * Reports under the key "ChannelView.form" whether the editor currently counts as changed.
     */
    private void onChannelChanged() {
        notifyModification("ChannelView.form", _channelEditor.isChanged(), false);
    }

    /**
     * Checks only once the editor exists; errors reach showTemplateError through
     * _channelErrorHandler.
     */
    private void ensureChannel() {
        if (_channelEditor != null) {
            getSyntax().check(_channelEditor.getText(), this, _channelErrorHandler);
        }
    }

    /**
     * The focus and selection change is deferred to the Swing event thread, while the error dialog
     * is requested right away. A null range moves focus without selecting anything.
     */
    public void showTemplateError(final Range range, final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _channelEditor.requestFocus();

                if (range != null)
                    _channelEditor.setSelection(range.start, range.end);
            }
        });

        // requireNonNull throws a NullPointerException if the operation agent returns no request
        // operation.
        RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
        operation.setKind(RequestOperation.Kind.ERROR);
        operation.addOk();
        operation.perform(message);
    }

    /** Focusable for the text view. Can get/set position in textual representation. */
    private class TextFocusable implements Focusable {

        /**
         * Returns the caret position and selection length within the editor text, and falls back
         * to TextFocus.create(0, 0) when there is no editor or caret.
         */
        @Override
        public Object getFocus() {
            if (_channelEditor != null) {
                final JTextComponent component = _channelEditor.getEditor();
                final Caret caret = component.getCaret();

                if (caret != null) {
                    final TextFocus textFocus = TextFocus.create(component.getText(), caret.getDot());
                    final String selectedText = component.getSelectedText();

                    // getSelectedText is null when nothing is selected, so the focus keeps the
                    // selection length it was created with.
                    if (selectedText != null) {
                        textFocus.selectionLength(selectedText.length());
                    }

                    return textFocus;
                }
            }

            return TextFocus.create(0, 0);
        }

        @Override
        public boolean setFocus(Object focus) throws IllegalArgumentException {
            // A TextFocus is applied asynchronously and reported as accepted at once. A
            // FormViewFocus is accepted without any effect. Anything else, or a TextFocus arriving
            // before the editor exists, returns false.
            if (focus instanceof TextFocus && _channelEditor != null) {
                final TextFocus textFocus = (TextFocus) focus;
                final JTextComponent component = _channelEditor.getEditor();

                setTextFocus(component, textFocus);
                return true;
            } else if (focus instanceof FormViewFocus) {
                return true;
            }

            return false;
        }

        private void setTextFocus(final JTextComponent component, final TextFocus textFocus) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final int position = textFocus.toOffset(component.getText());

                    // An offset of -1 is treated as not mappable to the current text and leaves
                    // the editor untouched.
                    if (position == -1) {
                        return;
                    }

                    try {
                        Rectangle rect = component.modelToView(position);

                        if (rect != null) {
                            // Enlarges the target rectangle by 100 px each way so some text after
                            // the position also scrolls into view. For example, (10, 200, 1, 16)
                            // becomes (10, 200, 101, 116).
                            rect.height += 100;
                            rect.width += 100;
                            component.scrollRectToVisible(rect);
                        }
                    } catch (BadLocationException e) {
                        Logging.logWarning("setTextFocus " + textFocus, e, ChannelView.class);
                    }

                    component.requestFocus();

                    final Caret caret = component.getCaret();

                    // With a selection, for example at position 40 with length 5, the dot is set
                    // to 40 and moved to 45, which selects that range. Otherwise only the caret
                    // moves.
                    if (textFocus.getSelectionLength() > 0) {
                        caret.setSelectionVisible(true);
                        caret.setDot(position);
                        caret.moveDot(position + textFocus.getSelectionLength());
                    } else {
                        caret.setDot(position);
                    }
                }
            });
        }
    }
}
