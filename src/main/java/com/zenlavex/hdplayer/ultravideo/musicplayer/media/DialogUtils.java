/*
 * Static helpers that build AppCompat AlertDialogs in the app's dialog style. Confirm and message
 * dialogs share messageDialog, whose OK button runs an optional ConfirmCallback; the input dialog
 * takes over its OK button after showing so it can refuse empty text; the music timer dialog reads
 * and writes "pref_music_timer_minutes" and then asks PlaybackController to start counting down.
 * Every callback runs from a button click, after the user has chosen.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;

/**
 * The app's confirm, input, message and sleep-timer dialogs.
 */
public class DialogUtils {

    /**
     * Called with no argument when OK is pressed.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }

    /**
     * Receives text already trimmed and never empty.
     */
    public interface InputCallback {
        void onInput(String text);
    }

    /**
     * OK runs the callback; Cancel only closes.
     */
    public static void showConfirmDialog(Context context, String title, String msg, ConfirmCallback callback) {
        // Cancel has a null listener, so it only dismisses.
        messageDialog(context, title, msg, callback)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * OK passes the trimmed text on; an empty text shows emptyError and keeps the dialog open.
     */
    public static void showInputDialog(Context context, String title, String initialText, String emptyError,
                                       InputCallback callback) {
        View view = View.inflate(context, R.layout.dialog_input, null);
        EditText editText = view.findViewById(R.id.edit_input);
        if (initialText != null) {
            editText.setText(initialText);
            // Puts the cursor after the preset text, e.g. after the 7 characters of "My list".
            editText.setSelection(initialText.length());
        }
        // OK is created with no listener only so the button exists; its real handler is attached
        // once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .setNegativeButton(R.string.dialog_btn_cancel, (d, which) -> hideKeyboard(editText))
                .create();
        // getButton returns the button only after show, and a listener set directly on it replaces
        // the dialog's own one that dismisses on every click, so returning early keeps the dialog
        // open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Example: "  Road trip  " becomes "Road trip"; "   " becomes empty and is refused.
            String text = editText.getText().toString().trim();
            if (text.isEmpty()) {
                ToastUtils.show(context, emptyError, Toast.LENGTH_SHORT);
                return;
            }
            hideKeyboard(editText);
            // The dialog is closed before the callback runs.
            dialog.dismiss();
            if (callback != null) {
                callback.onInput(text);
            }
        }));
        dialog.show();
    }

    private static void hideKeyboard(View view) {
        // The window token ties the request to the field's window; a null manager skips hiding.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * One OK button, which runs the callback when there is one.
     */
    public static void showMessageDialog(Context context, String title, String msg, ConfirmCallback callback) {
        messageDialog(context, title, msg, callback).show();
    }

    /**
     * Returns the builder unshown so showConfirmDialog can add a Cancel button before show.
     */
    private static AlertDialog.Builder messageDialog(Context context, String title, String msg, ConfirmCallback callback) {
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                });
    }

    /**
     * Music sleep timer: 0 (off) to 120 minutes, saved as "pref_music_timer_minutes"; OK starts the
     * service's countdown.
     */
    public static void showTimerDialog(Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_music_timer, null);
        TextView timerText = view.findViewById(R.id.text_music_timer);
        SeekBar seekBar = view.findViewById(R.id.seek_bar_music_timer);
        // Progress is minutes directly, one step per minute from 0 to 120.
        seekBar.setMax(120);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showMinutes(timerText, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        int minutes = PreferenceHelper.getPreferences(activity).getInt("pref_music_timer_minutes", 0);
        // A stored value above 120 is clamped by the SeekBar to 120.
        seekBar.setProgress(minutes);
        // Called directly because setProgress does not notify the listener when the value is
        // unchanged, e.g. a stored 0 on a bar already at 0.
        showMinutes(timerText, minutes);

        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_music_timer)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // The bar's value when OK is pressed, not the one it opened with.
                    int chosen = seekBar.getProgress();
                    PreferenceHelper.getPreferences(activity).edit().putInt("pref_music_timer_minutes", chosen).apply();
                    // Called for 0 as well, after the minutes are saved.
                    PlaybackController.startTimeCountdown(activity);
                    if (chosen > 0) {
                        // e.g. 45 minutes fills the format argument of msg_music_timer_set with
                        // 45.
                        ToastUtils.show(activity, activity.getString(R.string.msg_music_timer_set, chosen), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.show(activity, R.string.msg_music_timer_off, Toast.LENGTH_SHORT);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * 0 shows the off text; any positive count fills the text_music_timer format.
     */
    private static void showMinutes(TextView textView, int minutes) {
        if (minutes > 0) {
            textView.setText(textView.getContext().getString(R.string.text_music_timer, minutes));
        } else {
            textView.setText(R.string.text_music_timer_off);
        }
    }
}
