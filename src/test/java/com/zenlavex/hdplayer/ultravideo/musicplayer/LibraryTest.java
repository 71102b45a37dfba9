/*
 * Tests of the music screens driven by text commands, as a user would drive them. Assertions read
 * the rendered screen text, the files in the media copy and the shared PlayerState. beforeBoot
 * fixes file times before the scan, and adds extra copies for history tests. The default Locale is
 * restored after each test, because the language setting changes it.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.music.ringdroid.RingdroidEditActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AlbumItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The music library, tried through the start's commands as a user would. */
public class LibraryTest extends AppTestBase {
    /**
     * Captured when the test object is made, before any test can switch the app language.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The language test sets the JVM default to French; restoring it keeps later tests in the
        // original locale.
        Locale.setDefault(locale);
    }

    /** Opens the music screen on its all-songs tab. */
    private String music() {
        return run("tap #1", "tap nav_music");
    }

    /** The song titles a screen lists, in order. */
    private static List<String> songs(String screen) {
        List<String> titles = new ArrayList<>();
        // A song row renders as "[*] title | artist | m:ss"; only rows by Artist One or Two with a
        // duration match, so album rows, artist rows and headers are skipped.
        Matcher m = Pattern.compile("(?m)^\\[\\*\\] (.+?) \\| Artist (One|Two) \\| \\d+:\\d\\d$").matcher(screen);
        while (m.find()) {
            titles.add(m.group(1));
        }
        return titles;
    }

    private static void assertSongs(String screen, String... titles) {
        // The screen text is the failure message, so a mismatch shows what was on screen.
        assertEquals(screen, List.of(titles), songs(screen));
    }

    /** Taps the more button of the row showing title. */
    private String more(String title) {
        View row = app.find(title);
        // Climbs to the first ancestor that holds a btn_more, which is the row itself.
        while (row.findViewById(R.id.btn_more) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btn_more).performClick();
        return run("screen");
    }

    private MediaFile song(String title) {
        for (MediaFile song : MediaLibrary.querySongs(app.app, null)) {
            if (song.getName().equals(title)) {
                return song;
            }
        }
        // null when no scanned song has that title.
        return null;
    }

    @Rule
    public TestName name = new TestName();

    /** Dates added, as the scan reads them: Song 4 oldest, then 2, 5, 1, 3; for the history test,
     * Songs 6 to 13 too. */
    @Override
    protected void beforeBoot() {
        // The loop condition also checks the test name, so only methods starting with "history"
        // get Songs 6 to 13, all copies of Song 1.
        for (int i = 6; name.getMethodName().startsWith("history") && i <= 13; i++) {
            try {
                Files.copy(new File(media, "Artist One/Album A/Song 1.mp3").toPath(),
                        new File(media, "Artist One/Album A/Song " + i + ".mp3").toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String[] byAge = {"Artist Two/Album C/Song 4", "Artist One/Album A/Song 2", "Artist Two/Album C/Song 5",
                "Artist One/Album A/Song 1", "Artist One/Album B/Song 3"};
        for (int i = 0; i < byAge.length; i++) {
            // Times start at 1_600_000_000_000 ms and step one minute, so index 0 (Song 4) is the
            // oldest; assertTrue makes sure each time was really set.
            assertTrue(new File(media, byAge[i] + ".mp3").setLastModified(1_600_000_000_000L + i * 60_000L));
        }
    }

    @Test
    public void sortMenuReordersTheSongs() {
        // The list opens in A to Z order; the date orders follow the times set in beforeBoot.
        assertSongs(music(), "Song 1", "Song 2", "Song 3", "Song 4", "Song 5");
        assertSongs(run("menu Name Z to A"), "Song 5", "Song 4", "Song 3", "Song 2", "Song 1");
        assertSongs(run("menu Oldest first"), "Song 4", "Song 2", "Song 5", "Song 1", "Song 3");
        assertSongs(run("menu Newest first"), "Song 3", "Song 1", "Song 5", "Song 2", "Song 4");
        assertSongs(run("menu Name A to Z"), "Song 1", "Song 2", "Song 3", "Song 4", "Song 5");
    }

    @Test
    public void searchNarrowsAsTypedPlaysAndOffersActions() {
        music();
        // Opening search with no query lists all five songs.
        assertSongs(run("tap action_search"), "Song 1", "Song 2", "Song 3", "Song 4", "Song 5");
        // Matching ignores case: "song 4" finds Song 4.
        assertSongs(run("type song 4"), "Song 4");
        assertTrue(run("type xyz").contains("No song found"));
        // An empty query brings the full list back.
        assertSongs(run("type "), "Song 1", "Song 2", "Song 3", "Song 4", "Song 5");
        String screen = more("Song 2");
        // The sheet opened from search results has no rename or delete.
        assertFalse(screen, screen.contains("[btn_rename]") || screen.contains("[btn_delete]"));
        run("tap Cut");
        // Cut opens the ringtone editor on the song's file path.
        assertEquals(RingdroidEditActivity.class, app.top().getClass());
        assertTrue(app.screen().contains(new File(media, "Artist One/Album A/Song 2.mp3").getPath()));
        // Back leaves the editor; tapping a search result plays just that song, so the queue holds
        // one entry.
        run("back", "type 3", "tap Song 3");
        assertEquals(1, PlayerState.queue.size());
        assertTrue(PlayerState.isPlaying);
        assertTrue(app.screen().contains("[dragView] Song 3 | Artist One"));
    }

    @Test
    public void playNextAndAddToQueueChangeTheQueue() {
        music();
        // Song 3 plays alone first, so the queue starts as [Song 3].
        run("tap action_search", "type 3", "tap Song 3", "tap btn_back");
        assertTrue(more("Song 1").contains("[btn_play_next] Play next"));
        assertTrue(run("tap Add to queue").contains("toast: Added to queue"));
        more("Song 2");
        assertTrue(run("tap Play next").contains("toast: The song will play next"));
        List<String> queue = new ArrayList<>();
        for (MediaFile song : PlayerState.queue) {
            queue.add(song.getName());
        }
        // Play next inserts right after the current song while Add to queue appends: Song 1
        // appended, then Song 2 inserted, gives Song 3, Song 2, Song 1 with Song 3 still current.
        assertEquals(List.of("Song 3", "Song 2", "Song 1"), queue);
        assertEquals(0, PlayerState.currentPosition);
    }

    @Test
    public void addToPlaylistCreatesThenAddsThenOverwritesAfterThePrompt() {
        music();
        more("Song 1");
        run("tap Add to playlist", "tap Create new playlist", "type Mix");
        assertTrue(run("tap OK").contains("toast: Added to Mix successfully"));
        more("Song 2");
        // Picking an existing playlist adds Song 2 to Mix, which then counts 2 songs.
        run("tap Add to playlist", "tap Mix");
        assertTrue(run("tap Playlists").contains("[item_playlist] Mix | 2 songs"));
        assertSongs(run("tap Mix"), "Song 1", "Song 2");
        // Shuffle queues both playlist songs and starts playing.
        run("tap btn_shuffle");
        assertEquals(2, PlayerState.queue.size());
        assertTrue(PlayerState.shuffle && PlayerState.isPlaying);
        run("tap btn_back", "back", "tap Albums", "tap Songs");
        more("Song 4");
        // MIX differs from Mix only in case, yet counts as the same name and brings the overwrite
        // prompt.
        run("tap Add to playlist", "tap Create new playlist", "type MIX");
        assertTrue(run("tap OK").contains("Do you want to overwrite it?"));
        run("tap OK", "tap Playlists");
        // Confirming replaces the playlist's contents with Song 4 alone.
        assertSongs(run("tap Mix"), "Song 4");
    }

    @Test
    public void songActionsActOnTheFile() {
        music();
        MediaFile song1 = song("Song 1");
        more("Song 1");
        // Setting a ringtone first sends the user to settings; the allow command answers that
        // request before the success toast.
        run("tap Set as ringtone", "tap Go to settings");
        assertTrue(run("allow").contains("toast: Song 1 is set as ringtone"));
        // The ringtone is stored as the song's MediaStore content URI, built from its id.
        assertEquals("content://media/external/audio/media/" + song1.getId(),
                Settings.System.getString(app.app.getContentResolver(), Settings.System.RINGTONE));

        more("Song 1");
        String screen = run("tap Send");
        Matcher stream = Pattern.compile("intent: chooser android.intent.action.SEND type=audio/\\* stream=(\\S+)").matcher(screen);
        assertTrue(screen, stream.find());
        File file1 = new File(media, "Artist One/Album A/Song 1.mp3");
        try (InputStream in = app.app.getContentResolver().openInputStream(Uri.parse(stream.group(1)))) {
            // The shared stream must yield exactly the file's bytes.
            assertArrayEquals(java.nio.file.Files.readAllBytes(file1.toPath()), in.readAllBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }

        more("Song 1");
        // Details shows artist, album and full path, read here as one run of screen text.
        assertTrue(run("tap Details").contains("Artist: Artist One Album: Album A Path: " + file1.getPath()));
        run("tap OK");

        more("Song 2");
        run("tap Rename", "type Tune");
        assertTrue(run("tap OK").contains("toast: Renamed"));
        // The rename keeps the folder and the extension: Song 2.mp3 becomes Tune.mp3 beside it.
        assertTrue(new File(media, "Artist One/Album A/Tune.mp3").exists());
        assertFalse(new File(media, "Artist One/Album A/Song 2.mp3").exists());

        more("Song 4");
        run("tap Delete");
        assertTrue(run("tap OK").contains("toast: Song deleted"));
        assertFalse(new File(media, "Artist Two/Album C/Song 4.mp3").exists());
        // the list loaded anew keeps the rename and not the deleted song
        run("tap Albums", "tap Playlists", "tap Albums", "tap Songs");
        assertSongs(app.screen(), "Song 1", "Song 3", "Song 5", "Tune");

        // the action sheet is taller than the screen: its last row comes into view as it scrolls
        assertFalse(more("Song 5").contains("[btn_cut]"));
        assertTrue(run("swipe up").contains("[btn_cut]"));
        run("tap Cut");
        assertEquals(RingdroidEditActivity.class, app.top().getClass());
        assertTrue(app.screen().contains(new File(media, "Artist Two/Album C/Song 5.mp3").getPath()));
    }

    /** An action sheet whose screen the system recreates (as on a rotation) closes, its song or album gone with the old list. */
    @Test
    public void actionSheetsCloseWhenTheScreenIsRecreated() {
        music();
        more("Song 1");
        String screen = run("recreate");
        // [btn_add_to_queue] is a row of the action sheet, so its absence shows the sheet is gone.
        assertFalse(screen, screen.contains("[btn_add_to_queue]"));
        music();
        run("tap Albums");
        more("Album B");
        screen = run("recreate");
        assertFalse(screen, screen.contains("[btn_add_to_queue]"));
    }

    @Test
    public void albumsAndArtistsListTheirSongsAndShuffleThem() {
        music();
        String screen = run("tap Albums");
        // Each album row must end with a newline, so "Album A | Artist One" matches a whole row
        // and not just its start.
        assertTrue(screen, screen.contains("[item_album] Album A | Artist One\n")
                && screen.contains("[item_album] Album B | Artist One\n") && screen.contains("[item_album] Album C | Artist Two\n"));
        assertSongs(run("tap Album A"), "Song 1", "Song 2");
        run("tap btn_shuffle");
        assertEquals(2, PlayerState.queue.size());
        assertTrue(PlayerState.shuffle && PlayerState.isPlaying);
        run("tap btn_back", "back");
        screen = run("tap Artists");
        // Artist One has three songs across Albums A and B.
        assertTrue(screen, screen.contains("[item_artist] Artist One | 3 songs")
                && screen.contains("[item_artist] Artist Two | 2 songs"));
        assertSongs(run("tap Artist Two"), "Song 4", "Song 5");
        run("tap btn_shuffle");
        // Whichever song the shuffle picked first, the current one belongs to Artist Two.
        assertEquals("Artist Two", PlayerState.queue.get(PlayerState.currentPosition).getArtist());
        run("tap btn_back", "back", "tap Albums", "tap Album C");
        // The album page header shows name, artist and song count.
        assertTrue(app.screen().contains("Album C | Artist Two . 2 songs"));
    }

    @Test
    public void pickedImageBecomesTheAlbumsArt() {
        music();
        run("tap Albums");
        more("Album B");
        // Change album art asks for an image through GET_CONTENT; pick answers with the copied
        // cover.png.
        assertTrue(run("tap Change album art").contains("intent: android.intent.action.GET_CONTENT type=image/*"));
        run("pick " + new File(media, "Pictures/cover.png").getPath());
        long albumB = 0;
        for (AlbumItem album : MediaLibrary.getAlbums(app.app)) {
            if (album.getName().equals("Album B")) {
                albumB = album.getId();
                // After the pick, Album B has a stored art path.
                assertNotNull(album.getPath());
            }
        }
        Bitmap art = MediaLibrary.getAlbumArt(app.app, albumB);
        assertNotNull(art);
        // The saved art is as wide as the screen is in pixels.
        assertEquals(app.top().getResources().getDisplayMetrics().widthPixels, art.getWidth());
    }

    @Test
    public void likedSongShowsInFavouritesAndPlayedSongsInHistoryWhichClears() {
        music();
        // Song 2 is liked on the playback screen, then Song 4 plays, so history holds two entries,
        // newest first.
        run("tap Song 2", "tap ll_playback_control", "tap btn_like", "tap btn_back", "tap Song 4");
        assertSongs(run("tap Playlists", "tap Favorites"), "Song 2");
        assertSongs(run("tap History"), "Song 4", "Song 2");
        run("menu Clear history");
        String screen = run("tap OK");
        assertTrue(screen, screen.contains("toast: History cleared") && screen.contains("No song found"));
        // Clearing history leaves favourites untouched.
        assertSongs(run("tap Favorites"), "Song 2");
    }

    @Test
    public void historyTabListsTheLastSongsPlayedUpToTheHistoryLength() {
        music();
        // The history length is set to 10 before any song plays.
        run("tap #1", "tap nav_setting", "tap num_of_song_history", "tap 10", "back");
        // A to Z: Song 1, 10 to 13, then 2 to 9
        run("tap Song 1");
        // Song 1 plus twelve skips plays all 13 songs in A to Z order (1, 10 to 13, 2 to 9),
        // ending on Song 9.
        for (int i = 0; i < 12; i++) {
            run("tap btn_next_song_playback");
        }
        // swiped up until no new row shows
        List<String> rows = new ArrayList<>();
        // The loop ends once every title on the current screen is already collected; rows keep the
        // order first seen.
        for (String screen = run("tap Playlists", "tap History"); !rows.containsAll(songs(screen));
             screen = run("swipe up")) {
            for (String title : songs(screen)) {
                if (!rows.contains(title)) {
                    rows.add(title);
                }
            }
        }
        // Ten entries, newest first, from Song 9 back to Song 12; Songs 11, 10 and 1 fall past the
        // limit.
        assertEquals(List.of("Song 9", "Song 8", "Song 7", "Song 6", "Song 5", "Song 4", "Song 3", "Song 2",
                "Song 13", "Song 12"), rows);
    }

    @Test
    public void settingsAreKeptAndTheLanguageAppliesAtTheNextStart() {
        music();
        run("tap #1", "tap nav_setting", "tap language");
        // The choice shows at once in the summary, but the locale is applied only at the next
        // start.
        assertTrue(run("tap French").contains("[language] Language | French"));
        run("tap num_of_song_history");
        assertTrue(run("tap 10").contains("Songs kept in history | 10"));
        // Feedback opens a SENDTO mailto intent, about shows a version dialog that OK closes, and
        // buy pro opens a market: store link.
        assertTrue(run("tap feedback").contains("intent: android.intent.action.SENDTO mailto:"));
        assertTrue(run("tap about").contains("Version: "));
        run("tap OK");
        assertTrue(run("tap buy_pro").contains("intent: android.intent.action.VIEW market://details?id="));
        // Before the restart, the JVM default locale is still not French.
        assertNotEquals("fr", Locale.getDefault().getLanguage());
        // restart boots the app anew, which applies the stored language.
        run("restart");
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(Locale.FRENCH, app.top().getResources().getConfiguration().locale);
        String screen = run("tap #1", "tap nav_music", "tap #1", "tap nav_setting");
        // After the restart, the language name shows in French, and the history length of 10 is
        // still stored.
        assertTrue(screen, screen.contains("[language] Language | français")
                && screen.contains("Songs kept in history | 10"));
    }
}
