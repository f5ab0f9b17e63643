package com.ralvavan.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters that combine other filters.
 */
public class FilterUtils {

    /**
     * How a filter combines its sub-filters: ALL keeps an item that every one keeps, ANY one that
     * at least one keeps.
     */
    public enum FilterStrategy {
        ALL,
        ANY
    }

    /**
     * Keeps the items that its sub-filters keep, combined by its strategy (ALL by default); with no
     * sub-filter it keeps every item. Subclasses may override apply with their own rule.
     */
    public static class Filter<T> implements CollectionsUtils.Predicate<T> {

        private final List<Filter<T>> _filters = new ArrayList<Filter<T>>();
        private FilterStrategy _strategy = FilterStrategy.ALL;

        /**
         * Returns this, for chaining. A filter added twice is applied twice.
         */
        public Filter<T> addFilter(Filter<T> filter) {
            _filters.add(filter);
            return this;
        }

        public Filter<T> strategy(FilterStrategy strategy) {
            _strategy = strategy;
            return this;
        }

        @Override
        public boolean apply(T item) {
            // With no sub-filter, every item is kept whatever the strategy.
            if (_filters.isEmpty()) {
                return true;
            }
            // The loop stops at the first sub-filter that settles the result, and later
            // sub-filters are not called.
            for (Filter<T> filter : _filters) {
                boolean kept = filter.apply(item);
                if (_strategy == FilterStrategy.ALL && !kept) {
                    return false;
                }
                if (_strategy == FilterStrategy.ANY && kept) {
                    return true;
                }
            }
            // Reaching this point means no sub-filter settled it: under ALL every one kept the
            // item, under ANY none did.
            return _strategy == FilterStrategy.ALL;
        }
    }
}
