package com.ralvavan.utils.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * What a repository query selects: an SQL where clause with "?" placeholders and its parameters,
 * built from the conditions added (all must hold). Subclasses may give their own clause and
 * parameters instead.
 */
public class ObjectCriteria {

    private final List<QueryCondition> _conditions = new ArrayList<QueryCondition>();

    public void add(QueryCondition condition) {
        _conditions.add(condition);
    }

    /**
     * @return e.g. "id=? AND modification_date>?"
     */
    public String getStringConditions() {
        // No conditions give an empty clause.
        StringBuilder builder = new StringBuilder();
        for (QueryCondition condition : _conditions) {
            if (builder.length() > 0) {
                builder.append(" AND ");
            }
            // Field names are written into the clause as given, and only the values are bound
            // through placeholders.
            builder.append(condition._field).append(sqlOperator(condition._operator)).append('?');
        }
        return builder.toString();
    }

    /**
     * @return the values of the conditions, as text, in the order of their placeholders
     */
    public String[] getParams() {
        String[] params = new String[_conditions.size()];
        for (int i = 0; i < params.length; i++) {
            // Placeholder i takes the value of condition i, and a null value becomes the text
            // "null".
            params[i] = String.valueOf(_conditions.get(i)._value);
        }
        return params;
    }

    private static String sqlOperator(String operator) {
        if ("NE".equals(operator)) {
            return "<>";
        } else if ("GT".equals(operator)) {
            return ">";
        } else if ("GE".equals(operator)) {
            return ">=";
        } else if ("LT".equals(operator)) {
            return "<";
        } else if ("LE".equals(operator)) {
            return "<=";
        } else if ("EQ".equals(operator)) {
            return "=";
        }
        // Unknown or null operators are rejected when the clause is built, not when the condition
        // is added.
        throw new IllegalArgumentException("Unknown operator " + operator);
    }
}
