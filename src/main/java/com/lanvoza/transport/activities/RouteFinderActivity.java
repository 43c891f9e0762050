/*
 * Runs a map screen for planning a public-transport trip between a start and a destination, each
 * of which can be a stored checkpoint, a geocoder result, a long-pressed map point or the device's
 * reverse-geocoded location. A search panel fills whichever end isTo selects, from local
 * checkpoint search, remote geocoding and search history. Setting an end updates its label and map
 * marker and, once both ends exist, starts a PathFinderTask. The task's result goes to setPaths,
 * which feeds a paged bottom sheet and draws the chosen path. A tutorial flag threads through
 * onClick, startTutorial, onMarkerClick and findRoute to chain prompts until the first route
 * search.
 */
package com.lanvoza.transport.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.GeocodeAdapter;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.ObjectType;
import com.lanvoza.transport.fragments.PathOptionFragment;
import com.lanvoza.transport.interfaces.MarkerInterface;
import com.lanvoza.transport.listeners.ItemClickSupport;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.CustomToast;
import com.lanvoza.transport.models.GeocodeObject;
import com.lanvoza.transport.models.SearchHistoryEntry;
import com.lanvoza.transport.models.interfaces.Geocode;
import com.lanvoza.transport.models.routeFinder.Path;
import com.lanvoza.transport.tasks.GeocodeRequest;
import com.lanvoza.transport.tasks.PathFinderTask;
import com.lanvoza.transport.tasks.ReverseGeocodeRequest;
import com.lanvoza.transport.ui.WrapContentViewPager;
import com.lanvoza.transport.util.CommonFunctions;
import com.lanvoza.transport.util.User;

import java.util.ArrayList;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class RouteFinderActivity extends MapBaseActivity
        implements ItemClickSupport.OnItemClickListener, GoogleMap.OnInfoWindowCloseListener,
        View.OnClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener,
        PathOptionFragment.OnFragmentInteractionListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapClickListener {

    @BindView(R.id.search_layout) LinearLayout searchLayout;
    @BindView(R.id.search_input_layout) TextInputLayout searchInputLayout;
    @BindView(R.id.direction_text) TextView directionText;

    private RecyclerView searchRecyclerView;
    private GeocodeAdapter adapter;

    /**
     * Selects which end a search pick fills: true for the destination, false for the start; set
     * before each showSearch call.
     */
    private boolean isTo;
    private Geocode from;
    private Geocode to;

    /**
     * Map markers for the two ends; created on first set, then moved in place, and removed and
     * nulled when the end is cleared.
     */
    private Marker fromMarker;
    private Marker toMarker;

    @BindView(R.id.from) TextView fromView;
    @BindView(R.id.to) TextView toView;

    private FloatingActionButton findRouteButton;

    private BottomSheetBehavior infoBottom;

    @BindView(R.id.info_title) TextView infoTitle;
    @BindView(R.id.info_subtitle) TextView infoSubtitle;

    /**
     * Geocode of the last clicked marker, shown in the info sheet and used as the destination when
     * the find-route button is pressed; cleared by a map tap or a successful route search.
     */
    private Geocode buffer;

    /**
     * Reverse-geocoded device position, listed first in the search history; the tutorial skips its
     * start-point prompt when this is already known.
     */
    private Geocode userLocation;

    /**
     * Temporary marker for a picked geocoder result, replaced through setPointer and removed by a
     * map tap or a successful route search.
     */
    private Marker pointer;

    /**
     * Static so getPath can read a route by index without an activity instance; the pager
     * adapter's page count also comes from this list.
     */
    private static List<Path> paths;
    /**
     * The route currently drawn on the map; setPath erases it before drawing another.
     */
    private Path path;

    /**
     * Used both as the map's bottom padding and as the path sheet's peek height, so the collapsed
     * sheet's 200 pixels match the padded strip.
     */
    private final int offset = 200;

    private ProgressBar progress;
    private WrapContentViewPager pager;

    private FragmentStatePagerAdapter pagerAdapter;

    private BottomSheetBehavior pathOptionBottom;

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.bind, otherwise the bound views cannot be
        // found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_finder);

        ButterKnife.bind(this);

        MapsInitializer.initialize(getApplicationContext());

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Map callbacks start in onMapReady, which may run after onCreate returns, so nothing
        // below may rely on getMap.
        mapFragment.getMapAsync(this);

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        fromView.setOnClickListener(this);
        toView.setOnClickListener(this);

        // These lazy getters are called here for their side effects: each looks up its view once
        // and attaches this activity as the listener.
        getFindRouteButton();
        getClear();
        getSearchRecyclerView();

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setTitle("");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        getInfoBottom();
        // The path sheet stays hidden until setPaths has routes to show.
        getPathOptionBottom().setState(BottomSheetBehavior.STATE_HIDDEN);

        @SuppressWarnings("ConstantConditions")
        TextInputEditText searchEditText = ((TextInputEditText) searchInputLayout.getEditText());

        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {
                    @SuppressWarnings("ConstantConditions")
                    final String text = editable.toString();

                    // Any non-empty text enables the clear button and shows local checkpoint
                    // matches, deduplicated by CommonFunctions.unique.
                    if (text.length() > 0) {
                        getClear().setEnabled(true);

                        final List<Geocode> list = new ArrayList<>();
                        list.clear();
                        list.addAll(TransportDBHelper.getInstance(getApplicationContext()).getCheckpointsSearch(text));

                        getAdapter().setList(CommonFunctions.unique(list));

                        // Remote geocoding runs only from five characters up, so typing "Lenin"
                        // queries the geocoder while "Leni" shows only local matches.
                        if (text.length() > 4) {
                            new GeocodeRequest(text, getApplicationContext()) {
                                @Override
                                protected void onPostExecute(List<GeocodeObject> result) {
                                    // A reply for text since changed, cleared or picked from is
                                    // dropped.
                                    if (result != null && result.size() > 0 && text.equals(searchEditText.getText().toString())) {
                                        // Geocoder results are appended after the local checkpoint
                                        // matches, so stored stops stay at the top of the list.
                                        list.addAll(result);

                                        getAdapter().setList(list);
                                    }
                                }
                            }.execute();
                        }
                    } else {
                        // Empty text, including the reset done by clear(), disables the clear
                        // button and switches the list back to history.
                        getClear().setEnabled(false);
                        fillHistory();
                    }
                }
            });
        }

        ImageButton swap = findViewById(R.id.swap);

        if (swap != null) {
            swap.setOnClickListener(this);
        }

        // The tutorial sheet opens only when no checkpoint came in the intent and the route-finder
        // tutorial has not been marked complete.
        if (getCheckpoint() == null
                && !User.getCurrentUser().getTutorialComplete(this, User.Tutorial.ROUTE_FINDER)) {
            getTutorialBottom().setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            getTutorialBottom().setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private boolean tutorial;

    /**
     * Waits 2000 ms, centres the map on a random stored checkpoint and shows a prompt to pick a
     * stop; nothing is shown when the database returns no checkpoint.
     */
    private void startTutorial() {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Checkpoint checkpoint = TransportDBHelper.getInstance(getApplicationContext()).getRandomCheckpoint();

                if (checkpoint != null) {
                    showCoordinate(checkpoint.getCoordinate(), 17);

                    new MaterialTapTargetPrompt.Builder(RouteFinderActivity.this)
                            .setPrimaryText("Выберите остановку на карте")
                            .setTarget(null)
                            .show();
                }
            }
        }, 2000);


    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private void fillHistory() {
        // History list: the user's location first when known, then checkpoint search history
        // entries from the database.
        List<Geocode> list = new ArrayList<>();

        if (userLocation != null) {
            list.add(userLocation);
        }

        list.addAll(TransportDBHelper.getInstance(getApplicationContext()).getSearchHistory(ObjectType.CHECKPOINT, getApplicationContext()));

        getAdapter().setList(list);
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private void showSearch() {
        // Sets the heading to match the end being searched, hides the action bar and find-route
        // button, and refills the list with history before showing the panel.
        if (isTo) {
            directionText.setText("Куда поедем?");
        } else {
            directionText.setText("Откуда поедем?");
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.hide();
        }

        fillHistory();

        getFindRouteButton().hide();

        searchLayout.setVisibility(View.VISIBLE);
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private void hideSearch() {
        // Undoes showSearch, bringing the action bar and find-route button back; the typed text is
        // left as it is.
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.show();
        }

        getFindRouteButton().show();

        searchLayout.setVisibility(View.GONE);
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Restores the info sheet text from buffer and re-runs setPaths on the stored routes,
        // which redraws the first route and returns the pager to page 0.
        super.onConfigurationChanged(newConfig);

        if (buffer != null) {
            infoTitle.setText(buffer.getTitle());
            infoSubtitle.setText(buffer.getSubtitle());
        }

        if (paths != null) {
            setPaths(paths);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // Clicks on markers, the map and info-window closes all come back to this activity.
        getMap().setOnMarkerClickListener(this);
        getMap().setOnMapClickListener(this);
        getMap().setOnInfoWindowCloseListener(this);

        getMap().getUiSettings().setZoomControlsEnabled(true);

        // A checkpoint passed in the intent becomes the destination at once, with a route search
        // that runs only if the start is already known.
        if (getCheckpoint() != null) {
            setTo(getCheckpoint(), true);
        }

        // Bottom padding keeps map controls and the camera's framing above the collapsed path
        // sheet.
        getMap().setPadding(0, 0, 0, offset);
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    protected void onResume() {
        super.onResume();

        // Only while no start is set, each resume reverse-geocodes the device position; the
        // address moves to the subtitle, the title becomes the user-location string, and the
        // result becomes the start with a route search.
        if (getDevice().getLocation(getApplicationContext()) != null) {
            if (from == null) {
                new ReverseGeocodeRequest(getDevice().getLatLng(getApplicationContext()), getApplicationContext()) {
                    @Override
                    protected void onPostExecute(GeocodeObject result) {
                        if (result != null) {

                            result.setSubtitle(result.getTitle());
                            result.setTitle(RouteFinderActivity.this.getResources().getString(R.string.user_location));

                            userLocation = result;

                            setFrom(userLocation, true);
                        }
                    }
                }.execute();
            }
        }
    }


    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.global_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tape item opens MainActivity, and the item is still passed to the base class, so
        // other items such as home are handled there.
        if (item.getItemId() == R.id.action_tape) {
            startActivity(new Intent(this, MainActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public synchronized GeocodeAdapter getAdapter() {
        if (adapter == null) {
            adapter = new GeocodeAdapter(getApplicationContext());
        }

        return adapter;
    }

    /**
     * Wires the list to the shared adapter, a vertical layout and ItemClickSupport, whose clicks
     * arrive in onItemClicked.
     */
    public RecyclerView getSearchRecyclerView() {
        if (searchRecyclerView == null) {
            searchRecyclerView = findViewById(R.id.search_list);

            searchRecyclerView.setAdapter(getAdapter());
            searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            searchRecyclerView.setItemAnimator(new DefaultItemAnimator());
            ItemClickSupport.addTo(searchRecyclerView).setOnItemClickListener(this);
        }

        return searchRecyclerView;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public BottomSheetBehavior getInfoBottom() {
        // Built hidden and hideable, with its peek height taken from getDevice().getPixels(50,
        // ...); onMarkerClick expands it and onInfoWindowClose hides it.
        if (infoBottom == null) {
            infoBottom = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

            infoBottom.setHideable(true);
            infoBottom.setState(BottomSheetBehavior.STATE_HIDDEN);
            infoBottom.setPeekHeight(getDevice().getPixels(50, getApplicationContext()));
        }

        return infoBottom;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onItemClicked(RecyclerView parent, int position, View v) {
        // Clicks from any other list are ignored.
        if (parent.getAdapter() == getAdapter()) {
            Geocode item = getAdapter().getItem(position);

            if (item != null) {
                // Only geocoder results get a temporary pointer marker; a checkpoint needs none
                // here.
                if (item instanceof GeocodeObject) {
                    setPointer(getMap().addMarker(new MarkerOptions().position(item.getCoordinate()).title(item.getTitle()).snippet(item.getSubtitle())));
                }

                // A picked checkpoint is written to search history by its ID, so it appears later
                // in fillHistory.
                if (item instanceof Checkpoint) {
                    SearchHistoryEntry entry = new SearchHistoryEntry(((Checkpoint) item).getID(),
                            ObjectType.CHECKPOINT, getApplicationContext());

                    TransportDBHelper.getInstance(getApplicationContext()).addSearchHistoryEntry(entry);
                }

                showCoordinate(item.getCoordinate(), 17);

                if (isTo) {
                    setTo(item, true);
                } else {
                    setFrom(item, true);
                }

                hideSearch();
                // Resetting the text fires the text watcher with an empty string, which refills
                // the list with history for the next search.
                clear();
            }
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private void clear() {
        @SuppressWarnings("ConstantConditions")
        TextInputEditText searchEditText = ((TextInputEditText) searchInputLayout.getEditText());

        if (searchEditText != null) {
            searchEditText.setText("");
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public void setFrom(Geocode item, boolean findRoute) {
        // Null clears the start: the default label returns and the marker is removed.
        from = item;

        if (from != null) {
            fromView.setText(from.getTitle());

            if (findRoute) {
                // The route search is asynchronous, so the marker update below finishes before its
                // result arrives.
                findRoute();
            }

            if (fromMarker != null) {
                fromMarker.setPosition(item.getCoordinate());
                fromMarker.setTitle(from.getTitle());
            } else if (getMap() != null) {
                fromMarker = getMap().addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.a_point))
                        .title(from.getTitle())
                        .snippet("Начало пути")
                        .position(from.getCoordinate()));
            } else {
                new CustomToast("Ошибка получения данных карты", this).show();
            }
        } else {
            fromView.setText("Откуда");

            if (fromMarker != null) {
                fromMarker.remove();
                fromMarker = null;
            }
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public void setTo(Geocode item, boolean findRoute) {
        // Mirrors setFrom for the destination, with the B-point icon; the map is not checked for
        // null here.
        to = item;

        if (to != null) {
            toView.setText(to.getTitle());

            if (findRoute) {
                findRoute();
            }

            if (toMarker != null) {
                toMarker.setPosition(to.getCoordinate());
                toMarker.setTitle(to.getTitle());
            } else {
                toMarker = getMap().addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.b_point))
                        .title(to.getTitle())
                        .snippet("Конечный пункт")
                        .position(to.getCoordinate()));
            }
        } else {
            toView.setText("Куда");

            if (toMarker != null) {
                toMarker.remove();
                toMarker = null;
            }
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private void progress(boolean flag) {
        // Shows or hides the progress bar around route and reverse-geocode requests.
        if (flag) {
            getProgress().setVisibility(View.VISIBLE);
        } else {
            getProgress().setVisibility(View.GONE);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private void findRoute() {
        // Any route search ends the tutorial, so later marker clicks show no more prompts.
        if (tutorial) {
            tutorial = false;
        }

        // Runs only with both ends set; otherwise nothing happens and no progress is shown.
        if (from != null && to != null) {

            progress(true);

            new PathFinderTask(from, to, getApplicationContext()) {
                @Override
                protected void onPostExecute(List<Path> result) {
                    // A non-null list, even an empty one, counts as success and goes to setPaths;
                    // null means the request failed and shows an error toast.
                    if (result != null) {
                        buffer = null;

                        setPaths(result);

                        if (pointer != null) {
                            pointer.remove();
                            pointer = null;
                        }
                    } else {
                        new CustomToast("Не удалось получить данные проезда, попробуйте позже", getContext()).show();
                    }

                    // The progress bar is hidden on both outcomes.
                    progress(false);
                }
            }.execute();
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onInfoWindowClose(Marker marker) {
        // Closing a marker's info window hides the find-route button and the info sheet, undoing
        // what onMarkerClick showed.
        getFindRouteButton().hide();
        getInfoBottom().setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public FloatingActionButton getFindRouteButton() {
        // Looked up once; its clicks land in onClick under find_route_button.
        if (findRouteButton == null) {
            findRouteButton = findViewById(R.id.find_route_button);
            findRouteButton.setOnClickListener(this);
        }

        return findRouteButton;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from:
                isTo = false;
                showSearch();
                break;
            case R.id.to:
                isTo = true;
                showSearch();
                break;
            case R.id.find_route_button:
                // With a clicked marker buffered, that place becomes the destination; otherwise
                // the destination search opens.
                if (buffer != null) {
                    setTo(buffer, true);
                } else {
                    isTo = true;
                    showSearch();
                }
                break;
            case R.id.clear:
                clear();
                break;
            case R.id.swap:
                swap();
                break;
            case R.id.yes:
                // Both tutorial answers mark it complete so the sheet is not offered again; only
                // yes starts the prompt chain and sets the flag that onMarkerClick checks.
                User.getCurrentUser().setTutorialComplete(true, User.Tutorial.ROUTE_FINDER, this);
                getTutorialBottom().setState(BottomSheetBehavior.STATE_HIDDEN);
                startTutorial();
                tutorial = true;
                break;
            case R.id.no:
                User.getCurrentUser().setTutorialComplete(true, User.Tutorial.ROUTE_FINDER, this);
                getTutorialBottom().setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private void swap() {
        // The first call skips the route search, otherwise it would run with both ends equal. From
        // A to B: setFrom(B,false) gives B to B with no search, then setTo(A,true) searches B to
        // A. If either end was null, findRoute does nothing.
        Geocode buff = from;
        setFrom(to, false);
        setTo(buff, true);
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public void setPointer(Marker pointer) {
        // Removes the previous pointer from the map before storing the new one, so at most one
        // stays; null only removes.
        if (this.pointer != null) {
            this.pointer.remove();
        }

        this.pointer = pointer;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onMapLongClick(final LatLng latLng) {
        // Reverse-geocodes the long-pressed point, then offers a dialog that makes it the
        // destination or the start; both choices start a route search.
        progress(true);

        new ReverseGeocodeRequest(latLng, getApplicationContext()) {
            @Override
            protected void onPostExecute(final GeocodeObject result) {
                // The progress bar is hidden before the dialog or the failure toast appears.
                RouteFinderActivity.this.progress(false);

                if (result != null) {
                    new AlertDialog.Builder(RouteFinderActivity.this)
                            .setTitle(result.getTitle())
                            .setMessage(result.getSubtitle())
                            .setPositiveButton("Сюда", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setTo(result, true);
                                }
                            })
                            .setNeutralButton("Отсюда", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setFrom(result, true);
                                }
                            })
                            .create()
                            .show();
                } else {
                    new CustomToast("Не удалось определить адрес", RouteFinderActivity.this).show();
                }

            }
        }.execute();
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map drops the pointer and the buffered marker place, so the find-route
        // button opens a search again.
        if (pointer != null) {
            pointer.remove();
            pointer = null;
        }

        buffer = null;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only a Geocode behind the marker is handled; it is buffered and shown in the expanded
        // info sheet with the find-route button.
        Object obj = getObject(marker);

        if (obj != null && obj instanceof Geocode) {
            final Geocode geocode = (Geocode) obj;

            buffer = geocode;

            infoTitle.setText(geocode.getTitle());
            infoSubtitle.setText(geocode.getSubtitle());

            getInfoBottom().setState(BottomSheetBehavior.STATE_EXPANDED);
            getFindRouteButton().show();

            // During the tutorial, after 500 ms a prompt points at the find-route button; once it
            // hides, a start-point prompt follows after 1000 ms if the user's location is unknown.
            if (tutorial) {
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialTapTargetPrompt.Builder(RouteFinderActivity.this)
                                .setPrimaryText("Теперь вы можете проложить проезд до указанной точки или остановки")
                                .setTarget(getFindRouteButton())
                                .setOnHidePromptListener(new MaterialTapTargetPrompt.OnHidePromptListener() {

                                    @Override
                                    public void onHidePrompt(MotionEvent event, boolean tappedTarget) {

                                    }

                                    @Override
                                    public void onHidePromptComplete() {
                                        if (userLocation == null) {
                                            Handler h = new Handler();

                                            h.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new MaterialTapTargetPrompt.Builder(RouteFinderActivity.this)
                                                            .setTarget(fromView)
                                                            .setPrimaryText("Укажите отправную точку")
                                                            .show();
                                                }
                                            }, 1000);
                                        }
                                    }
                                })
                                .show();
                    }
                }, 500);
            }
        }

        // Returning false keeps the map's default marker handling, so the camera moves and the
        // info window opens.
        return false;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onCameraIdle() {
        // Each time the camera stops, the visible bounds are used to load checkpoints as markers
        // through MarksPrepareTask.
        super.onCameraIdle();

        List<MarkerSource> sources = new ArrayList<>();

        sources.add(new MarkerSource() {
            @Override
            List<MarkerInterface> getMarkers(LatLngBounds bounds) {
                List<Checkpoint> checkpoints = DataDistributor.getCheckpoints(bounds, getApplicationContext());

                List<MarkerInterface> list = new ArrayList<>();

                // Copied one by one because a List of Checkpoint cannot be passed as a List of
                // MarkerInterface, even though each Checkpoint is one.
                for (Checkpoint checkpoint : checkpoints) {
                    list.add(checkpoint);
                }

                return list;
            }
        });

        new MarksPrepareTask(sources).execute();
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public void setPaths(List<Path> list) {
        // The static list is set even for null or empty input, so the pager then counts zero
        // pages.
        paths = list;

        if (list != null && list.size() > 0) {
            paths = list;

            PagerAdapter adapter = getPagerAdapter();

            if (adapter != null) {
                try {
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page for
                    // the new routes; a NullPointerException here is logged and route display
                    // continues.
                    adapter.notifyDataSetChanged();
                } catch (NullPointerException e) {
                    LogManager.logError(e, "RouteFinderActivity::setPathSearch", getApplicationContext());
                }
            }

            // The first route is drawn and its page shown without animation, while the info sheet
            // hides and the path sheet collapses to its peek height and cannot be swiped away.
            setPath(list.get(0));

            getPager().setCurrentItem(0, false);

            getInfoBottom().setState(BottomSheetBehavior.STATE_HIDDEN);

            getPathOptionBottom().setHideable(false);
            getPathOptionBottom().setState(BottomSheetBehavior.STATE_COLLAPSED);

        } else {
            // No routes means the trip is short enough to walk; a toast says so and the path sheet
            // becomes hideable and is hidden.
            new CustomToast("Данный маршрут целесообразнее пройти пешком", this).show();

            getPathOptionBottom().setHideable(true);
            getPathOptionBottom().setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public void setPath(Path path) {
        // The previous route is erased before the new one is drawn, so only one is ever on the
        // map.
        if (this.path != null) {
            this.path.erase();

            this.path = null;
        }

        this.path = path;

        // Drawing and camera framing wait for the map; without it the route is stored but not
        // drawn.
        if (this.path != null && getMap() != null) {
            this.path.draw(getMap());

            showBounds(this.path.getBounds(), 17);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public ProgressBar getProgress() {
        if (progress == null) {
            progress = findViewById(R.id.progress);

            // Tints the progress drawable white with SRC_IN.
            progress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        return progress;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public static Path getPath(int i) {
        // Returns null for an index past the list or when no routes are stored; negative indexes
        // are not checked.
        if (paths != null && i < paths.size()) {
            return paths.get(i);
        } else {
            return null;
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public ViewPager getPager() {
        // Built once: attaches the pager adapter, links the dot indicator and redraws the route on
        // each page change.
        if (pager == null) {
            pager = findViewById(R.id.pager);

            pager.setAdapter(getPagerAdapter());

            dots.setupWithViewPager(pager, true);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Switching pages draws that page's route; the layout request lets the pager
                    // measure the new page.
                    setPath(paths.get(position));
                    pager.requestLayout();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        }

        return pager;
    }

    @BindView(R.id.dots) TabLayout dots;


    public FragmentStatePagerAdapter getPagerAdapter() {
        // Each page is a PathOptionFragment created from its index, and the page count follows the
        // static paths list.
        if (pagerAdapter == null) {
            pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return PathOptionFragment.newInstance(position);
                }

                @Override
                public int getCount() {
                    if (paths != null) {
                        return paths.size();
                    }

                    return 0;
                }

                @Override
                public int getItemPosition(Object object) {
                    // Treating every page as changed makes notifyDataSetChanged drop old
                    // fragments, so new routes never show stale pages.
                    return POSITION_NONE;
                }
            };
        }

        return pagerAdapter;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public BottomSheetBehavior getPathOptionBottom() {
        if (pathOptionBottom == null) {
            // Peek height equals offset so the collapsed sheet fills the map's bottom padding.
            pathOptionBottom = BottomSheetBehavior.from((NestedScrollView) findViewById(R.id.path_option_bottom_sheet));

            pathOptionBottom.setPeekHeight(offset);
            pathOptionBottom.setHideable(true);
        }

        return pathOptionBottom;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onBackPressed() {
        // Back first closes the search panel, then collapses an expanded path sheet, and only then
        // leaves the screen.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            hideSearch();
        } else if (getPathOptionBottom().getState() == BottomSheetBehavior.STATE_EXPANDED) {
            getPathOptionBottom().setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private int getCheckpointID() {
        Intent intent = getIntent();

        // A missing extra reads as 0, which getCheckpoint treats as no checkpoint.
        return intent.getIntExtra("checkpoint", 0);
    }

    private Checkpoint getCheckpoint() {
        // Checkpoint.get receives the extra's ID, and null is returned when the ID is 0.
        if (getCheckpointID() != 0) {
            return Checkpoint.get(getCheckpointID(), getApplicationContext());
        }

        return null;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    public BottomSheetBehavior getTutorialBottom() {
        // Built once, wiring the yes and no buttons to onClick; onCreate sets whether it starts
        // expanded or hidden.
        if (tutorialBottom == null) {
            LinearLayout bottom = findViewById(R.id.tutorial_bottom);

            bottom.findViewById(R.id.yes).setOnClickListener(this);
            bottom.findViewById(R.id.no).setOnClickListener(this);

            tutorialBottom = BottomSheetBehavior.from(bottom);
            tutorialBottom.setHideable(true);
        }

        return tutorialBottom;
    }

    private BottomSheetBehavior tutorialBottom;

    /*----------------------------------------------------------------------------------------------------------------*/

    private ImageButton clear;

    public ImageButton getClear() {
        // Starts disabled; the text watcher enables it once text is entered.
        if (clear == null) {
            clear = findViewById(R.id.clear);
            clear.setOnClickListener(this);
            clear.setEnabled(false);
        }

        return clear;
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private Context getContext() {
        // Returns the activity itself as a Context.
        return this;
    }
}
