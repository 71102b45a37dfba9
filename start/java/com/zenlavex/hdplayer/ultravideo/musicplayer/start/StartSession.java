/*
 * Boots the Driver from the properties that Start set and prints the first screen. It then reads
 * commands line by line from standard input, echoing each with "> " and printing what Driver.run
 * returns. All app state between commands lives in the Driver, and this loop only orders the boot,
 * screen and run calls.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The start's session inside Robolectric: boots the app on the device with the media folder of
 * system property "start.media" (refusing permissions when "start.deny" is true), prints the
 * screen, then runs the commands read from standard input, printing the screen after each.
 * Only screens go to standard output (file descriptor 1); everything else goes to standard error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartSession {
    @Test
    public void session() throws Exception {
        // Writes to file descriptor 1 because Start pointed System.out at standard error.
        // Autoflush is on, so each screen appears as soon as it is printed.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // With the properties absent, the folder is "." and deny is false, since
        // Boolean.getBoolean is true only for the text "true" in any case.
        Driver driver = Driver.boot(new File(System.getProperty("start.media", ".")),
                Boolean.getBoolean("start.deny"));
        out.println(driver.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines are skipped, and "quit" (spaces around it allowed) ends the session
            // before the end of input.
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.trim().equals("quit")) {
                break;
            }
            out.println("> " + line.trim());
            // The echo above is trimmed, but the driver receives the line as read, with any
            // surrounding spaces.
            out.println(driver.run(line));
        }
    }
}
