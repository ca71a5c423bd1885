/*
 * Shows a snippet preview for snippet container nodes. The configuration hands out a preview
 * producer that asks the nested view to rebuild only when the node changes or a rebuild is forced.
 * The view resolves the language, obtains a data provider when the container supports snippet
 * previews, and has a SnippetEvaluator compute the thumbnail, header and extract for a
 * SnippetPanel. If that fails, it shows an error panel instead. The panel is swapped on the Swing
 * event thread, and highlighting and refresh have no effect in this tab.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.RefreshableConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabView;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.templatestore.SnippetEvaluator;
import de.galbevo.firstspirit.store.access.templatestore.SnippetPreviewable;

import java.awt.FlowLayout;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Displays the snippet perspective of snippet elements.
 *
 */
class SnippetTabConfiguration extends AbstractTabConfiguration implements HighlightProcessor, RefreshableConfiguration
{
  /**
   * Created once in the constructor; getPreviewProducer reads its _node to decide whether a
   * rebuild is needed.
   */
  private final SnippetView _view;

  SnippetTabConfiguration(final SpecialistsBroker brokerArg)
  {
    // The tab identifier comes from the UIViewAgent's SNIPPETS identity, so the UIViewAgent
    // specialist must be available at construction.
    super(brokerArg.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.SNIPPETS));
    _view = new SnippetView(brokerArg);
  }

  @Override
  public TabView getView()
  {
    return _view;
  }

  @Override
  public PreviewProducer getPreviewProducer(final IDProvider nodeArg, final IDProvider subNode, final Language languageArg,
    final long revIDArg, final Boolean forceArg, final boolean forceNewNodeArg, final boolean reloadArg,
    final EnumSet<FocusEvents.PreviewMode> bitsArg, final String queryStringArg)
  {
    if (nodeArg instanceof SnippetContainer)
    {
      // Rebuild when forced, reloaded, on the first call, or when the id differs; for example, the
      // same node id with both flags false yields null and the current panel stays.
      if (forceNewNodeArg || reloadArg || _view._node == null || _view._node.getId() != nodeArg.getId())
      {
        // The update is deferred until the producer runs, with the node and language captured from
        // this call.
        return () -> _view.update(nodeArg, languageArg);
      }
    }
    return null;
  }

  @Override
  public Set<EditorIdentifier> highlight(final Map<EditorIdentifier, FsHtmlBorder> mapArg,
    final boolean enableArg)
  {
    // empty - not supported in this view
    return Collections.emptySet();
  }

  @Override
  public void refresh()
  {
    _view.refresh();
  }

  private static class SnippetView implements TabView
  {
    private final SpecialistsBroker _broker;
    /**
     * The node last passed to update; it is null until the first update.
     */
    private IDProvider _node;
    /**
     * Created lazily by getViewComponent and reused; update clears and refills it.
     */
    private JPanel _viewComponent;

    SnippetView(final SpecialistsBroker brokerArg)
    {
      _broker = brokerArg;
    }

    @Override
    public void setContext(final TabContext contextArg)
    {
      // no context nessesary
    }

    @Override
    public JComponent getViewComponent()
    {
      if (_viewComponent == null)
      {
        _viewComponent = new JPanel(new FlowLayout());
      }
      return _viewComponent;
    }

    @Override
    public JComponent getStatusComponent()
    {
      return null;
    }

    @Override
    public void tearDown()
    {
      // empty
    }

    public boolean update(final IDProvider nodeArg, final Language languageArg)
    {
      _node = nodeArg;
      Language language = languageArg;
      if (language == null)
      {
        // A null language falls back to the UI display language.
        language = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
      }
      // The cast depends on the caller passing a SnippetContainer, which getPreviewProducer checks
      // before creating the producer.
      final SnippetContainer snippetContainer = (SnippetContainer) _node;
      SnippetPreviewable.SnippetDataProvider dataProvider = null;
      // Containers without snippet preview support leave the provider null, so getDisplayPanel
      // returns null and the view ends up empty.
      if (snippetContainer instanceof SnippetPreviewable)
      {
        dataProvider = ((SnippetPreviewable) snippetContainer).getSnippetDataProvider(language);
      }

      // The panel is evaluated on the calling thread; only attaching it to the view is posted to
      // the event thread.
      final JPanel displayPanel = getDisplayPanel(language, snippetContainer, dataProvider, nodeArg);
      SwingUtilities.invokeLater(() -> {
        final JComponent viewComponent = getViewComponent();
        // Old content is removed first, so a null panel leaves an empty view rather than the
        // previous snippet.
        viewComponent.removeAll();
        if (displayPanel != null)
        {
          viewComponent.add(displayPanel);
          displayPanel.invalidate();
        }
        viewComponent.validate();
      });
      // Returns false on every path that completes.
      return false;
    }

    private JPanel getDisplayPanel(final Language languageArg, final SnippetContainer snippetContainerArg,
      final SnippetPreviewable.SnippetDataProvider dataProviderArg, final IDProvider nodeArg)
    {
      if (dataProviderArg == null)
      {
        return null;
      }
      try
      {
        final FormData data = dataProviderArg.getFormData();
        final FormData metaData = dataProviderArg.getMetaData();
        final Snippet snippet = snippetContainerArg.getSnippet();

        // The evaluator combines the snippet definition, a context built from the broker, and the
        // provider's metadata.
        final SnippetEvaluator snippetEvaluator = new SnippetEvaluator(snippet,
          BaseContextImpl.createContext(_broker), metaData);

        final Store.Type storeType = dataProviderArg.getStore().getType();
        // The store type and release flag are passed along with the form data to produce the
        // thumbnail.
        final Image<?> thumbnail = snippetEvaluator.getThumbnail(
          data, languageArg, storeType, dataProviderArg.isRelease());
        final String header = snippetEvaluator.getHeader(data, languageArg, storeType);
        final String extract = snippetEvaluator.getExtract(data, languageArg, storeType);

        return new SnippetPanel(thumbnail, header, extract, languageArg);
      }
      catch (Exception e)
      {
        // Any evaluation failure is logged at debug level only, and a localized message about an
        // invalid form definition is shown instead.
        Logging.logDebug(e.getMessage(), SnippetTabConfiguration.class);
        final String message = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
          "fs-resource.fs.client.gui.applications.SnippetTabConfiguration_noSnippetsBecauseOfInvalidFormDefinition");
        return MessagePanels.createError(message);
      }
    }

    public void refresh()
    {
      // emtpy
    }

  }
}
