/*
 * Base for list screens that load their data on a background thread and can run an action on a set
 * of songs. onViewCreated calls initViews, creates the items list and starts RefreshTask, which
 * calls showLoading, then fetchItems off the main thread, then showItems. When ChooseActionDialog
 * reports a choice, ActionTask shows a progress dialog and calls loadSongs in the background to
 * fill items. It then dismisses the dialog and runs handleAction on the main thread with the code
 * for that choice. Subclasses supply these steps, plus any selection that loadSongs and playSongs
 * depend on.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends Fragment implements ChooseActionDialog.ChooseActionListener {
    /**
     * Subclasses fill this in loadSongs on ActionTask's background thread, and handleAction then
     * passes it to MediaLibrary on the main thread.
     */
    protected List<MediaFile> items;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        // items is created after initViews, so initViews must not use it; it does exist before
        // RefreshTask starts.
        items = new ArrayList<>();
        //noinspection deprecation
        new RefreshTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void initViews(View view);

    protected abstract void showLoading();

    /**
     * Called on a background thread, so it must not touch views.
     */
    protected abstract void fetchItems();

    protected abstract void showItems();

    /**
     * The codes come from onPlayNext, onAddToQueue and onShuffle through ActionTask. Any other value
     * does nothing.
     */
    private void handleAction(int type) {
        switch (type) {
            case 4097:
                MediaLibrary.playNext(getActivity(), items);
                break;
            case 4098:
                MediaLibrary.addToQueue(getActivity(), items);
                break;
            case 4105:
                playSongs();
                break;
            default:
                break;
        }
    }

    @Override
    public void onShuffle() {
        //noinspection deprecation
        new ActionTask(this, 4105)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        //noinspection deprecation
        new ActionTask(this, 4097)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue() {
        //noinspection deprecation
        new ActionTask(this, 4098)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void playSongs();

    /**
     * Runs on a background thread inside ActionTask, before handleAction reads items.
     */
    protected abstract void loadSongs();

    /**
     * Runs the same sequence as the first load: showLoading, then fetchItems in the background,
     * then showItems.
     */
    public void refresh() {
        new RefreshTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * The weak reference lets the fragment be collected while the task runs; each step checks
         * it and is skipped once the fragment is gone.
         */
        WeakReference<BaseListFragment> fragmentRef;

        RefreshTask(BaseListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().fetchItems();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showItems();
            }
        }
    }

    private static class ActionTask extends AsyncTask<Void, Void, Void> {
        int action;
        ProgressDialog dialog;
        WeakReference<BaseListFragment> fragmentRef;

        ActionTask(BaseListFragment fragment, int action) {
            this.action = action;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                // The dialog is created only while the fragment is reachable; otherwise dialog
                // stays null and onPostExecute skips the dismiss.
                dialog = new ProgressDialog(fragmentRef.get().getActivity());
                dialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadSongs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The progress dialog, when one was shown, is closed before the action runs, unless
            // its window went with the activity.
            if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().getParent() != null) {
                dialog.dismiss();
            }

            if (fragmentRef.get() != null) {
                // handleAction runs after the dialog closes, and only if the fragment still
                // exists; the code given at construction selects the action.
                fragmentRef.get().handleAction(action);
            }
        }
    }
}
