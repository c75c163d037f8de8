/*
 * Hosts the search result list. onCreate loads the layout and finds the SearchResultsFragment by
 * id, and onNewIntent gives each new query to that fragment, which stores it and restarts its
 * search.
 */
package com.evnotro.android.driver.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.evnotro.android.driver.R;

public class SearchActivity extends BaseListActivity {

    private SearchResultsFragment searchResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Hides the app icon in the action bar.
        actionBar.setDisplayShowHomeEnabled(false);
        setContentView(R.layout.search_activity);
        searchResults =(SearchResultsFragment) getSupportFragmentManager().findFragmentById(R.id.search_result_list);
   }

    @Override
    protected void onNewIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        searchResults.setSearchQuery(query);
        searchResults.search(query);
    }
}
