/*
 * Holds the mutable settings for a translation export: a flag limiting export to referenced pages,
 * plus collections of master templates, format templates and named variables to ignore. The
 * getters hand out the live collections, so callers fill the configuration by modifying them
 * directly.
 */
package de.galbevo.firstspirit.client.access.editor.translation;

import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gibt konfigurierbar an welche Templates ignoriert werden und welche Seitenbaumknoten exportiert werden sollen.
 */
public class TranslationExportConfiguration {
  private boolean _exportOnlyReferencedPages = false;
  /**
   * The three collections start empty and are never replaced, so references obtained from the
   * getters stay valid for the object's lifetime.
   */
  private final List<MasterTemplate> _ignoredTemplates = new ArrayList<MasterTemplate>();
  private final List<FormatTemplate> _ignoredFormatTemplates = new ArrayList<FormatTemplate>();
  private final Map<String, Object> _ignoredSSVariables = new HashMap<String, Object>();

  public boolean exportOnlyReferencedPages() {
    return _exportOnlyReferencedPages;
  }

  public void setExportOnlyReferencedPages(boolean exportOnlyReferencedPages) {
    _exportOnlyReferencedPages = exportOnlyReferencedPages;
  }

  public List<MasterTemplate> getIgnoredTemplates() {
    return _ignoredTemplates;
  }

  public List<FormatTemplate> getIgnoredFormatTemplates() {
    return _ignoredFormatTemplates;
  }

  public Map<String, Object> getIgnoredSSVariables() {
    return _ignoredSSVariables;
  }

}
