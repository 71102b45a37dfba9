/*
 * Lets the user pick a playback speed from 0.25x to 4.00x with a seek bar, step buttons and a
 * reset. The bar's progress is the speed in hundredths minus 25, so progress 0..375 covers
 * 25..400. Each committed change is saved through SpeedPreferences and passed to the host
 * activity, which must implement OnSpeedChangedListener or attaching fails.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.SpeedPreferences;

public class PlaybackSpeedDialogFragment extends DialogFragment {
    private OnSpeedChangedListener listener;

    public static PlaybackSpeedDialogFragment newInstance() {
        return new PlaybackSpeedDialogFragment();
    }

    /**
     * The listener is taken from the host context; a host without the interface fails here with
     * ClassCastException instead of later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnSpeedChangedListener) {
            listener = (OnSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement PlaybackSpeedDialogFragment.OnSpeedChangedListener");
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);

        final TextView textSpeed = dialogView.findViewById(R.id.text_speed);
        float currentSpeed = SpeedPreferences.getSpeed(getContext());

        // The float's default text form is used, e.g. 1.0 shows as "1.0x".
        textSpeed.setText(String.format("%sx", currentSpeed));

        final SeekBar seekBar = dialogView.findViewById(R.id.seek_bar_speed);
        seekBar.setMax(375);
        // Converts speed to bar position, e.g. 1.5x gives 150 - 25 = 125.
        seekBar.setProgress((int) (currentSpeed * 100) - 25);
        // Dragging only updates the label; the speed is saved and reported once the finger lifts,
        // so intermediate positions are never stored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int speed = progress + 25;
                textSpeed.setText(String.format("%sx", speed / 100f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float speed = (seekBar.getProgress() + 25) / 100f;
                SpeedPreferences.saveSpeed(getContext(), speed);
                notifyListener(speed);
            }
        });

        dialogView.findViewById(R.id.btn_increase_speed).setOnClickListener(v -> increaseSpeed(seekBar, v));

        dialogView.findViewById(R.id.btn_reduce_speed).setOnClickListener(v -> reduceSpeed(seekBar, v));

        dialogView.findViewById(R.id.btn_reset).setOnClickListener(v -> resetSpeed(seekBar, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(dialogView);

        Dialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    /**
     * Works in hundredths: an off-grid value snaps down to a multiple of 5, then 5 is added,
     * capped at 400. E.g. 1.37x gives 137, 135, then 140, i.e. 1.40x; at 4.00x nothing happens.
     */
    private void increaseSpeed(SeekBar seekBar, View v) {
        int progress = seekBar.getProgress() + 25;

        if (progress < 400) {
            if (progress % 5 != 0) {
                progress = progress - progress % 5;
            }
            progress += 5;

            if (progress > 400) {
                progress = 400;
            }
            seekBar.setProgress(progress - 25);
            // seek bar position is offset by 25: 0..375 stands for 0.25x..4.00x
            SpeedPreferences.saveSpeed(getContext(), progress / 100f);
            notifyListener(progress / 100f);
        }
    }

    /**
     * An off-grid value only snaps down to the lower multiple of 5, while an on-grid value drops
     * by 5, never below 25. E.g. 137 and 140 both become 135.
     */
    private void reduceSpeed(SeekBar seekBar, View v) {
        int progress = seekBar.getProgress() + 25;

        if (progress > 25) {
            if (progress % 5 != 0) {
                progress = progress - progress % 5;
            } else {
                progress -= 5;
            }

            if (progress < 25) {
                progress = 25;
            }

            seekBar.setProgress(progress - 25);
            SpeedPreferences.saveSpeed(getContext(), progress / 100f);
            notifyListener(progress / 100f);

        }
    }

    private void resetSpeed(SeekBar seekBar, View v) {
        // Progress 75 plus the offset 25 is 100, i.e. 1.00x.
        seekBar.setProgress(75);
        SpeedPreferences.saveSpeed(getContext(), 1f);
        notifyListener(1f);
    }

    /**
     * Guards against a call with no listener set, since the listener is only assigned in onAttach.
     */
    private void notifyListener(float speedChanged) {
        if (listener != null) {
            listener.onSpeedChanged(speedChanged);
        }
    }

    /**
     * Implemented by the host activity; the speed arrives as a multiplier, e.g. 1.25 for 125
     * hundredths.
     */
    public interface OnSpeedChangedListener {
        void onSpeedChanged(float speed);
    }
}
