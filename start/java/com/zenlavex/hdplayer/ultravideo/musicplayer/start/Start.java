/*
 * Checks the arguments, passes the media folder and the deny flag to the Robolectric session as
 * system properties, runs StartSession through JUnit and exits with its outcome. The properties
 * are set before JUnitCore runs because the session reads them inside the test.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

/**
 * The start: {@code Start <media folder> [--deny]} boots the app under Robolectric on a device
 * whose storage holds the media folder, and drives it with commands from standard input
 * (see {@link Driver}). Standard output carries only the screens.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        String folder = null;
        boolean deny = false;
        // Any argument other than --deny is taken as the folder, so with several the last one
        // wins: "a b --deny" uses b.
        for (String arg : args) {
            if (arg.equals("--deny")) {
                deny = true;
            } else {
                folder = arg;
            }
        }
        if (folder == null || !new File(folder).isDirectory()) {
            System.err.println("usage: start.sh <media folder> [--deny]");
            // Exit code 2 marks bad usage, apart from 1, which marks a failed session.
            System.exit(2);
        }
        System.setProperty("start.media", new File(folder).getAbsolutePath());
        System.setProperty("start.deny", String.valueOf(deny));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        // noise from the app, Robolectric and JUnit goes to standard error
        System.setOut(System.err);
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Failure traces were already printed to standard error above, so only the exit code
        // reports the result here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
