/*
 * A tab configuration that can highlight editors, given a border for each editor identifier, and
 * can supply a producer that rebuilds its preview for a selected node.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.base.FsHtmlBorder;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public interface HighlightProcessor
  extends TabConfiguration
{
  Set<EditorIdentifier> highlight(Map<EditorIdentifier, FsHtmlBorder> borderMap, boolean refreshEditor);

  PreviewProducer getPreviewProducer(IDProvider node, IDProvider subNode, Language language,
      long revisionId, Boolean isRelease, boolean forceRefresh, boolean reload,
      EnumSet<FocusEvents.PreviewMode> previewModes, String queryString
  );

  /**
   * Deferred preview work; getPreviewProducer may return null instead, as FormTabConfiguration
   * does when nothing needs rebuilding.
   */
  public interface PreviewProducer
  {
    public boolean make();
  }
}
