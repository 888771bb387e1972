package info.telvavo.opensignalsmobile.fragments.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import info.telvavo.opensignalsmobile.viewmodel.OpenSignalsViewModel;

/**
 * Base fragment with all things that should be in every fragment
 * Acquisition fragments should derive from {@link AcquisitionFragment}
 */
public abstract class FragmentBase extends Fragment {

    protected final String TAG = getClass().getSimpleName();
    protected final float alpha = 0.4f;
    protected OpenSignalsViewModel viewModel;

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void initFragment(View rootView) {
        // Scoped to the activity, so all fragments of that activity share one view model and its
        // selected device.
        viewModel = ViewModelProviders.of(getActivity()).get(OpenSignalsViewModel.class);
    }
}
