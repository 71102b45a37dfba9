/*
 * Static helpers for store links, a feedback email and the ads check; canLoadAds builds on
 * isPackageInstalled. The launchers catch ActivityNotFoundException, so a missing handler app ends
 * quietly, and they add FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenlavex.hdplayer.ultravideo.musicplayer.MyApplication;

/**
 * Store, feedback and ad helpers of the start and the drawer.
 */
public final class Utils {

    /**
     * Private constructor: the class has only static members.
     */
    private Utils() {
    }

    /**
     * True when a package of that name is installed on the device.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is the
            // only path that returns false; flags 0 asks for no extra details.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of a package: the market app, or the web page when no market app is
     * there.
     */
    public static void openStorePage(Context context, String packageName) {
        try {
            // The market: scheme is tried first; the https store page is tried only when no
            // activity handles it.
            context.startActivity(storeIntent(context, "market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(storeIntent(context, "https://play.google.com/store/apps/details?id=" + packageName));
            } catch (ActivityNotFoundException ignored) {
                // neither a market app nor a browser
            }
        }
    }

    private static Intent storeIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context, such as the application, needs a new
        // task or Android refuses the start.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts an email to the given address with the given subject.
     */
    public static void sendFeedback(Context context, String subject, String email) {
        // ACTION_SENDTO with mailto: data offers only email apps; the address also goes in
        // EXTRA_EMAIL for apps that read it there.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no email app
        }
    }

    /**
     * Ads are shown only while the pro version is not installed.
     */
    public static boolean canLoadAds(Context context) {
        return !isPackageInstalled(MyApplication.PRO_PACKAGE_NAME, context.getPackageManager());
    }
}
