package info.telvavo.opensignalsmobile.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;

/**
 * Dialog class which informs the user about save path and size of the newly saved file and offers the option to deactivate the feedback.
 *
 */
public class SaveDialog extends AppCompatDialogFragment {

    protected final String TAG = this.getClass().getSimpleName();
    private final String locationTitle;
    private final String locationText;
    private final String sizeTitle;
    private final String sizeText;

    private CheckBox notShowAgainCheckBox;

    public SaveDialog(String locationTitle, String locationText, String sizeTitle, String sizeText) {
        this.locationTitle = locationTitle;
        this.locationText = locationText;
        this.sizeTitle = sizeTitle;
        this.sizeText = sizeText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog provides the container.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.save_location_dialog, null);

        // This must run before the builder, because the OK listener reads notShowAgainCheckBox,
        // which is assigned here.
        initView(dialogView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setTitle(R.string.save_loc_alert_title)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This only ever turns the feedback off. Leaving the box unchecked keeps
                        // the current setting.
                        if (notShowAgainCheckBox.isChecked()) {
                            SharedPreferencesManager.getInstance().setShowSaveLocation(false);
                        }

                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Set up the views.
     *
     * @param dialogView dialog view
     */
    private void initView(View dialogView) {
        ((TextView) dialogView.findViewById(R.id.save_loc_title)).setText(locationTitle);
        ((TextView) dialogView.findViewById(R.id.save_loc_text)).setText(locationText);
        ((TextView) dialogView.findViewById(R.id.file_size_title)).setText(sizeTitle);
        ((TextView) dialogView.findViewById(R.id.file_size_text)).setText(sizeText);
        // Kept as a field because its state is read later, when OK is pressed.
        notShowAgainCheckBox = dialogView.findViewById(R.id.not_show_again_checkbox);
    }
}
