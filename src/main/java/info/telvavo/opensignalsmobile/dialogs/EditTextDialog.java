package info.telvavo.opensignalsmobile.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.managers.config.Device;

/**
 * Class that defines an {@link AlertDialog} with a text change option.
 */
public class EditTextDialog {

    /**
     * Available config options.
     */
    public enum EditTextOption {
        DEVICE_NAME
    }

    /**
     * Callback to be called when the text changes.
     */
    public interface OnEditTextChanged {
        /**
         * Text change callback.
         *
         * @param editTextOption {@link EditTextOption}.
         * @param text           New text to be set.
         */
        void onTextChanged(EditTextOption editTextOption, String text);
    }

    /**
     * Method to create an {@link AlertDialog} with a text change option.
     *
     * @param activity       {@link Activity} where this method is being called.
     * @param editTextOption {@link EditTextOption}.
     * @param onTextChanged  {@link OnEditTextChanged} callback.
     * @return {@link AlertDialog}.
     */
    public static AlertDialog createEditTextDialog(Activity activity, EditTextOption editTextOption, Device device, final OnEditTextChanged onTextChanged) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        final EditText editText = new EditText(activity);
        // The width of 150 is in raw pixels, and the weight of 1.0 lets it stretch within the
        // parent.
        editText.setLayoutParams(new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        editText.setGravity(Gravity.CENTER);
        // DEVICE_NAME is the only option, so the field always starts with the device name. No
        // current option reaches the address branch.
        editText.setText(editTextOption.equals(EditTextOption.DEVICE_NAME) ? device.getName() : device.getAddress());
        editText.setSingleLine(true);
        // In a single-line field the keyboard shows a Done key. No editor action listener is set,
        // so pressing Done does not confirm the dialog.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        alertDialogBuilder.setTitle(activity.getString(R.string.device_list_view_element_name));
        alertDialogBuilder.setMessage(R.string.set_device_name_dialog);
        alertDialogBuilder.setView(editText);

        alertDialogBuilder.setPositiveButton(R.string.set_device_channels_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int id) {
                String newText = editText.getText().toString();

                // Set the default device name if field is empty.
                if (newText.isEmpty()) {
                    newText = device.getName();
                }

                // Notify listener of new text.
                if (onTextChanged != null) {
                    onTextChanged.onTextChanged(editTextOption, newText);
                }

                // Hide the soft keyboard.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                dialog.dismiss();
            }
        });
        // Back presses and outside taps do not close the dialog. The positive button is the only
        // way out, and it always notifies the listener.
        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.create();
    }
}
