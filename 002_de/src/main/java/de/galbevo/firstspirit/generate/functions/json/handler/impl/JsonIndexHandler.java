/*
 * Turns an Index into a JSON array with one entry per record, each produced by dispatching the
 * record back through the context. It opens a data-access session and stores its JSON and URL
 * aspects in context attributes, which JsonIndexRecordHandler reads. When at least one aspect
 * exists, it fetches data for all record identifiers in a single call. It then exposes each
 * record's value under ATTR_INDEX_RECORD_DAP_VALUE only while that record is handled.
 */
package de.galbevo.firstspirit.generate.functions.json.handler.impl;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.JsonSupporting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.UrlSupporting;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandlerUtils;
import de.galbevo.firstspirit.json.JsonArray;

import java.util.List;
import java.util.stream.Collectors;

public class JsonIndexHandler implements JsonHandler<Index> {

  static final String ATTR_INDEX_JSON_SUPPORTING_ASPECT = "INDEX_JSON_SUPPORTING_ASPECT";
  static final String ATTR_INDEX_URL_SUPPORTING_ASPECT = "INDEX_URL_SUPPORTING_ASPECT";
  static final String ATTR_INDEX_RECORD_DAP_VALUE = "INDEX_RECORD_DAP_VALUE";

  @Override
  public JsonArray handle(JsonGenerationContext context, Index index) {
    final DataAccessSession<Object> session = index.createSession(JsonHandlerUtils.getFirstSpiritGenerationContext(context));

    final JsonArray result = JsonArray.create();

    final JsonSupporting<?> jsonSupportingAspect =
        session.getAspect(JsonSupporting.TYPE);
    context.setAttribute(ATTR_INDEX_JSON_SUPPORTING_ASPECT, jsonSupportingAspect);

    final UrlSupporting<?> urlSupportingAspect =
        session.getAspect(UrlSupporting.TYPE);
    context.setAttribute(ATTR_INDEX_URL_SUPPORTING_ASPECT, urlSupportingAspect);

    if (jsonSupportingAspect != null || urlSupportingAspect != null) {
      // load the data of all records at once
      final List<String> collect = index.stream().map(Index.Record::getIdentifier).collect(Collectors.toList());
      // Values are matched to records by position, so getData must return them in the order of the
      // identifier list and at least one per record; record n gets element n.
      final List<Object> dapData = session.getData(collect);
      int recordIndex = 0;
      for (final Index.Record record : index) {
        try {
          final Object dapValue = dapData.get(recordIndex);
          context.setAttribute(ATTR_INDEX_RECORD_DAP_VALUE, dapValue);
          result.add(context.handle(record));
        }
        finally {
          // Clearing in finally keeps this record's value from being seen by the next record, even
          // when handling it throws. The counter also advances here so positions stay aligned.
          context.setAttribute(ATTR_INDEX_RECORD_DAP_VALUE, null);
          recordIndex += 1;
        }
      }
    }
    else {
      // no aspects to handle => no need to load the dapData
      context.setAttribute(ATTR_INDEX_RECORD_DAP_VALUE, null);
      for (final Index.Record record : index) {
        result.add(context.handle(record));
      }
    }

    return result;
  }

  @Override
  public Class<Index> getSupportedClass() {
    return Index.class;
  }
}
