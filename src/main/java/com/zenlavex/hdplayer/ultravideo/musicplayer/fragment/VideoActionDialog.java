/*
 * Shows an action sheet for one video. The factory keeps the listener in a field, and
 * onCreateDialog wires five action rows to onClick. onClick either opens a fixed external package
 * for cut or calls the matching listener method, then closes the sheet.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;

public class VideoActionDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set only by newInstance and held only in memory.
     */
    private VideoActionListener listener;

    public static VideoActionDialog newInstance(VideoActionListener listener) {
        VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the sheet has no listener (nor the video's list), so it closes.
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
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_video_action, null);
        view.findViewById(R.id.action_cut).setOnClickListener(this);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_detail).setOnClickListener(this);

        // No negative button is added, unlike the other action sheets, so the sheet closes on a
        // row tap or a normal dialog cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_cut:
                // Cut does not go through the listener. It passes a fixed package name to
                // PreferenceHelper.openPackage, so VideoActionListener needs no cut method.
                PreferenceHelper.openPackage(requireContext(),
                        "com.editor.mp3.cutter.ringtone.video.maker.trimmer");
                break;

            case R.id.action_rename:
                listener.onRename();
                break;

            case R.id.action_delete:
                listener.onDelete();
                break;

            case R.id.action_share:
                listener.onShare();
                break;

            case R.id.action_detail:
                listener.onDetail();
                break;

            default:
                break;
        }

        // Runs after every branch, including the default, so any row tap closes the sheet.
        dismiss();
    }

    /**
     * Has no cut method because the dialog handles cut itself.
     */
    public interface VideoActionListener {
        void onRename();

        void onDelete();

        void onShare();

        void onDetail();
    }
}
