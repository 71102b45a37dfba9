/*
 * Lets the user pick a playback pitch on a seek bar from 0.1 to 3.0 in steps of 0.1, where each
 * progress step stands for 0.1. The label changes while the thumb moves, but the value is saved
 * through PitchSpeedHelper and reported to the host only when the thumb is released or reset is
 * pressed. The hosting context must implement OnPitchSpeedChangedListener, or attaching the dialog
 * throws.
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
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PitchSpeedHelper;

public class PitchSpeedDialog extends DialogFragment {

    public interface OnPitchSpeedChangedListener {
        void onPitchSpeedChanged(float pitch);
    }

    private OnPitchSpeedChangedListener listener;

    public static PitchSpeedDialog newInstance() {
        return new PitchSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here with a ClassCastException, so
        // later notify calls can rely on the listener being set.
        if (context instanceof OnPitchSpeedChangedListener) {
            listener = (OnPitchSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement PitchSpeedDialog.OnPitchSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pitch_speed, null);

        TextView tvText = view.findViewById(R.id.text_speed);
        float pitch = PitchSpeedHelper.getPitch(getContext());
        tvText.setText(String.format("Pitch %s", pitch));

        SeekBar seekBar = view.findViewById(R.id.seek_bar_speed);
        // Progress runs from 0 to 30. The stored pitch is multiplied by 10 and truncated to an
        // int, so 1.25 becomes progress 12.
        seekBar.setMax(30);
        seekBar.setProgress((int) (pitch * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is shown as 0.1, the lowest pitch. Any other step is divided by 10,
                // so 25 shows "Pitch 2.5".
                float pit = progress == 0 ? 1 : progress;
                pit /= 10;
                tvText.setText(String.format("Pitch %s", pit));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This uses the same mapping as the label, so the saved pitch always matches the
                // text shown. Example: releasing at 0 saves 0.1.
                int pit = seekBar.getProgress();
                pit = pit == 0 ? 1 : pit;
                float pitch1 = pit / 10.0F;
                PitchSpeedHelper.setPitch(getContext(), pitch1);
                notifyPitchChanged(pitch1);
            }
        });

        view.findViewById(R.id.btn_reset).setOnClickListener(v -> resetPitch(seekBar, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent background leaves only the layout's own background showing.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void resetPitch(SeekBar seekBar, View unused) {
        // Progress 10 stands for pitch 1.0. Moving the bar there also updates the label through
        // onProgressChanged.
        seekBar.setProgress(10);
        PitchSpeedHelper.setPitch(getContext(), 1.0F);
        notifyPitchChanged(1.0F);
    }

    private void notifyPitchChanged(float pitch) {
        if (listener != null) {
            listener.onPitchSpeedChanged(pitch);
        }
    }
}
