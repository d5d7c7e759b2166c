package com.cymevan.fazmais.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cymevan.fazmais.listeners.ConfirmationDialogListener;

/**
 * A message dialog with one button, which calls listener.positive(null).
 */
public class FazMaisDialog {

    /**
     * Must be called on the UI thread. Touching outside does not close the dialog.
     */
    public static void showMessage(Activity activity, int icon, int title, int message, int button, final ConfirmationDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.positive(null);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
