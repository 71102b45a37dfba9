/*
 * Base for Robolectric tests that run the whole app. Before each test a fresh copy of the test
 * media is made, the beforeBoot hook runs, and Driver.boot starts the app on that folder; after
 * each test the driver is closed. Tests send text commands through run and read back the screen
 * text.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import com.zenlavex.hdplayer.ultravideo.musicplayer.start.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Boots the app as the start does, on a device whose storage holds a copy of the test media
 * (src/test/resources/media), and drives it with the start's commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /** The copy of the test media the device scanned. */
    protected File media;
    protected Driver app;

    @Before
    public void bootApp() throws IOException {
        // TemporaryFolder gives each test its own folder, so files renamed or deleted by one test
        // can't affect the next.
        media = temp.newFolder("media");
        Path from = new File("src/test/resources/media").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so a target directory exists
            // before its files are copied; the method reference adapts the stream to a for-each
            // loop.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = media.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The hook runs after copying, so it can change the media files, and before boot, so the
        // scan sees those changes.
        beforeBoot();
        app = Driver.boot(media, denyPermissions());
    }

    /** Ends the app's process: its activities and services go and its static playback state starts anew. */
    @After
    public void endProcess() {
        app.close();
    }

    /** Runs before the app starts (after the media is in place), e.g. to set preferences. */
    protected void beforeBoot() {
    }

    /** True to refuse the permissions the app asks for, as the start's --deny. */
    protected boolean denyPermissions() {
        return false;
    }

    /** Runs start commands in turn and returns the screen after the last. */
    protected String run(String... commands) {
        // With no commands, the current screen is returned.
        String screen = app.screen();
        for (String command : commands) {
            screen = app.run(command);
        }
        return screen;
    }
}
