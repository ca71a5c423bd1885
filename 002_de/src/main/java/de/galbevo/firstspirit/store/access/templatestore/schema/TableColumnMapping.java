/*
 * Pairs a table-level and a column-level mapping in one Pair; subclasses fix both types, and the
 * getters return the stored objects themselves.
 */
package de.galbevo.firstspirit.store.access.templatestore.schema;

import de.galbevo.common.util.Pair;

abstract class TableColumnMapping<T, C> {
    private final Pair<T, C> _mapping;

    TableColumnMapping(T tableMapping, C columnMapping) {
        _mapping = new Pair<>(tableMapping, columnMapping);
    }

    T getTableMapping() {
        return _mapping.getKey();
    }

    C getColumnMapping() {
        return _mapping.getValue();
    }
}
