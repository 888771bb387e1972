/*
 * Shows the app's welcome screen. onCreateView inflates the welcome layout and passes it to
 * initFragment, which only runs FragmentBase's shared setup.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.fragments.base.FragmentBase;

/**
 * Fragment that shows the welcome message at the start of the app.
 *
 * @see Fragment
 */

public class WelcomeFragment extends FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // initFragment runs before the view is returned, so the base setup is done before the
        // fragment is shown.
        initFragment(view);

        return view;
    }

    @Override
    public void initFragment(View rootView) {
        super.initFragment(rootView);
    }
}
