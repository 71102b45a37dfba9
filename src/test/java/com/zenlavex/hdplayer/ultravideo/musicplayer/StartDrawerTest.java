/*
 * Boots the whole app and checks the first screens, the permission dialog, the notification path,
 * the drawer entries, the order in which back acts, and the pro prompt. Per-test setup keys off
 * the method name from the TestName rule. Names starting with permissionRefused deny permissions,
 * and names starting with pro preset the pro counter before boot. proInstalled also installs the
 * pro package. The assertions follow pref_buy_pro_version rising by one for each start.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The start, the drawer and the ad and pro stand-ins, from the start. */
public class StartDrawerTest extends AppTestBase {
    private static final String PRO = MyApplication.PRO_PACKAGE_NAME;

    @Rule
    public TestName name = new TestName();

    @Override
    protected boolean denyPermissions() {
        return name.getMethodName().startsWith("permissionRefused");
    }

    @Override
    protected void beforeBoot() {
        // Both pro tests start with the counter at 5; proInstalled also matches this prefix.
        if (name.getMethodName().startsWith("pro")) {
            prefs().edit().putInt("pref_buy_pro_version", 5).apply();
        }
        if (name.getMethodName().startsWith("proInstalled")) {
            // A bare PackageInfo carrying the pro package name is registered with Robolectric's
            // package manager before boot.
            PackageInfo pro = new PackageInfo();
            pro.packageName = PRO;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication());
    }

    private SlidingUpPanelLayout.PanelState panel() {
        return ((SlidingUpPanelLayout) app.top().findViewById(R.id.sliding_layout)).getPanelState();
    }

    @Test
    public void firstStartShowsVideosLaterStartAfterMusicShowsMusic() {
        // A first start lands on the video screen with no dialog, clears pref_first_launch and
        // leaves the counter at 2.
        String screen = app.screen();
        assertTrue(screen, screen.contains("Folders") && screen.contains("a.mp4") && !screen.contains("== dialog"));
        assertFalse(prefs().getBoolean("pref_first_launch", true));
        assertEquals(2, prefs().getInt("pref_buy_pro_version", 0));

        // A song played on the music screen before exiting makes the next start open on music,
        // with the bar showing that song.
        run("tap #1", "tap Music", "tap Song 1", "wait 1");
        screen = run("back");
        assertTrue(screen, screen.contains("Do you want to exit?"));
        // OK closes the app, leaving no activity on top.
        run("tap OK");
        assertNull(app.top());

        // a later start loads the interstitial too; its failure opens the gate as well
        screen = run("restart");
        assertEquals(MainActivity.class, app.top().getClass());
        assertTrue(screen, screen.contains("Albums") && screen.contains("[ll_playback_control] Song 1 | Artist One"));
        // The second start moves the counter to 3.
        assertEquals(3, prefs().getInt("pref_buy_pro_version", 0));
    }

    @Test
    public void permissionRefusedShowsDialogWhoseCancelClosesAndSettingsAsksAgain() {
        // With permissions denied, the splash screen stays up under the permission dialog.
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("== SplashActivity") && screen.contains("Permission required"));
        screen = run("tap Cancel");
        assertTrue(screen, screen.contains("(the app is closed)"));
        // After a restart, Settings opens the app's details page and the dialog goes away.
        screen = run("restart", "tap Settings");
        assertTrue(screen, screen.contains("intent: android.settings.APPLICATION_DETAILS_SETTINGS")
                && !screen.contains("Permission required"));
        // the user switches the permissions on in the app's settings page
        screen = run("allow");
        // allow grants the permissions, and the app continues to the video screen.
        assertEquals(MainActivity.class, app.top().getClass());
        assertTrue(screen, screen.contains("a.mp4") && !screen.contains("Permission required"));
    }

    @Test
    public void notificationOpensPlayerExpandedAndSplashDropsMissingSong() {
        run("tap #1", "tap Music", "tap Song 1", "wait 1");
        assertTrue(PlayerState.isPlaying);
        // the file goes, and the device's media store with it
        File song = new File(PlayerState.queue.get(PlayerState.currentPosition).getPath());
        // Both the file and its media store row are removed, so Song 1 no longer exists on the
        // device.
        assertTrue(song.delete());
        app.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "_data = ?", new String[]{song.getPath()});
        // The notification path drops the missing first song: the queue shrinks to four, nothing
        // plays, and the expanded panel shows Song 2.
        String screen = run("tap notification");
        assertEquals(MainActivity.class, app.top().getClass());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel());
        assertFalse(PlayerState.isPlaying);
        assertEquals(4, PlayerState.queue.size());
        assertTrue(screen, screen.contains("Song 2 | Artist One"));
    }

    @Test
    public void drawerEntriesDoTheirWork() {
        // Each drawer entry is reached by tap #1 then the entry; on the music screen the drawer
        // leaves out the music entry.
        String screen = run("tap #1", "tap Music");
        assertTrue(screen, screen.contains("Albums") && !screen.contains("[nav_music]"));
        screen = run("tap #1", "tap Settings");
        assertTrue(screen, screen.contains("[language] Language") && screen.contains("[buy_pro]"));
        screen = run("back", "tap #1", "tap Video");
        assertTrue(screen, screen.contains("Folders") && screen.contains("a.mp4"));
        screen = run("tap #1", "tap Rate us");
        // The trailing newline checks that the store link ends right after this app's own package
        // name.
        assertTrue(screen, screen.contains("intent: android.intent.action.VIEW market://details?id="
                + app.app.getPackageName() + "\n"));
        screen = run("tap #1", "tap Feedback");
        assertTrue(screen, screen.contains("intent: android.intent.action.SENDTO mailto:"));
        screen = run("tap #1", "tap About");
        // About shows the version in a dialog, and OK closes it before the next entry is tapped.
        assertTrue(screen, screen.contains("== dialog\nAbout\nVersion: 1.1.2"));
        screen = run("tap OK", "tap #1", "tap Our apps");
        assertTrue(screen, screen.contains("== dialog\nOur apps"));
        screen = run("tap OK", "tap #1", "tap Get Pro version");
        // Get Pro version opens the store page of the pro package, after which the screen no
        // longer lists nav_pro.
        assertTrue(screen, screen.contains("intent: android.intent.action.VIEW market://details?id=" + PRO)
                && !screen.contains("[nav_pro]"));
    }

    @Test
    public void backClosesDrawerPanelSearchBackStackThenAsksToExit() {
        // video screen: drawer over an open search
        run("tap search_button", "type b", "tap #1");
        // The first back closes the drawer but keeps the search, so only b.mp4 is listed.
        String screen = run("back");
        assertTrue(screen, !screen.contains("[nav_music]") && !screen.contains("a.mp4") && screen.contains("b.mp4"));
        // The second back closes the search and the full list returns; only the third asks to
        // exit, and Cancel keeps the app open.
        screen = run("back");
        assertTrue(screen, screen.contains("a.mp4") && screen.contains("b.mp4") && !screen.contains("== dialog"));
        screen = run("back");
        assertTrue(screen, screen.contains("Do you want to exit?"));
        run("tap Cancel");

        // music screen: the expanded player over settings in the back stack
        run("tap #1", "tap Music", "tap Song 1", "tap #1", "tap Settings", "tap ll_playback_control");
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel());
        // Back first collapses the expanded panel over the settings screen, then pops settings to
        // the albums page, and only then asks to exit.
        screen = run("back");
        assertTrue(screen, screen.contains("[language]") && panel() == SlidingUpPanelLayout.PanelState.COLLAPSED);
        screen = run("back");
        assertTrue(screen, screen.contains("Albums") && !screen.contains("== dialog"));
        screen = run("back");
        assertTrue(screen, screen.contains("Do you want to exit?"));
        screen = run("tap OK");
        assertTrue(screen, screen.contains("(the app is closed)"));
    }

    @Test
    public void proPromptOnEveryFifthStart() {
        // With the counter at 5, the pro dialog shows on boot; its OK opens the pro store page,
        // and the counter ends at 6.
        String screen = app.screen();
        assertTrue(screen, screen.contains("== dialog\nPro version"));
        screen = run("tap OK");
        assertTrue(screen, screen.contains("intent: android.intent.action.VIEW market://details?id=" + PRO));
        assertEquals(6, prefs().getInt("pref_buy_pro_version", 0));
    }

    @Test
    public void proInstalledTurnsAdsAndPromptOff() {
        // With the pro package installed, ads are off, no prompt shows and the counter stays at 5.
        assertFalse(Utils.canLoadAds(app.app));
        String screen = app.screen();
        assertEquals(MainActivity.class, app.top().getClass());
        assertTrue(screen, screen.contains("a.mp4") && !screen.contains("== dialog"));
        assertEquals(5, prefs().getInt("pref_buy_pro_version", 0));
    }
}
