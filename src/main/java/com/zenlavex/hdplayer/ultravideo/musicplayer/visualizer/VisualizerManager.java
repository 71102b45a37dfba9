/*
 * Keeps one shared Visualizer bound to an audio session and forwards each waveform to the view
 * currently set. enable replaces any earlier capture and release frees it. Each callback reads the
 * view field afresh, so the view can be swapped or cleared at any time.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.visualizer;

import android.media.audiofx.Visualizer;

import com.zenlavex.hdplayer.ultravideo.musicplayer.media.Logger;

/**
 * Captures the waveform of the player's audio session with android.media.audiofx.Visualizer
 * (needs RECORD_AUDIO) and hands it to the view the visualizer page has set.
 */
public class VisualizerManager implements Visualizer.OnDataCaptureListener {
    private static VisualizerManager instance;

    private Visualizer visualizer;
    private VisualizerView visualizerView;

    public static VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    /**
     * null stops the drawing.
     */
    public void setVisualizerView(VisualizerView view) {
        visualizerView = view;
    }

    /**
     * Starts capturing the given audio session; on failure (no permission, no effect) nothing
     * is captured.
     */
    public void enable(int audioSessionId) {
        // Frees any earlier Visualizer first, so calling enable for a new session never leaves two
        // capturing.
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            // Index 1 of the range is the largest capture size, giving the most samples per
            // waveform.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Rate is half the maximum, in the milliHertz unit Visualizer uses; waveform capture
            // is on and FFT capture off.
            visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Logger.error(e.toString());
            // Also frees a Visualizer that was built before a later setup step failed.
            release();
        }
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        if (visualizerView != null) {
            visualizerView.setWaveform(waveform);
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
    }
}
