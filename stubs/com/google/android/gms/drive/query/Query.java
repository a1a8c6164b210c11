// Stand-in for the Drive API's Query: the filters a child must match, all of them, to be listed by
// the local Drive stand-in's queryChildren.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    /** Stand-in only (not in the real API): used by DriveResourceClient.queryChildren. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) {
            if (!Filters.matches(filter, metadata)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
