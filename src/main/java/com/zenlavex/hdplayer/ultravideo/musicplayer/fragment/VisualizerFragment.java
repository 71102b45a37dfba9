/*
 * Shows a full-screen audio visualizer that needs the RECORD_AUDIO permission. If the permission
 * is already held when the view is created, it hides the enable prompt and starts the visualizer.
 * Otherwise it shows a prompt whose button asks for the permission through Dexter. Once the
 * permission is granted, it swaps the views, sends action_enable_visualizer to PlaybackService and
 * starts the visualizer. startVisualizer registers the view with the VisualizerManager singleton,
 * and onDestroyView unregisters it.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;
import com.zenlavex.hdplayer.ultravideo.musicplayer.visualizer.VisualizerManager;
import com.zenlavex.hdplayer.ultravideo.musicplayer.visualizer.VisualizerView;

public class VisualizerFragment extends Fragment {

    /**
     * Can be null if the layout lacks the view, which startVisualizer checks for.
     */
    private VisualizerView visualizerView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        visualizerView = rootView.findViewById(R.id.visualizer_full_view);
        // Decides between starting the visualizer now and showing the enable prompt.
        if (hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            rootView.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
            startVisualizer();
        } else {
            rootView.findViewById(R.id.layout_enable_visualizer).setVisibility(View.VISIBLE);
            // The visualizer stays hidden until the permission is granted.
            rootView.findViewById(R.id.visualizer_full_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_enable_visualizer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dexter asks for the permission and reports the result to the listener below.
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    // rootView is captured from onViewCreated, so this works only
                                    // while that view is still the one on screen.
                                    rootView.findViewById(R.id.visualizer_full_view).setVisibility(View.VISIBLE);
                                    rootView.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
                                    Intent intent = new Intent(requireContext(), PlaybackService.class);
                                    intent.setAction("action_enable_visualizer");
                                    // The service is told to enable its visualizer before this
                                    // fragment starts drawing.
                                    requireContext().startService(intent);
                                    startVisualizer();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // On denial the prompt stays visible, so the button can be
                                    // pressed again.
                                    super.onPermissionDenied(response);
                                }
                            }).check();
                }
            });
        }
    }

    /**
     * The singleton lets go of the view with it, so it keeps no dead view or activity.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        VisualizerManager.getInstance().setVisualizerView(null);
    }

    void startVisualizer() {
        // The view is registered with the singleton before it starts; a null view is registered
        // too but not started.
        VisualizerManager.getInstance().setVisualizerView(visualizerView);
        if (visualizerView != null) {
            visualizerView.start();
        }
    }

    private boolean hasPermissions(@NonNull Context context, @Size(min = 1) @NonNull String... permissions) {
        // Below API 23, permissions are granted at install time, so nothing needs checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Every permission must be granted; the first one that is not returns false. An empty
        // array would return true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
