/*
 * Lists the checkpoints of one route in one direction, each followed by its upcoming schedule and
 * prediction times laid out as grid cells. newInstance stores the direction and route ID in the
 * arguments, and onCreate reads them back. onCreateView wires the grid to the adapter and calls
 * notifyUpdate, which builds the flat item list in getList on a background thread and hands it to
 * the adapter on the UI thread. The route, its checkpoints and the adapter are each created lazily
 * on first use and cached. A tap is routed by item type to the map, to a schedule screen or to a
 * time info dialog.
 */
package com.lanvoza.transport.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.RouteCheckpointRecycleAdapter;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.ViewType;
import com.lanvoza.transport.listeners.ItemClickSupport;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TimeInfoAlertDialog;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.ui.SimpleItemDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DirectedRouteFragment extends Fragment implements ItemClickSupport.OnItemClickListener {

    /**
     * Argument bundle keys; newInstance writes them and onCreate reads them back.
     */
    private static final String ROUTE = "route";
    private static final String FORWARD = "forward";

    /**
     * Set in onAttach, which throws if the host does not implement the interface, and cleared in
     * onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private RouteCheckpointRecycleAdapter adapter;

    /**
     * Checkpoints for the chosen direction only, loaded once by getRouteCheckpoints.
     */
    private List<RouteCheckpoint> routeCheckpoints;

    private Route route;
    private boolean forward;
    private int routeID;

    private RecyclerView recyclerCheckpointsView;

    public DirectedRouteFragment() {}

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DirectedRouteFragment.
     */
    public static DirectedRouteFragment newInstance(Boolean forward, Integer routeID) {
        DirectedRouteFragment fragment = new DirectedRouteFragment();
        Bundle args = new Bundle();
        args.putBoolean(FORWARD, forward);
        args.putInt(ROUTE, routeID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, forward stays false and routeID stays 0.
        if (getArguments() != null) {
            this.forward = getArguments().getBoolean(FORWARD);
            this.routeID = getArguments().getInt(ROUTE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_directed_route, container, false);
        this.recyclerCheckpointsView = view.findViewById(R.id.list);
        // The span count is AppConstants.timeCount, so one row holds exactly that many time cells.
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), AppConstants.timeCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // schedule and prediction times take a single grid cell, all others a full row
                if(getAdapter().getItemViewType(position)==ViewType.SCHEDULE ||
                    getAdapter().getItemViewType(position)==ViewType.PREDICTION){
                    return 1;
                }
                return AppConstants.timeCount;
            }
        });
        this.recyclerCheckpointsView.setLayoutManager(layoutManager);
        this.recyclerCheckpointsView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerCheckpointsView.setAdapter(this.getAdapter());
        this.recyclerCheckpointsView.addItemDecoration(new SimpleItemDividerDecoration(this.getContext()));

        // Starts the asynchronous load; the adapter is attached first, so the result has a live
        // adapter to land in.
        this.notifyUpdate();
        ItemClickSupport.addTo(recyclerCheckpointsView).setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // Ignores positions outside the current list, such as RecyclerView's -1 for an item no
        // longer bound.
        if (position < 0 || position >= this.adapter.getList().size()){
            return;
        }
        final Object object = this.getAdapter().getList().get(position);
        // Tapping a checkpoint opens it on the map.
        if (object instanceof RouteCheckpoint){
            ((RouteCheckpoint) object).segueToMap(getActivity());
            return;
        }
        // A prediction leads to its checkpoint's schedule only when that checkpoint is known.
        if (object instanceof PredictionTime){
            SimpleRouteCheckpoint simpleRouteCheckpoint = ((PredictionTime) object).simpleRouteCheckpoint;
            if (simpleRouteCheckpoint != null){
                simpleRouteCheckpoint.segueToSchedule(getActivity(), this.getForward());
            }
            return;
        }
        if (object instanceof ScheduleTime){
            ScheduleTime time = (ScheduleTime)object;
            // The info dialog appears only for a short trip or when the extra time is something
            // other than the text "None"; any other tap goes straight to the schedule.
            if (time.isShortTrip()|| !time.getDop_time().equals("None")){
                AlertDialog.Builder builder = new TimeInfoAlertDialog(time, this.getContext()).build();
                // The schedule button looks up the checkpoint again from the captured final item
                // and then closes the dialog; the other button only closes it.
                builder.setNegativeButton("Расписание", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SimpleRouteCheckpoint simpleRouteCheckpoint = ((ScheduleTime)object).routeCheckpoint.getSimpleRouteCheckpoint(getContext());
                        if (simpleRouteCheckpoint != null){
                            simpleRouteCheckpoint.segueToSchedule(getActivity(), getForward());
                        }
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                SimpleRouteCheckpoint simpleRouteCheckpoint = time.routeCheckpoint.getSimpleRouteCheckpoint(getContext());
                if (simpleRouteCheckpoint != null){
                    simpleRouteCheckpoint.segueToSchedule(getActivity(), this.getForward());
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs on the background thread and flattens each checkpoint into the checkpoint itself, then
     * its schedule times, then its prediction times, or a tappable placeholder when it has
     * neither. Up to 3 predictions are fetched, and schedules fill the rest of timeCount *
     * timesRow cells: with 4 and 2 that is 8 cells, so 3 predictions leave room for 5 schedules.
     * The current time as "HH:mm" is the starting point for the schedule lookup.
     */
    private List<Object> getList() {
        try {
            List<Object> list = new ArrayList<>();
            String now;
            now = DateTime.now().toString("HH:mm");
            if (this.getRouteCheckpoints() != null) {
                for (final RouteCheckpoint routeCheckpoint : this.getRouteCheckpoints()) {
                    list.add(routeCheckpoint);
                    // Checkpoints without times add just their own row, with no cells or
                    // placeholder after it.
                    if (routeCheckpoint.hasTimes(getActivity())) {
                        List<PredictionTime> predictionTimes = routeCheckpoint.getSimpleRouteCheckpoint(getContext()).getPredictions(getContext(), 3);
                        List<ScheduleTime> scheduleTimes = routeCheckpoint.getSchedules(AppConstants.timeCount * AppConstants.timesRow - predictionTimes.size(), now, getContext());
                        if (scheduleTimes.size() + predictionTimes.size() > 0) {
                            list.addAll(scheduleTimes);
                            list.addAll(predictionTimes);
                        } else {
                            // getString needs the fragment attached to a context, so a literal
                            // fallback is used when it is not.
                            String emptyText = this.isAdded() ? getString(R.string.times_empty) : "Нет ближайших времён";
                            list.add(new EmptyObject(emptyText, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    routeCheckpoint.getSimpleRouteCheckpoint(getContext()).segueToSchedule(getActivity(), getForward());
                                }
                            }, "Расписание"));
                        }
                    }
                }
            }
            return list;
        } catch (IllegalStateException e){
            LogManager.logError(e,"DirectedRouteFragment::getList", getContext());
            return new ArrayList<>();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public Route getRoute() {
        // Loaded once from the database helper by routeID; a null result is not cached, so the
        // next call queries again.
        if (this.route == null){
            this.route = TransportDBHelper.getInstance(getContext()).getRoute(this.getRouteID());
        }
        return this.route;
    }

    public List<RouteCheckpoint> getRouteCheckpoints() {
        // Stays null while the route is missing, and getList then returns an empty list.
        if (this.routeCheckpoints == null && this.getRoute() != null){
            if (this.getForward()) {
                this.routeCheckpoints = this.getRoute().getForwardRouteCheckpoints(getContext());
            } else {
                this.routeCheckpoints = this.getRoute().getBackwardRouteCheckpoints(getContext());
            }
        }
        return this.routeCheckpoints;
    }

    public Boolean getForward() {
        return this.forward;
    }

    public int getRouteID() {
        return this.routeID;
    }

    public RouteCheckpointRecycleAdapter getAdapter() {
        // The span lookup in onCreateView and the click handler both rely on this single cached
        // instance.
        if (this.adapter == null){
            this.adapter = new RouteCheckpointRecycleAdapter(this.getActivity());
        }
        return this.adapter;
    }

    public void notifyUpdate() {
        try {
            // Each call starts a new task; getList runs off the UI thread and setList runs on it
            // in onPostExecute.
            new AsyncTask<Void, Void, List<Object>>() {
                @Override
                protected List<Object> doInBackground(Void... voids) {
                    return DirectedRouteFragment.this.getList();
                }

                @Override
                protected void onPostExecute(List<Object> list) {
                    super.onPostExecute(list);
                    DirectedRouteFragment.this.getAdapter().setList(list);
                }
            }.execute();
        } catch (java.lang.NoClassDefFoundError e){
            LogManager.logError(e,"DirectedRouteFragment::notifyUpdate", getContext());
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
