/*
 * Connects a SearchView to a list. Each change of the query text refills the one SearchAdapter,
 * either from the database search or from the stored history. A tap on a row updates the history
 * before opening the item. onResume runs the same text handler again, so the list matches the
 * current query text.
 */
package com.lanvoza.transport.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.SearchAdapter;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.listeners.ItemClickSupport;
import com.lanvoza.transport.models.SearchHistoryEntry;
import com.lanvoza.transport.models.TransportBase;
import com.lanvoza.transport.models.interfaces.Searchable;

/**
 * Search for routes and stops, opened from the feed's menu. A query shows the matching routes and
 * stops, an empty query the search history. A tap opens the route or the stop and puts it first
 * in the history.
 */
public class SearchActivity extends Activity implements SearchView.OnQueryTextListener, ItemClickSupport.OnItemClickListener {

    private SearchAdapter adapter;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchView = findViewById(R.id.search);
        searchView.setOnQueryTextListener(this);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(getAdapter());
        ItemClickSupport.addTo(list).setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The history may have changed on the screen just left.
        onQueryTextChange(searchView.getQuery().toString());
    }

    /**
     * Creates the adapter on first use; later calls, including the one in onCreate, return the
     * same instance.
     */
    public SearchAdapter getAdapter() {
        if (adapter == null) {
            adapter = new SearchAdapter(this);
        }
        return adapter;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Any non-empty text, even a single space, goes to the database search; only an empty
        // query shows the history.
        if (query.length() > 0) {
            getAdapter().setList(TransportDBHelper.getInstance(getApplicationContext()).search(query));
        } else {
            getAdapter().setList(DataDistributor.getSearchHistory(getApplicationContext()));
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; results already
        // follow each text change.
        return false;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // A row holds either a search result (a TransportBase) or a history entry. A TransportBase
        // is first wrapped in a new SearchHistoryEntry, so both kinds reach
        // searchHistoryActualize.
        Object item = getAdapter().getItem(position);
        if (item instanceof TransportBase) {
            TransportBase base = (TransportBase) item;
            DataDistributor.searchHistoryActualize(new SearchHistoryEntry(base.getID(), base.getType(), getApplicationContext()), getApplicationContext());
        } else if (item instanceof SearchHistoryEntry) {
            DataDistributor.searchHistoryActualize((SearchHistoryEntry) item, getApplicationContext());
        }
        // Only items that implement Searchable open a screen; any other item is recorded in the
        // history without navigating.
        if (item instanceof Searchable) {
            ((Searchable) item).segue(this);
        }
    }
}
