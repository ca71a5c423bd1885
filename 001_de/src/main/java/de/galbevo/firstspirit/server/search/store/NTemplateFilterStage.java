/*
 * Accepts store results whose template sources contain all full-text query parts in order, and
 * records where they matched. Each result is resolved through the user service and optionally
 * restricted to the configured element types. The code then checks the channel source of every
 * template set of the project, the GOM source, the snippet extract, header and thumbnail, and the
 * ruleset definition. Each hit appends a marker to a comma-separated list stored on the DTO under
 * "TemplateHit", and an empty list rejects the result. setElementTypes can be called after
 * construction and affects later accept calls.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.RulesetContainer;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.FilterStage;

import java.util.List;
import java.util.regex.Pattern;

public class NTemplateFilterStage extends FilterStage<SearchResultDTO>
{
  private static final Class<?> LOGGER = NTemplateFilterStage.class;

  private final SearchEnvironment _env;
  private final Pattern _pattern;

  /**
   * Null means no type restriction; entries are compared by simple class name with the element's
   * type string.
   */
  private List<Class<? extends StoreElement>> _elementTypes;


  NTemplateFilterStage(final SearchEnvironment environment, final Iterable<String> fullTextQueries)
  {
    this(environment, createPattern(fullTextQueries));
  }


  NTemplateFilterStage(final SearchEnvironment environment, final Pattern pattern)
  {
    _env = environment;
    _pattern = pattern;
  }


  @Override
  protected boolean accept(final SearchResultDTO obj)
  {
    // Other result types are rejected without a store lookup.
    return obj instanceof StoreElementResultDTO && _accept((StoreElementResultDTO) obj);
  }


  private boolean _accept(final StoreElementResultDTO dto)
  {

    final IDProvider element = _env.getUserService().getStore(dto.getStoreType(), false).getStoreElement(dto.getId());
    // A missing element is only logged; it then fails every instanceof check below and is
    // rejected.
    if (element == null && Logging.isDebugEnabled(LOGGER))
    {
      Logging.logDebug("element " + dto.getStoreType() + '/' + dto.getId() + " (prj=" + dto.getProjectId() + ") not found!", LOGGER);
    }

    // if Element Types are defined, check for acceptance
    if (_elementTypes != null && element != null)
    {
      boolean accepted = false;

      for (Class<? extends StoreElement> allowed : _elementTypes)
      {
        // An allowed class whose simple name is Page matches only an element whose element type is
        // exactly "Page".
        if (allowed.getSimpleName().equals(element.getElementType()))
        {
          accepted = true;
          break;
        }
      }

      // if the given object is not accepted, fail fast
      if (!accepted)
      {
        return false;
      }

    }

    // Collects the hit markers; all four checks run, so one element can report several, such as
    // "uid1,#gom".
    final StringBuffer matchInfo = new StringBuffer(0);

    if (element instanceof ChannelSourceProvider)
    {
      final ChannelSourceProvider channelSourceProvider = (ChannelSourceProvider) element;
      final Project prj = _env.getProject();
      for (TemplateSet templateSet : prj.getTemplateSets())
      {
        // Adds one marker per template set whose channel source matches, using that template set's
        // uid.
        final String templateSource = channelSourceProvider.getChannelSource(templateSet);
        if (matches(templateSource))
        {
          appendToMatchInfo(matchInfo, templateSet.getUid());
        }
      }
    }

    if (element instanceof GomSourceProvider)
    {
      final String gomSource = ((GomSourceProvider) element).getGomSource();
      if (matches(gomSource))
      {
        appendToMatchInfo(matchInfo, "#gom");
      }
    }

    if (element instanceof SnippetContainer)
    {
      final Snippet snippet = ((SnippetContainer) element).getSnippet();
      if (matches(snippet.getExtract())
          || matches(snippet.getHeader())
          || matches(snippet.getThumbnail()))
      {
        appendToMatchInfo(matchInfo, "#snippet");
      }
    }

    if (element instanceof RulesetContainer)
    {
      final String rules = ((RulesetContainer) element).getRulesetDefinition();
      if (matches(rules))
      {
        appendToMatchInfo(matchInfo, "#rules");
      }
    }

    if (matchInfo.length() > 0)
    {
      dto.put("TemplateHit", matchInfo.toString());
      return true;
    }
    return false;
  }


  private void appendToMatchInfo(final StringBuffer matchInfo, final String value)
  {
    // Puts a comma only between entries, never before the first.
    if (matchInfo.length() > 0)
      matchInfo.append(',');
    matchInfo.append(value);
  }


  private boolean matches(final CharSequence s)
  {
    // Null sources never match.
    return s != null && _pattern.matcher(s).find();
  }


  private static Pattern createPattern(final Iterable<String> fullTextQueries)
  {
    final StringBuilder patternSource = new StringBuilder();
    // For the parts "foo" and "bar" the source becomes .*\Qfoo\E.*\Qbar\E.*, so both must appear
    // in that order, and quoting keeps regex characters literal. With no parts the pattern is just
    // .* and every non-null source matches.
    for (String part : fullTextQueries)
    {
      patternSource.append(".*");
      patternSource.append(Pattern.quote(part));
    }
    patternSource.append(".*");
    // DOTALL lets .* span line breaks in multi-line template sources, and matching ignores case.
    return Pattern.compile(patternSource.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  }

  public void setElementTypes(List<Class<? extends StoreElement>> elementTypes)
  {
    _elementTypes = elementTypes;
  }
}
