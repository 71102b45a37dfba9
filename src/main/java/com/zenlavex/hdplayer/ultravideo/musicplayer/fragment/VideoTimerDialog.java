/*
 * Builds a dialog where the user picks a countdown of up to 180 minutes, using a seek bar or
 * one-minute step buttons, and turns it on or off with a switch. The timer state is kept in shared
 * preferences under three keys: an enabled flag, the chosen minute count and the start time in
 * milliseconds. onCreateDialog reads these keys to restore the view, and onSwitchChanged writes
 * them. After each write the host activity is notified; onAttach requires the host to implement
 * OnTimerChangedListener. While the switch is on, the seek bar and step buttons are locked, and
 * the switch can only be used while the minute count is above zero.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.view.MySwitch;

public class VideoTimerDialog extends DialogFragment {

    /**
     * Implemented by the host activity and called after every switch toggle, once the preferences
     * have been updated.
     */
    public static interface OnTimerChangedListener {
        void onTimerChanged();
    }

    private OnTimerChangedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means the listener is set for the dialog's whole life from this
        // point on.
        if (context instanceof OnTimerChangedListener) {
            listener = (OnTimerChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement VideoTimerDialog.OnTimerChangedListener");
        }
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // These minutes are shown when no running timer is restored. The seek bar also stays at
        // this value when a restored timer has expired, because progress is set to it before the
        // saved state is read.
        int defaultTime = 5;
        SharedPreferences preferences = PreferenceHelper.getPreferences(getContext());
        final boolean enabled = preferences.getBoolean("pref_enable_video_timer", false);
        int total_time = preferences.getInt("pref_video_time_countdown", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);

        final AppCompatSeekBar seekBar = view.findViewById(R.id.seek_bar_timer);
        // The range is 0 to 180 minutes, and addMinute and removeMinute clamp to the same bounds.
        seekBar.setMax(180);
        seekBar.setProgress(defaultTime);

        final TextView text_timer = view.findViewById(R.id.text_timer);
        final MySwitch timerSwitch = view.findViewById(R.id.btn_enable_timer);

        if (enabled) {
            timerSwitch.setChecked(true);
            seekBar.setEnabled(false);

            // Subtract the minutes already elapsed since the timer was started
            long startTime = preferences.getLong("pref_video_start_timer", 0);
            if (startTime > 0) {
                // Elapsed minutes are whole minutes, truncated by integer division. For example, a
                // 10-minute timer started 90 seconds ago leaves 10 - 1 = 9.
                total_time = total_time - (int) ((System.currentTimeMillis() - startTime) / (1000 * 60));
            }

            if (total_time > 0) {
                seekBar.setProgress(total_time);
                text_timer.setText(getString(R.string.text_time_minute) + " " + total_time + " " + getString(R.string.minutes));
            } else {
                // The timer has run out: it shows as off, as the seek bar and buttons are.
                timerSwitch.setChecked(false);
                text_timer.setText(getString(R.string.text_time_minute) + " " + defaultTime + " " + getString(R.string.minutes));
                seekBar.setEnabled(true);
            }
        } else {
            text_timer.setText(getString(R.string.text_time_minute) + " " + defaultTime + " " + getString(R.string.minutes));
            seekBar.setEnabled(true);
        }

        // A zero-minute timer cannot be started, so the switch is only usable while progress is
        // above zero. After this point, the seek bar listener keeps the switch in step.
        if (seekBar.getProgress() > 0) {
            timerSwitch.setEnabled(true);
        } else {
            timerSwitch.setEnabled(false);
        }

        // The listener is attached only after the initial setChecked calls, so restoring the view
        // neither rewrites the preferences nor notifies the host.
        timerSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onSwitchChanged(seekBar, preferences, buttonView, isChecked));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekbar, int pos, boolean fromUser) {
                // This runs both for user drags and for setProgress calls from the step buttons,
                // so the label and the switch follow either kind of input.
                if (pos > 0) {
                    timerSwitch.setEnabled(true);
                    text_timer.setText(getString(R.string.text_time_minute) + " " + pos + " " + getString(R.string.minutes));
                } else {
                    timerSwitch.setEnabled(false);
                    text_timer.setText(R.string.msg_set_timer);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        view.findViewById(R.id.btn_add_one).setOnClickListener(v -> addMinute(seekBar, timerSwitch, v));
        view.findViewById(R.id.btn_remove_one).setOnClickListener(v -> removeMinute(seekBar, timerSwitch, v));

        builder.setView(view);

        Dialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * Turning the switch on locks the seek bar and stores its minutes with the current time as the
     * start, so reopening the dialog can subtract the elapsed minutes. Turning it off resets all
     * three keys to false or 0. apply() updates the in-memory preferences at once, so the host
     * reads the new values when it is notified.
     */
    private void onSwitchChanged(AppCompatSeekBar seekBar, SharedPreferences preferences, CompoundButton v, boolean isChecked) {
        seekBar.setEnabled(!isChecked);

        int progress = seekBar.getProgress();

        SharedPreferences.Editor editor = preferences.edit();

        if (isChecked) {
            editor.putBoolean("pref_enable_video_timer", true);
            editor.putInt("pref_video_time_countdown", progress);
            editor.putLong("pref_video_start_timer", System.currentTimeMillis());
            editor.apply();
        } else {
            editor.putBoolean("pref_enable_video_timer", false);
            editor.putLong("pref_video_start_timer", 0);
            editor.putInt("pref_video_time_countdown", 0);
            editor.apply();
        }

        if (listener != null) {
            listener.onTimerChanged();
        }
    }

    /**
     * Steps up one minute only while the switch is off and the value is below the 180 cap. The
     * setProgress call then runs onProgressChanged, which refreshes the label and the switch.
     */
    private static void addMinute(AppCompatSeekBar seekBar, MySwitch switch_widget, View v) {
        int progress = seekBar.getProgress();
        if (!switch_widget.isChecked() && progress < 180) {
            seekBar.setProgress(++progress);
        }
    }

    /**
     * Mirrors addMinute: steps down one minute only while the switch is off and the value is above
     * zero. Reaching 0 disables the switch through onProgressChanged.
     */
    private static void removeMinute(AppCompatSeekBar seekBar, MySwitch switch_widget, View v) {
        int progress = seekBar.getProgress();
        if (!switch_widget.isChecked() && progress > 0) {
            seekBar.setProgress(--progress);
        }
    }
}
