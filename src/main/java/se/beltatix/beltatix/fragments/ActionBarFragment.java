/*
 * Provides the app's action bar as a fragment whose view is inflated from fragment_action_bar;
 * newInstance builds it with no arguments.
 */
package se.beltatix.beltatix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.beltatix.beltatix.R;

/**
 * The app's action bar, showing the logo.
 */
public class ActionBarFragment extends Fragment {
    public static final String TAG = "ActionBarFragment";

    public static ActionBarFragment newInstance() {
        return new ActionBarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching here would add it twice.
        return inflater.inflate(R.layout.fragment_action_bar, container, false);
    }
}
