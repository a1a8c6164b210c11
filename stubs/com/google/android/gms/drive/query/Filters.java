// Stand-in for the Drive API's Filters: only eq, an exact match on one metadata field.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filters {
    private Filters() {
    }

    public static <T> Filter eq(SearchableField<T> field, T value) {
        return new Equals<>(field, value);
    }

    /**
     * Not in the real Drive API: evaluates a filter locally, and any Filter not made by eq throws
     * ClassCastException.
     */
    static boolean matches(Filter filter, Metadata metadata) {
        return ((Equals<?>) filter).matches(metadata);
    }

    private static final class Equals<T> implements Filter {
        private final SearchableField<T> field;
        private final T value;

        Equals(SearchableField<T> field, T value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Metadata metadata) {
            T actual = field.valueOf(metadata);
            return value == null ? actual == null : value.equals(actual);
        }
    }
}
