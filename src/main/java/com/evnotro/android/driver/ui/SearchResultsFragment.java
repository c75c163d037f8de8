/*
 * Lists orders that match a text search, loaded by a CursorLoader with id 1002 from the orders
 * content provider into a ListViewCursorAdapter. The query comes from saved state first, otherwise
 * from an ACTION_SEARCH intent, or later from setSearchQuery. search records the query as a recent
 * suggestion and restarts the loader, which builds a LIKE filter from the query's words.
 * onLoadFinished shows the rows or a no-results message, and tapping a row opens OrderActivity
 * with that row's id.
 */
package com.evnotro.android.driver.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.adapters.ListViewCursorAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchResultsFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The adapter starts with this null cursor; rows arrive later through swapCursor.
     */
    Cursor cursor = null;
    Context context;
    /**
     * While empty, onCreateLoader creates no loader.
     */
    String query = ""; // Default
    private ListViewCursorAdapter mAdapt;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keep the current query across recreation
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate under the same "QUERY" key.
        savedInstanceState.putString("QUERY", query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        mAdapt = new ListViewCursorAdapter(context, cursor, Integer.MIN_VALUE);
        setListAdapter(mAdapt);
        Intent intent = getActivity().getIntent();

        // Saved state takes priority over the launching intent, so a recreated screen repeats the
        // last query rather than the one it was started with.
        if (savedInstanceState != null
                && savedInstanceState.getString("QUERY") != null) {
            query = savedInstanceState.getString("QUERY");
            // search() restarts loader 1002 here, and the initLoader call in onResume then
            // reconnects to that loader instead of making another.
            search(query);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            search(query);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_results_fragment, container,
                false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(context, OrderActivity.class);
        // The row id reported by the list goes to OrderActivity as a long under the "id" extra.
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        // Only loader 1002 is handled; any other id, or an empty query, returns a null loader.
        if (id == 1002) {
            if (!query.equals("")) {
                String searchString = "";
                // escape LIKE wildcards with a tab, then match every word
                List<String> splitList = Arrays.asList(query
                        .replace("_", "\t_").replace("%", "\t%").split(" "));
                // Bind arguments follow placeholder order: the system id and "Y" for the two fixed
                // terms, then two for each word.
                List<String> sArg = new ArrayList<String>();
                sArg.add(UserData.getCurrSysId(context));
                sArg.add("Y");
                // Every word must match in either column. For example, "a_b c" splits into "a\t_b"
                // and "c", which gives two AND clauses with arguments [sysId, "Y", "%a\t_b%",
                // "%a\t_b%", "%c%", "%c%"], so "_" is matched literally. Two spaces in a row
                // produce an empty word, whose "%%" pattern matches any non-null value.
                for (int i = 0; i < splitList.size(); i++) {
                    searchString += " AND "
                            + "(search_data LIKE ? ESCAPE '\t' OR "
                            + "search_updates LIKE ? ESCAPE '\t')";
                    sArg.add("%" + splitList.get(i) + "%");
                    sArg.add("%" + splitList.get(i) + "%");
                }
                String selection = "system_id=? AND "
                        + "valid=?" + searchString;
                String[] selectionArgs = sArg.toArray(new String[sArg.size()]);
                loader = new CursorLoader(context,
                        ORDERSContentProvider.CONTENT_URI, Order.listColumns,
                        selection, selectionArgs, "critical_time ASC, _id ASC");
            }

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 1002) {
            TextView displayMessage = (TextView) getView().findViewById(
                    R.id.result_message);
            // moveToFirst returns false only when the cursor has no rows.
            if (cursor.moveToFirst()) {
                // We have results, remove message and return.
                mAdapt.swapCursor(cursor);
                displayMessage.setVisibility(View.GONE);
            } else {
                mAdapt.swapCursor(null);
                displayMessage.setText("No Results Found for \"" + query + "\"");
                displayMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Invoked by LoaderManager when it is unsafe to use cursor from the
        // loader anymore. Here, we are getting rid of reference to the old
        // cursor.
        if (loader.getId() == 1002) {
            // Drops the adapter's reference so the list stops using a cursor the loader is about
            // to close.
            mAdapt.swapCursor(null);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Prepare the loader. Either re-connect with an existing one, or start
        // a new one.
        getLoaderManager().initLoader(1002, null, this);
        setListAdapter(mAdapt);
    }

    /**
     * Only stores the query. The loader reads this field rather than search()'s argument, so when
     * the query changes this must run before search, as SearchActivity does.
     */
    public void setSearchQuery(String searchQuery) {
        query = searchQuery;
    }

    public void search(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                context, "com.evnotro.android.driver.recentsearches",
                1);
        // The recent-suggestions entry uses the argument passed here.
        suggestions.saveRecentQuery(query, null);
        getLoaderManager().restartLoader(1002, null, this);
    }

}
