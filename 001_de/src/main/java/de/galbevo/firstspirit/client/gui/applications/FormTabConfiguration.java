/*
 * Supplies the form tab for a GOM source. For a selected node it builds a GomModulePanel from that
 * node's form definition and rules and shows it in a Swing panel, or shows a localized error panel
 * when the definition or the rules cannot be read. Rebuilding runs through the producer from
 * getPreviewProducer, which calls GomFormView.update; refresh runs update again for the last
 * provider. The inner view turns editor focus changes in the form into focus requests or responses
 * from the PREVIEW source and passes them to the tab context. Highlighting always reports an empty
 * set of editors.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.access.editor.GuiEditorFocusListener;
import de.galbevo.firstspirit.client.access.editor.swing.GuiEditorIdentifier;
import de.galbevo.firstspirit.client.gui.GomModulePanel;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.RefreshableConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

class FormTabConfiguration
  extends AbstractTabConfiguration
  implements HighlightProcessor, RefreshableConfiguration
{
  private final SpecialistsBroker _broker;
  private final GomFormView _view;
  private GuiHost _guiHost;



  FormTabConfiguration(SpecialistsBroker broker)
  {
    // The tab identifier is taken from the FORM identity of the broker's UI view agent.
    super(broker.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.FORM));
    this._broker = broker;
    this._view = new GomFormView();
  }

  @Override
  public TabView getView()
  {
    return _view;
  }

  /**
   * Looks the GuiHost up on first use and reuses it after that.
   */
  private GuiHost getHost()
  {
    if (_guiHost == null)
      _guiHost = LookUp.getNotNull(GuiHost.class);
    return _guiHost;
  }

  @Override
  public PreviewProducer getPreviewProducer(IDProvider node, IDProvider subNode, Language language,
      long revisionId, Boolean isRelease, boolean forceRefresh, boolean reload,
      EnumSet<FocusEvents.PreviewMode> previewModes, String queryString
  )
  {
    // A producer is returned only for GOM sources, and only when a refresh is forced, a reload is
    // requested, nothing has been shown yet, or a node with a different id is selected; otherwise
    // null leaves the current form in place. Language, revision, release flag, modes and query
    // string do not affect the result. Example: selecting the shown node again with forceRefresh
    // and reload both false yields null.
    if (node instanceof GomSourceProvider)
    {
      if (forceRefresh || reload || _view._provider == null || _view._provider.getId() != node.getId())
      {
        return () -> _view.update((GomSourceProvider) node);
      }
    }
    return null;
  }

  @Override
  public Set<EditorIdentifier> highlight(Map<EditorIdentifier, FsHtmlBorder> borderMap, boolean refreshEditor)
  {
    return Collections.emptySet();
  }

  @Override
  public void refresh()
  {
    _view.refresh();
  }

  private class GomFormView
    implements TabView, GuiEditorFocusListener
  {
    private JPanel _panel;
    private GomModulePanel _modulePanel;
    private TabContext _context;
    private Store.Type _storeType;
    /**
     * Copied from the language agent at construction; update uses its first entry as the initial
     * form language, so at least one language must exist.
     */
    private final List<Language> _languages;
    /**
     * Last provider passed to update. getPreviewProducer reads it to skip rebuilding the same
     * node, and editorFocusChanged reads it to build identifiers, so update must have run before
     * focus events arrive.
     */
    private GomSourceProvider _provider;

    GomFormView()
    {
      this._languages = new ArrayList<>(_broker.requireSpecialist(LanguageAgent.TYPE).getLanguages());
    }

    /**
     * Detaches only the module panel; an error panel, if one is shown, stays in the container.
     */
    @Override
    public void tearDown()
    {
      GomModulePanel modulePanel = _modulePanel;
      if (modulePanel != null && _panel != null)
        _panel.remove(modulePanel);
    }

    @Override
    public void setContext(TabContext context)
    {
      this._context = context;
    }

    /**
     * Creates the container lazily; update and updateView also reach it on the event thread when
     * they replace its content.
     */
    @Override
    public JComponent getViewComponent()
    {
      if (_panel == null)
      {
        _panel = new JPanel(new BorderLayout());
      }
      return _panel;
    }

    @Override
    public JComponent getStatusComponent()
    {
      return null;
    }

    /**
     * Does nothing until a module panel exists, so before the first load or after a failed one the
     * view is left as it is.
     */
    protected void refresh()
    {
      if (_modulePanel != null)
        update(_provider);
    }

    /**
     * Always returns true, also when an error panel is shown instead of the form.
     */
    private boolean update(GomSourceProvider provider)
    {
      _provider = provider;
      Store store = provider.getStore();
      _storeType = store.getType();
      GomModulePanel currentModulePanel = _modulePanel;
      // Keeps the language that was visible in the previous form, so a rebuild does not switch
      // language; on the first load the first configured language is used.
      Language formLanguage = currentModulePanel == null ? _languages.get(0) : currentModulePanel.getVisibleLanguage();
      // Cleared before parsing, so a failure leaves no stale panel behind and refresh stays idle
      // until the next successful load.
      _modulePanel = null;
      GomEditorProvider gomProvider;
      try
      {
        gomProvider = provider.getGomProvider();
      }
      catch (ParsingError parsingError)
      {
        updateView(createErrorPanel("fs-resource.fs.client.gui.tabbing.FormTabConfiguration_noFormBecauseOfInvalidDefinition"));
        return true;
      }

      Collection<Rule> ruleset;
      try
      {
        ruleset = Rules.from(provider);
      }
      catch (IllegalStateException ise)
      {
        updateView(createErrorPanel("fs-resource.fs.client.gui.tabbing.FormTabConfiguration_noFormBecauseOfInvalidRules"));
        return true;
      }

      // The panel is created on the calling thread but attached to the view only on the event
      // thread below.
      GomModulePanel modulePanel = new GomModulePanel(getHost(), Store.Type.PAGESTORE, provider, null, gomProvider,
          ContainerType.NONE, ruleset, store.isRelease(), false, false, _languages, true);
      _modulePanel = modulePanel;
      modulePanel.setLock(true);
      // Swing changes run on the event dispatch thread: old content is removed, the language
      // restored and the layout validated before the panel receives its data through adopt.
      SwingUtilities.invokeLater(() ->
      {
        JComponent view = getViewComponent();
        view.removeAll();
        view.add(modulePanel, BorderLayout.CENTER);
        modulePanel.setVisibleLanguage(formLanguage);
        modulePanel.invalidate();
        view.validate();
        modulePanel.adopt(modulePanel.getData());
      });
      return true;
    }

    /**
     * The message text comes from the localization key, and the empty border adds 5 pixels above
     * it.
     */
    private JPanel createErrorPanel(String key)
    {
      LocalizationAgent localization = _broker.requireSpecialist(LocalizationAgent.TYPE);
      String message = localization.getMessage(key);
      JPanel panel = MessagePanels.createError(message);
      panel.setBorder(new EmptyBorder(5, 0, 0, 0));
      return panel;
    }

    private void updateView(JPanel panel)
    {
      SwingUtilities.invokeLater(() ->
      {
        JComponent view = getViewComponent();
        view.removeAll();
        view.add(panel, BorderLayout.CENTER);
      });
    }

    /**
     * Ignored until the view has a context. The identifier combines the shown provider's id with
     * its store type; it names the editor, and attaches the GUI identifier, only when an editor is
     * given. An initial focus change becomes a focus request carrying the gained flag, and any
     * later one becomes a response that marks the editor focusable.
     */
    @Override
    public void editorFocusChanged(GuiEditorIdentifier editorId, Language language, boolean gained, boolean isInitial)
    {
      if (_context != null)
      {
        EditorIdentifier.Builder builder = EditorIdentifier.on(_provider.getId(), _storeType);
        if (editorId == null)
        {
          builder.editor(null);
        }
        else
        {
          builder.editor(editorId.getName());
          EditorIdentifier.Attachments.GUI_EDITOR_IDENTIFIER.attach(builder, editorId);
        }
        ActionEvent event;
        if (isInitial)
        {
          EditorIdentifier editorIdentifier = builder.build();
          event = FocusEvents.requestOn(editorIdentifier, FocusEvents.Source.PREVIEW).focus(gained).toEvent();
        }
        else
        {
          event = FocusEvents.respond(builder.build(), true, FocusEvents.Source.PREVIEW);
        }
        _context.contentStateChanged(event);
      }
    }
  }


}
