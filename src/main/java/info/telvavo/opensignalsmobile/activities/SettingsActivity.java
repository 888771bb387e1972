/*
 * Hosts a PreferenceFragment built from R.xml.preferences in settings_container, under a toolbar
 * whose up arrow closes the activity.
 */
package info.telvavo.opensignalsmobile.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.OpenSignalsBaseActivity;

/**
 * Settings of the recordings: whether data is saved, the folder and the file name prefix, kept in
 * the default shared preferences that SharedPreferencesManager reads.
 */
public class SettingsActivity extends OpenSignalsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.menu_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the framework restores the existing fragment itself, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this activity and returns to whatever launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static nested, so the framework can re-create it through its no-argument constructor after a
     * configuration change.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
