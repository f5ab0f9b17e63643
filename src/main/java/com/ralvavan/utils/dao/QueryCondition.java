package com.ralvavan.utils.dao;

/**
 * One condition of an ObjectCriteria: a field, an operator (EQ, NE, GT, GE, LT or LE) and a value.
 */
public class QueryCondition {

    final String _field;
    final String _operator;
    final Object _value;

    /**
     * The operator is checked only when ObjectCriteria builds its clause.
     */
    public QueryCondition(String field, String operator, Object value) {
        _field = field;
        _operator = operator;
        _value = value;
    }
}
