/*
 * Recent-search suggestion provider. The constructor registers AUTHORITY and DATABASE_MODE_QUERIES
 * with the base class, which then stores the submitted search queries.
 */
package com.ellevio.apclimites;

import android.content.SearchRecentSuggestionsProvider;

public class ProviderSearchSuggestions extends SearchRecentSuggestionsProvider {
    public final static int MODE = DATABASE_MODE_QUERIES;
    public final static String AUTHORITY = "com.ellevio.apclimites.ProviderSearchSuggestions";

    public ProviderSearchSuggestions() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
