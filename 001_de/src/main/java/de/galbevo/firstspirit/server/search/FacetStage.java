package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.server.search.pipeline.PipelineStage;
import de.galbevo.firstspirit.server.search.store.ContentResultDTO;
import de.galbevo.firstspirit.server.search.store.StoreElementResultDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pipeline stage that is used to calculate the facets.
 */
public final class FacetStage implements PipelineStage<SearchResultDTO> {

  /**
   * Maps an index field to the prototype that creates its facet. Several fields share one
   * prototype, and FacetStage creates a separate facet per field name.
   */
  public final static Map<String, ? extends Facet> FACETS;

  static {
    final Map<String, Facet> map = new HashMap<String, Facet>();
    map.put(IndexFields.NODE_TYPE, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.CHANGED_BY, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.CREATED_BY, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.RELEASED_BY, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.RELEASE_STATUS, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.MIMETYPE, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.EXTENSION, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.META_DATA_DEFINED, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.CHANGE_DATE_LATEST, DateFacet.PROTOTYPE);
    map.put(IndexFields.CHANGE_DATE, DateFacet.PROTOTYPE);
    map.put(IndexFields.RELEASE_DATE, DateFacet.PROTOTYPE);
    map.put(IndexFields.CREATION_DATE, DateFacet.PROTOTYPE);
    map.put(IndexFields.WORKFLOW, WorkflowFacet.PROTOTYPE);
    map.put(IndexFields.WORKFLOW_LOCK, SimpleFacet.PROTOTYPE);
    map.put(IndexFields.FILESIZE, FilesizeFacet.PROTOTYPE);
    map.put(IndexFields.SCHEMA_NAME, SimpleFacet.PROTOTYPE);  // tables
    map.put(IndexFields.TABLE_NAME, SimpleFacet.PROTOTYPE);   // table rows
    map.put(IndexFields.TRANSLATED, TranslatedFacet.PROTOTYPE);
    map.put(IndexFields.NOT_TRANSLATED, TranslatedFacet.PROTOTYPE);
    // This key is a literal, not an IndexFields constant.
    map.put("TemplateHit", TemplateHitFacet.PROTOTYPE);
    FACETS = Collections.unmodifiableMap(map);
  }

  /**
   * The search settings.
   */
  private final SearchSettings _settings;
  /**
   * The result facets.
   */
  private final Facets _facets;
  /**
   * The UserService used to look up the store elements.
   */
  private final UserService _userService;

  /**
   * Data input iterator
   */
  private Iterator<SearchResultDTO> _iterator;

  /**
   * Ids of already seen media and template store nodes, used to skip duplicates.
   */
  private final HashSet<Long> _visitedNodes;

  FacetStage(final SearchSettings settings, final Facets facets, final UserService userService) {
    _settings = settings;
    _facets = facets;
    _userService = userService;
    _visitedNodes = new HashSet<Long>();
  }

  /**
   * @return The calculated Facets.
   */
  public Facets getFacets() {
    return _facets;
  }

  /**
   * Returns, if there are more readable values
   *
   * @return true, if there are more readable values.
   */
  @Override
  public boolean isRunning() {
    // False before start has been called.
    return _iterator != null && _iterator.hasNext();
  }

  /**
   * Start pipeline processing channel with given input values
   *
   * @param data input data collection
   */
  @Override
  public void start(final Collection<SearchResultDTO> data) {
    _iterator = data.iterator();
  }

  /**
   * Reads up to the given number of entries from the input data.
   *
   * @param n       The number of entries which should be read.
   * @param timeout Not used.
   * @return A list containing n or less results, or null if there is nothing more to read.
   */
  @Override
  public Collection<SearchResultDTO> read(final int n, final long timeout) {
    if (!isRunning()) {
      return null;
    }

    final List<SearchResultDTO> result = new ArrayList<SearchResultDTO>();
    // Skipped duplicates do not count toward n, so a call can consume more than n input items.
    // Only store element results feed facets; other results pass through without being counted
    // into facets.
    for (; _iterator.hasNext() && result.size() < n;) {
      final SearchResultDTO dto = _iterator.next();

      if (dto instanceof StoreElementResultDTO) {
        final StoreElementResultDTO eDto = (StoreElementResultDTO) dto;
        if (!isAlreadyVisited(eDto)) {
          result.add(dto);
          extendFacets(eDto);
        }
      } else {
        result.add(dto);
      }

    }
    return result;
  }

  /**
   * Only media and template store nodes are deduplicated by id. Elements of other stores are never
   * treated as seen.
   */
  private boolean isAlreadyVisited(final StoreElementResultDTO dto) {
    final Store.Type storeType = dto.getStoreType();
    if (storeType == Store.Type.MEDIASTORE || storeType == Store.Type.TEMPLATESTORE) {
      // HashSet.add returns false when the id was already present, so the first occurrence is
      // kept.
      return !_visitedNodes.add(dto.getId());
    } else {
      return false;
    }
  }

  /**
   * Extends the Facets with the data from the given index data.
   *
   * @param dto index data
   */
  private void extendFacets(final StoreElementResultDTO dto) {
    for (final Map.Entry<String, ? extends Facet> entry : FACETS.entrySet()) {
      fillFacetFromDto(dto, entry.getKey(), entry.getValue(), false);
    }

    // The language suffix comes from the settings and falls back to "ALL". Meta facets always use
    // "ALL".
    for (final String dataFacet : _settings.getCustomDataFacets()) {
      final String language = _settings.hasFacetsLanguage() ? _settings.getFacetsLanguage() : "ALL";
      // allowEmptyValue counts a missing custom field as "<empty>", so elements without the value
      // still appear in the facet.
      fillFacetFromDto(dto, "data_" + dataFacet + "_" + language, CustomFacet.PROTOTYPE, true);
    }
    for (final String metaFacet : _settings.getCustomMetaFacets()) {
      fillFacetFromDto(dto, "meta_" + metaFacet + "_" + "ALL", CustomFacet.PROTOTYPE, true);
    }

    // add path
    final long nodeId;
    // For content results the path is built from the result itself. For other results it comes
    // from the parent node when a "parentId" string is present. That value is parsed as decimal
    // and throws NumberFormatException otherwise.
    if (dto instanceof ContentResultDTO) {
      nodeId = dto.getId();
    } else {
      final String id = (String) dto.get("parentId");
      if(id != null) {
        nodeId = Long.parseLong(id);
      } else {
        nodeId = dto.getId();
      }
    }
    final IDProvider node = _userService.getStore(dto.getStoreType(), false).getStoreElement(nodeId);
    // No path and no path facet entry are recorded when the node cannot be found.
    if (node != null) {
      final String path = FacetUtil.getPath(node);
      dto.put(IndexFields.PATH, path);

      final PathFacet facet = _facets.getFacetNotNull(IndexFields.PATH, PathFacet.PROTOTYPE, _settings);
      facet.add(path, 1);
    }
  }


  /**
   * The field in the dto is overwritten with the value the facet returns, so later stages see
   * normalized values such as date buckets.
   */
  private void fillFacetFromDto(final StoreElementResultDTO dto, final String indexFieldName, final Facet prototype, final boolean allowEmptyValue) {
    Serializable value = dto.get(indexFieldName);
    if (value == null && allowEmptyValue) {
      value = "<empty>";
    }
    if (value != null) {
      final Facet facet = _facets.getFacetNotNull(indexFieldName, prototype, _settings);
      final Object addedValue = facet.add(value);
      dto.put(indexFieldName, (Serializable)addedValue);
    }
  }

}
