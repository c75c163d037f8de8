/*
 * Sets up the framework's recent search suggestions with this authority in DATABASE_MODE_QUERIES,
 * which saves only the query text.
 */
package com.evnotro.android.driver.model;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchesContentProvider extends
		SearchRecentSuggestionsProvider {
	/**
	 * This must match the provider authority declared in the manifest and the one used when saving
	 * suggestions.
	 */
	public static final String AUTHORITY = "com.evnotro.android.driver.recentsearches";
	public static final int MODE = DATABASE_MODE_QUERIES;
	
	/**
	 * setupSuggestions has to run in the constructor, before the framework uses the provider.
	 */
	public RecentSearchesContentProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
