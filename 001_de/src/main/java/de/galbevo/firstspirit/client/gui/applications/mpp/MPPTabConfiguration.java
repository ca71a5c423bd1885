/*
 * Shows Media Preview Pages in a tab that is marked fixed and static, so it does not follow the
 * global selection. The constructor builds one MPPTabView, and every later call is forwarded to
 * that view or to its browser: highlighting, preview production, refresh and teardown. Only the
 * tab text is resolved here, through the broker.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.common.util.AlikenessComparator;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.base.UrlProducer;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.gui.applications.BrowserFactory;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.applications.HighlightProcessor;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.RefreshableConfiguration;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The tab to show the content of Media Preview Pages.
 *
 * @see de.galbevo.firstspirit.client.gui.applications.mpp.MPPTabView
 */
public class MPPTabConfiguration extends AbstractTabConfiguration
	implements HighlightProcessor, RefreshableConfiguration
{
  /**
   * Passed to the superclass constructor as this tab's identifier.
   */
  public static final String IDENTIFIER = "mpp";
  
  private final MPPTabView _view;
  /**
   * Kept so that getTabText can look up the LocalizationAgent on every call instead of caching it.
   */
  private final SpecialistsBroker _broker;


  /**
   * Creates a new configuration to show the content of Media Preview Pages.
   */
  public MPPTabConfiguration(final BrowserFactory browserEngine, final AlikenessComparator<UrlProducer> urlComparator,
      final GuiPropertiesHandler.GuiPropertyHandler propertyHandler, SpecialistsBroker broker)
  {
    super(IDENTIFIER);
    _broker = broker;
    beFixed();
    // this is a static tab (no sync with global selection)
    beStatic();
    // The view receives the same broker, so the tab and its content share one source of
    // specialists.
    _view = new MPPTabView(browserEngine, broker, urlComparator, propertyHandler);
  }


  @Override
  public String getTabText()
  {
    // Looked up on each call, so the text comes from whatever agent the broker supplies at that
    // moment.
    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    return localizationAgent.getMessage("fs-resource.fs.client.gui.applications.mpp.MPPTabConfiguration_TabText");
  }


  @Override
  public MPPTabView getView()
  {
    return _view;
  }


  @Override
  public Set<EditorIdentifier> highlight(Map<EditorIdentifier, FsHtmlBorder> highlights, boolean on)
  {
    // The set returned is whatever the browser reports for the given editors; on decides whether
    // borders are added or removed.
    return _view.getBrowser().highlightEditors(highlights, on);
  }


  @Override
  public PreviewProducer getPreviewProducer(IDProvider node, IDProvider subNode, Language language,
      long revisionId, Boolean isRelease, boolean forceRefresh, boolean reload,
      EnumSet<FocusEvents.PreviewMode> modes, String queryString)
  {
    // Every argument is passed to the view unchanged.
    return _view.getPreviewProducer(node, subNode, language,
        revisionId, isRelease, forceRefresh, reload, modes, queryString);
  }


  @Override
  public void refresh()
  {
    // Only the browser is refreshed; the view object itself is kept.
    _view.getBrowser().refresh();
  }


  @Override
  public void tearDown()
  {
    _view.tearDown();
  }

}
