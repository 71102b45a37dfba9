/*
 * Shows an action sheet for one song and passes the tapped action to a SongActionListener. The
 * factories put the title and two flags in the argument bundle and keep the listener in a field,
 * and onCreate reads them back. onCreateDialog hides buttons according to the flags and wires
 * every button. onClick calls the matching listener method, then closes the sheet.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;

public class SongActionDialog extends DialogFragment implements View.OnClickListener {
    /**
     * The factories write these keys and onCreate reads them, so both sides must use the same
     * constants.
     */
    private static final String KEY_IN_QUEUE = "song_in_queue";
    private static final String KEY_IN_ACTIVITY = "song_in_activity";
    private String title;
    /**
     * When true, play next and add to queue are hidden.
     */
    private boolean inQueue;
    /**
     * When true, rename and delete are hidden.
     */
    private boolean inActivity;
    private SongActionListener listener;

    /**
     * This factory sets no in-activity flag, so getBoolean returns false in onCreate and rename
     * and delete stay visible.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue,
                                               SongActionListener listener) {
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putBoolean(KEY_IN_QUEUE, inQueue);
        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(arg);
        dialog.listener = listener;
        return dialog;
    }

    /**
     * For example, newInstance(title, true, true, l) hides play next, add to queue, rename and
     * delete. That leaves add to playlist, ringtone, send, details and cut.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue,
                                               boolean inActivity,
                                               SongActionListener listener) {
        Bundle arg = new Bundle();
        arg.putString("title", title);
        arg.putBoolean(KEY_IN_QUEUE, inQueue);
        arg.putBoolean(KEY_IN_ACTIVITY, inActivity);
        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(arg);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(KEY_IN_QUEUE);
        inActivity = getArguments().getBoolean(KEY_IN_ACTIVITY);
        // Recreated by the system, the sheet has no listener (nor the song's list), so it closes.
        if (listener == null) dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog wraps the view through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);
        if (inQueue) {
            view.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }

        if (inActivity) {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        // All nine buttons get a click listener, hidden or not. A GONE view cannot be tapped, so
        // hidden actions never reach onClick.
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_details).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cut).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // With no listener the click is ignored, but the trailing dismiss() call still runs.
        if (listener != null) {
            // An id not listed skips every case and reaches only dismiss().
            switch (view.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetAsRingtone();
                    break;
                case R.id.btn_send:
                    listener.onSend();
                    break;
                case R.id.btn_details:
                    listener.onDetails();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
                case R.id.btn_cut:
                    listener.onCut();
                    break;
            }
        }

        dismiss();
    }

    /**
     * There are no default methods, unlike ChooseActionListener, so every implementer must supply
     * all nine.
     */
    public interface SongActionListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onSend();

        void onDetails();

        void onRename();

        void onDelete();

        void onCut();
    }
}
