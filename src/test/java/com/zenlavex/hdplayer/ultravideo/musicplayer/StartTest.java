/*
 * Boots the app and checks that MainActivity shows the video screen with its Folders tab and the
 * test video a.mp4.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;

import org.junit.Test;

import java.io.File;

/** The app boots as the start boots it and reaches the video screen with its tabs. */
public class StartTest extends AppTestBase {
    @Test
    public void bootsToTheMainScreen() {
        assertEquals(MainActivity.class, app.top().getClass());
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("== MainActivity"));
        assertTrue(screen, screen.contains("Folders") && screen.contains("[item_video] a.mp4"));
        // The shot command writes a screenshot into the temporary folder; a non-empty file shows
        // the screen was rendered.
        File shot = new File(temp.getRoot(), "main.png");
        run("shot " + shot.getAbsolutePath());
        assertTrue(shot.length() > 0);
    }
}
