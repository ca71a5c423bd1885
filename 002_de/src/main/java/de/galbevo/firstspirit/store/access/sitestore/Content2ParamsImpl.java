package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.BasicStoreElementImpl;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Parameter;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implementation class for a content node parameter element.
 *
 * If variable names containing the keyword %LANG% or %lang% occur in either the select query or order column names,
 * they will be substituted by the requested language.
 *
 * If attribute 'ld' of an order column is "1" it will be tried to replace the (project-)language suffix ('_XX') by
 * the one of the requested language.
 *
 */
public class Content2ParamsImpl extends BasicStoreElement implements Content2Params
{
  public final static String TAG_NAME = "CONTENTPARAMETER";

  public final static String ATTRIBUTE_QUERY = "query";
  public final static String ATTRIBUTE_EMPTYPAGEID = "emptypageid";

  private final static String TAG_PARAM = "PARAM";
  public static final String TAG_ORDER = "ORDER";


  /**
   * constructor.
   * @param store        the store the page belongs to
   * @param parent       the parent content.
   * @param attributeMap the node's xml is given in the form of an attribute map.
   */
  public Content2ParamsImpl(Store store, StoreElement parent, Map<String, String> attributeMap)
  {
    super(store, parent, attributeMap);
  }

  public void adopt(Content2Params cp)
  {
    if(cp instanceof AbstractStoreElement)
    {
      updateValues((AbstractStoreElement)cp, false, false, true);
    }
    else
    {
      throw new IllegalArgumentException("Unexpected type for content parameters: " + cp.getClass());
    }
  }

  @Override
  public String getTagName()
  {
    return TAG_NAME;
  }


  /**
   * @return the custom empty page or null, if no empty page is given.
   */
  @Override
  public Page getEmptyPage()
  {
    final long pageId = getEmptyPageId();
    if(pageId == -1) return null;
    // The empty page is looked up in the page store of the same kind, release or current, as this
    // element's store.
    return (Page)getUserService().getStore(Store.Type.PAGESTORE, getStore().isRelease()).getStoreElement(pageId);
  }

  @Override
  public void setEmptyPage(Page emptyPage)
  {
    if(emptyPage == null)
    {
      removeAttribute(ATTRIBUTE_EMPTYPAGEID);
    }
    else
    {
      setAttribute(ATTRIBUTE_EMPTYPAGEID, Long.toString(emptyPage.getId()));
    }
  }

  @Override
  public int getRecordCountPerPage()
  {
    // A missing or non-numeric count means 0, which stands for no paging.
    final String recordCount = getAttribute("count");
    if(recordCount == null) return 0;
    try{
      return Integer.parseInt(recordCount);
    }
    catch(NumberFormatException nfe){
      return 0;
    }
  }

  @Override
  public void setRecordCountPerPage(int recordCountPerPage)
  {
    if (recordCountPerPage < 0)
      throw new IllegalArgumentException("recordCountPerPage must be >= 0, provided value is " + recordCountPerPage);

    // 0 is stored as an absent attribute, which mirrors the getter's default.
    if(recordCountPerPage == 0)
    {
      removeAttribute("count");
    }
    else
    {
      setAttribute("count", Integer.toString(recordCountPerPage));
    }
  }

  @Override
  public int getMaxPageCount()
  {
    final String pageCount = getAttribute("pagecount");
    if(pageCount == null) return 0;
    try{
      return Integer.parseInt(pageCount);
    }
    catch(NumberFormatException nfe){
      return 0;
    }
  }

  @Override
  public void setMaxPageCount(int maxPageCount)
  {
    if (maxPageCount < 0)
      throw new IllegalArgumentException("maxPageCount must be >= 0, provided value is " + maxPageCount);

    // 0 means unlimited and is stored as an absent attribute.
    if(maxPageCount == 0)
    {
      removeAttribute("pagecount");
    }
    else
    {
      setAttribute("pagecount", Integer.toString(maxPageCount));
    }
  }

  @Override
  public String getSitemapVariableName()
  {
    String name = getAttribute("sitemapvar");
    if(StringUtil.isEmpty(name)) name = null;
    return name;
  }

  @Override
  public void setSitemapVariableName(String sitemapVariableName)
  {
    if(StringUtil.isEmpty(sitemapVariableName))
    {
      removeAttribute("sitemapvar");
    }
    else
    {
      setAttribute("sitemapvar", sitemapVariableName);
    }
  }

  /**
   * @return the assigned TableTemplate or null, if none is assigned.
   */
  @Override
  public TableTemplate getTableTemplate()
  {
    final long tableId = getTableTemplateId();
    if (tableId == -1)
      return null;
    final TemplateStoreRoot store = (TemplateStoreRoot)getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease());
    return (TableTemplate)store.getTemplateById(tableId);
  }

  /**
   * @return the unique id of the empty page or -1, if no empty page is given
   */
  long getEmptyPageId()
  {
    final String pageId = getAttribute(ATTRIBUTE_EMPTYPAGEID);
    if (pageId == null)
      return -1;
    return Long.parseLong(pageId);
  }

  /**
   * @return the id of the table template or -1, if no table template is given.
   */
  long getTableTemplateId()
  {
    final String tableId = getAttribute("templateid");
    if (tableId == null)
      return -1;
    else
      return Long.parseLong(tableId);
  }

  public long getQueryId()
  {
    final String queryId = getAttribute(ATTRIBUTE_QUERY);
    if(queryId == null) return -1;
    return Long.parseLong(queryId);
  }

  @Override
  public boolean hasQuery()
  {
    return getAttribute(ATTRIBUTE_QUERY) != null;
  }

  @Override
  public Query getQuery()
  {
    final long queryId = getQueryId();
    if (queryId == -1)
      return null;
    final Query query = (Query)getUserService().getStore(Store.Type.TEMPLATESTORE, getStore().isRelease()).getStoreElement(queryId);
    if (query != null) {
      // The query must return rows of the table template's entity. A mismatch is reported with the
      // owning node's id. This needs a table template to be set.
      final String resultEntityName = getTableTemplate().getEntityType().getName();
      if (!resultEntityName.equals(query.getResultTableName())) {
        final long id = ((IDProvider) getParent()).getId();
        throw new IllegalStateException("content node (id=" + id + ", project=" + getProject().getId() + "): result table mismatch in associated query, '" + resultEntityName + "' != '" + query.getResultTableName() + '\'');
      }
    }
    return query;
  }

  @Override
  public void setQuery(Query query)
    throws IOException
  {
    if (query == null)
    {
      if(getAttribute(ATTRIBUTE_QUERY) != null)
      {
          // Stored filter parameters belong to the old query, so they are dropped whenever the
          // query is cleared or replaced by a different one.
          removeParameters();
      }

      removeAttribute(ATTRIBUTE_QUERY);
    }
    else
    {
      final String queryId = Long.toString(query.getId());
      if (!queryId.equals(getAttribute(ATTRIBUTE_QUERY)))
      {
          removeParameters();
      }

      final String resultEntityName = query.getResultTableName();
      // The table template check and the attribute write run with privileged access, which is
      // always returned in the finally block.
      requestPrivilegedAccess();
      try {
        final String templateEntityName = getTableTemplate().getEntityType().getName();
        if (!resultEntityName.equals(templateEntityName))
          throw new IllegalArgumentException("query is on wrong table: '" + resultEntityName + "' != '" + templateEntityName + '\'');

        setAttribute(ATTRIBUTE_QUERY, queryId);
      }
      finally {
        returnPrivilegedAccess();
      }
    }
  }

  private void removeParameters() {
      final List<AbstractStoreElement> childs = getChildren(AbstractStoreElement.class, false).toList();
      for(AbstractStoreElement elem : childs)
      {
          if(TAG_PARAM.equals(elem.getTagName()))
          {
              removeChild(elem);
          }
      }
  }

  /**
   * Creates the MultiPageParams object from the language dependent select statement, the number of records
   * per page and the maximum page count.
   * @param lang the language to be used.
   * @return the parameters as a multi-page-parameters-object.
   */
  @Override
  public ContentMultiPageParams getMultiPageParams(Language lang)
  {
    final Session session = getTableTemplate().getSchema().getSession(getStore().isRelease());
    final Revision revision = getUserService().getRevision();
    // Paging is limited to records changed before the revision's commit time when a revision is
    // set. Otherwise there is no time limit.
    final Date lastChangedBefore = (revision != null) ? new Date(revision.getCommitOrCreationTime()) : null;
    return new ContentMultiPageParams(session, getSelect(lang), getRecordCountPerPage(), getMaxPageCount(), lastChangedBefore);
  }

  /**
   * Returns the Select statement to query the specified language. Additional ordering is added depending on the
   * settings of the ContentParams object.
   *
   * @param lang language
   *
   * @return a Select statement with all parameters and orderings set
   */
  @Override
  public Select getSelect(Language lang)
  {
    return getSelect(lang.getAbbreviation());
  }

  private Select getSelect(String lang)
  {
    final String key = lang + "_select";
    // The select is cached per language abbreviation under "<lang>_select". putIfAbsent keeps the
    // first entry if another caller stored one in between.
    Select select = (Select)getExternalAttributeMap().get(key);
    if (select == null)
    {
      select = _getSelect(lang);
      getExternalAttributeMap().putIfAbsent(key, select, false);
    }
    // Callers always get a clone, so adding orders or parameters to the result cannot alter the
    // cached select.
    return select.clone();
  }

  private Select _getSelect(String lang)
  {
    final Select result = getPlainSelect();
    final EntityType et = getTableTemplate().getEntityType();
    final List<AbstractStoreElement> childs = getChildren(AbstractStoreElement.class).toList();
    for (AbstractStoreElement child : childs) {
      if (TAG_ORDER.equals(child.getTagName())) {
        String colname = getAttributeValue(child, "name");

        // replace %lang% or %LANG% in column name, for this language only. The ORDER child keeps
        // the placeholder for every other language.
        colname = colname.replace("%lang%", lang).replace("%LANG%", lang);

        // Only ORDER children flagged with ld="1" get their language suffix swapped. Unflagged
        // names are used as stored.
        if ("1".equals(getAttributeValue(child, "ld"))) {
          colname = replaceLanguage(et, colname, lang);
        }
        final boolean asc = "1".equals(getAttributeValue(child, "asc"));
        result.add(new Order(colname, asc));
      }

      else if (TAG_PARAM.equals(child.getTagName()))
      {
        final String name = getAttributeValue(child, "name");

        // PARAM children whose name the query no longer declares are not applied, only logged with
        // the nearest ID-providing ancestor.
        if(result.containsParameter(name)) // non-existing parameters are skipped here
        {
          final String value = getAttributeValue(child, "value");
          final String className = getAttributeValue(child, "class");
          try {
            // The stored class name is resolved and the stored string is deserialised into it.
            // Checked exceptions are wrapped in a RuntimeException that names the parameter, class
            // and value, while unchecked ones and errors pass through unchanged.
            final Class clazz = Class.forName(className);
            final Object val = XmlSerializer.string2object(clazz, value);
            // simple parameter
            result.setParameter(name, val);
          }
          catch (RuntimeException e) { throw e; }
          catch (Error e) { throw e; }
          catch (Exception e) { throw new RuntimeException("cannot parse parameter '" + name + "', class='" + className + "', value='" + value + '\'', e); }
        } else {
          IDProvider owner = null;
          for(StoreElement elem = getParent(); elem != null; elem = elem.getParent()) {
            if(elem instanceof IDProvider) {
              owner = (IDProvider)elem;
              break;
            }
          }

          Logging.logWarning("obsolete parameter '" + name + '\'' + (owner != null?" , owner=" + AccessImplUtil.getElementLogString(owner):""), Content2ParamsImpl.class);
        }
      }
    }

    // Append an ordering by the first key attribute, unless it is already used for ordering
    final List<SimpleAttribute<?>> keyAttributes = et.getKey().getAttributes();
    // Ordering by the first key attribute, descending, makes the row order deterministic when the
    // configured orders tie. It is skipped if that column is already ordered, and skipped when the
    // entity has no key.
    if (keyAttributes.size() > 0) {
      final String firstKey = keyAttributes.get(0).getName();
      if (!result.isOrdered(firstKey)) {
        result.add(new Order(keyAttributes.get(0).getName(), false));
      }
    }
    // Language substitution on the query itself runs last, after all orders and parameters are in
    // place.
    return result.applyLanguage(lang);
  }


  /**
   * Tries to replace the language suffix of 'colName' with 'language'. If that
   * is not possible (because of the database table entity
   * type not having a corresponding attribute) 'colName' is not changed.
   * @param et the entity type of the database table
   * @param colName the column- (essentially database-attribute-) name
   * @param language the language to use
   * @return new column name
   */
  private String replaceLanguage(EntityType et, String colName, String language)
  {
    // Everything after the last underscore is treated as the language suffix. For example,
    // "title_DE" with "EN" becomes "title_EN", and "title" becomes "title_EN". The original name
    // is kept if the entity has no such attribute.
    final int idx = colName.lastIndexOf('_');
    final String colname2;
    if (idx < 0) {
      colname2 = colName + '_' + language;
    } else {
      colname2 = colName.substring(0, idx) + '_' + language;
    }
    if (et.getAttribute(colname2) == null) {
      return colName;
    }
    return colname2;
  }

  private String getAttributeValue(AbstractStoreElement elem, String name)
  {
    return elem.getAttributePublic(name);
  }

  private void setAttributeValue(AbstractStoreElement elem, String attribute, String value)
  {
    elem.setAttributePublic(attribute, value);
  }

  /**
   * Determines the plain select query without any orders and language-adjustments
   * @return a select-statement from the stored query or, if no query is present, "SELECT table".
   */
  private Select getPlainSelect()
  {
    Select selectQuery = null;
    final Query query = getQuery();
    if (query != null) {
      final Select select = query.getSelectStatement();
      if (select != null)
        selectQuery = select;
    }

    // if there is no query defined use "SELECT tablename"
    if (selectQuery == null)
      selectQuery = new SelectImpl(getTableTemplate().getEntityType().getName());
    else
      selectQuery = selectQuery.clone();

    return selectQuery;
  }

  /**
   * gathers, filters, changes languages and sorts the set of records present in the
   * selected table of the selected store.
   * @param lang the language to be used.
   * @return the list of all filtered, language-adapted and ordered records.
   */
  @Override
  public List<Entity> getData(final Language lang)
  {
    return getData(lang.getAbbreviation());
  }

  @Override
  public List<Entity> getData(final String lang)
  {
    final Session session = getTableTemplate().getSchema().getSession(getStore().isRelease());
    final Select select = getSelect(lang);
    return session.executeQuery(select);
  }

  @Override
  public List<Entity> getData(final Language lang, int pageNo)
  {
    return getData(lang.getAbbreviation(), pageNo);
  }

  @Override
  public List<Entity> getData(final String lang, int pageNo)
  {
    if(pageNo < 0) throw new IllegalArgumentException(Integer.toString(pageNo));

    final int maxPageCount = getMaxPageCount();
    // Only pages beyond the maximum are rejected, so with pagecount 3, page 3 is still served even
    // though pages are zero-based.
    if((maxPageCount != 0) && (pageNo > maxPageCount))
    {
      return Collections.emptyList(); // fails silently
    }

    final List<Entity> entities    = getData(lang);
    final int          cnt         = getRecordCountPerPage();
    if(cnt == 0) return entities;

    final int          firstOffset = pageNo * cnt;

    // Pages are zero-based, so with 10 records per page, page 2 starts at offset 20. An offset
    // equal to the size falls through and yields an empty sub-list, while a larger one returns an
    // empty list directly.
    if(firstOffset > entities.size()) return Collections.emptyList();

    final int lastOffset = Math.min(entities.size(), firstOffset + cnt);
    // The result is a view on the full query result, not a copy. The last page may be shorter,
    // e.g. 25 records with 10 per page gives page 2 as entries 20 to 24.
    return entities.subList(firstOffset, lastOffset);
  }

  /**
   * @param lang the selected language.
   * @return the number of pages to be shown by this content node.
   */
  @Override
  public int getPageCount(Language lang)
  {
    final int maxPages = getMaxPageCount();
    // A maximum of one page answers without running the query. Likewise, when no per-page count is
    // set, everything is one page.
    if (maxPages == 1) return 1;

    final int cnt = getRecordCountPerPage();
    if (cnt == 0) return 1;

    final List<Entity> entities = getData(lang);
    final int rowCount = entities.size();
    // The division rounds up, e.g. 25 rows with 10 per page gives 2 full pages plus 1 for the
    // remaining 5, so 3 pages. Zero rows gives 0 pages.
    int pageCount = rowCount / cnt;
    final int modCount = rowCount % cnt;
    if (modCount > 0) pageCount += 1;
    if (maxPages == 0 || maxPages >= pageCount) // 0 means no restriction
      return pageCount;
    return maxPages;
  }

  /**
   * remove the cached (internal) attribute map for the content node.
   */
  @Override
  public void refresh()
  {
    clearCachedAttributes();
  }

  /**
   * @param timestamp specifies the time after which the data records may have changed
   * @return true, if for any project language the last change time of the select statement
   * specified in this element is after 'timestamp'
   */
  @Override
  public boolean hasChangedAfter(long timestamp)
  {
    final de.galbevo.or.Session session = getTableTemplate().getSchema().getSession(getStore().isRelease());
    // Every project language is checked, so a change visible in any language's select counts.
    for (Language language : getProject().getLanguages())
    {
      Select select = getSelect(language);
      assert select != null;
      long lastChangeTime = session.getLastChangeTime(select);
      if (lastChangeTime > timestamp) return true;
    }
    return false;
  }

  int getPageIndex(Map<String, Object> requestParams, Language lang) throws IOException
  {
    final Object contentId = requestParams.get("contentId");
    if(contentId != null)
    {
      long item;
      if(contentId instanceof String)
      {
        item = Long.parseLong((String)contentId);
      }
      else if(contentId instanceof Number)
      {
        item = ((Number)contentId).longValue();
      }
      else
      {
        throw new IllegalArgumentException(contentId.getClass().getName());
      }

      final List<Entity> data = getData(lang);
      final int cnt = getRecordCountPerPage();
      for(int i = 0; i < data.size(); i++)
      {
        // This matches the first key column, taken as a number, against the requested contentId.
        // If nothing matches, page index 0 is returned.
        if(item == ((Number)data.get(i).getKeyValue().getValue(0)).longValue()) return (cnt == 0) ? 0 : i / cnt;
      }
    }
    return 0;
  }

  /**
   * Replaces the link id in the element by the new import id, if necessary.
   * @param idMap the id map containing ids to adjust
   * @param infoMap additional information for imported templates
   */
  public void adjustAttributes(ImportIdMap idMap, Map<String, String> infoMap) throws IOException
  {
    // query
    final long queryId = getQueryId();
    // Query and empty page ids are remapped as element ids, while the table template uses project
    // ids.
    if (queryId != -1 && idMap.containsOldId(queryId)) {
      setAttribute(ATTRIBUTE_QUERY, Long.toString(idMap.getNewId(queryId)));
    }

    // table template
    final long tableTemplateId = getTableTemplateId();
    if (tableTemplateId != -1) {
      if (idMap.containsOldProjectId(tableTemplateId)) {
        setAttribute("templateid", Long.toString(idMap.getNewProjectId(tableTemplateId)));
      } else {
        // When the template id was not remapped, the template is found by the uid recorded in
        // infoMap. If that lookup fails too, the old id is left as it is.
        final String templateName = infoMap.get("TemplateName_" + tableTemplateId);
        if (templateName != null) {
          final TableTemplate newTemplate = (TableTemplate) getUserService().getTemplateStore().getStoreElement(templateName, IDProvider.UidType.TEMPLATESTORE_SCHEMA);
          if (newTemplate != null) {
            setAttribute("templateid", String.valueOf(newTemplate.getTemplateId()));
          }
        }
      }
    }

    // empty page
    final String oldEmptyPageId = getAttribute(ATTRIBUTE_EMPTYPAGEID);
    if (oldEmptyPageId != null) {
      final long emptyPageId = Long.parseLong(oldEmptyPageId);
      if (emptyPageId != -1 && idMap.containsOldId(emptyPageId))
        setAttribute(ATTRIBUTE_EMPTYPAGEID, Long.toString(idMap.getNewId(emptyPageId)));
    }
  }

  @Override
  public void clearOrdering()
  {
    clearChilds(TAG_ORDER);
    // Order children feed the cached select, so the cached attributes are cleared after every
    // change to them.
    clearCachedAttributes();
  }

  private void clearChilds(String elemName)
  {
    final List<AbstractStoreElement> childs = getChildren(AbstractStoreElement.class, false).toList();
    for(AbstractStoreElement elem : childs)
    {
      if(elemName.equals(elem.getTagName()))
      {
        removeChild(elem);
      }
    }
  }

  @Override
  public void addOrdering(String columnName, boolean ascending, boolean hintLanguageDependent)
  {
    final Map<String, String> attributes = new HashMap<String, String>(4);
    attributes.put("name", columnName);
    attributes.put("asc", ascending ? "1" : "0");
    if(hintLanguageDependent)
    {
      attributes.put("ld", "1");
    }
    final AbstractStoreElement child = new BasicStoreElementImpl(getStore(), this, TAG_ORDER, attributes);
    appendChild(child);

    clearCachedAttributes();
  }

  @Override
  public Map<String, Object> getFilterParams() {
    final Map<String, Object> result = new HashMap<String, Object>();
    final Query query = getQuery();
    if(query != null) {
      final Select select = query.getSelectStatement();
      final List<AbstractStoreElement> childs = getChildren(AbstractStoreElement.class, false).toList();

      for(AbstractStoreElement elem : childs) {

        if(TAG_PARAM.equals(elem.getTagName()))
        {
          final String name = getAttributeValue(elem, "name");
          final String sValue = getAttributeValue(elem, "value");
          final Parameter parameter = select.getParameter(name);
          if(parameter != null) {
            try {
              // Values that fail to deserialise are logged and left out of the map instead of
              // aborting. The returned map cannot be modified.
              result.put(name, XmlSerializer.string2object(parameter.getValueClass(), sValue));
            } catch(Exception e) {
              Logging.logError("cannot set attribute '" + name + "' to '" + sValue + "' (class " + parameter.getValueClass() + ") - " + e, Content2ParamsImpl.class);
            }
          }
        }
      }
    }

    return Collections.unmodifiableMap(result);
  }

  @Override
  public void setFilterParams(Map<String, Object> params)
  {
    // Existing PARAM children are replaced as a whole. Entries with null values are not stored.
    clearChilds(TAG_PARAM);

    if(params != null)
    {
      for (Map.Entry<String, Object> entry : params.entrySet())
      {
        final Object value = entry.getValue();
        if (value != null)
        {
          final Map<String, String> attributes = new HashMap<String, String>();
          attributes.put("name", entry.getKey());
          attributes.put("value", convertValueObjectToString(value));
          // The runtime class name is stored so that _getSelect can deserialise the value back
          // through Class.forName.
          attributes.put("class", value.getClass().getName());

          final AbstractStoreElement child = new BasicStoreElementImpl(getStore(), this, TAG_PARAM, attributes);

          appendChild(child);
        }
      }
    }

    clearCachedAttributes();
  }

  private String convertValueObjectToString(Object value)
  {
    String result;
    if (value instanceof String)
    {
      result = (String) value;
    }
    else if (value instanceof Boolean)
    {
      // Booleans are stored as "1"/"0" and dates as epoch milliseconds. Any other type yields null
      // for the value attribute.
      result = ((Boolean) value).booleanValue() ? "1" : "0";
    }
    else if (value instanceof Number)
    {
      result = value.toString();
    }
    else if (value instanceof Date)
    {
      result = Long.toString(((Date) value).getTime());
    }
    else if (value instanceof UUID)
    {
      result = value.toString();
    }
    else
    {
      result = null;
    }
    return result;
  }

}
