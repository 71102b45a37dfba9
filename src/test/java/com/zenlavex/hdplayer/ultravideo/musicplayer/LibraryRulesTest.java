/*
 * Checks the rules beneath the library through MediaLibrary and PreferenceHelper as well as the
 * UI. History and favourites are stored in preferences as comma-terminated id strings, and a
 * rename onto an existing or empty name or a delete of the playing song is refused. Ids are looked
 * up by title, so nothing depends on the ids the scan assigns.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules under the music library: the stored id lists and the refused file actions. */
public class LibraryRulesTest extends AppTestBase {

    private static List<String> titles(List<MediaFile> songs) {
        List<String> titles = new ArrayList<>();
        for (MediaFile song : songs) {
            titles.add(song.getName());
        }
        return titles;
    }

    /** The MediaStore id of a song by its title. */
    private long id(String title) {
        for (MediaFile song : MediaLibrary.querySongs(app.app, null)) {
            if (song.getName().equals(title)) {
                return song.getId();
            }
        }
        // Fails with the title, so a missing test file is plain to see.
        throw new AssertionError("no " + title);
    }

    @Test
    public void historyAndFavouritesIdLists() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(app.app);
        // Before anything is stored, the history is null rather than an empty list.
        assertNull(MediaLibrary.getHistorySongs(app.app));
        long s1 = id("Song 1"), s2 = id("Song 2"), s3 = id("Song 3"), s4 = id("Song 4");
        // newest first, a song played twice listed once, cut to the history length and stored so
        prefs.edit().putString("pref_list_history", s4 + "," + s2 + "," + s4 + "," + s1 + ",")
                .putInt("pref_num_of_song_history", 3).apply();
        // The stored s4,s2,s4,s1 with length 3 is cut to s4,s2,s4; the returned songs drop the
        // repeat, giving Song 4 then Song 2, while the stored string keeps it.
        assertEquals(List.of("Song 4", "Song 2"), titles(MediaLibrary.getHistorySongs(app.app)));
        assertEquals(s4 + "," + s2 + "," + s4 + ",", prefs.getString("pref_list_history", ""));
        prefs.edit().putString("pref_list_favorites", s3 + "," + s1 + ",").apply();
        // The stored order is not kept: s3,s1 comes back as Song 1, Song 3.
        assertEquals(List.of("Song 1", "Song 3"), titles(MediaLibrary.getFavoriteSongs(app.app)));
        // a deleted song's records go, whole ids only: 12 and 22 stay when 2 goes
        prefs.edit().putString("pref_list_history", "1" + s2 + "," + s2 + "," + s2 + s2 + ",")
                .putString("pref_list_favorites", s2 + "," + s3 + ",").apply();
        PreferenceHelper.removeSongRecords(app.app, s2);
        // The ids are built by concatenation, so "1"+s2 and s2+s2 contain s2 as a substring
        // whatever its value, and still survive.
        assertEquals("1" + s2 + "," + s2 + s2 + ",", prefs.getString("pref_list_history", ""));
        assertEquals(s3 + ",", prefs.getString("pref_list_favorites", ""));
        // querySongs now lists four songs, without Song 2.
        assertEquals(List.of("Song 1", "Song 3", "Song 4", "Song 5"), titles(MediaLibrary.querySongs(app.app, null)));
    }

    /** Taps the more button of the row showing title. */
    private void more(String title) {
        View row = app.find(title);
        // Climbs from the matched text view to the first ancestor that holds a btn_more; with no
        // such ancestor, getParent eventually gives a non-View or null and the loop throws.
        while (row.findViewById(R.id.btn_more) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btn_more).performClick();
        run("screen");
    }

    @Test
    public void renameOntoAnExistingNameOrToNothingAndDeleteOfThePlayingSongAreRefused() {
        File song1 = new File(media, "Artist One/Album A/Song 1.mp3");
        File song2 = new File(media, "Artist One/Album A/Song 2.mp3");
        run("tap #1", "tap nav_music");
        more("Song 1");
        run("tap Rename", "type Song 2");
        String screen = run("tap OK");
        // Both files must still exist: the refused rename must not overwrite Song 2.mp3.
        assertTrue(screen, screen.contains("toast: A file with this name already exists"));
        assertTrue(song1.exists() && song2.exists() && screen.contains("[*] Song 1 | Artist One"));

        more("Song 1");
        // Typing an empty argument clears the name field.
        run("tap Rename", "type ");
        screen = run("tap OK");
        // the dialog stays open for another name
        assertTrue(screen, screen.contains("toast: Name cannot be empty") && screen.contains("[edit_input] \"\""));
        run("tap Cancel");
        assertTrue(song1.exists());

        run("tap Song 1");
        // The tap started Song 1, so the delete below targets the playing song.
        assertEquals(id("Song 1"), PlayerState.currentSongId);
        more("Song 1");
        screen = run("tap Delete");
        assertTrue(screen, screen.contains("toast: Cannot delete the song that is playing"));
        assertTrue(song1.exists());
        // All five songs are still scanned, so the refusal left the media store untouched too.
        assertEquals(5, MediaLibrary.querySongs(app.app, null).size());
    }
}
