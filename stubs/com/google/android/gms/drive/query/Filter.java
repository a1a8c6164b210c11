// Stand-in for the Drive API's query Filter: made by Filters and evaluated by Query.
package com.google.android.gms.drive.query;

public interface Filter {
}
