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
    /**
     * The argument that keeps the location title, location text, size title and size text, so
     * that they are back when the framework re-creates the dialog.
     */
    private static final String ARGUMENT_TEXTS = "texts";

    private CheckBox notShowAgainCheckBox;

    /**
     * Used by the framework to re-create the dialog, e.g. after a rotation; the texts come back
     * from the arguments.
     */
    public SaveDialog() {
    }

    public SaveDialog(String locationTitle, String locationText, String sizeTitle, String sizeText) {
        Bundle arguments = new Bundle();
        arguments.putStringArray(ARGUMENT_TEXTS, new String[]{locationTitle, locationText, sizeTitle, sizeText});
        setArguments(arguments);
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
        String[] texts = requireArguments().getStringArray(ARGUMENT_TEXTS);
        ((TextView) dialogView.findViewById(R.id.save_loc_title)).setText(texts[0]);
        ((TextView) dialogView.findViewById(R.id.save_loc_text)).setText(texts[1]);
        ((TextView) dialogView.findViewById(R.id.file_size_title)).setText(texts[2]);
        ((TextView) dialogView.findViewById(R.id.file_size_text)).setText(texts[3]);
        // Kept as a field because its state is read later, when OK is pressed.
        notShowAgainCheckBox = dialogView.findViewById(R.id.not_show_again_checkbox);
    }
}
