// Stand-in for com.bsoft.core.g (obfuscated; no public name), the native-ad exit dialog of the app maker's unpublished ad library.
package com.bsoft.core;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Exit prompt: built with new g.a(activity, adUnitId, onExit)...a(); a() shows a plain dialog
 * whose OK runs onExit. No native ad is shown in it.
 */
public class g {
    private final Activity activity;
    private final Runnable onExit;

    private g(a builder) {
        activity = builder.activity;
        onExit = builder.onExit;
    }

    /**
     * Shows the exit prompt; returns true (the prompt is shown).
     */
    public boolean a() {
        new AlertDialog.Builder(activity)
                .setTitle("Exit")
                .setMessage("Do you want to exit?")
                .setPositiveButton("OK", (dialog, which) -> onExit.run())
                .setNegativeButton("Cancel", null)
                .show();
        return true;
    }

    /** Builder of the exit prompt. */
    public static class a {
        private final Activity activity;
        private final String adUnitId;
        private final Runnable onExit;
        private boolean flagA;
        private boolean flagB;

        public a(Activity activity, String adUnitId, Runnable onExit) {
            this.activity = activity;
            this.adUnitId = adUnitId;
            this.onExit = onExit;
        }

        /** A flag of the maker's builder (meaning unknown); kept, not used. */
        public a a(boolean flag) {
            flagA = flag;
            return this;
        }

        /** A flag of the maker's builder (meaning unknown); kept, not used. */
        public a b(boolean flag) {
            flagB = flag;
            return this;
        }

        public g a() {
            return new g(this);
        }
    }
}
