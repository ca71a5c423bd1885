/*
 * Describes one changed dataset within a content event without holding the dataset itself. It
 * keeps only the event info and an index; every accessor except getEventInfo asks a function
 * supplied by the caller for its value, on each call. The element function receives the whole
 * event info, while the entity-info and dataset functions receive the index, so the caller decides
 * how an index maps to an entity and a dataset.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.event.DatasetChange;
import de.galbevo.firstspirit.event.EntityInfo;
import de.galbevo.firstspirit.event.EventInfo;

import java.util.function.Function;

public class DatasetChangeImpl implements DatasetChange {

  private final EventInfo _eventInfo;
  private final int _index;
  private final Function<EventInfo, IDProvider> _elementProvider;
  private final Function<Integer, EntityInfo> _entityInfoProvider;
  private final Function<Integer, Dataset> _datasetProvider;

  public DatasetChangeImpl(final EventInfo eventInfo,
                           final int index,
                           final Function<EventInfo, IDProvider> elementProvider,
                           final Function<Integer, EntityInfo> entityInfoProvider,
                           final Function<Integer, Dataset> datasetProvider) {
    _eventInfo = eventInfo;
    _elementProvider = elementProvider;
    _index = index;
    _entityInfoProvider = entityInfoProvider;
    _datasetProvider = datasetProvider;
  }

  @Override
  public EventInfo getEventInfo() {
    return _eventInfo;
  }

  @Override
  public Schema getSchema() { // NOSONAR
    // The element function must resolve the event's schema node; if it returns any other
    // IDProvider type, the cast throws ClassCastException.
    return (Schema) _elementProvider.apply(_eventInfo);
  }

  @Override
  public EntityInfo getEntityInfo() {
    // Nothing is cached, so each call runs the function again with the same index.
    return _entityInfoProvider.apply(_index);
  }

  @Override
  public Dataset getElement() {
    return _datasetProvider.apply(_index);
  }

  @Override
  public String toString() {
    return "DatasetChange" + _eventInfo;
  }
}
