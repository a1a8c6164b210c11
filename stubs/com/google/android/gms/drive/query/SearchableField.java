// Stand-in for the Drive API's SearchableField: the metadata fields the local Drive stand-in can
// filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<String>() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    public static final SearchableField<String> MIME_TYPE = new SearchableField<String>() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getMimeType();
        }
    };

    private SearchableField() {
    }

    abstract T valueOf(Metadata metadata);
}
