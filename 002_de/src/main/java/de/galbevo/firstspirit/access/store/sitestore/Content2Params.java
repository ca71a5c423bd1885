/*
 * Declares the settings for a page reference whose pages are filled from database records: an
 * empty page, records per page, a maximum page count, a sitemap variable name, the table template
 * and query, filter parameters and orderings. These settings feed the record lookups by language
 * and the per-language page count and page parameters. Each getter has a matching setter where the
 * value is editable; the template has only a getter.
 */
package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.MultiPageParamsProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface Content2Params extends StoreElement, MultiPageParamsProvider {

  public Page getEmptyPage();

  public void setEmptyPage(Page emptyPage);

  public int getRecordCountPerPage();

  public void setRecordCountPerPage(int recordCountPerPage);

  public int getMaxPageCount();

  public void setMaxPageCount(int maxPageCount);

  public String getSitemapVariableName();

  public void setSitemapVariableName(String sitemapVariableName);

  public TableTemplate getTableTemplate();

  public Query getQuery();

  public boolean hasQuery();

  /**
   * Unlike the other setters, setting the query declares a checked IOException, so callers have to
   * handle it.
   */
  public void setQuery(Query query) throws IOException;

  public List<Entity> getData(Language language);

  public List<Entity> getData(String languageId);

  /**
   * The maxCount variants take an upper bound on the number of records returned for the language.
   */
  public List<Entity> getData(Language language, int maxCount);

  public List<Entity> getData(String languageId, int maxCount);


  public int getPageCount(Language language);

  /**
   * The argument is a point in time as a long, and the result tells whether anything relevant
   * changed after it.
   */
  public boolean hasChangedAfter(long pAfterTime);

  /**
   * Clears the current orderings; addOrdering then appends one sort key, given as a property path,
   * a direction and case sensitivity.
   */
  public void clearOrdering();

  public void addOrdering(String propertyPath, boolean ascending, boolean ignoreCase);


  /**
   * Returns the named query parameter map.
   */
  public Map<String, Object> getFilterParams();

  /**
   * Sets the query parameter map.
   */
  public void setFilterParams(Map<String, Object> queryParams);


  /**
   * Gets the base select statement to use for displaying, sorting and filtering the records.
   */
  public Select getSelect(Language language);


  /**
   * Re-declares the multi-page parameter lookup inherited from MultiPageParamsProvider, taking the
   * language whose records are paged.
   */
  @Override
  public MultiPageParams getMultiPageParams(Language language);
}
