/*
 * Shows one route, loaded from the database by the "route" intent extra, as tabs with one
 * DirectedRouteFragment per direction. getTransportBase caches the route, which onCreate uses for
 * the toolbar title and, through the pager adapter, for the tabs. The pager and its adapter are
 * built lazily when the tab layout first asks for them. startTasks runs on resume and on swipe
 * refresh, and notifyUpdate passes updates on to the direction fragments. The menu toggles the
 * route as a favorite, opens the main screen or opens this route's checkpoint map, and onStop
 * deletes future schedules from the database.
 */
package com.lanvoza.transport.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.ViewPagerAdapter;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.fragments.DirectedRouteFragment;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.CustomToast;
import com.lanvoza.transport.models.Direction;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.TransportBase;
import com.lanvoza.transport.util.CommonFunctions;

public class RouteActivity extends TransportBaseActivity implements
        DirectedRouteFragment.OnFragmentInteractionListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built on first use by getAdapter and then kept, so the direction tabs are fixed for the life
     * of the activity.
     */
    private ViewPagerAdapter adapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because every findViewById below, and the lazy pager lookup,
        // depend on it.
        setContentView(R.layout.activity_route);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Title, subtitle and the support action bar are set only when both the toolbar and the
        // route exist; otherwise the up button below has no bar to attach to.
        if (toolbar != null && getTransportBase() != null) {
            toolbar.setTitle(getTransportBase().getTitle());
            toolbar.setSubtitle(getTransportBase().getSubtitle());
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Calling getPager here creates the pager and its adapter, which loads the route and its
        // directions during onCreate.
        if (tabLayout != null) tabLayout.setupWithViewPager(getPager());

        TextView date = findViewById(R.id.date);

        // The whole date is compared, so the same day in another month reads as its date.
        if (CommonFunctions.isDateIsToday(AppConstants.getDate())) {
            // For today's date the word "сегодня" is passed into the route_info string instead of
            // a formatted date.
            date.setText(getResources().getString(R.string.route_info, "сегодня"));
        }
        else {
            // Any other day is shown with the dd.MM.yyyy pattern, for example 05.03.2021.
            date.setText(getResources().getString(R.string.route_info, AppConstants.getDate().toString("dd.MM.yyyy")));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data tasks restart on every resume, and onRefresh starts them the same way.
        startTasks(getApplicationContext());

        TransportBase base = getTransportBase();

        if (base instanceof Route) {
            LinearLayout sub = findViewById(R.id.sub);
            // The secondary panel is only ever made visible here; nothing in this class hides it
            // again.
            if (((Route) base).hasSecondary(getApplicationContext())) sub.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each time the screen stops, future schedules are deleted from the database.
        TransportDBHelper.getInstance(getApplicationContext()).deleteFutureSchedules();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_menu, menu);
        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);

        // Menu title and icon reflect whether a favorite record exists for this route when the
        // menu is built.
        if (Favorite.get(getTransportBase(), getApplicationContext()) != null) {
            favoriteItem.setTitle(getString(R.string.delete_favorite));
            favoriteItem.setIcon(R.drawable.favorite_filled);
        } else {
            favoriteItem.setTitle(getString(R.string.add_favorite));
            favoriteItem.setIcon(R.drawable.favorite_bordered);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_favorite:
                // The favorite is looked up again on each tap, so the toggle follows the database
                // state rather than the icon shown.
                Favorite favorite = Favorite.get(getTransportBase(), getApplicationContext());
                if (favorite != null) {
                    favorite.delete(getApplicationContext());
                    menuItem.setTitle(getString(R.string.add_favorite));
                    menuItem.setIcon(R.drawable.favorite_bordered);
                    new CustomToast("Маршрут удалён из избранного", RouteActivity.this).show();
                } else {
                    menuItem.setTitle(getString(R.string.delete_favorite));
                    menuItem.setIcon(R.drawable.favorite_filled);

                    // A new favorite needs a Route, so the cached TransportBase is cast here.
                    favorite = new Favorite((Route) getTransportBase(), getApplicationContext());
                    favorite.save(getApplicationContext());
                    new CustomToast("Маршрут добавлен в избранное", RouteActivity.this).show();
                }

                break;
            case R.id.action_tape:
                startActivity(new Intent(RouteActivity.this, MainActivity.class));
                break;
            case R.id.action_map:

                Intent intent = new Intent(RouteActivity.this, RouteCheckpointActivity.class);
                // The checkpoint map receives the same "route" extra key that getTransportBase
                // reads.
                intent.putExtra("route", getTransportBase().getID());
                startActivity(intent);

                break;
        }

        return false;
    }


    public ViewPagerAdapter getAdapter() {
        if (adapter == null) {
            // One fragment and one tab title are added per direction, in the order getDirections
            // returns them.
            adapter = new ViewPagerAdapter(getSupportFragmentManager());
            Route transportBase = (Route) getTransportBase();

            if (transportBase != null)
                try {
                    for (Direction direction : transportBase.getDirections(RouteActivity.this)) {
                        adapter.addFragment(DirectedRouteFragment.newInstance(direction.direction, transportBase.id), direction.getDescription(RouteActivity.this));
                    }
                } catch (IndexOutOfBoundsException | NullPointerException exception) {
                    LogManager.logError(exception, "RouteActivity::getAdapter", getApplicationContext());
                }
        }
        return adapter;
    }

    public ViewPager getPager() {
        if (pager == null) {
            // The adapter is attached when the pager is first requested, so tabs and pages come
            // from the same cached adapter.
            pager = findViewById(R.id.viewpager);
            pager.setAdapter(getAdapter());
        }
        return pager;
    }


    @Override
    public TransportBase getTransportBase() {
        if (transportBase == null) {
            // The route ID arrives as the "route" int extra; the loaded route is cached in
            // transportBase for all later calls.
            int ID = getIntent().getExtras().getInt("route");

            transportBase = TransportDBHelper.getInstance(getApplicationContext()).getRoute(ID);
        }

        return transportBase;
    }


    @Override
    public SwipeRefreshLayout getRefresh() {
        if (refresh == null) {
            refresh = findViewById(R.id.refresh);
            // The activity registers itself as the refresh listener when the view is first looked
            // up, so onRefresh fires only after getRefresh has been called.
            refresh.setOnRefreshListener(this);
        }

        return refresh;
    }


    @Override
    public void notifyUpdate() {
        // Walks every page of the adapter and forwards the update to each DirectedRouteFragment it
        // holds.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            Fragment fragment = getAdapter().getItem(i);
            if (fragment instanceof DirectedRouteFragment) {
                ((DirectedRouteFragment) fragment).notifyUpdate();
            }
        }
    }


    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onRefresh() {
        // Pulling to refresh reruns the same tasks that onResume starts.
        startTasks(getApplicationContext());
    }
}
