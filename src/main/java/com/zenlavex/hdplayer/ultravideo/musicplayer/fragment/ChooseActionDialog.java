/*
 * Shows a cancelable action sheet for a group of songs and passes the tapped action to a
 * ChooseActionListener. A factory keeps the listener in a field. The typed factory also puts the
 * type in the argument bundle, and onCreate reads it back. onCreateDialog then uses the type to
 * choose which of the extra buttons (change album art, rename, delete) are shown and wired.
 * onClick calls one listener method and closes the sheet.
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

public class ChooseActionDialog extends DialogFragment implements View.OnClickListener {
    /**
     * These three values choose which optional buttons appear. Any other int falls into the
     * default branch of onCreateDialog's switch, the same as TYPE_DEFAULT.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;
    /**
     * The two-argument factory writes the type under this key and onCreate reads it, so both must
     * use this one constant.
     */
    private static final String KEY_TYPE = "isPlaylist";

    private ChooseActionListener listener;
    /**
     * Starts as TYPE_DEFAULT, so the one-argument factory, which sets no arguments, shows only the
     * three common buttons.
     */
    private int type = TYPE_DEFAULT;

    /**
     * Builds a sheet with no arguments bundle, so getArguments() is null in onCreate and the type
     * stays TYPE_DEFAULT.
     */
    public static ChooseActionDialog newInstance(ChooseActionListener listener) {
        ChooseActionDialog dialog = new ChooseActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * The listener is kept in a field, not in the bundle, so only the type survives recreation.
     */
    public static ChooseActionDialog newInstance(int type, ChooseActionListener listener) {
        Bundle arg = new Bundle();
        arg.putInt(KEY_TYPE, type);
        ChooseActionDialog dialog = new ChooseActionDialog();
        dialog.setArguments(arg);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // It holds any of the three TYPE_ values. A missing key reads as 0, which is TYPE_DEFAULT.
            type = getArguments().getInt(KEY_TYPE);
        }
        // Recreated by the system, the sheet has no listener (nor the list's row), so it closes.
        if (listener == null) dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the window's animation style, checking first because the window can be null.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action_2, null);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // Each branch hides the unused optional buttons and attaches clicks only to the visible
        // ones. For example, TYPE_ALBUM keeps change album art and hides rename and delete, while
        // TYPE_PLAYLIST does the reverse.
        switch (type) {
            case TYPE_PLAYLIST:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setOnClickListener(this);
                view.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
            case TYPE_ALBUM:
                view.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            default:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // With a null listener on Cancel, the dialog just closes without calling the
        // ChooseActionListener.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // With no listener the method returns before the trailing dismiss() call, unlike
        // SongActionDialog.
        if (listener == null) {
            return;
        }

        // An id not listed here skips the switch and reaches only dismiss().
        switch (view.getId()) {
            case R.id.btn_play_next:
                listener.onPlayNext();
                break;
            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;
            case R.id.btn_shuffle:
                listener.onShuffle();
                break;
            case R.id.btn_change_album_art:
                listener.onChangeAlbumArt();
                break;
            case R.id.btn_rename:
                listener.onRename();
                break;
            case R.id.btn_delete:
                listener.onDelete();
                break;
        }
        dismiss();
    }

    /**
     * The last three methods have empty defaults, so a listener used with TYPE_DEFAULT needs only
     * play next, add to queue and shuffle.
     */
    public interface ChooseActionListener {
        void onPlayNext();

        void onAddToQueue();

        void onShuffle();

        default void onChangeAlbumArt() {}

        default void onRename() {}

        default void onDelete() {}
    }
}
