/*
 * Edits a template's snippet definition in three syntax-highlighted text areas (thumbnail, header
 * and extract) and searches them for regex matches. createComponent must run first, because it
 * creates the three areas that loadView fills from the element's snippet, storeView writes back
 * and updateViewStates enables or disables. Each area's change listener reports its own key to
 * notifyModification. Until the view is constructed, match searching reads the snippet's stored
 * strings instead of the areas.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.MatchesHighlighting;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.store.access.templatestore.SnippetImpl;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JComponent;

import jsyntaxpane.FirstSpiritLexer;
import jsyntaxpane.SyntaxKit;

public class SnippetDefinitionView extends AbstractSettingsView<SnippetContainer> {
    /**
     * These three keys are passed to notifyModification as each editor's modification identifier
     * and are also used as that editor's GUI test name.
     */
    public static final String SNIPPET_VIEW_EXTRACT = "SnippetView.extract";
    public static final String SNIPPET_VIEW_HEADER = "SnippetView.header";
    public static final String SNIPPET_VIEW_THUMBNAIL = "SnippetView.thumbnail";
    /**
     * The three areas stay null until createComponent assigns them, and loadView, storeView,
     * updateViewStates and highlight all dereference them.
     */
    private SyntaxArea _thumbnailArea;
    private SyntaxArea _headerArea;
    private SyntaxArea _extractArea;

    public SnippetDefinitionView(final SnippetContainer element, final ViewContext context) {
        super(element, context);

        _aspects.put(PreviewableView.TYPE, new PreviewableView() {
            @Override
            public View.Identifier getIdentifier() {
                return SnippetDefinitionView.this.getIdentifier();
            }

            @Override
            public void preview(PreviewableView.PreviewHost previewHost) {
            }
        });
        // Registers search support that works both before and after the Swing component exists.
        _aspects.put(MatchesHighlighting.TYPE, new MatchesHighlighting() {
            @Override
            public boolean canHighlight(Pattern pattern) {
                // Once the view is constructed, the live area texts are searched, so unsaved edits
                // count as matches.
                if (isConstructed()) {
                    return pattern.matcher(_headerArea.getText()).find() ||
                            pattern.matcher(_extractArea.getText()).find() ||
                            pattern.matcher(_thumbnailArea.getText()).find();
                } else {
                    // Before construction the areas are null, so the snippet model is searched
                    // instead. The checks stop at the first field with a match.
                    return canHighlight(pattern, _element.getSnippet().getHeader()) ||
                            canHighlight(pattern, _element.getSnippet().getExtract()) ||
                            canHighlight(pattern, _element.getSnippet().getThumbnail());
                }
            }

            private boolean canHighlight(Pattern pattern, String value) {
                // A snippet field may be null. It then counts as no match instead of reaching
                // Pattern.matcher.
                return value != null && pattern.matcher(value).find();
            }

            @Override
            public void highlight(Pattern pattern) {
                GuiUtil.highlightMatches(_headerArea.getEditor(), pattern);
                GuiUtil.highlightMatches(_extractArea.getEditor(), pattern);
                GuiUtil.highlightMatches(_thumbnailArea.getEditor(), pattern);
            }

            @Override
            public void clearHighlights() {
                // Clearing is done by calling highlight with a null pattern, not by a separate
                // path.
                highlight(null);
            }
        });
    }

    @Override
    public View.Identifier getIdentifier() {
        // Resolves the identifier through the context's UIViewAgent specialist using the SNIPPETS
        // identity, not from this view's own state.
        return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.SNIPPETS);
    }

    @Override
    public Icon getIcon() {
        return IconLibrary.viewsTabIconSnippetDefinition;
    }

    @Override
    protected void loadView() {
        Snippet snippet = _element.getSnippet();
        _thumbnailArea.setText(snippet.getThumbnail());
        _headerArea.setText(snippet.getHeader());
        _extractArea.setText(snippet.getExtract());
    }

    @Override
    protected void storeView() {
        // Skips the write when no area changed. If any one changed, all three texts are copied, so
        // the unchanged fields keep their current text in the replacement.
        if (_thumbnailArea.isChanged() || _headerArea.isChanged() || _extractArea.isChanged()) {
            // The element's snippet is replaced by a new SnippetImpl instead of being modified in
            // place.
            SnippetImpl ret = new SnippetImpl();
            ret.setThumbnail(_thumbnailArea.getText());
            ret.setHeader(_headerArea.getText());
            ret.setExtract(_extractArea.getText());
            _element.setSnippet(ret);
        }
    }

    @Override
    protected void updateViewStates() {
        // All three areas follow the view's single enabled state.
        _thumbnailArea.setEnabled(isEnabled());
        _headerArea.setEnabled(isEnabled());
        _extractArea.setEnabled(isEnabled());
    }

    @Override
    protected JComponent createComponent(final TransferHost transferHost) {
        final ViewPanel component = GridBag.panel(_context);
        final String thumbnailTitle = _localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.SnippetViewComponent_ThumbnailDefinition");
        component.openGroup(thumbnailTitle, Store.Type.TEMPLATESTORE);
        // Each area gets its own SyntaxKit and FirstSpiritLexer instance, so no lexer is shared
        // between editors.
        _thumbnailArea = new SyntaxArea(new SyntaxKit(new FirstSpiritLexer()), _context);
        setupEditor(_thumbnailArea, SNIPPET_VIEW_THUMBNAIL, transferHost);
        // All three editors use the same vertical(0.33) and fillBoth settings, so none is laid out
        // differently from the others.
        component.add(_thumbnailArea.getComponent(), GridBag.forRemainingCells().vertical(0.33).fillBoth().getConstraints());
        component.closeGroup();

        component.insertSpacer();

        final String headerTitle = _localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.SnippetViewComponent_HeaderDefinition");
        component.openGroup(headerTitle, Store.Type.TEMPLATESTORE);
        _headerArea = new SyntaxArea(new SyntaxKit(new FirstSpiritLexer()), _context);
        setupEditor(_headerArea, SNIPPET_VIEW_HEADER, transferHost);
        component.add(_headerArea.getComponent(), GridBag.forRemainingCells().vertical(0.33).fillBoth().getConstraints());
        component.closeGroup();

        component.insertSpacer();

        final String extractTitle = _localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.SnippetViewComponent_ExtractDefinition");
        component.openGroup(extractTitle, Store.Type.TEMPLATESTORE);
        _extractArea = new SyntaxArea(new SyntaxKit(new FirstSpiritLexer()), _context);
        setupEditor(_extractArea, SNIPPET_VIEW_EXTRACT, transferHost);
        component.add(_extractArea.getComponent(), GridBag.forRemainingCells().vertical(0.33).fillBoth().getConstraints());
        component.closeGroup();

        return component;
    }

    private void setupEditor(final SyntaxArea syntaxArea, final String identifier, final TransferHost transferHost) {
        syntaxArea.getEditor().setSelectionColor(FsColors.Font.SELECTION_BACKGROUND);
        syntaxArea.getEditor().setSelectedTextColor(FsColors.Font.SELECTION_FOREGROUND);
        // The listener reports this area's key together with its current changed flag. An edit
        // that is undone can therefore report false again.
        syntaxArea.addChangeListener(new SignalListener() {
            @Override
            public void onEvent() {
                notifyModification(identifier, syntaxArea.isChanged(), false);
            }
        });
        GuiUtil.setGuiTestName(syntaxArea.getComponent(), identifier);
        syntaxArea.initTransferHandling(transferHost);
    }
}
