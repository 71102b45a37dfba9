/*
 * Exercises the rules behind the video screens on the test media plus two copies of a.mp4, one
 * beside it and one in a subfolder. The copies are made in beforeBoot so the app's media scan sees
 * them. Tests drive the screens with run commands and check the screen text, the files on disk and
 * the saved preferences. id looks up media store ids by file name for the history check.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.exoplayer2.ExoPlayer;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaStoreUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.SpeedPreferences;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaRecord;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The rules under the video screens, on the test media plus Videos/Clips/c.mp4 and Videos/Clips/Sub/d.mp4. */
public class VideoRulesTest extends AppTestBase {

    @Override
    protected void beforeBoot() {
        try {
            // mkdirs must create Sub, so the folder must not exist yet; any copy failure aborts
            // the test as an IllegalStateException.
            File a = new File(media, "Videos/Clips/a.mp4");
            Files.copy(a.toPath(), new File(media, "Videos/Clips/c.mp4").toPath());
            assertTrue(new File(media, "Videos/Clips/Sub").mkdirs());
            Files.copy(a.toPath(), new File(media, "Videos/Clips/Sub/d.mp4").toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private long id(String name) {
        // Scans every video for the exact name; a name that is not found fails the test with an
        // AssertionError.
        for (MediaRecord video : MediaStoreUtils.getAllVideos(app.app)) {
            if (video.getName().equals(name)) {
                return video.getId();
            }
        }
        throw new AssertionError("no video " + name);
    }

    /** A folder lists only the videos lying directly in it, not those of its subfolders. */
    @Test
    public void folderListsOnlyItsOwnFiles() {
        String screen = run("tap Folders");
        // Clips counts two videos, a and c, and Sub counts one, d, so a subfolder's file is not
        // counted in its parent.
        assertTrue(screen, screen.contains("[item_folder] Clips | 2 videos") && screen.contains("[item_folder] Sub | 1 videos"));
        screen = run("tap Clips");
        assertTrue(screen, screen.contains("a.mp4") && screen.contains("c.mp4"));
        assertFalse(screen, screen.contains("d.mp4"));
    }

    /**
     * A rename onto a file that exists is refused where the list does not hold it (the history tab,
     * a narrowed folder list); an empty name is refused. The files stay as they were.
     */
    @Test
    public void renameRefusesAnExistingPathAndAnEmptyName() {
        File a = new File(media, "Videos/Clips/a.mp4");
        File c = new File(media, "Videos/Clips/c.mp4");
        // Playing a.mp4 puts it in the history, whose tab then lists only a, so the name clash
        // with c.mp4 can be found only on disk.
        run("tap a.mp4", "back", "tap History", "tap btn_more", "tap action_rename", "type c");
        String screen = run("tap OK");
        assertTrue(screen, screen.contains("toast: A video with this name already exists in the folder"));
        // The search for a narrows the Clips list to a.mp4, again leaving c out of the list.
        run("tap Folders", "tap Clips", "tap search_button", "type a", "tap btn_more", "tap action_rename", "type c");
        screen = run("tap OK");
        assertTrue(screen, screen.contains("toast: A video with this name already exists in the folder"));
        // A name made of spaces counts as empty.
        run("tap btn_more", "tap action_rename", "type   ");
        screen = run("tap OK");
        assertTrue(screen, screen.contains("toast: Video name cannot be empty") && screen.contains("[item_video] a.mp4"));
        // Both files still exist with equal sizes, since c was copied from a.
        assertTrue(a.exists() && c.exists() && a.length() == c.length());
    }

    /**
     * The history keeps ids newest first, each once (whole entries: "1" + id stays), at most 20,
     * from the videos tab and from a folder's list alike.
     */
    @Test
    public void historyKeepsNewestFirstNoRepeatsTwentyAtMost() {
        long a = id("a.mp4");
        long c = id("c.mp4");
        // The preset is an entry "1"+a sharing a's digits, then 101 to 119: twenty entries in all.
        // rest holds 101 to 117.
        StringBuilder preset = new StringBuilder("1" + a + ",");
        StringBuilder rest = new StringBuilder();
        for (int i = 101; i <= 119; i++) {
            preset.append(i).append(',');
            if (i <= 117) {
                rest.append(i).append(',');
            }
        }
        SharedPreferences prefs = PreferenceHelper.getPreferences(app.app);
        prefs.edit().putString("pref_list_history_video", preset.toString()).apply();
        run("tap a.mp4", "back");
        // Playing a puts it in front, keeps the look-alike entry and drops 119 to stay at twenty:
        // a, 1a, 101 to 117, 118.
        assertEquals(a + ",1" + a + "," + rest + "118,", prefs.getString("pref_list_history_video", ""));
        run("tap Folders", "tap Clips", "tap c.mp4", "back", "tap a.mp4", "back");
        // Playing c then a from the folder list leaves a in front only once with c after it, and
        // drops 118: a, c, 1a, 101 to 117.
        assertEquals(a + "," + c + ",1" + a + "," + rest, prefs.getString("pref_list_history_video", ""));
        String screen = run("back", "tap History");
        assertTrue(screen, screen.indexOf("[item_video] a.mp4") < screen.indexOf("[item_video] c.mp4"));
        // The History tab shows two rows, a above c; the other ids match no video.
        assertEquals(2, screen.split("\\[item_video]", -1).length - 1);
    }

    /** The speed buttons step to the next multiple of 0.05 within 0.25x..4.00x; reset gives 1.00x. */
    @Test
    public void speedSteps() {
        // 1.23 is not a multiple of 0.05. Increase rounds it up to 1.25 and then goes to 1.3;
        // reduce goes to 1.25 and then 1.2.
        SpeedPreferences.saveSpeed(app.app, 1.23f);
        run("tap a.mp4", "tap btn_speed");
        String[][] steps = {{"btn_increase_speed", "1.25x"}, {"btn_increase_speed", "1.3x"},
                {"btn_reduce_speed", "1.25x"}, {"btn_reduce_speed", "1.2x"}};
        for (String[] step : steps) {
            String screen = run("tap " + step[0]);
            assertTrue(screen, screen.contains("\n" + step[1] + "\n"));
        }
        assertEquals(1.2f, SpeedPreferences.getSpeed(app.app), 0.001f);
        // The player field, read by reflection, confirms that the speed reached playback and was
        // not only saved.
        assertEquals(1.2f, ((ExoPlayer) ReflectionHelpers.getField(app.top(), "player")).getPlaybackParameters().speed, 0.001f);
        SpeedPreferences.saveSpeed(app.app, 0.27f);
        // From 0.27, the first reduce reaches the 0.25 floor and the second stays there.
        run("back", "tap btn_speed", "tap btn_reduce_speed");
        String screen = run("tap btn_reduce_speed");
        assertTrue(screen, screen.contains("\n0.25x\n"));
        SpeedPreferences.saveSpeed(app.app, 3.98f);
        // From 3.98, the first increase reaches the 4.0 ceiling and the second stays there.
        run("back", "tap btn_speed", "tap btn_increase_speed");
        screen = run("tap btn_increase_speed");
        assertTrue(screen, screen.contains("\n4.0x\n"));
        // Reset shows 1.0x and saves 1.0 as the speed.
        screen = run("tap btn_reset");
        assertTrue(screen, screen.contains("\n1.0x\n"));
        assertEquals(1f, SpeedPreferences.getSpeed(app.app), 0.001f);
    }
}
