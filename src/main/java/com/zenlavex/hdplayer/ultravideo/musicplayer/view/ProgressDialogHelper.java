/*
 * Builds a spinner dialog showing a message.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {

    /**
     * A spinner dialog with the message, not yet shown (the caller shows it).
     */
    public static ProgressDialog show(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Back and outside taps can't close it, so whoever shows it must also dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
