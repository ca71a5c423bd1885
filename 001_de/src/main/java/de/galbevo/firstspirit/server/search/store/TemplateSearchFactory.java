/*
 * Builds the search pipeline for template-mode requests: a composite stage that walks the template
 * store from one root folder per distinct constraint type, followed by a filter stage that keeps
 * only elements whose source texts contain the request's patterns. For any other request mode
 * createPipeline returns null. The filter stage reads the request's constraints, clauses and
 * junction once, then for each result looks the element up through the environment's user service
 * and tests its GOM source, channel sources, link configuration, query statement, ruleset and
 * snippet in turn. Matching is a case-insensitive substring test, combined across clauses by AND
 * or OR.
 */
package de.galbevo.firstspirit.server.search.store;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.search.TemplateConstraint;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.ChannelSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.GomSourceProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.search.query.factory.VisitableSelect;
import de.galbevo.firstspirit.server.search.SearchEnvironment;
import de.galbevo.firstspirit.server.search.SearchRequest;
import de.galbevo.firstspirit.server.search.SearchResultDTO;
import de.galbevo.firstspirit.server.search.pipeline.CompositeStage;
import de.galbevo.firstspirit.server.search.pipeline.FilterStage;
import de.galbevo.firstspirit.server.search.pipeline.PipelineFactory;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;
import de.galbevo.firstspirit.store.access.templatestore.RulesetContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

public class TemplateSearchFactory extends AbstractStoreAccess implements PipelineFactory<SearchRequest, SearchResultDTO> {
  /**
   * Not a logger but the class object that the Logging helper takes as its category.
   */
  private static final Class<TemplateSearchFactory> LOGGER = TemplateSearchFactory.class;

  /**
   * <p>Constructor for TemplateSearchFactory.</p>
   *
   * @param environment a {@link SearchEnvironment} object.
   */
  TemplateSearchFactory(final SearchEnvironment environment) {
    super(environment);
  }

  /** {@inheritDoc} */
  @Override
  public Collection<PipelineStage<SearchResultDTO>> createPipeline(final SearchRequest request) {
    // Only TEMPLATES mode is handled here.
    if (request.request.getMode() == Request.Mode.TEMPLATES) {
      final Collection<PipelineStage<SearchResultDTO>> result = new LinkedList<>();
      final TemplateStoreRoot ts = (TemplateStoreRoot)getAccessStore(Store.Type.TEMPLATESTORE);

      final Collection<PipelineStage<SearchResultDTO>> composite = new LinkedList<>();
      // A set collapses duplicate start nodes, so QUERY and TABLE constraints, which both map to
      // the schemes folder, produce a single iterator instead of walking that folder twice.
      final Collection<IDProvider> startNodes = new HashSet<>();
      for (final TemplateConstraint constraint: request.request.getConstraints()) {
        startNodes.add(getStartNode(constraint, ts));
      }

      for (final IDProvider startNode : startNodes) {
        composite.add(new IDProviderIteratorStage<>(getEnvironment(), IDProvider.class, startNode));
      }
      // All iterators share one composite stage, and the filter stage runs after it on every
      // element they yield.
      result.add(new CompositeStage<>(composite));
      result.add(new TemplateFilterStage(request));
      return result;
    }
    // Null tells the caller that this factory does not handle the request mode.
    return null; // not handled
  }

  /** {@inheritDoc} */
  @Override
  public Collection<PipelineStage<SearchResultDTO>> createPipeline(final VisitableSelect select) {
    throw new UnsupportedOperationException();
  }

  /** {@inheritDoc} */
  @Override
  public Collection<PipelineStage<SearchResultDTO>> createQueryPipeline(final SearchSettings settings, final String query) {
    throw new UnsupportedOperationException();
  }

  /**
   * Maps a constraint type to the root folder of the template store that is searched for it;
   * unknown types are logged and yield null.
   */
  private IDProvider getStartNode(final TemplateConstraint constraint, final TemplateStoreRoot ts) {
    switch (constraint.getType()) {
      case PAGE    : return ts.getPageTemplates();
      case SECTION : return ts.getSectionTemplates();
      case LINK    : return ts.getLinkTemplates();
      case SCRIPT  : return ts.getScripts();
      // Query and table templates both live under the schemes folder.
      case QUERY   : // fall through
      case TABLE   : return ts.getSchemes();
      case FORMAT  : return ts.getFormatTemplates();
      default      : Logging.logWarning("unknown template-type: " + constraint.getType(), LOGGER);
    }
    return null;
  }

  /**
   * An inner, non-static class so that accept can reach the enclosing factory's environment and
   * user service.
   */
  private class TemplateFilterStage extends FilterStage<SearchResultDTO> {
    private Set<PatternClause> _clauses;
    private boolean            _useAndJunction;
    private Set<TemplateConstraint> _constraints;

    TemplateFilterStage(final SearchRequest request) {
      this(
        request.request.getConstraints(),
        request.request.getClauses(),
        request.request.getJunction() == Request.Junction.AND
      );
    }

    TemplateFilterStage(final Set<TemplateConstraint> constraints, final Set<PatternClause> clauses, final boolean useAndJunction) {
      _constraints = constraints;
      _clauses     = clauses;
      _useAndJunction = useAndJunction;
    }

    @Override
    protected boolean accept(final SearchResultDTO obj) {
      // The cast assumes the iterator stages emit StoreElementResultDTO results.
      final StoreElementResultDTO dto = (StoreElementResultDTO)obj;

      final UserService userService = TemplateSearchFactory.this.getEnvironment().getUserService();
      final Project prj = userService.getProject();
      // A result whose element is no longer in its store is rejected and, at debug level, logged
      // with its store type, id and project.
      final IDProvider element = userService.getStore(dto.getStoreType(), false).getStoreElement(dto.getId());
      if (element == null) {
        if (Logging.isDebugEnabled(LOGGER)) Logging.logDebug("element " + dto.getStoreType() + '/' + dto.getId() + " (prj=" + dto.getProjectId() + ") not found!", LOGGER);
        return false;
      }

      // GOM source counts only when some constraint asked for it; on a miss the later checks still
      // run.
      if (element instanceof GomSourceProvider && includeGom() && matches(((GomSourceProvider)element).getGomSource())) return true;

      if (element instanceof ChannelSourceProvider) {
        // For each requested channel uid, the template set with the same uid is looked up and that
        // channel's source is tested; with no requested channels this loop does nothing.
        for (final String channel: getChannels()) {
          for (final TemplateSet templateSet : prj.getTemplateSets()) {
            if (channel.equals(templateSet.getUid()) && matches(((ChannelSourceProvider)element).getChannelSource(templateSet))) return true;
          }
        }
      }

      // Link template folders and queries return here directly, so for them the ruleset and
      // snippet checks below are never reached.
      if (element instanceof LinkTemplateFolder) return matches(((LinkTemplateFolder)element).getConfiguration());

      if (element instanceof Query) return matches(((Query)element).getSelectStatementAsString());

      if (element instanceof RulesetContainer && includeRules() && matches(((RulesetContainer)element).getRulesetDefinition())) return true;
      if (element instanceof SnippetContainer && includeSnippets() && matches(((SnippetContainer)element).getSnippet())) return true;

      return false;
    }

    /**
     * Constraints are OR-ed: one constraint that includes snippets turns snippet matching on for
     * the whole request.
     */
    private boolean includeSnippets() {
      for (final TemplateConstraint constraint: _constraints) {
        if (constraint.getIncludeSnippets()) return true;
      }
      return false;
    }

    private boolean includeGom() {
      for (final TemplateConstraint constraint: _constraints) {
        if (constraint.getIncludeGom()) return true;
      }
      return false;
    }

    /**
     * Unions the channels of all constraints without altering any constraint's own set: the first
     * non-empty set is used as it is and is copied only when a second one must be merged, e.g. {a}
     * then {b} gives a new set {a, b}.
     */
    private Set<String> getChannels() {
      Set<String> result = null;
      boolean copy = true;

      for (final TemplateConstraint constraint: _constraints) {
        final Set<String> channels = constraint.getChannels();

        if (!channels.isEmpty()) {
          if (result == null) {
            result = channels;
          }
          else {
            if (copy) {
              result = new HashSet<>(result);
              copy = false;
            }
            result.addAll(channels);
          }
        }
      }

      // With no constraint naming a channel, the result is an empty set.
      if (result == null) {
        return Collections.emptySet();
      }
      else {
        return result;
      }
    }

    private boolean includeRules() {
      for (final TemplateConstraint constraint: _constraints) {
        if (constraint.getIncludeRules()) return true;
      }
      return false;
    }

    private boolean matches(final Snippet snippet) {
      // A snippet matches when its thumbnail, header or extract matches; a null snippet never
      // matches.
      return snippet != null && (matches(snippet.getThumbnail()) || matches(snippet.getHeader()) || matches(snippet.getExtract()));
    }

    /**
     * With AND every clause must occur, and the first miss returns false; with OR the first hit
     * returns true. An empty clause set falls through to the junction value, so AND accepts and OR
     * rejects. A null text never matches.
     */
    private boolean matches(final String s) {
      if (s == null) return false;
      for (final PatternClause clause : _clauses) {
        if (matches(s, clause)) {
          if (!_useAndJunction) return true;
        }
        else if (_useAndJunction) return false;
      }
      return _useAndJunction;
    }

    private boolean matches(final String s, final PatternClause clause) {
      // Both sides are lower-cased with a fixed English locale, so the comparison does not change
      // with the server's default locale.
      return s.toLowerCase(Locale.ENGLISH).contains(clause.getPattern().toLowerCase(Locale.ENGLISH));
    }
  }
}
