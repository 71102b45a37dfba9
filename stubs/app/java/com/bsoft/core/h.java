// Stand-in for com.bsoft.core.h (obfuscated; no public name), the prompt dialogs of the app maker's unpublished library.
package com.bsoft.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenlavex.hdplayer.ultravideo.musicplayer.util.Utils;

/**
 * Plain dialogs: the pro-version prompt, "our apps" and the permission-denied prompt.
 */
public class h {

    private h() {
    }

    /**
     * Pro-version prompt; OK opens the store page of proPackage. The int argument of the maker's
     * helper (meaning unknown) is not used.
     */
    public static void a(Activity activity, String proPackage, int unused) {
        new AlertDialog.Builder(activity)
                .setTitle("Pro version")
                .setMessage("Get the pro version: no ads.")
                .setPositiveButton("OK", (dialog, which) -> Utils.openStorePage(activity, proPackage))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * "Our apps" dialog.
     */
    public static void a(FragmentManager fragmentManager) {
        new OurAppsDialog().show(fragmentManager, "our_apps");
    }

    /**
     * Permission-denied prompt: "Settings" opens the app's settings screen for a result with
     * requestCode; "Cancel" runs onCancel.
     */
    public static void a(Activity activity, int requestCode, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle("Permission required")
                .setMessage("The app needs the storage permission to show your music and videos. Allow it in the settings.")
                .setCancelable(false)
                .setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton("Cancel", onCancel)
                .show();
    }

    /** The "our apps" dialog: a short text. */
    public static class OurAppsDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle("Our apps")
                    .setMessage("More apps from us are coming soon.")
                    .setPositiveButton("OK", null)
                    .create();
        }
    }
}
