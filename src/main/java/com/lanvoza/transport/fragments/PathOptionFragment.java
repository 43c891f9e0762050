/*
 * Shows one route finder path option: its title and a list of its parts, each of which moves the
 * host's map when tapped. The path is fetched by ID from RouteFinderActivity's static lookup and
 * cached, and the adapter is built lazily from its parts, so both stay null while the path cannot
 * be found. onCreateView fills the title and list only when they exist. A tap collapses the host's
 * bottom sheet and animates the camera to a transition point or to a route's bounds.
 */
package com.lanvoza.transport.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.lanvoza.transport.R;
import com.lanvoza.transport.activities.RouteFinderActivity;
import com.lanvoza.transport.adapters.PathPartAdapter;
import com.lanvoza.transport.listeners.ItemClickSupport;
import com.lanvoza.transport.models.routeFinder.Path;
import com.lanvoza.transport.models.routeFinder.PathPartInterface;
import com.lanvoza.transport.models.routeFinder.PathRoute;
import com.lanvoza.transport.models.routeFinder.PathTransition;
import com.lanvoza.transport.ui.SimpleItemDividerDecoration;

public class PathOptionFragment extends Fragment implements ItemClickSupport.OnItemClickListener {

    /**
     * Argument key under which newInstance stores the path ID for onCreate.
     */
    private static final String pathOptionID = "pathOptionID";
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int pathID;

    private OnFragmentInteractionListener mListener;

    private Path path;
    private PathPartAdapter adapter;

    public PathOptionFragment() {
    }

    public static PathOptionFragment newInstance(int pathID) {
        PathOptionFragment fragment = new PathOptionFragment();
        Bundle args = new Bundle();
        args.putInt(pathOptionID, pathID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.pathID = getArguments().getInt(pathOptionID);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_path_option, container, false);
        TextView title = view.findViewById(R.id.route_finder_item_title);
        // The title is uppercased and left unset when no path is found.
        if(this.getPath()!=null){
            title.setText(this.getPath().getTitle().toUpperCase());
        }
        RecyclerView lst = view.findViewById(R.id.list);
        lst.setLayoutManager(new LinearLayoutManager(this.getContext()));
        lst.setItemAnimator(new DefaultItemAnimator());
        // Without a path there is no adapter, so the list stays empty.
        if (this.getAdapter()!=null) {
            lst.setAdapter(this.getAdapter());
        }
        lst.addItemDecoration(new SimpleItemDividerDecoration(this.getContext()));
        ItemClickSupport.addTo(lst).setOnItemClickListener(this);
        return view;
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

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // Handles only clicks from a list bound to this fragment's own adapter.
        if (this.getAdapter() != null && recyclerView.getAdapter() == this.getAdapter()){
            Object object = this.getAdapter().getItem(position);
            // The host is cast to RouteFinderActivity here, although onAttach only checks for the
            // listener interface, so hosting this fragment in another activity would throw a
            // ClassCastException on tap.
            if(object instanceof PathPartInterface){
                ((RouteFinderActivity)getActivity()).getPathOptionBottom().setState(BottomSheetBehavior.STATE_COLLAPSED);
                // A transition centers the map on its point and keeps the zoom; any other part is
                // cast to PathRoute and framed by its bounds with 15 pixels of padding.
                if (object instanceof PathTransition) {
                    ((RouteFinderActivity)getActivity()).getMap().animateCamera(CameraUpdateFactory.newLatLng(((PathTransition) object).latLng));
                }
                else {
                    ((RouteFinderActivity)getActivity()).getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(((PathRoute)object).getBounds(), 15));
                }
            }
        }
    }

    public PathPartAdapter getAdapter() {
        // Built once the path exists; until then each call retries and returns null.
        if (this.adapter == null && this.getPath() != null){
            this.adapter = new PathPartAdapter(this.getPath().pathParts, getActivity());
        }
        return adapter;
    }

    public Path getPath() {
        // The static lookup is retried on each call until it returns a path.
        if (this.path == null){
            this.path = RouteFinderActivity.getPath(this.pathID);
        }
        return this.path;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
