/*
 * Records what a data-source element refers to: the uid of its table template, plus the uids of
 * its query and empty page when these are set. Each uid is stored under a prefix followed by the
 * referenced element's id. On import, adjust passes the id map and the info map to the element so
 * it can remap its attributes.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.contentstore.Content2Impl;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.sitestore.Content2ParamsImpl;

import java.io.IOException;
import java.util.Map;

public class Content2Handler implements ElementAttributeHandler<Content2Impl> {
  /**
   * Prefix followed by the query id, so a query with id 7 is stored under "Query_7".
   */
  public static final String INFO_QUERY = "Query_";
  /**
   * Prefix followed by the empty page id, used the same way as the query prefix.
   */
  public static final String INFO_EMPTY_PAGE = "EmptyPage_";

  @Override
  public Class<Content2Impl> getTargetClass() {
    return Content2Impl.class;
  }

  @Override
  public void export(final ZipInfoMap infoMap, final Content2Impl element) {
    // The template is used without a null check, so export needs every element to have a table
    // template.
    final TableTemplate template = element.getTemplate();
    infoMap.put("TemplateName_" + template.getTemplateId(), template.getUid());

    final Content2ParamsImpl params = element.getContent2Params();
    final Query query = params.getQuery();
    // The query and the empty page are optional, and an absent one leaves no key.
    if (query != null) {
      infoMap.put(INFO_QUERY + query.getId(), query.getUid());
    }

    final Page emptyPage = params.getEmptyPage();
    if (emptyPage != null) {
      infoMap.put(INFO_EMPTY_PAGE + emptyPage.getId(), emptyPage.getUid());
    }
  }

  @Override
  public void adjust(final ImportIdMap idMap, final Map<String, String> infoMap, final Content2Impl element, final StoreElement targetRootParent) throws IOException {
    element.adjustAttributes(idMap, infoMap);
  }
}
