/*
 * Shows a dialog asking the user to turn on location, with one button that just closes it and
 * another that opens the system location settings screen.
 */
package info.telvavo.opensignalsmobile.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import info.telvavo.opensignalsmobile.R;

public class LocationServicesDialog {
    /**
     * Builds and shows the dialog in one call, so nothing is returned for the caller to keep or
     * show.
     */
    public static void showTurnOnLocationDialog(Activity act){
        final String negativeButtonText = act.getString(R.string.turn_on_location_bluetooth_button_negative);
        final String positiveButtonText = act.getString(R.string.turn_on_location_bluetooth_button_positive);
        AlertDialog.Builder locationDialog = new AlertDialog.Builder(act);
        locationDialog.setTitle(act.getString(R.string.turn_on_location_bluetooth_title))
        .setMessage(act.getString(R.string.turn_on_location_bluetooth_message))
        .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        })
        .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The settings screen is started from the given activity. The click handler does
                // not dismiss the dialog itself; a standard AlertDialog closes after a button
                // click.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                act.startActivity(intent);
            }
        });

        locationDialog.create().show();
    }
}
