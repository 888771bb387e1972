package info.telvavo.opensignalsmobile.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.fragments.base.FragmentBase;

import java.util.Calendar;

public class AboutFragment extends FragmentBase {

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        initFragment(view);

        return view;
    }

    @Override
    public void initFragment( View view) {
        super.initFragment(view);
        TextView versionTextView = view.findViewById(R.id.version_text_view);

        // If the package lookup fails, packageInfo stays null and the version view keeps whatever
        // text the layout gives it.
        PackageInfo packageInfo = null;
        try {
            // Runs from onCreateView, while the fragment is attached, so getActivity() has an
            // activity to query for its own package.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            versionTextView.setText(getString(R.string.about_fragment_open_signals_version_body_to_fill,
                    packageInfo.versionName, packageInfo.versionCode));
        }

        TextView copyrightTextView = view.findViewById(R.id.copyright_text_view);
        // The year comes from the device clock when the view is built, so it is not refreshed
        // while the screen stays open.
        copyrightTextView.setText(getString(R.string.about_fragment_copyright,
                Calendar.getInstance().get(Calendar.YEAR)));
    }
}
