/*
 * Keeps an ordered list of language entries, looks one up by language and merges it with the "*"
 * entry. The element mapping registers a configurable class for LANGINFO children, so parsed
 * entries can be a subclass. verify normalises the list: it drops empty entries, makes sure a
 * fallback entry exists and removes entries whose texts equal that fallback. resolve merges the
 * requested entry with the "*" entry.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;
import de.galbevo.firstspirit.common.text.LanguageAbbreviation;

import java.util.Iterator;
import java.util.Map;

/**
 * Default implementation of {@link GomLangInfos}.
 */
public class DefaultGomLangInfos
    extends AbstractGomList<GomLangInfo>
    implements GomLangInfos, GomCheckable
{
  /**
   * Element tag for use in GOM.
   */
  public static final String TAG = "LANGINFOS";
  public static final String ENTRY_TAG = DefaultGomLangInfo.TAG;
  private static final long serialVersionUID = 1L;

  /**
   * Class created for each LANGINFO child, DefaultGomLangInfo unless the other constructor is
   * used.
   */
  private final Class<? extends GomLangInfo> _langInfoClass;

  public DefaultGomLangInfos(final Class<? extends GomLangInfo> langInfoClass) {
    _langInfoClass = langInfoClass;
  }

  public DefaultGomLangInfos() {
    this(DefaultGomLangInfo.class);
  }

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  @Override
  public GomLangInfo get(final int index) {
    return super.get(index);
  }

  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    mappings.put(DefaultGomLangInfo.TAG, _langInfoClass);
    return mappings;
  }

  @Override
  public GomLangInfo get(final String lang) {
    for (GomLangInfo info : this) {
      // The first entry in list order that correlates wins; null when none does.
      if (info.getLang().correlatesTo(lang)) {
        return info;
      }
    }
    return null;
  }

  @Override
  public void verify() throws IllegalStateException {
    // Example: [de "A", en "A", fr empty] gives fr dropped, de turned into the fallback entry and
    // en removed as equal to it, leaving one fallback entry "A".
    boolean modified = false;
    // Remove empty LANGINFOs and reference fallback 'reference'
    final OrderedMap<LanguageAbbreviation, GomLangInfo> infos = new OrderDecoratingMap<>();
    for (GomLangInfo langInfo : this) {
      if (langInfo.isEmpty()) {
        modified = true;
      } else {
        // Keyed by language, so a later entry with the same language replaces the earlier one in
        // the map.
        infos.put(langInfo.getLang(), langInfo);
      }
    }
    if (!infos.isEmpty()) {
      GomLangInfo referenceInfo = infos.get(LanguageAbbreviation.fallback());
      if (referenceInfo == null) {
        // No 'All languages' found (neither languages with 'reference' specifier)
        referenceInfo = infos.getFirst().getValue();
        // Changes the language on the entry object itself, not on a copy.
        referenceInfo.setLang(LanguageAbbreviation.fallback());
        modified = true;
      }
      // remove languages equal to 'All languages'
      for (Iterator<GomLangInfo> iInfo = infos.values().iterator(); iInfo.hasNext(); ) {
        final GomLangInfo langInfo = iInfo.next();
        // The fallback entry is skipped so it is never compared with itself and removed.
        if (LanguageAbbreviation.fallback().equals(langInfo.getLang())) {
          continue;
        }
        if (referenceInfo.equals(langInfo, true)) {
          iInfo.remove();
          modified = true;
        }
      }
    }

    // The list is rebuilt only when something was dropped or relabelled.
    if (modified) {
      clear();
      for (GomLangInfo langInfo : infos.values()) {
        add(langInfo);
      }
    }
  }

  public void validate(final Context context) throws GomValidationError {}

  @Override
  public GomLangInfo resolve(String lang) {
    GomLangInfo langInfo = get(lang);
    GomLangInfo fallbackInfo = get("*");
    if (langInfo != null) {
      return langInfo.cloneAndComplete(fallbackInfo);
    } else if (fallbackInfo != null) {
      return fallbackInfo.cloneAndComplete(null);
    }
    return null;
  }
}
