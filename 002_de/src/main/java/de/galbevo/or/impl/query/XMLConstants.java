/*
 * Element and attribute names of the XML query format. SelectSaxHandler, the constraint factories
 * and both serializers share them, so reading and writing use the same strings. The names marked
 * @Deprecated belong to the old table/column format, and neither serializer writes any of them.
 */
package de.galbevo.or.impl.query;

/**
 * XML constants for query serialization.
 */
public interface XMLConstants {
    String ATTRIBUTE_TOKEN = "attribute";
    String SUBATTRIBUTE_TOKEN = "subattribute";
    String DATATYPE_TOKEN = "datatype";
    String DESCENDING_TOKEN = "descending";

    String ENTITY_TYPE_TOKEN = "entityType";
    String LIMIT_TOKEN = "limit";
    String LAZY_LOAD_TOKEN = "lazy";
    String PARAM_TOKEN = "parameter";
    String VALUE_TOKEN = "value";

    String EQUAL_TOKEN = "EQ";
    String GT_TOKEN = "GT";
    String GTE_TOKEN = "GTE";
    String LT_TOKEN = "LT";
    String LTE_TOKEN = "LTE";
    String LIKE_TOKEN = "LIKE";
    String NEQ_TOKEN = "NEQ";
    String AND_TOKEN = "AND";
    String OR_TOKEN = "OR";
    String NOT_NULL_TOKEN = "NOTNULL";
    /**
     * Written by the serializer for IsNull; the parser also accepts the old ISNULL spelling.
     */
    String NULL_TOKEN = "IS_NULL";
    String SUBSELECT_TOKEN = "SUBSELECT";
    String NOTSUBSELECT_TOKEN = "NOT_SUBSELECT";
    String IN_TOKEN = "IN";

    /**
     * Root element of every query and of each nested sub-select.
     */
    String SELECT_TOKEN = "QUERY";
    String FILTER_PARAMETER_TOKEN = "FILTERPARAM";
    String FETCH_MODE_TOKEN = "FETCHMODE";
    String ORDER_TOKEN = "ORDER";
    String ORDER_CRITERIA_TOKEN = "ORDERCRITERIA";

    @Deprecated
    String TABLEALIAS_TOKEN = "TABLEALIAS";
    @Deprecated
    String JOIN_TOKEN = "JOIN";
    @Deprecated
    String TABLE_TOKEN = "table";
    @Deprecated
    String COLUMN_TOKEN = "column";
    @Deprecated
    String PATTERN_TOKEN = "PATTERN";
    @Deprecated
    String PATTERN_ATTR = "pattern";
    @Deprecated
    String ISNULL_TOKEN = "ISNULL";
}
