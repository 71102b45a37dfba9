/*
 * Stands in for the device's visualizer effect (android.media.audiofx.Visualizer, which Robolectric
 * leaves without capture sizes, rate or captures): it answers the sizes and rate of a real device
 * and, while enabled, captures every 100 ms a waveform of the playing audio (a steady tone, as the
 * device decodes no audio) for the listener set. Registered in src/test/resources/robolectric.properties.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.device;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** Shadow of Visualizer, extending Robolectric's with the device's sizes, rate and captures. */
@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            triggerDataCapture();
            handler.postDelayed(this, 100);
        }
    };

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        int result = super.native_setEnabled(enabled);
        handler.removeCallbacks(capture);
        if (result == Visualizer.SUCCESS && enabled) {
            setSource(new VisualizerSource() {
                @Override
                public int getSamplingRate() {
                    // Visualizer reports sampling rates in milliHertz, so this is 44.1 kHz, fixed
                    // whatever audio plays, where a device reports the rate of its output.
                    return 44100000;
                }

                @Override
                public int getWaveForm(byte[] waveform) {
                    // unsigned 8-bit samples around 128, four periods across, moving with the clock
                    double phase = SystemClock.uptimeMillis() / 100.0;
                    for (int i = 0; i < waveform.length; i++) {
                        waveform[i] = (byte) (128 + 80 * Math.sin(8 * Math.PI * i / waveform.length + phase));
                    }
                    return Visualizer.SUCCESS;
                }
            });
            // Captures come every 100 ms, whatever rate was passed to setDataCaptureListener; a
            // device captures at the rate asked for.
            handler.postDelayed(capture, 100);
        }
        return result;
    }

    @Override
    @Implementation
    protected void native_release() {
        handler.removeCallbacks(capture);
        super.native_release();
    }
}
